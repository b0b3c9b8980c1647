/*
 * Waits for one side's app to have both a task and a window, checking up to eight times 600 ms
 * apart. It then puts that task into mode 6 and resizes it to the side's pair bounds. Success runs
 * the PendingTask's runnable; a missing task or a failed placement stops the split, closes the
 * backdrop and shows a toast.
 */
package unnamed;

import android.graphics.Rect;
import android.widget.Toast;

import ru.obnotec.split.BackdropActivity;
import ru.obnotec.split.SplitService;

public final class PlacementRetry implements Runnable
{
    public final int attempt;
    public final int side;
    public final PendingTask done;
    public final SplitService service;

    public PlacementRetry(SplitService service, int side, int attempt, PendingTask done)
    {
        this.service = service;
        this.side = side;
        this.attempt = attempt;
        this.done = done;
    }

    @Override
    public final void run()
    {
        SplitService s = service;
        int i = side;
        int a = attempt;
        PendingTask d = done;
        // If the split has stopped in the meantime, the retry chain ends without placing or
        // reporting anything.
        if (!s.splitActive) return;
        int task = s.findTaskId(i);
        if (task < 0 || !s.hasWindowFor(s.pairPackages[i]))
        {
            // Attempts run 0 through 7: attempt 6 still schedules attempt 7, while attempt 7 falls
            // through even if no window appeared, and then places the task if one exists.
            if (a + 1 < 8)
            {
                s.handler.postDelayed(new PlacementRetry(s, i, a + 1, d), 600L);
                return;
            }
        }
        s = d.service;
        String[] pkgs = s.pairPackages;
        // From here the side index comes from d.side and the service from d, not from this
        // object's fields.
        i = d.side;
        String msg;
        if (task < 0)
        {
            SplitLog.logWarning(s, "no task for " + pkgs[i], null);
            s.stopSplit("task not found", true);
            BackdropActivity.finishInstance();
            msg = "Не удалось открыть " + pkgs[i] + " в сплите";
        }
        else
        {
            boolean modeSet = s.helper.setMode(task, 6, true);
            // Resizing is tried only after setMode succeeds, so bounds is false whenever modeSet
            // is.
            boolean bounds = modeSet && s.helper.resizeTask(task, s.pairBounds[i]);
            SplitLog.logInfo(s, "place " + pkgs[i] + " task=" + task
                    + " mode=" + modeSet + " bounds=" + bounds + " requested=" + s.pairBounds[i]);
            if (bounds)
            {
                d.task.run();
                return;
            }
            s.stopSplit("window placement failed", true);
            BackdropActivity.finishInstance();
            msg = "Не удалось разместить окно приложения в сплите. "
                    + "Проверьте журнал Split";
        }
        Toast.makeText(s, msg, Toast.LENGTH_LONG).show();
    }
}
