/*
 * Robolectric tests for a running split on a simulated head unit powered on for each test. They
 * cover the divider buttons, dragging, tap-to-show controls, focus moving between panes, keyboard
 * handling, system bar windows and pausing on the home key or home screen. Each test starts
 * profile 0 with startProfile, then drives the service's overlay views with synthetic touches,
 * clicks and accessibility events. It checks task bounds and modes on the HeadUnit and the layout
 * params of the service's windows. The screen in these tests is 1920 by 1536 px.
 */
package ru.obnotec.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;

import java.util.ArrayList;
import java.util.List;

import headunit.HeadUnit;

@RunWith(RobolectricTestRunner.class)
public class RunningSplitTest extends SplitTesting {
    static final String LEFT = HeadUnit.APPS[0], RIGHT = HeadUnit.APPS[1];
    HeadUnit unit = HeadUnit.powerOn();

    /**
     * Builds one event at y 100 with the given x and the shared down time, dispatches it, then
     * recycles it. The last obtain argument is metaState 0.
     */
    static void touch(View view, int action, float x, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 100, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A DOWN and an UP at the same x and down time, handled by views as a tap.
     */
    static void tapOn(View view, float x) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, down);
        touch(view, MotionEvent.ACTION_UP, x, down);
    }

    /**
     * Button order as used below: 0 left fullscreen, 1 restore, 2 close split, 3 close apps, 4
     * right fullscreen.
     */
    View button(SplitService service, int index) {
        return service.controlsLayout.getChildAt(index);
    }

    /** Shows the service system windows at these bounds and no others, as a window change. */
    static void showSystemWindows(SplitService service, Rect... bounds) {
        List<AccessibilityWindowInfo> windows = new ArrayList<>();
        for (Rect rect : bounds) {
            AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
            shadowOf(window).setType(AccessibilityWindowInfo.TYPE_SYSTEM);
            shadowOf(window).setBoundsInScreen(rect);
            windows.add(window);
        }
        shadowOf(service).setWindows(windows);
        // The windows-changed event makes the service read the window list again. An empty list
        // means no bars and no keyboard.
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
    }

    @Test
    public void fullscreenAndRestoreButtons() throws Exception {
        SplitService service = startProfile(LEFT, RIGHT);
        // Left fullscreen brings LEFT to the top and moves the divider to 1920 − 56 with the
        // restore button shown. Restore puts LEFT back at pairBounds[0] and hides the button.
        // Right fullscreen moves the divider to x 0.
        button(service, 0).performClick();
        assertEquals(unit.screen(), unit.taskOf(LEFT).bounds);
        assertEquals(LEFT, unit.tasks.get(0).base.getPackageName());
        assertEquals(1920 - 56, service.dividerParams.x);
        assertEquals(View.VISIBLE, button(service, 1).getVisibility());
        button(service, 1).performClick();
        assertEquals(service.pairBounds[0], unit.taskOf(LEFT).bounds);
        assertEquals(View.GONE, button(service, 1).getVisibility());
        button(service, 4).performClick();
        assertEquals(unit.screen(), unit.taskOf(RIGHT).bounds);
        assertEquals(0, service.dividerParams.x);
    }

    @Test
    public void closeSplitShowsTheResumeTabAndItRestarts() throws Exception {
        SplitService service = startProfile(LEFT, RIGHT);
        // resumeTabEdge left places the resume tab at x 0.
        service.splitPrefs().edit().putString("resumeTabEdge", "left").commit();
        idle(500);
        // Closing sends releasepair to the unit, puts both tasks in mode 1 and shows the resume
        // tab.
        button(service, 2).performClick();
        assertFalse(service.splitActive);
        assertEquals(1, unit.taskOf(LEFT).mode);
        assertEquals(1, unit.taskOf(RIGHT).mode);
        assertTrue(unit.received.contains("releasepair"));
        assertNotNull(service.resumeTab);
        assertEquals(0, ((WindowManager.LayoutParams) service.resumeTab.getLayoutParams()).x);
        unit.open(new ComponentName(RIGHT, RIGHT + ".Main"));
        // The tab goes away while a pair app is in front and comes back with the home screen;
        // tapping it restarts the split.
        idle(1_000);
        assertNull(service.resumeTab);
        unit.open(new ComponentName(HeadUnit.HOME, HeadUnit.HOME + ".Main"));
        idle(1_000);
        assertNotNull(service.resumeTab);
        service.resumeTab.performClick();
        assertTrue(service.splitActive);
    }

    @Test
    public void closeAppsRemovesAndStopsThem() throws Exception {
        SplitService service = startProfile(LEFT, RIGHT);
        // Close apps removes both tasks and asks the unit to force-stop them, and no resume tab
        // follows.
        button(service, 3).performClick();
        assertNull(unit.taskOf(LEFT));
        assertNull(unit.taskOf(RIGHT));
        assertTrue(unit.received.contains("forcestop " + RIGHT + " 0"));
        assertNull(service.resumeTab);
    }

    @Test
    public void dragMovesTheDividerWithinItsClamp() throws Exception {
        SplitService service = startProfile(LEFT, RIGHT);
        // Dragging from 1344 to x 100 clamps the midpoint at 480, which is saved as p0_mid. The
        // left pane then spans 12 to 464, a 16 px gap before the midpoint, with 12 px margins top
        // and bottom.
        long down = SystemClock.uptimeMillis();
        touch(service.dividerLayout, MotionEvent.ACTION_DOWN, 1344, down);
        touch(service.dividerLayout, MotionEvent.ACTION_MOVE, 100, down);
        touch(service.dividerLayout, MotionEvent.ACTION_UP, 100, down);
        assertEquals(480, service.midPoint);
        assertEquals(480, service.splitPrefs().getInt("p0_mid", 0));
        assertEquals(new Rect(12, 12, 464, 1524), unit.taskOf(LEFT).bounds);
        assertEquals(service.pairBounds[1], unit.taskOf(RIGHT).bounds);
    }

    @Test
    public void tapModeShowsTheButtonsUntilTheTimeout() throws Exception {
        // With tap mode and a 5 s timeout, the controls stay hidden until a divider tap. They
        // remain visible at 4.9 s and hide at exactly 5 s.
        RuntimeEnvironment.getApplication().getSharedPreferences("split", 0).edit()
                .putBoolean("dividerControlsAlways", false).putInt("dividerControlsTimeoutSeconds", 5).commit();
        SplitService service = startProfile(LEFT, RIGHT);
        assertEquals(View.GONE, service.controlsLayout.getVisibility());
        tapOn(service.dividerLayout, 1344);
        assertEquals(View.VISIBLE, service.controlsLayout.getVisibility());
        idle(4_900);
        assertEquals(View.VISIBLE, service.controlsLayout.getVisibility());
        idle(100);
        assertEquals(View.GONE, service.controlsLayout.getVisibility());
    }

    @Test
    public void tapOnTheDimmedSideMovesFocusAndReplaysIt() throws Exception {
        SplitService service = startProfile(LEFT, RIGHT);
        // The dim overlay covers the unfocused pane, which is the left one at first.
        assertEquals(service.pairBounds[0].left, service.dimParams.x);
        // A tap on the dim focuses the left pane, brings LEFT to the top and moves the dim to the
        // right pane. Within 300 ms the tap is replayed as one dispatched gesture.
        tapOn(service.dimView, 300);
        assertEquals(0, service.focusIndex);
        assertEquals(LEFT, unit.tasks.get(0).base.getPackageName());
        assertEquals(service.pairBounds[1].left, service.dimParams.x);
        idle(300);
        assertEquals(1, shadowOf(service).getGesturesDispatched().size());
    }

    @Test
    public void textFieldTakesFocusUntilTheKeyboardCloses() throws Exception {
        SplitService service = startProfile(LEFT, RIGHT);
        // The keyboard window is already present when the focus event arrives.
        AccessibilityWindowInfo keyboard = AccessibilityWindowInfo.obtain();
        shadowOf(keyboard).setType(AccessibilityWindowInfo.TYPE_INPUT_METHOD);
        shadowOf(service).setWindows(List.of(keyboard));
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        event.setClassName("android.widget.EditText");
        event.setPackageName(LEFT);
        AccessibilityNodeInfo field = AccessibilityNodeInfo.obtain();
        field.setBoundsInScreen(new Rect(100, 200, 500, 260));
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(field);
        // An EditText in LEFT gaining focus makes the bars window unfocusable and moves focus to
        // the left pane. After 400 ms, one gesture has been dispatched.
        service.onAccessibilityEvent(event);
        int flags = ((WindowManager.LayoutParams) service.barsHolder.getLayoutParams()).flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        assertEquals(0, service.focusIndex);
        assertEquals(LEFT, unit.tasks.get(0).base.getPackageName());
        idle(400);
        assertEquals(1, shadowOf(service).getGesturesDispatched().size());
        idle(4_000);
        assertTrue(service.keyboardShown);
        // Once the keyboard window is gone, keyboardShown drops and the bars window becomes
        // focusable again.
        showSystemWindows(service);
        assertFalse(service.keyboardShown);
        flags = ((WindowManager.LayoutParams) service.barsHolder.getLayoutParams()).flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Test
    public void pulledInBarsTrimTheDivider() throws Exception {
        SplitService service = startProfile(LEFT, RIGHT);
        assertEquals(0, service.dividerParams.y);
        // A 90 px top bar window counts as bars shown and pushes the divider to y 96 with height
        // 1344. With no bars it is back to the full 1536, and a bottom bar at 1440 shortens it the
        // same way.
        showSystemWindows(service, new Rect(0, 0, 1920, 90));
        assertTrue(service.barsVisible);
        assertEquals(96, service.dividerParams.y);
        assertEquals(1440 - 96, service.dividerParams.height);
        showSystemWindows(service);
        assertEquals(1536, service.dividerParams.height);
        showSystemWindows(service, new Rect(0, 1440, 1920, 1536));
        assertEquals(1440 - 96, service.dividerParams.height);
    }

    @Test
    public void pinnedBarsKeepThePanesBetweenThem() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("split", 0).edit()
                .putBoolean("barsAutoHide", false).commit();
        startProfile(LEFT, RIGHT);
        // With auto-hide off, both panes sit between y 108 and 1428. Left ends at 1328 and right
        // starts at 1360, leaving 32 px for the divider.
        assertEquals(new Rect(12, 108, 1328, 1428), unit.taskOf(LEFT).bounds);
        assertEquals(new Rect(1360, 108, 1908, 1428), unit.taskOf(RIGHT).bounds);
    }

    @Test
    public void homeKeyPausesAndAPairAppResumes() throws Exception {
        SplitService service = startProfile(LEFT, RIGHT);
        idle(500);
        // The homekey reason pauses the split: LEFT goes back to mode 1, RIGHT fills the screen
        // and the dim view is removed.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle(10);
        assertTrue(service.splitPaused);
        assertEquals(1, unit.taskOf(LEFT).mode);
        assertEquals(unit.screen(), unit.taskOf(RIGHT).bounds);
        assertNull(service.dimView);
        // Opening a pair app afterwards restarts the split, and its task returns to mode 6.
        unit.open(new ComponentName(LEFT, LEFT + ".Main"));
        idle(1_000);
        assertTrue(service.splitActive);
        until(() -> !service.splitStarting, 3000);
        assertEquals(6, unit.taskOf(LEFT).mode);
    }

    @Test
    public void homeInFrontPausesTheSplit() throws Exception {
        SplitService service = startProfile(LEFT, RIGHT);
        // Bringing the home screen to the front pauses the split within 1.5 s and puts the right
        // task back in mode 1.
        unit.open(new ComponentName(HeadUnit.HOME, HeadUnit.HOME + ".Main"));
        idle(1_500);
        assertTrue(service.splitPaused);
        assertEquals(1, unit.taskOf(RIGHT).mode);
    }
}
