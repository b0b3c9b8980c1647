/*
 * Applies a newly picked divider colour in every place at once. It stores the colour under
 * "dividerLineColor", paints the preview divider, writes the hex text into the label and asks a
 * running service to refresh its divider colours.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import ru.obnotec.split.MainActivity;
import ru.obnotec.split.SplitService;

public final class DividerColorListener implements ColorChangeListener {
	public final MainActivity activity;
	public final View divider;
	public final TextView colorLabel;
	
	public DividerColorListener(View divider, TextView colorLabel, MainActivity activity) {
		super();
		this.activity = activity;
		this.divider = divider;
		this.colorLabel = colorLabel;
	}
	
	@Override
	public void onColorChanged(int i) {
		// commit() writes synchronously, so the stored colour is in place before the service
		// refresh below.
		activity.prefs.edit().putInt("dividerLineColor", i).commit();
		divider.setBackgroundColor(i);
		colorLabel.setText("Выбрать цвет  " + AdbSplitInstaller.toHexRgb(i));
		
		var service = SplitService.instance;
		if (service != null) service.updateDividerColors();
	}
}
