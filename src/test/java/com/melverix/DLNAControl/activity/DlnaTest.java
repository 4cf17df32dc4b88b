/*
 * Checks the dlna activity's own screen: its state just after launch, the theme chips, and the
 * drawer rows that hand off to the store, a share chooser or the feedback screen.
 */
package com.melverix.DLNAControl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.melverix.DLNAControl.R;
import com.melverix.DLNAControl.util.messageService;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class DlnaTest extends AppTest {
    @Test
    public void launchesFromTheManifest() {
        ActivityController<dlna> controller = launch();
        dlna activity = controller.get();
        assertFalse(activity.findViewById(R.id.ll_getpro).isShown());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fl_container).getVisibility());
        assertTrue(activity.findViewById(R.id.server_list).isShown());
        // Keep-screen-on is set by default; once keepscreen is false in preferences a new launch
        // leaves the flag clear.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Launching also starts messageService.
        assertEquals(messageService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // close waits for the phone's media server before finishing, so the second launch begins
        // after the first has fully stopped.
        close(controller);

        prefs().putBoolean("keepscreen", false);
        controller = launch();
        assertEquals(0, controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void themeChipStoresTheThemeAndMovesTheHighlight() {
        ActivityController<dlna> controller = launch();
        dlna activity = controller.get();
        ImageView green = activity.findViewById(R.id.theme_green), red = activity.findViewById(R.id.theme_red);
        // ic_mood marks the chosen chip, and red carries it before any choice.
        assertEquals(R.drawable.ic_mood_black_24px, shadowOf(red.getDrawable()).getCreatedFromResId());
        // A tap stores the theme's name, sets the matching background on content_main, and moves
        // the mood icon to the tapped chip while the old chip gets ic_transparent.
        green.performClick();
        assertEquals("green", prefs().getString("theme", ""));
        assertEquals(R.drawable.green_bg, shadowOf(activity.findViewById(R.id.content_main).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_mood_black_24px, shadowOf(green.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_transparent, shadowOf(red.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        ActivityController<dlna> controller = launch();
        dlna activity = controller.get();
        activity.findViewById(R.id.bt_main_menu).performClick();
        // The drawer slides only as frames are drawn, so each check draws one before testing
        // whether ll_getpro is shown.
        waitFor("the drawer open", () -> drawn(activity) && activity.findViewById(R.id.ll_getpro).isShown());

        // ll_getpro closes the drawer and opens the app's store listing by ACTION_VIEW.
        activity.findViewById(R.id.ll_getpro).performClick();
        waitFor("the drawer closed", () -> drawn(activity) && !activity.findViewById(R.id.ll_getpro).isShown());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.melverix.DLNAControl", store.getDataString());

        activity.findViewById(R.id.ll_share).performClick();
        // Share goes through a chooser, so the send intent is the chooser's EXTRA_INTENT; its text
        // starts with the share string and ends with the app's store page.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.share_content)));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.melverix.DLNAControl"));

        activity.findViewById(R.id.ll_feedback).performClick();
        // Feedback opens feedbackActivity inside the app.
        assertEquals(feedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
