/*
 * Click listener bound to a fixed index that opens the activity's pick screen for that index, so
 * one class serves several buttons.
 */
package unnamed;

import android.view.View;

import ru.obnotec.split.MainActivity;

public final class IndexedClickListener implements View.OnClickListener {

    //<editor-fold desc="Fields">
    public final MainActivity activity;

    public final int index;
    //</editor-fold>

    //<editor-fold desc="Public">
    public IndexedClickListener(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View anchor) {
        activity.showPickScreen(index);
    }
    //</editor-fold>
}
