/*
 * Robolectric tests for the app's broadcast receivers and its state provider, run without a
 * simulated head unit. CHECK_ACCESS and DUMP_LOG are sent as ordered broadcasts, so their answers
 * come back in the result code and data. Boot and ENSURE_SERVICE broadcasts are checked through
 * the secure settings they write and the alarms they schedule. SplitService.instance is static, so
 * it is reset after each test to keep tests apart.
 */
package ru.obnotec.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import unnamed.SplitLog;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        SplitService.instance = null;
    }

    /** Sends an ordered broadcast and returns {result code, result data}. */
    Object[] ordered(String action) {
        Object[] result = new Object[2];
        // The final receiver runs after the app's receiver and reads what it left. Starting from
        // code -7 and null data makes an unanswered broadcast visible.
        app.sendOrderedBroadcast(new Intent(action).setPackage(app.getPackageName()), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultCode();
                        result[1] = getResultData();
                    }
                }, null, -7, null, null);
        // Ordered broadcasts are delivered on the main looper, so it is drained before the result
        // is read.
        ShadowLooper.idleMainLooper();
        return result;
    }

    /**
     * Creates the service and calls onServiceConnected directly, making it the connected instance
     * for the checks.
     */
    SplitService connect() {
        SplitService service = Robolectric.setupService(SplitService.class);
        service.onServiceConnected();
        return service;
    }

    @Test
    public void checkAccessReportsServiceAndOverlay() {
        Object[] result = ordered("ru.obnotec.split.CHECK_ACCESS");
        // Code 1 with both flags false before connection and overlay permission; code 0 once both
        // hold.
        assertEquals(1, result[0]);
        assertEquals("split_access service=false overlay=false", result[1]);
        connect();
        ShadowSettings.setCanDrawOverlays(true);
        result = ordered("ru.obnotec.split.CHECK_ACCESS");
        assertEquals(0, result[0]);
        assertEquals("split_access service=true overlay=true", result[1]);
    }

    @Test
    public void bootEnablesTheServiceAndSetsTwoAlarms() {
        // An already enabled service must be kept, so the app's component is appended after a
        // colon.
        Settings.Secure.putString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other/.Service");
        long now = SystemClock.elapsedRealtime();
        ordered(Intent.ACTION_BOOT_COMPLETED);
        assertEquals("other/.Service:ru.obnotec.split/ru.obnotec.split.SplitService",
                Settings.Secure.getString(app.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED, 0));
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Two retries, each aimed at BootReceiver with ENSURE_SERVICE at now plus its retryDelays
        // entry. The second retry is 120 s away.
        assertEquals(2, alarms.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(now + BootReceiver.retryDelays[i], alarms.get(i).triggerAtTime);
            Intent sent = shadowOf(alarms.get(i).operation).getSavedIntent();
            assertEquals("ru.obnotec.split.ENSURE_SERVICE", sent.getAction());
            assertEquals(BootReceiver.class.getName(), sent.getComponent().getClassName());
        }
        assertEquals(120_000, alarms.get(1).triggerAtTime - now);
    }

    @Test
    public void ensureServiceEnablesWithoutAlarms() {
        // On an empty list the service is written with no leading separator, and no retries are
        // scheduled.
        ordered("ru.obnotec.split.ENSURE_SERVICE");
        assertEquals("ru.obnotec.split/ru.obnotec.split.SplitService",
                Settings.Secure.getString(app.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void dumpLogAnswersTheLogTails() throws Exception {
        SplitLog.logInfo(app, "first entry");
        // The dump has a header, then the split.old.log section (missing here), then split.log,
        // whose entry lines carry a level letter such as I.
        String dump = (String) ordered("ru.obnotec.split.DUMP_LOG")[1];
        assertTrue(dump, dump.startsWith("Split application log\n--- split.old.log (files) ---\nNo log file\n"
                + "--- split.log (files) ---\n"));
        assertTrue(dump, dump.contains(" I first entry\n"));
        // Other actions leave the result data null.
        assertNull(ordered("ru.obnotec.split.OTHER")[1]);
    }

    @Test
    public void longLogIsCutToItsLast32KibAtALineStart() throws Exception {
        File log = new File(app.getFilesDir(), "split.log");
        try (FileWriter writer = new FileWriter(log)) {
            for (int i = 0; i < 1000; i++) writer.write("line " + i + " " + "x".repeat(40) + "\n");
        }
        String dump = (String) ordered("ru.obnotec.split.DUMP_LOG")[1];
        // 26 is the length of the section header, so tail starts right after it. Any further
        // split.log section that follows is cut off.
        String tail = dump.substring(dump.indexOf("--- split.log (files) ---\n") + 26);
        int external = tail.indexOf("--- split.log (");
        if (external >= 0) tail = tail.substring(0, external);
        // The cut lands on a line start, and the tail is at most 32768 bytes plus the section's
        // trailing newline. The last line is kept whole.
        assertTrue(tail, tail.startsWith("line "));
        assertTrue(tail.length() <= 32768 + 1);
        assertTrue(tail.endsWith("line 999 " + "x".repeat(40) + "\n\n"));
    }

    @Test
    public void visibilityNeedsThePermissionAndASplit() {
        String authority = "ru.obnotec.split.state";
        // Without READ_STATE the visibility call throws SecurityException.
        assertThrows(SecurityException.class,
                () -> app.getContentResolver().call(authority, "visibility", null, null));
        shadowOf(app).grantPermissions("ru.obnotec.split.permission.READ_STATE");
        // With the permission but no split running, visible is false, and it stays false after a
        // connect without a pair.
        assertFalse(app.getContentResolver().call(authority, "visibility", null, null).getBoolean("visible", true));
        connect();
        Bundle state = app.getContentResolver().call(authority, "visibility", null, null);
        assertFalse(state.getBoolean("visible", true));
        // Unknown method names return null.
        assertNull(app.getContentResolver().call(authority, "other", null, null));
    }
}
