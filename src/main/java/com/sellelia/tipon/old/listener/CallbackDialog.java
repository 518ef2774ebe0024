package com.sellelia.tipon.old.listener;

/**
 * Interface for a dialog with a callback.
 */
public interface CallbackDialog {

    /**
     * Called back from the dialog.
     *
     * @param typeDialog is the type of dialog returned.
     */
    void inflateDialog(int typeDialog);
}
