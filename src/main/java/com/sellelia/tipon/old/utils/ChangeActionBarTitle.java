/*
 * Declares a callback through which an implementer updates its action bar title from an int value.
 */
package com.sellelia.tipon.old.utils;

public interface ChangeActionBarTitle {
	public void setActionBarTitle(int muteValue);
}
