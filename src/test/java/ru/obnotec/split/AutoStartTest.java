/*
 * Robolectric tests for SplitService starting a saved profile on its own after boot. Each test
 * seeds boot_count 5, marks profile 0 as the auto-boot profile and grants overlay drawing. It then
 * drives the service with idle time and the simulated HeadUnit, checking splitActive and
 * autoBootDone. autoBootDone records which boot count has already been handled, with -1 meaning
 * none. The cases cover the licence check, waiting for the head unit to answer, a missing app, an
 * already placed pair, leftover split windows and the backdrop screenshot.
 */
package ru.obnotec.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import headunit.HeadUnit;
import unnamed.AdbSplitInstaller;

@RunWith(RobolectricTestRunner.class)
public class AutoStartTest extends SplitTesting {
    /**
     * Profile 0 pairs the first and third entries of HeadUnit.APPS as its left and right apps.
     */
    static final String LEFT = HeadUnit.APPS[0], RIGHT = HeadUnit.APPS[2];

    @Before
    public void chooseProfile() {
        // 5 is the value autoBootDone must hold once this boot has been handled.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "boot_count", 5);
        RuntimeEnvironment.getApplication().getSharedPreferences("split", 0).edit()
                .putInt("autoBootProfile", 0).putString("p0_left", LEFT).putString("p0_right", RIGHT).commit();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * signatureValid is left unset here. The boot is still marked as done, but the split never
     * starts, and the unofficial-build toast appears instead.
     */
    @Test
    public void licenceStillRefusesTheAutoStart() {
        HeadUnit.powerOn();
        SplitService service = connect();
        idle(30_000);
        assertEquals(5, service.splitPrefs().getInt("autoBootDone", -1));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(": неофициальная сборка"));
        assertFalse(service.splitActive);
    }

    @Test
    public void startsOncePerBootAfterTheHelperAnswers() throws Exception {
        // Lets the licence check pass for this test.
        AdbSplitInstaller.signatureValid = true;
        SplitService service = connect();
        // With no head unit powered on, 33 s of idling neither starts the split nor marks the
        // boot. The service keeps waiting rather than using up the start.
        idle(33_000);
        assertFalse(service.splitActive);
        assertEquals(-1, service.splitPrefs().getInt("autoBootDone", -1));
        HeadUnit unit = HeadUnit.powerOn();
        // Once the unit is on, the start follows within 3 s and records boot 5.
        idle(3_000);
        assertTrue(service.splitActive);
        assertEquals(5, service.splitPrefs().getInt("autoBootDone", -1));
        until(() -> !service.splitStarting, 3000);
        // The right task must be in mode 6, the mode these tests expect of a split pane, rather
        // than mode 1 as after closing.
        assertEquals(6, unit.taskOf(RIGHT).mode);
        service.stopSplit("close button", true);
        service.savedPair = null;
        // With savedPair cleared after the stop, a second auto start in the same boot does
        // nothing, because autoBootDone already equals boot_count.
        service.autoStartProfile(0);
        assertFalse(service.splitActive);
    }

    @Test
    public void missingAppStopsTheAutoStart() throws Exception {
        AdbSplitInstaller.signatureValid = true;
        HeadUnit unit = HeadUnit.powerOn();
        SplitService service = connect();
        // Points the right slot at a package the head unit does not have.
        service.splitPrefs().edit().putString("p0_right", "not.installed").commit();
        idle(40_000);
        assertFalse(service.splitActive);
        // The boot stays unmarked, so a missing app does not use up the once-per-boot start.
        assertEquals(-1, service.splitPrefs().getInt("autoBootDone", -1));
        String log = Files.readString(new File(service.getFilesDir(), "split.log").toPath());
        assertTrue(log.contains("auto profile application missing"));
        // Only one ping reached the unit in 40 s, so the service does not keep polling after it
        // stops.
        assertEquals(1, unit.received.stream().filter("ping"::equals).count());
    }

    @Test
    public void runningSplitOnlyMarksTheBoot() {
        SplitService service = connect();
        // A non-null savedPair stands for a pair already in place. Auto start then only records
        // the boot and starts nothing.
        service.savedPair = new String[]{LEFT, RIGHT};
        service.autoStartProfile(0);
        assertEquals(5, service.splitPrefs().getInt("autoBootDone", -1));
        assertFalse(service.splitActive);
    }

    @Test
    public void leftOverWindowsGoBackToFullscreen() {
        SplitService service = Robolectric.setupService(SplitService.class);
        // A livePair entry left from before the service connected survives 6 s with no head unit
        // answering.
        service.splitPrefs().edit().putString("livePair", LEFT + "|" + RIGHT).commit();
        service.onServiceConnected();
        idle(6_000);
        assertEquals(LEFT + "|" + RIGHT, service.splitPrefs().getString("livePair", null));
        // Once both tasks of that pair show up in mode 6, the service clears livePair and returns
        // both tasks to mode 1 at full-screen bounds.
        HeadUnit unit = HeadUnit.powerOn();
        for (String pkg : new String[]{LEFT, RIGHT}) {
            HeadUnit.Task task = unit.open(new ComponentName(pkg, pkg + ".Main"));
            task.mode = 6;
            task.bounds.set(0, 0, 10, 10);
        }
        idle(3_000);
        assertNull(service.splitPrefs().getString("livePair", null));
        assertEquals(1, unit.taskOf(LEFT).mode);
        assertEquals(unit.screen(), unit.taskOf(RIGHT).bounds);
    }

    @Test
    public void backdropWaitsForBothWindowsThenTakesTheScreenshot() throws Exception {
        HeadUnit unit = HeadUnit.powerOn();
        SplitService service = startProfile(LEFT, RIGHT);
        BackdropActivity backdrop = Robolectric.buildActivity(BackdropActivity.class).setup().get();
        shadowOf(service).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR);
        // A one-pixel offset makes the left bounds differ from the expected layout, so no
        // screenshot is tried in 8 s.
        unit.taskOf(LEFT).bounds.offset(1, 0);
        idle(8_000);
        File log = new File(service.getFilesDir(), "split.log");
        assertFalse(Files.readString(log.toPath()).contains("screenshot failed"));
        // Restoring the bounds lets the screenshot run within 1 s. The internal-error code is
        // logged as 1, and lineX stays at -1.
        unit.taskOf(LEFT).bounds.offset(-1, 0);
        idle(1_000);
        assertTrue(Files.readString(log.toPath()).contains("screenshot failed: 1"));
        assertEquals(-1, backdrop.lineX);
        // Robolectric's own screenshot is a buffer that Bitmap.wrapHardwareBuffer refuses.
        shadowOf(service).unsetTakeScreenshotErrorCode();
        assertThrows(IllegalArgumentException.class, () -> idle(15_000));
    }
}
