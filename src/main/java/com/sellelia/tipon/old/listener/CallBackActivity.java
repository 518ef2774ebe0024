package com.sellelia.tipon.old.listener;

/**
 * Interface for callbacks between activities.
 */
public interface CallBackActivity {

    /** Void to execute when an activity is finished. */
    void finished();

    /** Void to execute on a connection error. */
    void connectionError();
}
