/*
 * Runs one deferred SplitService job chosen by action, and each job reads and writes the service's
 * fields directly. The jobs cover bar visibility, relayout when the bars show or hide, hiding idle
 * divider controls, a foreground watch that pauses, resumes or keeps the split, handing a refresh
 * to the executor, checking window placement before the backdrop screenshot, keyboard checks,
 * profile autostart, overlay updates and refocusing. Action 0 and the default both apply bar
 * visibility, and actions 6 and 8 both run the keyboard check.
 */
package unnamed;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Display;

import ru.obnotec.split.BackdropActivity;
import ru.obnotec.split.SplitService;

// отложенные действия SplitService, выбираемые по номеру
public final class SplitServiceTask implements Runnable
{
    public final int action;
    public final SplitService service;

    public SplitServiceTask(SplitService service, int action)
    {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run()
    {
        SplitService s = service;
        switch (action)
        {
            case 0:
            {
                s.applyBarsVisibility();
                break;
            }
            case 1:
            {
                boolean newHidden = s.barsHidden;
                // Acts only when bars are not auto-hidden, nothing holds them, the split is
                // running and past start-up, and the hidden state differs from the one the windows
                // were last laid out for; barsLocked stores that state, so a repeat does nothing.
                if (!s.barsAutoHide() && s.barsHolder == null && s.splitActive && !s.splitStarting
                        && newHidden != s.barsLocked)
                {
                    s.barsLocked = newHidden;
                    // Hidden bars give the windows the full height, from 0 to screenHeight; shown
                    // bars limit them to barTop..barBottom.
                    s.topLimit = newHidden ? 0 : s.barTop;
                    s.bottomLimit = newHidden ? s.screenHeight : s.barBottom;
                    SplitLog.logInfo(s, "Flyme bars " + (newHidden ? "hidden" : "shown")
                            + ", windows " + s.topLimit + ".." + s.bottomLimit);
                    s.layoutRects();
                    // In fullscreen only the focused side's task is resized, to the full width
                    // between the new limits; otherwise both sides take their recomputed pair
                    // bounds, and a side without a task is skipped.
                    if (s.fullscreenMode)
                    {
                        int focusTaskId = s.findTaskId(s.focusIndex);
                        if (focusTaskId >= 0) s.helper.resizeTask(focusTaskId,
                                new Rect(0, s.topLimit, s.screenWidth, s.bottomLimit));
                    }
                    else
                    {
                        for (int i = 0; i <= 1; i++)
                        {
                            int task = s.findTaskId(i);
                            if (task >= 0) s.helper.resizeTask(task, s.pairBounds[i]);
                        }
                    }
                    s.updateOverlays();
                }
                break;
            }
            case 2:
            {
                // Controls set to always show are never hidden here.
                if (!s.controlsAlways() && s.controlsVisible)
                {
                    s.controlsVisible = false;
                    s.updateControlsVisibility();
                    SplitLog.logInfo(s, "divider controls hidden after inactivity");
                }
                break;
            }
            case 3:
            {
                // The watch runs only while there is something to watch: an active or paused
                // split, or a saved pair to offer for resuming.
                if (s.splitActive || s.splitPaused || s.savedPair != null)
                {
                    String top = null, leaving = null;
                    boolean done = false;
                    if (s.splitStarting)
                    {
                        top = s.foregroundPackage();
                        // During start-up, incallui or avm_app coming to the front interrupts the
                        // split. So does the home app in front while not preparing, once more than
                        // 180 ms have passed since preparation began.
                        done = "com.android.incallui".equals(top) || "com.geely.avm_app".equals(top);
                        boolean slipped = !s.preparing && s.homePackage != null && s.homePackage.equals(top)
                                && SystemClock.uptimeMillis() - s.prepareStartTime > 180L;
                        if (done || slipped)
                        {
                            leaving = "interrupted preparation by " + top;
                        }
                    }
                    // The other checks wait until start-up is over and launchDeadline has passed.
                    if (leaving == null && !s.splitStarting
                            && SystemClock.uptimeMillis() >= s.launchDeadline)
                    {
                        if (s.splitActive)
                        {
                            // какое приложение видно вне окон пары
                            synchronized (s.helper)
                            {
                                // The helper reports which app is visible outside the pair's
                                // windows: the reply ok - means none, and ok followed by a package
                                // name gives that package.
                                String reply = s.helper.sendCommand("outside " + s.pairPackages[0] + " "
                                        + s.pairPackages[1]);
                                if (reply != null && reply.startsWith("ok ") && !"ok -".equals(reply))
                                {
                                    top = reply.substring(3).trim();
                                }
                            }
                            // The home app or another app showing outside the pair pauses the
                            // split at once, and this pass itself schedules nothing more.
                            if (top != null && (top.equals(s.homePackage) || s.isOtherApp(top)))
                            {
                                s.pauseSplit("visible task " + top, top);
                                break;
                            }
                        }
                        top = s.foregroundPackage();
                        if (top != null)
                        {
                            boolean isPair = top.equals(s.pairPackages[0]) || top.equals(s.pairPackages[1]);
                            // With the split active, a foreground app that is not in the pair and
                            // is the home app or another app counts as leaving.
                            done = s.splitActive && !isPair
                                    && (top.equals(s.homePackage) || s.isOtherApp(top));
                            if (done)
                            {
                                leaving = "foreground " + top;
                            }
                            else if (s.splitPaused && isPair)
                            {
                                s.onSplitResumed("foreground " + top);
                                break;
                            }
                            else if (!s.splitActive && s.savedPair != null)
                            {
                                // With no split running but a pair saved, the resume tab is shown
                                // only while the home app is in front.
                                if (top.equals(s.homePackage)) s.showResumeTab();
                                else s.removeResumeTab();
                            }
                        }
                        // With nothing active, paused or saved left, the watch stops here instead
                        // of scheduling another pass.
                        if (leaving == null && !s.splitActive && !s.splitPaused && s.savedPair == null) break;
                    }
                    else if (leaving == null && !s.splitActive) break;
                    // A pass that gets here either has a reason to leave or goes on watching;
                    // during start-up or before the deadline, going on happens only for an active
                    // split.
                    if (leaving != null)
                    {
                        s.pauseSplit(leaving, top);
                    }
                    else
                    {
                        // Nothing changed, so scheduleRefresh is asked for another pass in 1000
                        // ms.
                        s.scheduleRefresh(1000L);
                    }
                }
                break;
            }
            case 4:
            {
                if (s.splitActive && !s.splitStarting)
                    s.executor.execute(new SplitTask(s, s.generation, 1));
                break;
            }
            case 5:
            {
                if (s.splitActive)
                {
                    s.handler.removeCallbacks(s.layoutTask);
                    // Re-arming first keeps a 15 s fallback run of layoutTask pending whichever
                    // way this pass ends; a misplaced window shortens it to 1 s below.
                    s.handler.postDelayed(s.layoutTask,
                            1000 * 15L); // запасной перезапуск через 15 секунд
                    if (BackdropActivity.instance != null)
                    {
                        boolean placed = true;
                        for (int i = 0; i <= 1; i++)
                        {
                            // In fullscreen only the focused side is checked, against the
                            // full-width rectangle between topLimit and bottomLimit.
                            if (s.fullscreenMode && i != s.focusIndex) continue;
                            int task = s.findTaskId(i);
                            Rect bounds = s.fullscreenMode
                                    ? new Rect(0, s.topLimit, s.screenWidth, s.bottomLimit)
                                    : s.pairBounds[i];
                            boolean matches = false;
                            if (task >= 0)
                            {
                                synchronized (s.helper)
                                {
                                    String state = s.helper.sendCommand("state " + task);
                                    // A side counts as placed only if the helper's state reply is
                                    // exactly ok bounds= followed by the Rect's string form and
                                    // mode=6; a missing task also fails the check.
                                    matches = state != null && state.equals("ok bounds=" + bounds + " mode=6");
                                }
                            }
                            if (!matches)
                            {
                                placed = false;
                                break;
                            }
                        }
                        // The screenshot waits until every checked window is in place, so any
                        // mismatch retries in 1000 ms instead.
                        if (!placed)
                        {
                            s.handler.removeCallbacks(s.layoutTask);
                            s.handler.postDelayed(s.layoutTask, 1000L);
                            break;
                        }
                        try
                        {
                            // The screenshot callback runs on the main executor; a
                            // RuntimeException from the request is only logged.
                            s.takeScreenshot(Display.DEFAULT_DISPLAY, s.getMainExecutor(),
                                    new BackdropScreenshotCallback(service));
                        }
                        catch (RuntimeException e)
                        {
                            SplitLog.logWarning(s, "screenshot unavailable", e);
                        }
                    }
                    else SplitLog.logWarning(s, "no backdrop to colour", null);
                }
                break;
            }
            case 6:
            {
                s.checkKeyboardClosed();
                break;
            }
            case 7:
            {
                s.autoStartProfile(0);
                break;
            }
            case 8:
            {
                s.checkKeyboardClosed();
                break;
            }
            case 9:
            {
                s.updateOverlays();
                break;
            }
            case 10:
            {
                s.resizePair();
                s.helper.focusWindow(s.findTaskId(s.focusIndex));
                s.updateOverlays();
                break;
            }
            case 11:
            {
                if (s.splitActive)
                {
                    s.helper.focusWindow(s.findTaskId(s.focusIndex));
                }
                break;
            }
            default:
            {
                s.applyBarsVisibility();
            }
        }
    }
}
