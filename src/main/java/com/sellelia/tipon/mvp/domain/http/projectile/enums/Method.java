/*
 * HTTP verbs whose values match Volley's Request.Method codes for GET, POST, PUT, DELETE.
 */
package com.sellelia.tipon.mvp.domain.http.projectile.enums;

public enum  Method {

    GET(0), POST(1), PUT(2), DELETE(3);

    private int mMethod;

    public int getValue() {
        return mMethod;
    }

    Method(int i) {
        mMethod = i;
    }
}
