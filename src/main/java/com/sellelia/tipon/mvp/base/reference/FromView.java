/*
 * Marker annotation with no members; without a retention setting it is kept in class files but not
 * visible through reflection.
 */
package com.sellelia.tipon.mvp.base.reference;

public @interface FromView {
}
