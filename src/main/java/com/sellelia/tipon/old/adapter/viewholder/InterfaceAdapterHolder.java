/*
 * Callback that lets a row holder fill a context menu for its position.
 */
package com.sellelia.tipon.old.adapter.viewholder;

import android.view.ContextMenu;

public interface InterfaceAdapterHolder {
    void menu(ContextMenu menu, int position);
}
