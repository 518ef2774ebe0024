/*
 * Declares a callback through which an implementer opens the given chat.
 */
package com.sellelia.tipon.old.utils;

import com.sellelia.tipon.old.model.Chat;

public interface OpenFragmentWithData {
    public void onOpenChat(Chat model);
}
