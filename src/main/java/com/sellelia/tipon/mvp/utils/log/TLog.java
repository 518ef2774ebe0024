/*
 * Static logging calls at five levels, each with String, JSONObject and JSONArray overloads, all
 * with empty bodies so a call neither prints nor reads its arguments. Two private helpers turn a
 * JSON object or array into indented text, with a placeholder for empty content and a fallback
 * when formatting fails.
 */
package com.sellelia.tipon.mvp.utils.log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log facade. Output is disabled, so every logging method does nothing.
 */
public class TLog {

    /**
     * Spaces per nesting level passed to toString by both json helpers.
     */
    private static final int JSON_INDENT = 4;

    public static void d(String tag, String msg) {
    }

    public static void d(String tag, JSONObject msg) {
    }

    public static void d(String tag, JSONArray msg) {
    }

    public static void e(String tag, String msg) {
    }

    public static void e(String tag, JSONObject msg) {
    }

    public static void e(String tag, JSONArray msg) {
    }

    public static void w(String tag, String msg) {
    }

    public static void w(String tag, JSONObject msg) {
    }

    public static void w(String tag, JSONArray msg) {
    }

    public static void i(String tag, String msg) {
    }

    public static void i(String tag, JSONObject msg) {
    }

    public static void i(String tag, JSONArray msg) {
    }

    public static void v(String tag, String msg) {
    }

    public static void v(String tag, JSONObject msg) {
    }

    public static void v(String tag, JSONArray msg) {
    }

    /**
     * Returns a fixed placeholder when the object has no keys; otherwise pretty-prints it with
     * JSON_INDENT, and if that throws it returns the cause's message, a newline, then the compact
     * toString form.
     */
    private static String json(JSONObject json) {
        String msg;

        if (json.length() == 0) {
            msg = "Empty/Null json content";
        } else {
            try {
                msg = json.toString(JSON_INDENT);
            } catch (JSONException e) {
                msg = e.getCause().getMessage() + "\n" + json;
            }
        }
        return msg;
    }

    /**
     * Same rules as the object version, applied to an array; an array with zero elements gets the
     * placeholder.
     */
    private static String json(JSONArray json) {
        String msg;

        if (json.length() == 0) {
            msg = "Empty/Null json content";
        } else {
            try {
                msg = json.toString(JSON_INDENT);
            } catch (JSONException e) {
                msg = e.getCause().getMessage() + "\n" + json;
            }
        }
        return msg;
    }
}
