/*
 * Empty interface that serves as the type returned by BaseViewMethods.getBaseResources.
 */
package com.sellelia.tipon.mvp.base.ui;

public interface BaseResources {
}
