/*
 * Each time the watched view attaches to a window, posts SplitServiceTask 12 on the service
 * handler after 300 ms. Detaching does nothing.
 */
package unnamed;

import android.view.View;

import ru.obnotec.split.SplitService;

public final class WindowAttachListener implements View.OnAttachStateChangeListener {
    public final SplitService service;

    public WindowAttachListener(SplitService service) {
        this.service = service;
    }

    @Override
    public void onViewDetachedFromWindow(View view) {}

    @Override
    public void onViewAttachedToWindow(View view) {
        service.handler.postDelayed(new SplitServiceTask(service, 12), 300L);
    }
}
