/*
 * Checks how a split starts and ends against a powered-on HeadUnit. It covers the refusals
 * SplitService reports by toast, MainActivity's overlay prompt and its wait for the service, and
 * the window layout a saved profile produces. It also covers the cleanup after a pair fails and
 * the Cli's one-line exchange with the helper. Assertions read the unit's task table and received
 * lines, plus Robolectric's dialogs, toasts and window views.
 */
package ru.obnotec.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import headunit.HeadUnit;
import headunit.ShadowLocalSocket;
import ru.obnotec.split.helper.Cli;
import unnamed.AdbSplitInstaller;

@RunWith(RobolectricTestRunner.class)
public class SplitStartTest extends SplitTesting {
    static final String LEFT = HeadUnit.APPS[0], RIGHT = HeadUnit.APPS[1];

    @Test
    public void unofficialBuildIsRefusedBeforeTheHelper() {
        HeadUnit unit = HeadUnit.powerOn();
        ShadowSettings.setCanDrawOverlays(true);
        // clearStatics left signatureValid null, so the start must be refused with no line sent to
        // the unit.
        assertFalse(connect().startSplit(0, LEFT, RIGHT));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(": неофициальная сборка"));
        assertTrue(unit.received.isEmpty());
    }

    @Test
    public void refusesWithoutHelperOrOverlayPermission() {
        AdbSplitInstaller.signatureValid = true;
        int open = ShadowLocalSocket.open;
        SplitService service = connect();
        // No unit is on yet, so the helper connection is refused.
        assertFalse(service.startSplit(0, LEFT, RIGHT));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(": помощник не запущен"));
        assertEquals("refused sockets are closed", open, ShadowLocalSocket.open);
        HeadUnit.powerOn();
        // The helper now answers, but overlays are not allowed, so the next refusal is about
        // drawing over other apps.
        assertFalse(service.startSplit(0, LEFT, RIGHT));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" показ поверх других приложений"));
        assertFalse(service.splitActive);
    }

    @Test
    public void activityAsksForOverlayThenWaitsForTheService() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the overlay permission, the activity shows the permission dialog instead of
        // starting.
        activity.startSplit(-1, LEFT, RIGHT);
        assertEquals("Нужен доступ поверх приложений", title());
        ShadowSettings.setCanDrawOverlays(true);
        activity.startSplit(-1, LEFT, RIGHT);
        // With the permission but no connected SplitService, the activity retries. After 4.9 s of
        // looper time, ten retries have run and the old dialog is still the latest. By 5 s it
        // gives up, shows the not-connected dialog and resets retryCount.
        idle(4900);
        assertEquals(10, activity.retryCount);
        assertEquals("Нужен доступ поверх приложений", title());
        idle(100);
        assertEquals("Служба Split не подключена", title());
        assertEquals(0, activity.retryCount);
    }

    static String title() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void savedProfileStartsASplit() throws Exception {
        HeadUnit unit = HeadUnit.powerOn();
        SplitService service = startProfile(LEFT, RIGHT);
        assertTrue(service.splitActive);
        assertNotNull(unit.taskOf("ru.obnotec.split"));
        assertEquals("ru.obnotec.split.BackdropActivity", unit.taskOf("ru.obnotec.split").base.getClassName());
        HeadUnit.Task left = unit.taskOf(LEFT), right = unit.taskOf(RIGHT);
        assertEquals(6, left.mode);
        assertEquals(6, right.mode);
        // Both rectangles start 12 px from the top, and the left one 12 px from the left edge.
        // They leave a 32 px gap, 1328 to 1360, and their widths are 1316 and 548.
        assertEquals(new Rect(12, 12, 1328, 1524), left.bounds);
        assertEquals(new Rect(1360, 12, 1908, 1524), right.bounds);
        // The right task is first in the list, so it is the one in front.
        assertSame(right, unit.tasks.get(0));
        List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
        assertTrue(overlays.contains(service.dimView));
        assertTrue(overlays.contains(service.dividerLayout));
        assertTrue(overlays.contains(service.barsHolder));
        assertEquals(5, service.controlsLayout.getChildCount());
        assertEquals(LEFT + "|" + RIGHT, service.splitPrefs().getString("livePair", null));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("ru.obnotec.split.permission.READ_STATE");
        assertTrue(RuntimeEnvironment.getApplication().getContentResolver()
                .call("ru.obnotec.split.state", "visibility", null, null).getBoolean("visible"));
    }

    @Test
    public void failedPairStopsAndRestoresTheWindows() throws Exception {
        HeadUnit unit = HeadUnit.powerOn();
        ActivityController<MainActivity> controller = openProfile(LEFT, RIGHT);
        // Removing the left task after the profile opens leaves the service a pair it cannot place
        // once the activity is destroyed.
        unit.tasks.remove(unit.taskOf(LEFT));
        controller.pause().stop().destroy();
        SplitService service = SplitService.instance;
        until(() -> !service.splitActive, 3000);
        assertTrue(unit.received.contains("releasepair"));
        assertNull(service.dimView);
        // Mode 1 with full-screen bounds means the right task is back to full screen. savedPair
        // still keeps the pair.
        assertEquals(1, unit.taskOf(RIGHT).mode);
        assertEquals(unit.screen(), unit.taskOf(RIGHT).bounds);
        assertEquals(RIGHT, service.savedPair[1]);
    }

    @Test
    public void cliSendsItsWordsToTheHelper() throws Exception {
        // Before powerOn nothing answers on the helper socket, so Cli.main throws.
        assertThrows(IOException.class, () -> Cli.main(new String[]{"ping"}));
        HeadUnit unit = HeadUnit.powerOn();
        assertEquals("ok\n", cli("ping"));
        // HOME is the first task powerOn opens, so its id is 100 and the reply is ok 100.
        assertEquals("ok " + unit.taskOf(HeadUnit.HOME).id + "\n", cli("task", HeadUnit.HOME));
    }

    static String cli(String... words) throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, and the finally block restores System.out even when Cli.main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Cli.main(words);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }
}
