/*
 * Screen operations the profile preview presenter calls: showing up to two preview images, the new
 * relation after a contact action or purchase, and the wallet or personal info errors.
 */
package com.sellelia.tipon.mvp.ui.preview.profile;

import com.sellelia.tipon.mvp.base.ui.BaseViewModel;
import com.sellelia.tipon.mvp.model.Friend;

interface ViewModel extends BaseViewModel {

    void showPreviewImageResponse(String[] urls);

    void showNoImageMessage();

    void showNewRelation(Friend.Relation newRelation);

    void showSuccessBuyProfile(Friend.Relation newRelation);

    void showWalletError();

    void showPersonalInfoError();
}
