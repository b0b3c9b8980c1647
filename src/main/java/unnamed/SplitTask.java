/*
 * Dispatches one deferred service action by kind, with value meaning something different per kind.
 * Kind 0 polls preparation, kind 1 checks a generation and sends "repairpair", kind 2 focuses a
 * window and queues follow-up task 11, kind 3 and the default pass value plus one to profile
 * auto-start or live pair restore.
 */
package unnamed;

import ru.obnotec.split.SplitService;

public final class SplitTask implements Runnable {
    public final int kind;
    public final SplitService service;

    public final int value;

    public SplitTask(SplitService service, int value, int kind) {
        this.kind = kind;
        this.service = service;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                service.pollPrepared(value);
                break;
            }
            case 1: {
                // Here value is a generation, so a repair requested for an earlier split is
                // skipped.
                if (service.splitActive && value == service.generation) {
                    boolean verified;
                    HelperClient helper = service.helper;
                    synchronized (helper) {
                        // Only an exact "ok" counts as verified; a null reply fails equals without
                        // throwing.
                        verified = "ok".equals(helper.sendCommand("repairpair"));
                    }
                    if (verified) {
                        SplitLog.logInfo(service, "surface positions synced after window change generation=" + value);
                    }
                }
                break;
            }
            case 2: {
                if (service.splitActive) {
                    service.helper.focusWindow(value);
                    // Task 11 runs 150 ms after the focus request and only while the split is
                    // still active at this point.
                    service.handler.postDelayed(new SplitServiceTask(service, 11), 150L);
                }
                break;
            }
            case 3: {
                // value is incremented before the call, e.g. 0 becomes 1.
                service.autoStartProfile(value + 1);
                break;
            }
            default: {
                service.restoreLivePair(value + 1);
                break;
            }
        }
    }
}
