/*
 * Abstract image-loading listener that also carries a list item position and a Message, both set
 * by the caller before the load starts, so subclass callbacks can read which item and message the
 * image belongs to.
 */
package com.sellelia.tipon.old.network;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sellelia.tipon.old.model.Message;

public abstract class CustomImageLoadingListener implements ImageLoadingListener {
    private int itemPosition;
    private Message message;

    public int getItemPosition() {
        return itemPosition;
    }

    public void setItemPosition(int itemPosition) {
        this.itemPosition = itemPosition;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
