/*
 * Loads the suggested-friends list. onTopListRequest checks connectivity and shows progress before
 * asking the interactor, and responseTopList turns the reply's top-users array into Friend objects
 * for the view. A reply is used only when its service field names the top-list service. Otherwise,
 * or when the request fails, the view shows the server error alert, which also closes the progress
 * dialog.
 */
package com.sellelia.tipon.mvp.ui.suggest.friends;

import com.sellelia.tipon.mvp.base.mvp.BasePresenter;
import com.sellelia.tipon.mvp.base.reference.FromInteractor;
import com.sellelia.tipon.mvp.base.reference.FromView;
import com.sellelia.tipon.mvp.domain.Constants;
import com.sellelia.tipon.mvp.model.Friend;
import com.sellelia.tipon.mvp.utils.JSONHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class Presenter extends BasePresenter<ViewModel, Interactor> implements PresenterModel {

    public Presenter(ViewModel viewModel) {
        super(viewModel);
    }

    @Override
    public Interactor startInteractor() {
        return new Interactor(this, context);
    }

    @FromView
    public void onTopListRequest() {
        if (checkInternetConnection()) {
            viewModel.showProgress();
            interactor.topListRequest();
        } else {
            viewModel.internetConnectionError();
        }
    }

    @Override @FromInteractor
    public void responseTopList(JSONObject response) {
        JSONHandler jsonHandler = new JSONHandler(response);

        // The service field is read from the top level before any mapping, and it decides whether
        // the reply is used at all.
        JSONHandler.JSONValue serviceValue = jsonHandler.getString("service");

        jsonHandler.map(Constants.DATA);
        // The users array sits under data at the top-users key and is registered under that same
        // key so it can be read by position below.
        jsonHandler.map(Constants.DATA, Constants.SuggestedConstants.KEY_TOP_USERS, Constants.SuggestedConstants.KEY_TOP_USERS);

        if (Constants.SuggestedConstants.VALUE_SERVICE_GET_TOP_LIST.equals(serviceValue.getStringValue())) {
            JSONArray jsonArray = jsonHandler
                    .getMappedJSONArray(Constants.SuggestedConstants.KEY_TOP_USERS)
                    .getJSONArrayValue();

            ArrayList<Friend> listSuggested = new ArrayList<>();
            // Builds one Friend per array element, in server order. An empty array still reaches
            // the view as an empty list, which closes the progress dialog.
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONHandler.JSONValue friendValue = jsonHandler.getPosition(Constants.SuggestedConstants.KEY_TOP_USERS, i, JSONObject.class);

                // Contact Data
                JSONHandler jsonHandlerFriend = new JSONHandler(friendValue.getJSONObjectValue());
                JSONHandler.JSONValue uidValue = jsonHandlerFriend.getString(Constants.SuggestedConstants.KEY_UID);
                JSONHandler.JSONValue usernameValue = jsonHandlerFriend.getString(Constants.SuggestedConstants.KEY_USERNAME);
                JSONHandler.JSONValue stateValue = jsonHandlerFriend.getString(Constants.SuggestedConstants.KEY_STATE);
                JSONHandler.JSONValue pictureValue = jsonHandlerFriend.getString(Constants.SuggestedConstants.KEY_URL_PICTURE);
                JSONHandler.JSONValue thumbnailValue = jsonHandlerFriend.getString(Constants.SuggestedConstants.KEY_URL_THUMBNAIL);
                JSONHandler.JSONValue priceValue = jsonHandlerFriend.getInt(Constants.SuggestedConstants.KEY_PRICE);

                Friend f = Friend.make()
                        .uid(uidValue.getStringValue())
                        .username(usernameValue.getStringValue())
                        .state(stateValue.getStringValue())
                        .urlPicture(pictureValue.getStringValue())
                        .urlThumbnail(thumbnailValue.getStringValue())
                        .price(priceValue.getIntValue());

                listSuggested.add(f);
            }

            // The view closes the progress dialog and then hands the list to the adapter.
            viewModel.showSuggestedFriends(listSuggested);
        } else {
            viewModel.serverError();
        }

    }

    @Override @FromInteractor
    public void errorTipList(JSONObject error) {
        viewModel.serverError();
    }
}
