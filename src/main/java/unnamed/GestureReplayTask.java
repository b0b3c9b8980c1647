/*
 * Runnable that carries one of two deferred actions, chosen by which constructor built it. Kind 0
 * asks the activity to finish once ready, passing the service and the stored time. Kind 1 replays
 * a path as a single-stroke gesture through the accessibility service. A RuntimeException from the
 * dispatch is logged to logcat and to the app log file, not thrown to the posting thread.
 */
package unnamed;

import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.util.Log;

import ru.obnotec.split.MainActivity;
import ru.obnotec.split.SplitService;

public final class GestureReplayTask implements Runnable {

    //<editor-fold desc="Fields">
    public final int kind;

    public final Object payload;

    public final SplitService service;

    public final long eventTime;
    //</editor-fold>

    //<editor-fold desc="Public">
    public GestureReplayTask(MainActivity payload, SplitService service, long eventTime) {
        this.kind = 0;
        this.payload = payload;
        this.service = service;
        this.eventTime = eventTime;
    }

    public GestureReplayTask(SplitService service, Path payload, long eventTime) {
        this.kind = 1;
        this.service = service;
        this.payload = payload;
        this.eventTime = eventTime;
    }

    @Override
    public final void run() {
        switch (kind) {

            case 0: {
                ((MainActivity) payload).finishWhenReady(service, eventTime);
                break;
            }

            default: {
                Path path = (Path) payload;
                try {
                    // The stroke starts at time 0 and eventTime serves as its duration in
                    // milliseconds. No callback or handler is passed, so completion is not
                    // observed.
                    service.dispatchGesture(new GestureDescription.Builder()
                            .addStroke(new GestureDescription.StrokeDescription(path, 0L, eventTime)).build(),
                            null, null);
                } catch (RuntimeException e) {
                    Log.e("SplitApp", "gesture replay failed", e);
                    SplitLog.appendToFile(service, "E", "gesture replay failed", e);
                }
            }
        }
    }
    //</editor-fold>
}
