/*
 * Shows and edits the user's notification and appearance preferences, reading and writing them
 * through PreferencesManager as each control changes. onCreateView finds the views and wires two
 * ExpandableSet sections; onExpand collapses the other section and swaps the header texts.
 * onViewCreated loads the saved switch states, image URIs and LED color into the views, then
 * attaches the switch listeners. Tapping an image starts a gallery pick through the parent
 * fragment, whose onActivityResult hands the chosen URI back through showImageChatBackground or
 * showImageNavigationBackground. The LED color is chosen in a PickerDialog that targets this
 * fragment and is applied in onDialogItemSelected.
 */
package com.sellelia.tipon.old.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.cards.ExpandableSet;
import com.sellelia.tipon.old.cards.onClickExpandable;
import com.sellelia.tipon.old.gcm.notification.NotificationHandler;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.utils.PickerDialog;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;
import com.sellelia.tipon.old.utils.typeface.CustomTypefaceSpan;
import com.sellelia.tipon.old.utils.typeface.TypeFace;

import mehdi.sakout.fancybuttons.FancyButton;

public class FragmentSettings extends Fragment implements onClickExpandable, View.OnClickListener, CompoundButton.OnCheckedChangeListener, PickerDialog.PickerDialogListener {

    /**
     * Request codes for the gallery pick. They must equal the constants FragmentSettingsAbout
     * compares in its onActivityResult, because the pick is started from the parent fragment and
     * its result arrives there.
     */
    private final int
            IMAGE_CHAT_BACKGROUND = 10,
            IMAGE_NAVIGATION_BACKGROUND = 11;

    /**
     * Header frames of the two sections; each is also its section's click target, and their ids
     * are what onExpand compares to tell the sections apart.
     */
    private FrameLayout parentViewForNotifications, parentViewForApparence;
    /**
     * The two collapsible sections; expanding either one collapses the other.
     */
    private ExpandableSet apparenceExpandableSet, notificationSettingsExpandableSet;
    private TextView tvMessageNotifications, tvMessageApparence;
    private ImageView ivChatBackground, ivNavigationBackground, ivNotificationColor;
    private TextView tvMessageInfo, tvMessageInfo1;
    private FancyButton btnSaveApparence;
    private Switch switchNotifications, switchSounds, switchTokenSound, switchVibration;

    /**
     * Created in onCreate, which runs before onCreateView, so every later callback can use them.
     */
    private PreferencesManager preferencesManager;
    private DownloadImage downloadImage;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferencesManager = new PreferencesManager();
        downloadImage = new DownloadImage();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view itself.
        View rootView = inflater.inflate(R.layout.old_fragment_settings, container, false);

        // Find the views on the settings view
        tvMessageInfo = (TextView) rootView.findViewById(R.id.tv_message_info);
        tvMessageInfo1 = (TextView) rootView.findViewById(R.id.tv_message_info1);
        btnSaveApparence = (FancyButton) rootView.findViewById(R.id.btn_save_apparence);

        switchNotifications = (Switch) rootView.findViewById(R.id.switch_notifications);
        switchSounds = (Switch) rootView.findViewById(R.id.switch_sounds);
        switchTokenSound = (Switch) rootView.findViewById(R.id.switch_tokens_sound);
        switchVibration = (Switch) rootView.findViewById(R.id.switch_vibration);

        ivChatBackground = (ImageView) rootView.findViewById(R.id.civ_chat_background);
        ivNavigationBackground = (ImageView) rootView.findViewById(R.id.civ_navigation_background);
        ivNotificationColor = (ImageView) rootView.findViewById(R.id.civ_notification_color);

        // Set onclick listener on certain views
        ivChatBackground.setOnClickListener(this);
        ivNavigationBackground.setOnClickListener(this);
        ivNotificationColor.setOnClickListener(this);
        // The appearance button restores the defaults, as dispatched in onClick.
        btnSaveApparence.setOnClickListener(this);

        // region Find on the view the links for notification settings expandable view

        // Find the views on the fragment
        tvMessageNotifications = (TextView) rootView.findViewById(R.id.tv_add_notification_settings);
        // Content block that ExpandableSet shows or hides under the notification header.
        LinearLayout ForNotifications = (LinearLayout) rootView.findViewById(R.id.expandable_notifications);
        parentViewForNotifications = (FrameLayout) rootView.findViewById(R.id.fl_add_notifications_settings);

        // Set the expandable view
        notificationSettingsExpandableSet = new ExpandableSet(parentViewForNotifications, ForNotifications);
        // The header frame is both the section's container and the view that toggles it, so a tap
        // on the header reports that frame's id to onExpand.
        notificationSettingsExpandableSet.setViewToClickToExpand(parentViewForNotifications);
        notificationSettingsExpandableSet.setOnClickExpandable(this);

        // endregion

        // region Find on the view the links for appearance settings expandable view

