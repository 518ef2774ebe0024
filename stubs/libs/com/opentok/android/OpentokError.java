// Stand-in for the OpenTok SDK's OpentokError: why a session, publisher or subscriber failed.
package com.opentok.android;

public class OpentokError {

    private final String message;

    OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
