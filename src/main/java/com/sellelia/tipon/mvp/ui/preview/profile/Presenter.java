/*
 * Drives the profile preview. Calls from the view check connectivity and then start an interactor
 * request; the interactor's callbacks come back here, where JSONHandler parses the reply and the
 * result becomes a view call. Buying a profile chains two requests: the proposal's reply supplies
 * the transaction uid, recipient and amount, which are posted back as the commit. Contact actions
 * map the server's status_request string to a Friend.Relation and may delete local records to
 * match. Both buy steps share one error handler.
 */
package com.sellelia.tipon.mvp.ui.preview.profile;

import com.sellelia.tipon.mvp.base.mvp.BasePresenter;
import com.sellelia.tipon.mvp.base.reference.FromInteractor;
import com.sellelia.tipon.mvp.base.reference.FromView;
import com.sellelia.tipon.mvp.domain.Constants;
import com.sellelia.tipon.mvp.model.Friend;
import com.sellelia.tipon.mvp.utils.JSONHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Presenter extends BasePresenter<ViewModel, Interactor> implements PresenterModel {

    public Presenter(ViewModel viewModel) {
        super(viewModel);
    }

    @Override
    public Interactor startInteractor() {
        // The interactor gets this presenter as its callback target, plus the view's context.
        return new Interactor(this, viewModel.getViewContext());
    }

    // Request
    @FromView
    public void onPreviewImageRequest(String uid) {
        // The image preview opens no progress dialog, and offline it falls back to the no-image
        // message rather than the connection alert the other requests use.
        if (checkInternetConnection()) {
            interactor.previewImageRequest(uid);
        } else {
            viewModel.showNoImageMessage();
        }
    }

    @FromView
    public void onContactAction(JSONObject body) {
        if (checkInternetConnection()) {
            viewModel.showProgress();
            interactor.contactAction(body);
        } else {
            viewModel.internetConnectionError();
        }
    }

    @FromView
    public void onProposeBuyProfile(JSONObject body) {
        if (checkInternetConnection()) {
            viewModel.showProgress();
            interactor.proposeBuyProfile(body);
        } else {
            viewModel.internetConnectionError();
        }
    }

    // Response & Error
    @Override @FromInteractor
    public void previewImageResponse(JSONObject response) {
        JSONHandler jsonHandler = new JSONHandler(response);
        // The images array sits under data.data; it is mapped from the data object and registered
        // under the name data_images so it can be read by name and position below.
        jsonHandler.map(Constants.DATA);
        jsonHandler.map(Constants.DATA, Constants.DATA, "data_images");

        JSONArray jsonArrayImages = jsonHandler.getMappedJSONArray("data_images").getJSONArrayValue();
        int size = jsonArrayImages.length();

        // At most two slots are filled with each image object's uid field, and unused slots stay
        // empty strings, so a single image gives {uid0, ""}.
        if (size > 0) {
            String[] urls = {"", ""};
            for (int i = 0; i < size && i < 2; i++) {
                JSONHandler.JSONValue imageValue = jsonHandler.getPosition("data_images", i, JSONObject.class);
                urls[i] = new JSONHandler(imageValue.getJSONObjectValue())
                        .getString("uid")
                        .getStringValue();
                if (i >= 2)
                    break;
            }
            if (urls != null) {
                viewModel.showPreviewImageResponse(urls);
                return;
            }
        }
        // Reached when the images array is empty.
        viewModel.showNoImageMessage();
    }


    @Override @FromInteractor
    public void previewImageError(JSONObject error) {
        viewModel.showNoImageMessage();
    }

    @Override
    public void contactActionResponse(JSONObject response) {
        JSONHandler jsonHandler = new JSONHandler(response);
        jsonHandler.map(Constants.DATA);
        JSONHandler.JSONValue successValue = jsonHandler.getBoolean(Constants.DATA, "success");
        JSONHandler.JSONValue requestValue = jsonHandler.getString(Constants.DATA, "status_request");
        JSONHandler.JSONValue uidValue = jsonHandler.getString(Constants.DATA, "friend_user_uid");
        // When success is false the view gets the generic server error and no relation change.
        if (successValue.getBooleanValue()) {
            Friend.Relation relation = Friend.Relation.NOT;
            // Each status maps to a relation. block and unfriend also delete the local friend row,
            // and deny removes the entry from the manage table. A status not listed leaves NOT
            // with no deletion. For example, "block" with friend_user_uid u1 runs
            // deleteContact("u1") and then showNewRelation(BLOCKED).
            switch (requestValue.getStringValue()) {
                case "invite": relation = Friend.Relation.INVITED; break;
                case "block": relation = Friend.Relation.BLOCKED; interactor.deleteContact(uidValue.getStringValue()); break;
                case "unblock": relation = Friend.Relation.NOT; break;
                case "unfriend": relation = Friend.Relation.NOT; interactor.deleteContact(uidValue.getStringValue()); break;
                case "deny": relation = Friend.Relation.NOT; interactor.deleteManageFriend(uidValue.getStringValue()); break;
                case "cancel": relation = Friend.Relation.NOT; break;
            }
            viewModel.showNewRelation(relation);
        } else {
            viewModel.serverError();
        }
    }

    @Override
    public void contactActionError(JSONObject error) {
        viewModel.serverError();
    }

    @Override
    public void proposeBuyProfileResponse(JSONObject response) {
        JSONHandler jsonHandler = new JSONHandler(response);
        jsonHandler.map(Constants.DATA);
        // The transaction uid goes into the commit path, and the recipient and amount go into the
        // commit body. For example, uid t1, user_to u2 and amount 50 give a PUT on transaction t1
        // committed with body {"friendId":"u2","amount":50}.
        JSONHandler.JSONValue uidTransactionValue = jsonHandler.getString(Constants.DATA, "uid");
        JSONHandler.JSONValue uidValue = jsonHandler.getString(Constants.DATA, "user_to");
        JSONHandler.JSONValue amountValue = jsonHandler.getInt(Constants.DATA, "amount");

        try {
            JSONObject json = new JSONObject();
            json.put("friendId", uidValue.getStringValue());
            json.put("amount", amountValue.getIntValue());

            interactor.buyProfile(uidTransactionValue.getStringValue(), json);
        } catch (JSONException e) {
            // A failed put ends the purchase with the server error alert, and no commit is sent.
            viewModel.serverError();
        }

    }

    @Override
    public void proposeBuyProfileError(JSONObject error) {
        JSONHandler jsonHandler = new JSONHandler(error);
        // Error replies carry their payload under the DATAERROR key, with the details at
        // data.data; that inner object is mapped back under the name data.
        jsonHandler.map(Constants.DATAERROR);
        jsonHandler.map(Constants.DATAERROR, Constants.DATA, Constants.DATA);
        JSONHandler.JSONValue successValue = jsonHandler.getBoolean(Constants.DATA, "success");
        JSONHandler.JSONValue typeValue = jsonHandler.getString(Constants.DATA, "type");

        // type "wallet" shows the wallet error and "Adult" (matched with exact case) shows the
        // personal info error; any other type shows the server error. When success is true nothing
        // is shown.
        if (!successValue.getBooleanValue()) {
            switch (typeValue.getStringValue()) {
                case "wallet": viewModel.showWalletError(); break;
                case "Adult": viewModel.showPersonalInfoError(); break;
                default: viewModel.serverError();
            }
        }
    }

    @Override
    public void buyProfileResponse(JSONObject response) {
        // A successful commit always shows the relation FRIENDS; the response body is not read.
        viewModel.showSuccessBuyProfile(Friend.Relation.FRIENDS);
    }

    @Override
    public void buyProfileError(JSONObject error) {
        // Commit errors are parsed exactly like proposal errors, using the same DATAERROR layout.
        proposeBuyProfileError(error);
    }
}
