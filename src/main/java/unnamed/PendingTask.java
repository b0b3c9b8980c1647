package unnamed;

import ru.obnotec.split.SplitService;

/**
 * Holds a SplitServiceTask with its delay in milliseconds; it only stores them.
 */
public final class PendingTask {
    public final SplitService service;

    public final int delayMs;

    public final Runnable task;

    public PendingTask(SplitService service, int delayMs, SplitServiceTask task) {
        this.service = service;
        this.delayMs = delayMs;
        this.task = task;
    }
}
