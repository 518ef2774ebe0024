/*
 * Callback that asks a listener to refresh the item at a given position.
 */
package com.sellelia.tipon.old.listener;

public interface ManageContactsListener {
    void refresh(int position);
}
