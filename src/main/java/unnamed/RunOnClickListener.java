/*
 * Click listener that runs a stored Runnable. Every kind value, including any other than 0 and 1,
 * ends in the same action.run() call, so kind does not change behaviour.
 */
package unnamed;

import android.view.View;

public final class RunOnClickListener implements View.OnClickListener {

    //<editor-fold desc="Fields">
    public final int kind;

    public final Runnable action;
    //</editor-fold>

    //<editor-fold desc="Public">
    public RunOnClickListener(int kind, Runnable action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View anchor) {
        switch (kind) {
            case 0: {
                action.run();
                break;
            }

            case 1: {
                action.run();
                break;
            }

            default: {
                action.run();
            }
        }
    }
    //</editor-fold>
}
