/*
 * Receives expand and collapse clicks with the parent view's id.
 */
package com.sellelia.tipon.old.cards;

public interface onClickExpandable {
    public void onExpand(int idAccordion);
    public void onCollapse(int idAccordion);
}
