/*
 * Applies the reply to a "pair" command on the service handler. The split state and generation are
 * checked again, because the split may have changed while the command ran. A reply starting with
 * "ok pair" ends the starting phase and schedules overlay, bar, layout and refresh work. Any other
 * reply, null included, stops the split and shows a long toast.
 */
package unnamed;

import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import ru.obnotec.split.SplitService;

public final class PairResultHandler implements Runnable {
    public final SplitService service;

    public final int generation;
    public final String response;

    public PairResultHandler(SplitService service, int generation, String response) {
        this.service = service;
        this.generation = generation;
        this.response = response;
    }

    @Override
    public void run() {
        if (service.splitActive && generation == service.generation) {
            if (response != null && response.startsWith("ok pair")) {
                service.splitStarting = false;
                // Sets the launch deadline 200 ms ahead, e.g. an uptime of 10000 gives a deadline
                // of 10200.
                service.launchDeadline = SystemClock.uptimeMillis() + 200;
                service.updateOverlays();
                service.scheduleBarsWatch(250);
                Handler handler = service.handler;
                // Removing the pending layoutTask first leaves only one queued, 5000 ms from now,
                // even after repeated successes.
                handler.removeCallbacks(service.layoutTask);
                handler.postDelayed(service.layoutTask, 5000);
                // totalMs is the time since preparation began, e.g. a start at 8000 and a current
                // uptime of 8450 log 450.
                SplitLog.logInfo(service, "fast ready totalMs=" + (SystemClock.uptimeMillis() - service.prepareStartTime) + " " + response);
                service.scheduleRefresh(1000);
            } else {
                SplitLog.logWarning(service, "pair transaction failed: " + response, null);
                // On failure the split is stopped before the long toast is shown.
                service.stopSplit("pair placement failed", true);
                Toast.makeText(service, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u043e\u043a\u043d\u0430 \u0441\u043f\u043b\u0438\u0442\u0430. \u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0432\u043e\u0437\u0432\u0440\u0430\u0449\u0435\u043d\u044b \u0432 \u043e\u0431\u044b\u0447\u043d\u044b\u0439 \u0440\u0435\u0436\u0438\u043c", Toast.LENGTH_LONG).show();
            }
        }
    }
}
