/*
 * Holds process-wide static values shared across the app: a log tag, a sender id, a registration
 * id, a request code, and a mutable boolean flag.
 */
package com.sellelia.tipon.old.utils;

public class AppConstant {

    public static String TAG = "TIPON_TAG";
    public final static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static String REG_ID = "";
    public final static int CHAT_FOR_RESULT = 3091;
    private static boolean amOver = false;

    public static boolean getAmOver() {
        return amOver;
    }

    public static void setAmOver(boolean isAmOver) {
        amOver = isAmOver;
    }
}
