/*
 * Starts the app through the test base's startApp and checks its first screen. A first start shows
 * the intro slide texts and launches nothing else. A user who has logged in is forwarded to
 * MainActivity instead. visibleTexts walks the splash window's view tree to list what a user would
 * read.
 */
package com.sellelia.tipon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelia.tipon.mvp.ui.intro.splash.ActivitySplash;
import com.sellelia.tipon.old.activities.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app's start as Android makes it: GlobalApplication, then the launcher ActivitySplash. */
public class AppStartTest extends TiponTest {

    /** The texts of the TextViews shown on the screen (visible and inside the window). */
    static List<String> visibleTexts(View v, List<String> out) {
        // A hidden or off-screen view ends the walk for its whole subtree, so texts inside it are
        // skipped.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        // Depth-first, parent before children, so the list follows the layout's order.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visibleTexts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }


    @Test
    public void firstStartShowsTheIntroSlides() {
        ActivitySplash splash = startApp().get();
        List<String> texts = visibleTexts(splash.getWindow().getDecorView(), new ArrayList<>());
        System.out.println("First screen (ActivitySplash), its visible texts: " + texts);
        // Order matters: the slide text, the two buttons, then the app name.
        assertEquals(List.of(splash.getString(R.string.fragment_slide_info_image_slide_one),
                splash.getString(R.string.login), splash.getString(R.string.sign_up), splash.getString(R.string.app_name)), texts);
        assertNull("a first start stays on the intro", shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aLoggedInUserGoesStraightToMainActivity() {
        newUser("starter", "pass1234");
        loginThroughApp("starter", "pass1234");
        settle(300);
        // What the first process started (the suggestions after a first login) is behind us.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // The loop above empties the queue the login left, so this intent is the one the second
        // start launched.
        Intent next = shadowOf(startApp().get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
