/*
 * Request priorities numbered 0 to 3 in the same order as Volley's LOW to IMMEDIATE.
 */
package com.sellelia.tipon.mvp.domain.http.projectile.enums;

public enum Priority {

    LOW(0), NORMAL(1), HIGH(2), IMMEDIATE(3);

    private int mPriority;

    public int getValue() {
        return mPriority;
    }

    Priority(int i) {
        mPriority = i;
    }
}
