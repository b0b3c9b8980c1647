/*
 * Maps a button press to one split-service action: resume, fullscreen on side 0 or 1, restore the
 * split, stop it, or stop it and also close both apps. All work goes through the SplitService
 * passed in, and case 4 also talks to its helper directly.
 */
package unnamed;

import android.os.Process;
import android.view.View;

import ru.obnotec.split.BackdropActivity;
import ru.obnotec.split.SplitService;

/**
 * action picks what the button does; 5 and above show side 1 in fullscreen.
 */
public final class ClickHandler implements View.OnClickListener
{
    public final SplitService service;
    public final int action;

    public ClickHandler(SplitService service, int action)
    {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void onClick(View view)
    {
        SplitService s = service;
        switch (action)
        {
            case 0:
            {
                String[] usePair = s.savedPair;
                SplitLog.logInfo(s, "resume split from tab");
                // A paused split is resumed in place; otherwise the saved pair is started again
                // with the saved profile, and with neither the press does nothing.
                if (s.splitPaused)
                    s.onSplitResumed("tab");
                else if (usePair != null)
                    s.startSplit(s.savedProfile, usePair[0], usePair[1]);
                break;
            }
            case 1:
            {
                s.showFullscreen(0);
                break;
            }
            case 2:
            {
                s.restoreSplit();
                break;
            }
            case 3:
            {
                s.stopSplit("close button", true);
                break;
            }
            case 4:
            {
                // The packages are copied before stopSplit, so the loop still has both names
                // whatever stopSplit changes in pairPackages.
                String[] closePair = s.pairPackages.clone();
                s.stopSplit("close apps button", false);
                s.savedPair = null;
                s.removeResumeTab();
                BackdropActivity.finishInstance();
                // The user id is the uid divided by 100000, e.g. uid 1010123 gives user 10, so the
                // force stop targets this app's own user.
                int userId = Process.myUid() / 100000;
                for (String pkg : closePair)
                {
                    if (pkg == null) continue;
                    int task = s.helper.findTask(pkg);
                    // The task is removed before the force stop.
                    if (task >= 0) s.helper.removeTask(task);
                    boolean stopped;
                    synchronized (s.helper)
                    {
                        // Only the exact reply ok counts as stopped; any other reply, or null,
                        // just adds a note to the log line.
                        stopped = "ok".equals(s.helper.sendCommand("forcestop " + pkg + " " + userId));
                    }
                    SplitLog.logInfo(s, "closed app " + pkg + (stopped ? "" : " (force stop failed)"));
                }
                String[] lastPair = s.lastPairPackages;
                // Both entries of the shared array are cleared in place rather than the array
                // being replaced.
                lastPair[1] = lastPair[0] = null;
                break;
            }
            default:
            {
                s.showFullscreen(1);
            }
        }
    }
}
