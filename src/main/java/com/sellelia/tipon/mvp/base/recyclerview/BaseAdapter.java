package com.sellelia.tipon.mvp.base.recyclerview;

import android.support.v7.widget.RecyclerView;

/**
 * Adapter whose rows report their actions to one OnActionAdapter.
 */
public abstract class BaseAdapter<VH extends BaseViewHolder> extends RecyclerView.Adapter<VH> {

    protected OnActionAdapter actionAdapter;

    public void setActionAdapter(OnActionAdapter actionAdapter) {
        this.actionAdapter = actionAdapter;
    }
}
