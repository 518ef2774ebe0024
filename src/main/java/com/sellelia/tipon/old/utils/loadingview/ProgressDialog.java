/*
 * Shows a bare spinner dialog and, on request, arms a one-shot timer on the main thread. The
 * timeCancelable field is the only link between that timer and callers. Clearing it with
 * setTimeCancelable(false) before TIME_OUT elapses is what stops the timer from dismissing the
 * dialog and firing TimeOut.
 */
package com.sellelia.tipon.old.utils.loadingview;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A loading overlay: a spinner on a dimmed screen. Shown time-cancelable, it dismisses itself
 * after TIME_OUT ms and calls TimeOut.timeOut() on the main thread, unless the caller turned
 * time-cancelable off before that (as every response path does before dismissing).
 */
public class ProgressDialog extends DialogFragment {

    public static final long TIME_OUT = 30000;

    public interface TimeOut {
        void timeOut();
    }

    private boolean timeCancelable;
    /**
     * Bound to the main looper, so the timeout runnable and the TimeOut callback run on the UI
     * thread whichever thread called show().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public boolean isTimeCancelable() {
        return timeCancelable;
    }

    public void setTimeCancelable(boolean timeCancelable) {
        this.timeCancelable = timeCancelable;
    }

    public void show(FragmentManager manager, boolean timeCancelable, final TimeOut timeOut) {
        this.timeCancelable = timeCancelable;
        show(manager, null);
        if (timeCancelable) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Read when the timer fires, not when it is posted, so a caller that cleared
                    // the flag in the meantime turns this run into a no-op.
                    if (ProgressDialog.this.timeCancelable) {
                        // Cleared first, so the timeout acts at most once per show.
                        ProgressDialog.this.timeCancelable = false;
                        if (isAdded()) {
                            // Allows state loss because the timer can fire after the activity has
                            // saved its state, where plain dismiss() would throw.
                            dismissAllowingStateLoss();
                        }
                        if (timeOut != null) {
                            timeOut.timeOut();
                        }
                    }
                }
            }, TIME_OUT);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(getActivity()));
        if (dialog.getWindow() != null) {
            // The transparent window background means only the ProgressBar is drawn over the dim.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }
}
