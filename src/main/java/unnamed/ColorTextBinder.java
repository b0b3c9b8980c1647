/*
 * Copies each colour picked in the palette into an edit field, as the hex text returned by
 * AdbSplitInstaller.toHexRgb. The stored callback is cast to EditText on every change, so it must
 * be one.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.EditText;

/** Подпись-hex цвета, обновляется при изменении палитры. */
public final class ColorTextBinder implements ColorSink, ColorChangeListener {
	public final int setting;
	public final KeyEvent.Callback editText;
	
	public ColorTextBinder(KeyEvent.Callback editText, int setting) {
		super();
		this.setting = setting;
		this.editText = editText;
	}
	
	@Override
	public void onColorChanged(int c) {
		((EditText) this.editText).setText(AdbSplitInstaller.toHexRgb(c));
	}
}
