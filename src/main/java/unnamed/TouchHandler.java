/*
 * Handles touches for four uses chosen by action. Action 0 records a finger path, moves focus to
 * the other side of the split and replays the path there as a gesture. Action 1 drags the divider
 * and saves the new split point, or toggles the divider controls on a tap. Action 2 keeps
 * auto-hidden bars up on outside touches, and any other action keeps the controls from hiding
 * while touched. Gesture and drag state lives in SplitService fields, so a DOWN has to come before
 * the MOVE and UP events that read it.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import ru.obnotec.split.MainActivity;
import ru.obnotec.split.SplitService;

public final class TouchHandler implements View.OnTouchListener
{
    public final SplitService service;
    public final int action;

    public TouchHandler(SplitService service, int action)
    {
        this.action = action;
        this.service = service;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        SplitService s = service;
        switch (action)
        {
            case 0:
            {
                float x = event.getRawX(), y = event.getRawY();
                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // Touches before lastEventTime are ignored, which covers the time in which
                        // the service's own dispatched gesture or tap plays; the MOVE and UP
                        // events that follow then see a null path and do nothing.
                        if (SystemClock.uptimeMillis() < s.lastEventTime)
                        {
                            s.gesturePath = null;
                            return true;
                        }
                        s.gesturePath = new Path();
                        s.gesturePath.moveTo(x, y);
                        s.gestureDownTime = event.getEventTime();
                        s.gestureMoveCount = 0;
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE:
                    {
                        if (s.gesturePath == null) return true;
                        s.gesturePath.lineTo(x, y);
                        s.gestureMoveCount++;
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        if (s.gesturePath == null) return true;
                        long delay = event.getEventTime() - s.gestureDownTime;
                        // Fewer than three moves is treated as a tap: the lift point is added to
                        // the path and the duration is capped at 150 ms.
                        if (s.gestureMoveCount < 3)
                        {
                            s.gesturePath.lineTo(x, y);
                            delay = Math.min(delay, 150L);
                        }
                        // The gesture goes to the side that was not focused: focusIndex 0 targets
                        // 1, and 1 targets 0.
                        int target = 1 - s.focusIndex;
                        Path gesture = s.gesturePath;
                        // Replay length is clamped to 1..10000 ms, since a stroke needs a positive
                        // duration; e.g. a 0 ms tap plays for 1 ms and a 30 s drag for 10 s.
                        long play = Math.max(1L, Math.min(delay, 10000L));
                        String targetPkg = s.pairPackages[target];
                        SplitLog.logInfo(s, "activate side " + target + " (" + targetPkg + ")");
                        s.focusIndex = target;
                        int task = s.findTaskId(target);
                        if (task >= 0)
                        {
                            s.helper.focusWindow(task);
                        }
                        else
                        {
                            SplitLog.logWarning(s, targetPkg + " is gone, relaunching", null);
                            // A target app with no task is relaunched and PlacementRetry places
                            // it, then refreshes the overlays; the recorded gesture is not
                            // replayed in this case.
                            PendingTask done = new PendingTask(s, target, new SplitServiceTask(s, 9));
                            s.launchPackage(target);
                            s.handler.postDelayed(new PlacementRetry(s, target, 0, done), 600L);
                        }
                        s.updateOverlays();
                        if (gesture != null && task >= 0)
                        {
                            // повтор жеста в окне, получившем фокус
                            s.lastEventTime = SystemClock.uptimeMillis() + 250L + play + 400L;
                            // The lastEventTime set above blocks touches for the 250 ms delay, the
                            // replay length and 400 ms more; e.g. play 150 blocks them for 800 ms.
                            s.handler.postDelayed(new GestureReplayTask(s, gesture, play), 250L);
                        }
                        s.gesturePath = null;
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    {
                        s.gesturePath = null;
                        break;
                    }
                }
                return true;
            }
            case 1:
            {
                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        s.touchStartX = event.getRawX();
                        s.touchStartY = event.getRawY();
                        // dragOffset keeps the split point from the moment of the press, so each
                        // move is measured from there and not from the previous move.
                        s.dragOffset = s.midPoint;
                        // MOVE and UP events are ignored unless this lock was set by a DOWN.
                        s.dividerLocked = true;
                        s.dividerDragged = false;
                        s.touchMoved = false;
                        s.handler.removeCallbacks(s.controlsTimeoutTask);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                    {
                        if (!s.dividerLocked) break;
                        float deltaX = event.getRawX() - s.touchStartX;
                        float deltaY = event.getRawY() - s.touchStartY;
                        int slop = ViewConfiguration.get(s).getScaledTouchSlop();
                        // Movement beyond the slop on either axis rules out a tap, but only
                        // horizontal movement starts a drag, and once started the drag stays on
                        // for the rest of the touch.
                        if (Math.abs(deltaX) > slop || Math.abs(deltaY) > slop) s.touchMoved = true;
                        // In fullscreen the divider does not move, though the touch still counts
                        // as moved.
                        if (s.fullscreenMode) return true;
                        if (Math.abs(deltaX) > slop) s.dividerDragged = true;
                        if (!s.dividerDragged) break;
                        int mid = s.clampMid(s.dragOffset + Math.round(deltaX));
                        WindowManager.LayoutParams dp = s.dividerParams;
                        // The divider window sits 28 left of the split point, and the release adds
                        // 28 back; e.g. midPoint 640 dragged by +100 gives x 712, if clampMid
                        // leaves 740 unchanged.
                        dp.x = mid - 28;
                        s.windowManager.updateViewLayout(s.dividerLayout, dp);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        if (!s.dividerLocked) break;
                        s.dividerLocked = false;
                        if (!s.fullscreenMode && s.dividerDragged)
                        {
                            s.midPoint = s.clampMid(s.dividerParams.x + 28);
                            SharedPreferences.Editor edit = s.splitPrefs().edit();
                            int profile = s.profileIndex;
                            // With no profile, profileIndex -1, the split point is saved under
                            // mid; otherwise it goes under that profile's key.
                            edit.putInt(
                                            profile == -1 ? "mid" : MainActivity.prefKey(profile, "mid"),
                                            s.midPoint)
                                    .apply();
                            SplitLog.logInfo(s, "resize split to " + s.midPoint);
                            s.layoutRects();
                            s.resizePair();
                            s.updateOverlays();
                        }
                        else if (event.getActionMasked() == MotionEvent.ACTION_UP
                                && !s.touchMoved
                                && event.getEventTime() - event.getDownTime()
                                < ViewConfiguration.getLongPressTimeout()
                                && !s.controlsAlways())
                        {
                            // Only a quick tap that did not move, shorter than the long-press
                            // timeout, toggles the controls, and never when they are set to always
                            // show.
                            s.controlsVisible = !s.controlsVisible;
                            s.updateControlsVisibility();
                            SplitLog.logInfo(s, "divider controls "
                                    + (s.controlsVisible ? "shown by tap" : "hidden by tap"));
                        }
                        // The hide timeout that was cancelled on DOWN is restarted after every
                        // release or cancel of a locked touch.
                        s.scheduleControlsHide();
                        break;
                    }
                }
                return true;
            }
            case 2:
            {
                boolean outside = event.getActionMasked() == MotionEvent.ACTION_OUTSIDE;
                // Only an outside touch on or beyond the bar edges, while the bars are up, holds them
                // up again, within the 90 s after they appeared.
                if (outside && s.barsAutoHide() && s.barsVisible
                        && (event.getRawY() <= s.barTop || event.getRawY() >= s.barBottom))
                    s.showBarsTemporarily(false);
                // Returns false, so the outside touch is not consumed.
                return false;
            }
            default:
            {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                {
                    // Pressing a control cancels the pending hide and lifting restarts it, so the
                    // controls stay up while in use.
                    s.handler.removeCallbacks(s.controlsTimeoutTask);
                }
                else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                {
                    s.scheduleControlsHide();
                }
                // Returning false lets the view's own handling, such as its click listener, still
                // run.
                return false;
            }
        }
    }
}
