/*
 * Saves the result of the update screen. updateValidVersion sets the version-enabled flag through
 * PreferencesManager to true, and this class never sets it back to false.
 */
package com.sellelia.tipon.mvp.ui.suggest.update;

import android.content.Context;

import com.sellelia.tipon.mvp.base.mvp.BaseInteractor;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

class Interactor extends BaseInteractor<PresenterModel> {

    private PreferencesManager preferences;

    public Interactor(PresenterModel presenterModel, Context context) {
        super(presenterModel, context);
        preferences = new PreferencesManager();
    }

    public void updateValidVersion() {
        preferences.setVersionEnabled(true);
    }
}
