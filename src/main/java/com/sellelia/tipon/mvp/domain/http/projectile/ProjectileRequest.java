/*
 * Wraps a Volley JSON request so that callers get every outcome as a JSONObject through one
 * ResponseListener. The constructor turns the body into a string and applies headers, priority,
 * retry policy, tag and caching. It also registers two Volley listeners. On success the parsed
 * object is logged and passed to onResponse; on failure onParseVolleyError turns the VolleyError
 * into an object with errorInstance, statusCode and dataError, which is logged and passed to
 * onError. parseNetworkResponse picks the path, since a body that is not JSON becomes a
 * ParseError.
 */
package com.sellelia.tipon.mvp.domain.http.projectile;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ProjectileRequest extends JsonRequest<JSONObject> {

    /**
     * Both logging settings are static and every constructor overwrites them, so they are shared
     * by all requests and the most recently built request decides the flag and tag used by every
     * later log call.
     */
    private static boolean activeLog = true;
    private static String TAG = "ProjectileLOG";
    /**
     * Null means no custom headers, so getHeaders falls back to Volley's defaults.
     */
    private Map<String, String> mHeaders;
    /**
     * Priority here is Volley's inherited Request.Priority, not the enum in this project's enums
     * package, which this file does not import.
     */
    private Priority mPriority;

    public ProjectileRequest(int method, String url, final JSONObject jsonRequest, Map<String, String> headers, final ResponseListener responseListener, Priority priority, RetryPolicy retryPolicy, Object tag, boolean shouldCache, boolean _activeLog, String _TAG) {
        // The body is turned into a string once, here, so changes to jsonRequest after
        // construction are not sent; a null body sends no content.
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showLogSuccess(response.toString());
                        if (responseListener != null) {
                            responseListener.onResponse(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // onParseVolleyError always returns an object, so the log and onError get
                        // JSON even when no response arrived.
                        JSONObject jsonObject = onParseVolleyError(volleyError);
                        showLogErr(jsonObject.toString());
                        if (responseListener != null) {
                            responseListener.onError(jsonObject);
                        }
                    }
                });

        activeLog = _activeLog;
        TAG = _TAG;

        mHeaders = headers;
        mPriority = priority;
        setRetryPolicy(retryPolicy);
        setTag(tag);
        setShouldCache(shouldCache);

    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returning the stored map replaces Volley's headers completely rather than merging with
        // them.
        return (mHeaders != null) ? mHeaders : super.getHeaders();
    }

    @Override
    public Priority getPriority() {
        return mPriority;
    }

    // Retries with the default charset if the declared one fails; a body that is not JSON is
    // reported to onError as a ParseError.
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The inner catch also catches the JSONException from the first parse, so any failure
            // retries with the platform default charset; only a failure of that second attempt
            // reaches the outer catch.
            try {
                parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                JSONObject objeto = new JSONObject(parsed);
                return Response.success(objeto, HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                parsed = new String(response.data);
                JSONObject objeto = new JSONObject(parsed);
                return Response.success(objeto, HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (Throwable error) {
            return Response.error(new ParseError(error));
        }

    }

    /**
     * Volley passes network errors through here before the error listener. The error keeps its
     * subclass and networkResponse, so onParseVolleyError reports its kind and status code and
     * parses dataError from the body.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        return volleyError;
    }


    /**
     * Example: a TimeoutError with no response gives
     * {"errorInstance":"TimeoutError","statusCode":0,"dataError":{}} unless its message is itself
     * JSON. An error whose response has status 500 and body {"msg":"x"} gives statusCode 500 and
     * dataError {"msg":"x"}.
     */
    private static JSONObject onParseVolleyError(VolleyError volleyError) {
        JSONObject jsonObjectError = new JSONObject();

        String errorInstance = "None";
        int statusCode = 0;
        JSONObject dataError = new JSONObject();

        // In Volley NoConnectionError extends NetworkError, so it must be tested first or it would
        // be reported as "NetworkError"; a type matching no branch keeps "None".
        if (volleyError instanceof NoConnectionError) {
            errorInstance = "NoConnectionError";
        } else if (volleyError instanceof TimeoutError) {
            errorInstance = "TimeoutError";
        } else if (volleyError instanceof AuthFailureError) {
            errorInstance = "AuthFailureError";
        } else if (volleyError instanceof ServerError) {
            errorInstance = "ServerError";
        } else if (volleyError instanceof NetworkError) {
            errorInstance = "NetworkError";
        } else if (volleyError instanceof ParseError) {
            errorInstance = "ParseError";
        }

        NetworkResponse networkResponse = volleyError.networkResponse;
        // statusCode is only filled when the response also has data; otherwise it stays 0.
        if (networkResponse != null && networkResponse.data != null) {
            statusCode = networkResponse.statusCode;
            try {
                dataError = new JSONObject(new String(networkResponse.data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // With no response body the message is tried as JSON; a plain-text or missing message
            // fails and leaves dataError as {}.
            try {
                dataError = new JSONObject(volleyError.getLocalizedMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            jsonObjectError.put("errorInstance", errorInstance);
            jsonObjectError.put("statusCode", statusCode);
            jsonObjectError.put("dataError", dataError);
        } catch (JSONException e) {
        }

        return jsonObjectError;
    }

    /**
     * Writes to the shared tag only when the shared flag is on, formatting the text with
     * ProjectileConfig.jsonLog.
     */
    private static void showLogSuccess(String data) {
        if (activeLog) {
            Log.d(TAG, "SUCCESS= " + ProjectileConfig.jsonLog(data));
        }
    }

    private static void showLogErr(String data) {
        if (activeLog) {
            Log.d(TAG, "ERROR= " + ProjectileConfig.jsonLog(data));
        }
    }
}
