/*
 * Records whether the system bars are hidden each time window insets change, and debounces
 * barsInsetsTask so that it runs 500 ms after the last change. The insets are returned unchanged,
 * so they are not consumed.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

import ru.obnotec.split.SplitService;

public final class InsetsListener implements View.OnApplyWindowInsetsListener
{
    public final SplitService service;

    public InsetsListener(SplitService service)
    {
        this.service = service;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets)
    {
        SplitService s = service;
        // бары считаются скрытыми, когда не видны ни строка состояния, ни панель навигации
        s.barsHidden = !insets.isVisible(WindowInsets.Type.statusBars())
                && !insets.isVisible(WindowInsets.Type.navigationBars());
        s.handler.removeCallbacks(s.barsInsetsTask);
        s.handler.postDelayed(s.barsInsetsTask, 500L);
        return insets;
    }
}
