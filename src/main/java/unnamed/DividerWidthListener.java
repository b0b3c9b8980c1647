/*
 * Drives the divider-width setting from a seek bar. Each progress change resizes a preview view
 * and updates its label. Only changes the user makes are saved to preferences and passed to the
 * running split service through its static instance.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.obnotec.split.MainActivity;
import ru.obnotec.split.SplitService;

public final class DividerWidthListener implements SeekBar.OnSeekBarChangeListener {

    //<editor-fold desc="Fields">
    public final TextView widthLabel;

    public final View divider;

    public final MainActivity activity;
    //</editor-fold>

    //<editor-fold desc="Public">
    public DividerWidthListener(View divider, TextView widthLabel, MainActivity activity) {
        this.activity = activity;
        this.widthLabel = widthLabel;
        this.divider = divider;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {

        // Progress is shifted by one so the width is never zero: progress 0 gives 1 px and
        // progress 9 gives 10 px.
        int width = progress + 1;
        widthLabel.setText("Толщина: " + width + " px");

        ViewGroup.LayoutParams params = divider.getLayoutParams();
        params.width = width;
        // Setting params.width alone does not redraw the view; requestLayout is what makes the new
        // width take effect.
        divider.requestLayout();

        // Calls to setProgress from code skip both the save and the service refresh.
        if (fromUser) {
            activity.prefs.edit().putInt("dividerLineWidth", width).apply();

            SplitService service = SplitService.instance;
            if (service != null) {
                service.updateDividerColors();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
    }
    //</editor-fold>
}
