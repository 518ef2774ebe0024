/*
 * Reports that the item at a position now has the given relation.
 */
package com.sellelia.tipon.mvp.ui._interface;

import com.sellelia.tipon.mvp.model.Friend;

public interface OnNotifyRelationChange {
    void onRelationChange(int position, Friend.Relation relation);
}
