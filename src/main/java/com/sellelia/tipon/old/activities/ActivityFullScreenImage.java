/*
 * A full-screen ViewPager over a list of ContentGallery items passed in the launching intent,
 * opened at a given position. A share icon shows only on one's own profile and only for pages
 * whose item allows sharing, and tapping it opens an ACTION_SEND chooser with a file URI built
 * from the item's url or thumbnail. The activity finishes when stopped after a back press or after
 * the user leaves it, and ContentGallery carries each item through a Parcel.
 */
package com.sellelia.tipon.old.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.adapter.FullScreenImagePageAdapter;
import com.sellelia.tipon.old.listener.OnPageSlider;
import com.sellelia.tipon.old.utils.CustomViewPager;
import com.sellelia.tipon.old.utils.FragmentFullScreen;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class ActivityFullScreenImage extends AppCompatActivity implements View.OnClickListener,
        OnPageSlider, ViewPager.OnPageChangeListener {

  public static final int IMAGE_CONTENT = 0;
  public static final int VIDEO_CONTENT = 1;
  public static final int VIDEO_SNAP = 2;

  private CustomViewPager vpVisorPager;
  private int position;
  private ArrayList<ContentGallery> mediaURL;
  private FullScreenImagePageAdapter paVisorPagerAdapter;
  private Toolbar toolbar;
  private ActionBar actionBar;
  /**
   * Set by onUserLeaveHint and onBackPressed; onStop then calls finish, so leaving via home ends
   * the activity instead of keeping it in the background.
   */
  private boolean destroy = false;
  private boolean profilePicture;
  private ImageView ivShare;
  private boolean isMyProfile;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);/*Full screen*/
    setContentView(R.layout.old_activity_full_screen_image);

    initComponentes();

    // Without extras the fields keep Java defaults: position 0, mediaURL null and both flags
    // false; the true default for isMyProfile applies only when extras exist but lack that key.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      position = extras.getInt("position");
      mediaURL = extras.getParcelableArrayList("gallery");
      profilePicture = extras.getBoolean("profilePicture", false);
      isMyProfile = extras.getBoolean("isMyProfile", true);
    }
    findViews(position);

    // findViews registers this listener before setCurrentItem, but ivShare is still null at that
    // moment so onPageSelected skips; this call applies the share rule to the starting page once
    // ivShare exists.
    onPageSelected(vpVisorPager.getCurrentItem());
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (destroy) finish();
  }

  @Override protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    destroy = true;
  }

  @Override
    protected void onDestroy() {
        super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    destroy = true;
  }

  protected void findViews(int position) {
    vpVisorPager = (CustomViewPager) findViewById(R.id.activity_full_screen_image_vp_pager);
    paVisorPagerAdapter =
        new FullScreenImagePageAdapter(getSupportFragmentManager(), this, mediaURL);
    vpVisorPager.addOnPageChangeListener(this);

    if (profilePicture) paVisorPagerAdapter.isProfilePicture();
    vpVisorPager.setAdapter(paVisorPagerAdapter);
    vpVisorPager.setCurrentItem(position);

    ivShare = (ImageView) findViewById(R.id.iv_share_picture);
    ivShare.setOnClickListener(this);

    // Hides the icon for other people's profiles; onPageSelected keeps it hidden too, because it
    // also requires isMyProfile.
    if (!isMyProfile){
      ivShare.setVisibility(View.GONE);
    }
  }

  /**
   * Method that makes the FragmentDescription visible
   */
  public void showFragmentDescription() {
    changeDescriptionVisibility(View.VISIBLE);
  }

  /**
   * Method that hides the FragmentDescription
   */
  public void hideFragmentDescription() {
    changeDescriptionVisibility(View.GONE);
  }

  /**
   * Method that change the visibility of Fragment Description
   */
  private void changeDescriptionVisibility(int visibility) {

    // Assumes the adapter returns a FragmentFullScreen for the current position; any other
    // fragment type throws ClassCastException on this cast.
    FragmentFullScreen fullscreenFragment =
        (FragmentFullScreen) (paVisorPagerAdapter.getItem(vpVisorPager.getCurrentItem()));
    fullscreenFragment.setDescriptionVisibility(visibility);
  }

  public CustomViewPager getVpVisorPager() {
    return vpVisorPager;
  }

  /**
   * Toolbar clicks reach onClick, whose switch has no case for the toolbar, so they do nothing
   * there; the up arrow uses a custom drawable and the title is left empty.
   */
  public void initComponentes() {
    toolbar = (Toolbar) findViewById(R.id.full_screen_toolbar);
    toolbar.setOnClickListener(this);
    setSupportActionBar(toolbar);
    actionBar = getSupportActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setTitle("");
    actionBar.setShowHideAnimationEnabled(true);

    actionBar.setHomeAsUpIndicator(R.drawable.ic_back_gallery_fullscreen);
    setSupportActionBar(toolbar);

  }

  /**
   * Only the share icon is handled. The current page's url picks one of three ways to build a
   * local file path, and the MIME type is set to match before the chooser opens.
   */
  public void onClick(View v) {
    String url;
    switch (v.getId()) {
      case R.id.iv_share_picture:
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        url = mediaURL.get(vpVisorPager.getCurrentItem()).getUrl();
        if (url.startsWith("http")) {
          // Remote video: the last path segment names a file in the external cache, e.g.
          // .../video/abc becomes <external cache>/abc.mp4; that file is not created here.
          if (url.contains("video")) {
            String[] splittedUrl = url.split("/");
            String videoId = splittedUrl[splittedUrl.length - 1];
            File cacheDir = getExternalCacheDir();
            url = cacheDir.getAbsolutePath() + File.separator + videoId + ".mp4";
            shareIntent.setType("video/*");
          } else {
            // Remote image: the thumbnail name minus "-THUMBNAIL" names the full file, e.g.
            // pic-THUMBNAIL.jpg becomes pic.jpg, which is copied from the app cache into
            // ManageFolder.rootPath before sharing.
            url = mediaURL.get(vpVisorPager.getCurrentItem()).getThumbnail().replace("-THUMBNAIL",
                    "");
            copyToExternalDir(url);
            url = ManageFolder.rootPath + url;
            shareIntent.setType("image/*");
          }
        } else {
          // Non-http urls are taken as relative to ManageFolder.rootPath; only a path containing
          // .mp4 is shared as video.
          url = ManageFolder.rootPath + url;
          if (url.contains(".mp4")) {
            shareIntent.setType("video/*");
          } else shareIntent.setType("image/*");
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(url)));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.select_app_to_share)));
        break;
    }
  }

  @Override public void onPageSlider(boolean enable) {
    vpVisorPager.setPagingEnabled(enable);
  }

  /**
   * The source is the app's internal cache directory at a fixed path; the destination is the same
   * relative name under ManageFolder.rootPath.
   */
  private void copyToExternalDir(String url) {
    File from = new File("/data/data/com.sellelia.tipon/cache/" + url);
    Utils.copyFile(from, ManageFolder.rootPath + url);
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  /**
   * Runs on every page change and once from onCreate; the icon shows only when this is one's own
   * profile and the item at that position has canShare set.
   */
  @Override
  public void onPageSelected(int position) {
    if (ivShare != null) {
      boolean canShare = isMyProfile && mediaURL.get(position).getCanShare();
      canShare(canShare);
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  public void canShare(boolean canShare) {
    if (canShare) ivShare.setVisibility(View.VISIBLE);
    else ivShare.setVisibility(View.GONE);
  }

  public boolean isMyProfile() {
    return isMyProfile;
  }

  /**
   * Parcelable gallery item; writeToParcel and the Parcel constructor must keep the same order
   * (url, type, thumbnail, two flag bytes, contentUid, tipsAmount, description) or fields read
   * back shifted.
   */
  public static class ContentGallery implements Parcelable {
    String url;
    int type;
    String thumbnail;
    boolean canSendTokens;
    String contentUid;
    int tipsAmount;
    String description = "";
    boolean canShare;

    /**
     * Short form: contentUid stays null and description keeps its empty-string default.
     */
    public ContentGallery(String url, int type, String thumbnail, boolean canSendTokens, boolean canShare,
                          int tipsAmounts) {
      this.url = url;
      this.type = type;
      this.thumbnail = thumbnail;
      this.canSendTokens = canSendTokens;
      this.canShare = canShare;
      this.contentUid = null;
      this.tipsAmount = tipsAmounts;
    }

    public ContentGallery(String url, int type, String thumbnail, boolean canSendTokens, boolean canShare,
                          String contentUid, int tipsAmount, String description) {
      this.url = url;
      this.type = type;
      this.thumbnail = thumbnail;
      this.canSendTokens = canSendTokens;
      this.canShare = canShare;
      this.contentUid = contentUid;
      this.tipsAmount = tipsAmount;
      this.description = description;
    }

    public String getUrl() {
      return url;
    }

    public int getType() {
      return type;
    }

    public String getThumbnail() {
      return thumbnail;
    }

    public boolean getCanSendTokens() {
      return canSendTokens;
    }

    public int getTipsAmount() {
      return tipsAmount;
    }

    public String getContentUid() {
      return contentUid;
    }

    public String getDescription() {
      return description;
    }

    public boolean getCanShare() {
      return canShare;
    }

    @Override public int describeContents() {
      return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.url);
      dest.writeInt(this.type);
      dest.writeString(this.thumbnail);
      dest.writeByte(this.canSendTokens ? (byte) 1 : (byte) 0);
      // Same encoding as the line above, 1 for true and 0 for false, only written with the
      // condition inverted.
      dest.writeByte(!this.canShare ? (byte) 0 : (byte) 1);

      dest.writeString(this.contentUid);
      dest.writeInt(this.tipsAmount);
      dest.writeString(this.description);
    }

    public ContentGallery(Parcel in) {
      this.url = in.readString();
      this.type = in.readInt();
      this.thumbnail = in.readString();
      this.canSendTokens = in.readByte() != 0;
      this.canShare = in.readByte() != 0;

      this.contentUid = in.readString();
      this.tipsAmount = in.readInt();
      this.description = in.readString();
    }

    public static final Parcelable.Creator<ContentGallery> CREATOR =
        new Parcelable.Creator<ContentGallery>() {
          @Override public ContentGallery createFromParcel(Parcel source) {
            return new ContentGallery(source);
          }

          @Override public ContentGallery[] newArray(int size) {
            return new ContentGallery[size];
          }
        };
  }

  /**
   * Hands RESULT_OK with a getTokens flag back to the activity that started this one for a result,
   * then closes.
   */
  public void getTokens(){
    Intent data= new Intent();
    data.putExtra("getTokens", true);
    setResult(Activity.RESULT_OK, data);
    finish();
  }
}
