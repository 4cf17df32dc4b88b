package com.melverix.DLNAControl.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.appcoins.sdk.billing.helpers.AppcoinsBillingStubHelper;
import com.melverix.DLNAControl.R;
import com.melverix.DLNAControl.util.ProLicense;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SideScreensTest extends AppTest {
    @Test
    public void feedbackSendsAnEmailAndCloses() {
        // The theme has to be stored before start, because the background asserted next is
        // expected to be chosen when the screen is created.
        prefs().putString("theme", "green");
        feedbackActivity activity = start(feedbackActivity.class, null).get();
        assertEquals(R.drawable.green_bg, shadowOf(activity.findViewById(R.id.ll_general).getBackground()).getCreatedFromResId());
        ((EditText) activity.findViewById(R.id.et_feedback)).setText("Works well");
        activity.findViewById(R.id.bt_send).performClick();
        // The send click is expected to start a chooser that wraps the mail intent, not the mail
        // intent itself; Robolectric records started activities instead of resolving them, so the
        // test can read it back here.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.setting_feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Works well", mail.getStringExtra(Intent.EXTRA_TEXT));

        // With checkActivities on, Robolectric throws when no activity resolves a started intent,
        // so the second send must handle that and show the no-app toast.
        shadowOf(app()).checkActivities(true);
        activity.findViewById(R.id.bt_send).performClick();
        assertEquals(activity.getString(R.string.server_email_no_app), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.bt_media_back).performClick();
        assertTrue(activity.isFinishing());
        // A fresh activity is needed because the first one is already finishing; onKeyDown must
        // report the back key as consumed.
        activity = start(feedbackActivity.class, null).get();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void generalSettingsAreStored() {
        prefs().putInt("progress", 30);
        ActivityController<GeneralActivity> controller = start(GeneralActivity.class, null);
        GeneralActivity activity = controller.get();
        SeekBar mouse = activity.findViewById(R.id.sb_mouse), scroll = activity.findViewById(R.id.sb_scroll);
        assertEquals(30, mouse.getProgress());
        assertEquals(60, scroll.getProgress());
        // Setting progress from code still fires the bar's change listener, which is expected to
        // store the new value under scroll at once.
        scroll.setProgress(75);
        assertEquals(75, prefs().getInt("scroll", 0));

        activity.findViewById(R.id.rl_lefthanded).performClick();
        // Two clicks on the same row toggle it back, so scroll direction ends unchecked while the
        // single click leaves left-handed on.
        activity.findViewById(R.id.rl_scrolldirection).performClick();
        activity.findViewById(R.id.rl_scrolldirection).performClick();
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_general_lefthanded)).isChecked());
        assertTrue(prefs().getBoolean("lefthand", false));
        assertFalse(((CheckBox) activity.findViewById(R.id.cb_general_scrolldirection)).isChecked());
        // The default of true means this only passes if the second click actually wrote false.
        assertFalse(prefs().getBoolean("scrolldirection", true));

        // Turning the floating button on must both store showfloat and open the overlay permission
        // screen for this package.
        activity.findViewById(R.id.rl_showfloatbutton).performClick();
        assertTrue(prefs().getBoolean("showfloat", false));
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.melverix.DLNAControl", overlay.getDataString());
        close(controller);
    }

    @Test
    public void purchasesGoThroughTheBillingStandIn() throws Exception {
        ActivityController<dlna> controller = launch();
        dlna activity = controller.get();
        ProLicense licence = new ProLicense(activity);
        activity.findViewById(R.id.ll_removeads).performClick();
        activity.findViewById(R.id.ll_restore).performClick();
        assertEquals(activity.getString(R.string.setting_restore_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(licence.isAdsEnabled());

        AppcoinsBillingStubHelper.setOwned("removeads");
        try {
            activity.findViewById(R.id.ll_restore).performClick();
            assertFalse(licence.isAdsEnabled());
            // Ads are switched back on by writing the licence flag under its md5 key, so the buy
            // click has to turn them off again through the already-owned answer.
            prefs().putBoolean(licence.md5("ads"), true);
            activity.findViewById(R.id.ll_removeads).performClick();
            assertFalse(licence.isAdsEnabled());
        } finally {
            AppcoinsBillingStubHelper.setOwned();
        }

        prefs().putBoolean(licence.md5("ads"), true);
        // Request 1004 with result 0 (Activity.RESULT_CANCELED) must leave ads on; only -1
        // (RESULT_OK) with the same purchase data turns them off.
        activity.onActivityResult(1004, 0, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"removeads\"}"));
        assertTrue(licence.isAdsEnabled());
        activity.onActivityResult(1004, -1, new Intent().putExtra("INAPP_PURCHASE_DATA",
                new JSONObject().put("productId", "removeads").toString()));
        assertFalse(licence.isAdsEnabled());
    }
}
