// Stand-in for Intel INDE Media Pack's Uri: a media location as a string (file: or content: URI).
package com.intel.inde.mp;

public class Uri {

    private final String uri;

    public Uri(String uri) {
        this.uri = uri;
    }

    public String getString() {
        return uri;
    }
}