        // Find the views on the fragment
        tvMessageApparence = (TextView) rootView.findViewById(R.id.tv_add_apparence_settings);
        LinearLayout ForApparence = (LinearLayout) rootView.findViewById(R.id.expandable_part_apparence);
        parentViewForApparence = (FrameLayout) rootView.findViewById(R.id.fl_add_apparence_settings);

        // Set the expandable view
        apparenceExpandableSet = new ExpandableSet(parentViewForApparence, ForApparence);
        // Same wiring as the notification section, with the appearance frame as container and
        // click target.
        apparenceExpandableSet.setViewToClickToExpand(parentViewForApparence);
        apparenceExpandableSet.setOnClickExpandable(this);

        // endregion

        return rootView;
    }


    @Override
    public void onExpand(int parentId) {
        // Handle click on notification settings
        if(parentId == parentViewForNotifications.getId()) {
            // Only the section being opened gets its specific header text; the other header goes
            // back to the generic suggestion.
            tvMessageNotifications.setText(getString(R.string.set_preferences));
            tvMessageApparence.setText(getString(R.string.suggest));

            // If the apparence expandable view is expanded then collapse it
            apparenceExpandableSet.collapse();

        //  Handle click on apparence settings
        }else if(parentId == parentViewForApparence.getId()) {
            tvMessageNotifications.setText(getString(R.string.suggest));
            tvMessageApparence.setText(getString(R.string.set_apparence));

            // If the notification settings expandable view is expanded then collapse it
            notificationSettingsExpandableSet.collapse();

        }
    }

    /**
     * parentId is ignored; both sets are checked on every collapse. A collapsed appearance set
     * resets the notification header, and a collapsed notification set resets the appearance
     * header.
     */
    @Override
    public void onCollapse(int parentId) {
        if(apparenceExpandableSet.isCollapse())
            tvMessageNotifications.setText(getString(R.string.suggest));

        if(notificationSettingsExpandableSet.isCollapse())
            tvMessageApparence.setText(getString(R.string.suggest));
    }

    // region Methods
    @Override
    public void onClick(View v) {
        // Dispatches on view id for the four views that onCreateView registered; any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.civ_chat_background: startGalleryIntent(IMAGE_CHAT_BACKGROUND);
                break;
            case R.id.civ_navigation_background: startGalleryIntent(IMAGE_NAVIGATION_BACKGROUND);
                break;
            case R.id.civ_notification_color: showNotificationColorDialog();
                break;
            case R.id.btn_save_apparence: restoreDefaultSettings();
                break;
            default:
                break;
        }
    }

    // Restore default settings for user experience
    public void restoreDefaultSettings() {
        // The first entry of R.array.led_colors serves as the default LED color.
        final int[] ledColorArray = getResources().getIntArray(R.array.led_colors);

        // Restore default values
        preferencesManager.setLedNotificationColor(ledColorArray[0]);
        // The color is written both to the preferences and to the static
        // NotificationHandler.ledColor so the two agree.
        NotificationHandler.ledColor = ledColorArray[0];
        // An empty string means no image stored; onViewCreated skips loading when it finds one.
        preferencesManager.setImageNavigationBackground("");
        preferencesManager.setImageChatBackground("");
        preferencesManager.setChangeNavigationBackground(true);

        // Restore default drawables
        ivChatBackground.setImageResource(R.drawable.ic_nothing_search);
        ivNavigationBackground.setImageResource(R.drawable.ic_nothing_search);
        // Recolors the LED preview circle. The next call requires the hosting context to be a
        // MainActivity, or the cast throws.
        setNotificationBackgroundColor(ledColorArray[0]);

        ((MainActivity) getContext()).navigationDefault();
    }

    // Download and show image
    public void showImageChatBackground(String uri) {
        // Called from onViewCreated with the stored URI and from the parent's onActivityResult
        // with a newly picked one.
        downloadImage.showFile(uri, ivChatBackground);
    }

    // Download and show image
    public void showImageNavigationBackground(String uri) {
        downloadImage.showFile(uri, ivNavigationBackground);
    }

    // Change the circular background color of LED
    private void setNotificationBackgroundColor(int selectedLedColor) {
        try {
            // The preview's background must be a GradientDrawable; a failed cast or a null
            // background is caught and printed, and the preview keeps its old color. setColor
            // changes only the fill, so the drawable's shape stays.
            GradientDrawable backgroundProfileImage =  (GradientDrawable) ivNotificationColor.getBackground();
            // Replace the color with the background circular
            backgroundProfileImage.setColor(selectedLedColor);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // endregion

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
                // The message texts get their section words in bold; see setSpannableString.
                tvMessageInfo.setText(setSpannableString(0, R.string.settings_message_notifications));
                tvMessageInfo1.setText(setSpannableString(1, R.string.settings_message_info_apparence));

        //  Get preferences values
        switchNotifications.setChecked(preferencesManager.getNotifications());
        // The states are restored before the listeners below are attached, so these setChecked
        // calls do not pass through onCheckedChanged.
        switchSounds.setChecked(preferencesManager.getSounds());
        switchTokenSound.setChecked(preferencesManager.getTokenSound());
        switchVibration.setChecked(preferencesManager.getVibration());

        // Set switch listeners
        switchNotifications.setOnCheckedChangeListener(this);
        switchSounds.setOnCheckedChangeListener(this);
        switchTokenSound.setOnCheckedChangeListener(this);
        switchVibration.setOnCheckedChangeListener(this);

        // Get the chat background for chat image and show it
        String urlChatBackground = preferencesManager.getImageChatBackground();
        // Empty means no image was picked or the defaults were restored, so the placeholder set in
        // the layout stays.
        if(!urlChatBackground.equals("")) {
            showImageChatBackground(urlChatBackground);
        }

        // Get the chat background for navigation header image and show it
        String urlNavigationBackground = preferencesManager.getImageNavigationBackground();
        if(!urlNavigationBackground.equals("")) {
            showImageNavigationBackground(urlNavigationBackground);
        }

        // Get the notification LED color and update it
        final int selectedLedColor = preferencesManager.getLedNotificationColor();
        // Applied whether or not a color was ever chosen.
        setNotificationBackgroundColor(selectedLedColor);
    }

    // Set spannable color on the text messages
    private SpannableString setSpannableString(int pos, int rec) {
        // pos picks which word is bolded: 0 the notifications word, 1 the appearance word; any
        // other value returns the text unstyled. indexOf finds the first occurrence, so the word
        // must occur in the message, or setSpan gets a start of -1. For a word of length 13 at
        // index 12, the bold span covers 12 to 25.
        String s = getResources().getString(rec);
        SpannableString style = new SpannableString(s);
        switch (pos) {
            case 0:
                String cc = getString(R.string.notifications);
                int notifications = s.indexOf(cc), notificationsEnd = notifications + cc.length();
                style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), notifications, notificationsEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
            case 1:
                String xx = getString(R.string.apparence);
                int apparence = s.indexOf(xx), apparenceEnd = apparence + xx.length();
                style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), apparence, apparenceEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
        }
        return style;
    }

    // Method to handle the switch changes
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch writes its own preference as soon as it changes; there is no separate save
        // step.
        int id = buttonView.getId();
        if(id == switchNotifications.getId()) {
            preferencesManager.setNotifications(isChecked);
        }else if(id == switchSounds.getId()) {
            preferencesManager.setSounds(isChecked);

        }else if(id == switchTokenSound.getId()) {
            preferencesManager.setTokenSound(isChecked);

        }else if(id == switchVibration.getId()) {
            preferencesManager.setVibration(isChecked);
        }

    }

    // Start to pick an image with intent
    private void startGalleryIntent(int requestCode) {
        try {
            // ACTION_PICK on the external images collection asks a gallery app for one image.
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Started on the parent fragment so the result reaches its onActivityResult with the
            // request code 10 or 11. Any exception, such as no app to handle the pick, shows a
            // toast instead.
            getParentFragment().startActivityForResult(i, requestCode);
        }catch(Exception e) {
            Toast.makeText(getContext(), getString(R.string.no_app_filter), Toast.LENGTH_SHORT).show();
        }
    }

    private void showNotificationColorDialog() {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        int selectedPosition = 0;
        final int selectedColor = preferencesManager.getLedNotificationColor();
        // The names in R.array.led_color_name must be in the same order as R.array.led_colors,
        // because the dialog returns a position that onDialogItemSelected uses as an index into
        // the colors.
        final int[] ledColorArray = getResources().getIntArray(R.array.led_colors);

        // Get the selected position of instance picker dialog
        for (int color : ledColorArray) {
            if(color == selectedColor)
                break;
            // Counts the entries before the stored color. With colors [a, b, c] and b stored, the
            // position is 1; if the color is not in the array, the loop ends at the array length,
            // 3 here, and that value is passed on.
            selectedPosition++;
        }

        // Initialize picker dialog
        PickerDialog newFragment = PickerDialog.newInstance(R.array.led_color_name, "Select the LED color", selectedPosition);

        // Deliver the dialog result back to this fragment
        newFragment.setTargetFragment(this, 1);

        // Show the picker dialog
        newFragment.show(ft, "dialog");
    }

    @Override
    public void onDialogItemSelected(int selectedItem) {
        // selectedItem is a position in the dialog's list and indexes led_colors directly, so it
        // must lie within that array.
        final int[] ledColorArray = getResources().getIntArray(R.array.led_colors);
        final int selectedLedColor = ledColorArray[selectedItem];

        // Set new color on preferences and notification handler
        preferencesManager.setLedNotificationColor(selectedLedColor);
        // Kept in step with the stored preference, as in restoreDefaultSettings.
        NotificationHandler.ledColor = selectedLedColor;

        // Set new custom color on the preview view
        setNotificationBackgroundColor(selectedLedColor);
    }

    /**
     * Cancelling changes nothing; the stored color and the preview stay as they were.
     */
    @Override
    public void onDialogCancelClicked(DialogFragment dialog) {
        // User touched the dialog's negative button

    }

}
