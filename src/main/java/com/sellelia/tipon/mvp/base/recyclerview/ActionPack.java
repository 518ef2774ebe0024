package com.sellelia.tipon.mvp.base.recyclerview;

/**
 * One row action: what happened, the row's item and its adapter position.
 */
public class ActionPack {

    public enum Action {
        CLICK
    }

    private Action action;
    private Object item;
    private int position;

    public ActionPack(Action action, Object item, int position) {
        this.action = action;
        this.item = item;
        this.position = position;
    }

    public Action getAction() {
        return action;
    }

    public Object getItem() {
        return item;
    }

    public int getPosition() {
        return position;
    }
}
