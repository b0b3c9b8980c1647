/*
 * Polls every 500 ms for the split service to connect. It hides the status view once the service
 * connects, or shows a failure message after ten checks. If the view is detached, polling stops
 * without any change.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import ru.obnotec.split.SplitService;

public final class ServiceWaitTask implements Runnable {

    //<editor-fold desc="Fields">
    public final TextView statusView;

    public int attempts;
    //</editor-fold>

    //<editor-fold desc="Public">
    public ServiceWaitTask(TextView statusView) {
        this.statusView = statusView;
    }

    @Override
    public final void run() {

        if (!statusView.isAttachedToWindow()) {
            return;
        }

        SplitService serviceInstance = SplitService.instance;

        if (serviceInstance != null) {
            statusView.setVisibility(View.GONE);
        } else if (++this.attempts < 10) {
            statusView.postDelayed(this, 500L);
        } else {
            statusView.setText("Служба Split не подключилась. Проверьте специальные возможности.");
        }
    }
    //</editor-fold>
}
