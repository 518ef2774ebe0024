/*
 * Adds to the base view the call that delivers the parsed suggested friends to the screen.
 */
package com.sellelia.tipon.mvp.ui.suggest.friends;

import com.sellelia.tipon.mvp.base.ui.BaseViewModel;
import com.sellelia.tipon.mvp.model.Friend;

import java.util.ArrayList;

interface ViewModel extends BaseViewModel {

    void showSuggestedFriends(ArrayList<Friend> listSuggested);

}
