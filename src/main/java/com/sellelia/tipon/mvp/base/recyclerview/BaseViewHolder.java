package com.sellelia.tipon.mvp.base.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.sellelia.tipon.mvp.base.ui.BaseResources;

/**
 * Binds the row's views and its Resources holder on construction. dispatchClick reports a click
 * on the bound item, with the holder's adapter position, to the action listener.
 */
public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    protected T item;
    private OnActionAdapter actionAdapter;

    public BaseViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        BaseResources resources = getBaseResources();
        if (resources != null) {
            ButterKnife.bind(resources, itemView);
        }
    }

    public abstract BaseResources getBaseResources();

    public void bindHolder(T item) {
        this.item = item;
    }

    public void setAction(OnActionAdapter actionAdapter) {
        this.actionAdapter = actionAdapter;
    }

    protected void dispatchClick(View v) {
        if (actionAdapter != null) {
            actionAdapter.onActionAdapter(new ActionPack(ActionPack.Action.CLICK, item, getAdapterPosition()));
        }
    }
}
