/*
 * Header names and value prefixes for HTTP requests; the Basic and Bearer prefixes end in a space
 * so that a credential can be appended directly after them.
 */
package com.sellelia.tipon.mvp.domain.http;

public final class HttpConstants {
    public static final String HEADER_ANDROID = "android:android";
    public static final String HEADER_KEY_AUTHORIZATION = "Authorization";
    public static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_VALUE_CONTENT_TYPE_JSON = "application/json";
    public static final String HEADER_VALUE_AUTHORIZATION_BASIC = "Basic ";
    public static final String HEADER_VALUE_AUTHORIZATION_BEARER = "Bearer ";
}
