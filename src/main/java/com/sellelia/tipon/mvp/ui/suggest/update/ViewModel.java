/*
 * Marker type for the update screen's view, adding no methods beyond the base.
 */
package com.sellelia.tipon.mvp.ui.suggest.update;

import com.sellelia.tipon.mvp.base.ui.BaseViewModel;

interface ViewModel extends BaseViewModel {
}
