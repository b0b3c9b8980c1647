/*
 * Places a pair of tasks at the given bounds through the helper. kind 0 only resubmits a kind-1
 * copy to the service executor, which moves the helper call onto that executor. Any other kind
 * sends one "pair" command and posts the reply back to the service handler as a PairResultHandler.
 * The generation captured at creation lets a request made for an earlier or stopped split be
 * dropped unsent.
 */
package unnamed;

import android.graphics.Rect;

import ru.obnotec.split.SplitService;

public final class PairPlacementTask implements Runnable {
    public final int kind;
    public final SplitService service;

    public final int generation;
    public final int firstId;
    public final Rect firstBounds;
    public final int secondId;
    public final Rect secondBounds;
    public final int focusTaskId;
    public final int backdropTaskId;

    public PairPlacementTask(SplitService service, int generation, int firstId, Rect firstBounds, int secondId, Rect secondBounds, int focusTaskId, int backdropTaskId, int kind) {
        this.kind = kind;
        this.service = service;
        this.generation = generation;
        this.firstId = firstId;
        this.firstBounds = firstBounds;
        this.secondId = secondId;
        this.secondBounds = secondBounds;
        this.focusTaskId = focusTaskId;
        this.backdropTaskId = backdropTaskId;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Same fields with kind 1, so the executor run takes the default branch below.
                PairPlacementTask task = new PairPlacementTask(service, generation, firstId, firstBounds, secondId, secondBounds, focusTaskId, backdropTaskId, 1);
                service.executor.execute(task);
                break;
            }
            default: {
                // If the split was stopped or restarted after this task was built, nothing is sent
                // or posted.
                if (service.splitActive && generation == service.generation) {
                    String response;
                    HelperClient helper = service.helper;
                    // Locking the helper keeps this command and its reply from interleaving with
                    // other commands sent under the same lock.
                    synchronized (helper) {
                        // Space-separated: "pair", first id and left top right bottom, second id
                        // and its bounds, then the focus and backdrop ids, e.g. "pair 5 0 0 540
                        // 1200 7 540 0 1080 1200 7 -1".
                        response = helper.sendCommand("pair " + firstId + " " + firstBounds.left + " " + firstBounds.top + " " + firstBounds.right + " " + firstBounds.bottom + " " + secondId + " " + secondBounds.left + " " + secondBounds.top + " " + secondBounds.right + " " + secondBounds.bottom + " " + focusTaskId + " " + backdropTaskId);
                    }
                    // The reply is handed back with the same generation so the handler can discard
                    // it if the split changed meanwhile. A null reply reaches it as a failure.
                    service.handler.post(new PairResultHandler(service, generation, response));
                }
                break;
            }
        }
    }
}
