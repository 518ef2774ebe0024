/*
 * Marker type for this screen's presenter, adding nothing to the base contract.
 */
package com.sellelia.tipon.mvp.ui.suggest.update;

import com.sellelia.tipon.mvp.base.mvp.BasePresenterModel;

interface PresenterModel extends BasePresenterModel {
}
