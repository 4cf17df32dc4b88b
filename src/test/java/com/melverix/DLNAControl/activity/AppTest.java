package com.melverix.DLNAControl.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.melverix.DLNAControl.util.PreferenceHelper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The phone every test runs on: a fresh preference store and the Wi-Fi address 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void phone() throws Exception {
        Field instance = PreferenceHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static PreferenceHelper prefs() {
        return PreferenceHelper.getInstance(app());
    }

    /** Runs the main looper in step with real time for that long. */
    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            run(50);
        }
    }

    /** Draws the activity's window once, as a screen does each frame: a drawer or the refresh spinner moves on only as it is drawn. */
    public static boolean drawn(Activity activity) {
        View window = activity.getWindow().getDecorView();
        // The frame's drawing time, which a view animation reads, is set where a screen draws; Robolectric has none.
        Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    public ActivityController<dlna> launch() {
        return start(dlna.class, null);
    }

    /** Sets up an activity from the intent that starts it; it is finished after the test. */
    public <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller;
    }

    /** Finishes an activity: dlna once its own media server has started, so that it stops it. */
    public void close(ActivityController<?> controller) {
        if (controller.get() instanceof dlna) {
            dlna activity = (dlna) controller.get();
            waitFor("the phone's media server", () -> activity.mediaServer != null && activity.mediaServer.getLocation() != null);
        }
        if (launched.remove(controller)) {
            controller.pause().stop().destroy();
        }
    }

    @After
    public void closeAll() {
        while (!launched.isEmpty()) {
            close(launched.get(0));
        }
    }
}
