/*
 * Pauses an active split, using the service's home package, when a broadcast carries the "reason"
 * extra "homekey". Other broadcasts are ignored.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.obnotec.split.SplitService;

public final class HomeKeyReceiver extends BroadcastReceiver {
    public final SplitService service;

    public HomeKeyReceiver(SplitService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (service.splitActive) {
            // Calling equals on the literal makes a missing extra simply fail the check.
            if ("homekey".equals(intent.getStringExtra("reason"))) {
                service.pauseSplit("Home key", service.homePackage);
            }
        }
    }
}
