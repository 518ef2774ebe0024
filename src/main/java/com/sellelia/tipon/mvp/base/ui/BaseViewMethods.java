/*
 * Contract by which a view supplies its resources object and an int layout value.
 */
package com.sellelia.tipon.mvp.base.ui;

public interface BaseViewMethods {

    BaseResources getBaseResources();

    int getViewLayout();
}
