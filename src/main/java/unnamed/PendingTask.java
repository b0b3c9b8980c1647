package unnamed;

import ru.obnotec.split.SplitService;

/**
 * Holds a SplitServiceTask with the pair side it waits for; it only stores them.
 */
public final class PendingTask {
    public final SplitService service;

    public final int side;

    public final Runnable task;

    public PendingTask(SplitService service, int side, SplitServiceTask task) {
        this.service = service;
        this.side = side;
        this.task = task;
    }
}
