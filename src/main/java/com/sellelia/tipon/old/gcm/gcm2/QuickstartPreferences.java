/*
 * Key names for the token-sent preference flag and the registration-done broadcast.
 */
package com.sellelia.tipon.old.gcm.gcm2;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
