/*
 * Base for the app tests. After every test, clearStatics stops the service executor and resets the
 * app's static singletons, the licence check and the HeadUnit, since these statics outlive each
 * test. connect gives a live SplitService, until and idle move the main looper's clock, and tap
 * presses a shown text. openProfile and startProfile combine these steps to launch profile 0.
 */
package ru.obnotec.split;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import headunit.HeadUnit;
import unnamed.AdbSplitInstaller;

/** Shared steps: the app's static state cleared after each test, the service, the looper. */
public abstract class SplitTesting {
    @After
    public void clearStatics() {
        SplitService service = SplitService.instance;
        // shutdownNow drops queued tasks and interrupts running ones, so this test's work does not
        // carry into the next.
        if (service != null) service.executor.shutdownNow();
        SplitService.instance = null;
        BackdropActivity.instance = null;
        MainActivity.activeInstance = new WeakReference<>(null);
        AdbSplitInstaller.signatureValid = null;
        AdbSplitInstaller.signatureCheckDone = false;
        HeadUnit.powerOff();
    }

    public static SplitService connect() {
        SplitService service = Robolectric.setupService(SplitService.class);
        // setupService only creates the service, so the connection callback the system would send
        // is called here by hand.
        service.onServiceConnected();
        return service;
    }

    /** Runs the main looper, 10 ms at a time, until the condition holds (at most maxMs). */
    public static void until(BooleanSupplier condition, long maxMs) throws InterruptedException {
        // waited counts looper time. Each pass idles 10 ms of it and sleeps 1 ms of real time so
        // other threads can move. With maxMs 3000, 300 passes run before the timeout assertion
        // fails.
        for (long waited = 0; !condition.getAsBoolean(); waited += 10) {
            assertTrue("timed out", waited < maxMs);
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void tap(android.app.Activity activity, String text) {
        for (TextView view : Screens.find(activity, TextView.class))
            if (view.getText().toString().equals(text)) {
                tapAt(view);
                return;
            }
        throw new AssertionError("no " + text + " in " + Screens.texts(activity));
    }

    /** Clicks the view or the nearest parent that takes clicks. */
    static void tapAt(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /**
     * Opens profile 0 (left and right saved) from the profiles screen, behind the licence check
     * and with the overlay permission, until MainActivity finishes to let the pair be placed.
     */
    public static ActivityController<MainActivity> openProfile(String left, String right) throws InterruptedException {
        AdbSplitInstaller.signatureValid = true;
        ShadowSettings.setCanDrawOverlays(true);
        SplitService service = connect();
        // commit writes synchronously, so the profile is stored before the activity starts.
        service.splitPrefs().edit().putString("p0_left", left).putString("p0_right", right).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tap(controller.get(), "Открыть");
        until(() -> controller.get().isFinishing(), 9000);
        return controller;
    }

    /** Opens profile 0, lets Android destroy the finished MainActivity, waits for the pair. */
    public static SplitService startProfile(String left, String right) throws InterruptedException {
        openProfile(left, right).pause().stop().destroy();
        SplitService service = SplitService.instance;
        // Returns once splitStarting is false, within 2000 ms of looper time. Whether the split
        // came up is left to the caller to check.
        until(() -> !service.splitStarting, 2000);
        return service;
    }
}
