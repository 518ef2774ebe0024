/*
 * Fills a FragmentPreviewProfile.Resources holder with the drawables and strings the dialog uses
 * for relation icons, alert images and alert texts. bind reads them once from the context behind
 * source, so the values follow that context's configuration, such as its locale, at binding time.
 * unbind is empty because these values hold no reference to a view.
 */
package com.sellelia.tipon.mvp.ui.preview.profile;

import android.content.res.Resources;

import butterknife.ButterKnife;

import com.sellelia.tipon.R;

public class FragmentPreviewProfile$Resources$$ViewBinder<T extends FragmentPreviewProfile.Resources> implements ButterKnife.ViewBinder<T> {

  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Every lookup below goes through this Resources object. A lookup throws
    // Resources.NotFoundException if its id is absent from the app's resources.
    Resources res = finder.getContext(source).getResources();
    target.imageNothing = res.getDrawable(R.drawable.ic_nothing_search);
    target.imageFriendshipNone = res.getDrawable(R.drawable.ic_friendship_none);
    target.imageFriendshipBlocked = res.getDrawable(R.drawable.ic_friendship_blocked);
    target.imageFriendshipActive = res.getDrawable(R.drawable.ic_friendship_active);
    target.imageTokens = res.getDrawable(R.drawable.ic_tokens_1);
    target.imageWarningDelete = res.getDrawable(R.drawable.ic_warning_delete);
    // The strings are copied as plain text. onBuyAction joins stringGetFriend, the price and
    // stringTokens with spaces rather than formatting a single string.
    target.stringError = res.getString(R.string.error);
    target.stringNoConnection = res.getString(R.string.no_connection);
    target.stringServerDown = res.getString(R.string.server_down_2);
    target.stringEnoughTokens = res.getString(R.string.sweet_alert_no_enough_tokens);
    target.stringGetTokens = res.getString(R.string.sweet_alert_get_tokens);
    target.stringCancelSweetAlert = res.getString(R.string.sweet_alert_cancel_get_tokens);
    target.stringGetSweetAlert = res.getString(R.string.sweet_alert_confirm_get_tokens);
    target.stringOver21 = res.getString(R.string.over_21);
    target.stringFillPersonalInfo = res.getString(R.string.want_to_fill_personal_info);
    target.stringSure = res.getString(R.string.sweet_alert_sure);
    target.stringNoAbleToChat = res.getString(R.string.sweet_alert_sure_message);
    target.stringDeleteSure = res.getString(R.string.sweet_alert_sure_ok_delete);
    target.stringGetProfile = res.getString(R.string.sweet_alert_get_profile_title);
    target.stringNewFriends = res.getString(R.string.sweet_alert_get_profile_context);
    target.stringClose = res.getString(R.string.sweet_alert_get_profile_ok);
    target.stringGetMedia = res.getString(R.string.get_media);
    target.stringGetFriend = res.getString(R.string.get_media_friend);
    target.stringTokens = res.getString(R.string.get_media_2);
    target.stringBlocked = res.getString(R.string.blocked_friend);
    target.stringInvite = res.getString(R.string.invited_friend);
    target.stringNoFriends = res.getString(R.string.friends_nofriend);
    target.stringFriends = res.getString(R.string.friends_friend);
  }

  public void unbind(T target) {
  }
}
