package com.sellelia.tipon.mvp.base.recyclerview;

/**
 * Receives the actions raised by an adapter's rows.
 */
public interface OnActionAdapter {
    void onActionAdapter(ActionPack actionPack);
}
