/*
 * Restores the divider line to its default colour and a 4 px width. It deletes both stored
 * preferences and updates the preview view, the slider and both labels to match. It then asks a
 * running service to refresh its divider colours.
 */
package unnamed;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.obnotec.split.MainActivity;
import ru.obnotec.split.SplitService;

public final class ResetDividerTask implements Runnable {
	public final TextView colorLabel, widthLabel;
	public final SeekBar seekBar;
	public final View divider;
	public final MainActivity activity;
	
	public ResetDividerTask(MainActivity activity, View divider, SeekBar seekBar, TextView widthLabel, TextView colorLabel) {
		super();
		this.activity = activity;
		this.divider = divider;
		this.seekBar = seekBar;
		this.widthLabel = widthLabel;
		this.colorLabel = colorLabel;
	}
	
	@Override
	public void run() {
		// commit() stores the removal before the service is told to refresh below.
		activity.prefs.edit().remove("dividerLineColor").remove("dividerLineWidth").commit();
		divider.setBackgroundColor(0xCCF2A23C);
		// Changing the existing layout params takes effect only after the requestLayout that
		// follows.
		divider.getLayoutParams().width = 4;
		divider.requestLayout();
		// Progress 3 is paired here with the 4 px label and width.
		seekBar.setProgress(3);
		widthLabel.setText("Толщина: 4 px");
		colorLabel.setText("Выбрать цвет  " + AdbSplitInstaller.toHexRgb(0xCCF2A23C));
		
		var service = SplitService.instance;
		if (service != null) service.updateDividerColors();
	}
}
