/*
 * Runs as a self-reposting loop. Each pass applies the frame's pending transaction under
 * frame.lock and advances its timestamp, then posts itself again on frame.handler every 16 ms
 * until hideDeadline. It clears frame.scheduled whenever it stops: on release, when hidden, on
 * failure or past the deadline.
 */
package unnamed;

import android.os.SystemClock;

public final class TransitionPump implements Runnable {
    public final SplitRootOrganizer frame;

    public TransitionPump(SplitRootOrganizer frame) {
        this.frame = frame;
    }

    @Override
    public final void run() {
        synchronized (frame.lock) {
            if (frame.released || !frame.visible) {
                frame.scheduled = false;
                return;
            }
            try {
                frame.applyPendingTransaction();
                // The timestamp advances only after a successful apply.
                frame.timestamp++;
            } catch (Exception exception) {
                System.err.println("split transition surface " + exception);
                frame.scheduled = false;
                return;
            }
            // Keep re-posting about once per frame until the deadline passes.
            if (SystemClock.uptimeMillis() < frame.hideDeadline) {
                frame.handler.postDelayed(this, 16);
            } else {
                frame.scheduled = false;
            }
        }
    }
}
