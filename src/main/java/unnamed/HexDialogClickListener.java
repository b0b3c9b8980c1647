/*
 * A single click listener with two behaviours chosen by mode, holding loosely typed fields that
 * each branch casts to what it needs. Mode 0 serves as the positive button of the hex colour
 * dialog: it validates the text and passes the colour on. Any other mode builds that dialog from a
 * MainActivity, adding a picker seeded from preferences and an editable hex field.
 * DialogShowListener later installs a mode-0 instance on the dialog's positive button, so invalid
 * input keeps the dialog open.
 */
package unnamed;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import ru.obnotec.split.MainActivity;

public final class HexDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final KeyEvent.Callback target;
    public final KeyEvent.Callback anchor;
    public final Object payload;

    public HexDialogClickListener(KeyEvent.Callback target,
                                  Object payload,
                                  KeyEvent.Callback anchor,
                                  int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
        this.anchor = anchor;
    }

    @Override
    public final void onClick(View ignored) {
        switch (mode) {
            case 0: {
                EditText input = (EditText) target;
                ColorChangeListener listener = (ColorChangeListener) payload;
                AlertDialog dialog = (AlertDialog) anchor;
                String value = input.getText().toString().trim();
                // An optional leading '#' is allowed; then exactly six hex digits are required.
                // For example, "#00a8ff" becomes the opaque colour 0xFF00A8FF.
                if (value.startsWith("#"))
                    value = value.substring(1);
                if (!value.matches("[0-9a-fA-F]{6}"))
                    input.setError("Введите 6 символов: например, #00A8FF");
                else {
                    listener.onColorChanged(Color.parseColor("#" + value));
                    dialog.dismiss();
                }
                break;
            }
            default: {
                MainActivity activity = (MainActivity) target;
                View divider = (View) payload;
                TextView display = (TextView) anchor;
                // The preference falls back to 0xCCF2A23C, which the hex field shows as "#F2A23C"
                // because toHexRgb drops the alpha.
                int color = activity.prefs.getInt("dividerLineColor", 0xCCF2A23C);
                DividerColorListener listener =
                        new DividerColorListener(divider, display, activity);
                float density =
                        activity.getResources().getDisplayMetrics().density;
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                int padding = Math.round(28 * density);
                layout.setPadding(padding, padding, padding, padding);
                TextView title = new TextView(activity);
                title.setText("Справа — оттенок, слева — насыщенность и яркость");
                title.setTextSize(24);
                layout.addView(title);
                ColorPickerView picker = new ColorPickerView(activity, color);
                layout.addView(picker, new LinearLayout.LayoutParams(MATCH_PARENT,
                        Math.round(380 * density)));
                EditText hex = new EditText(activity);
                hex.setSingleLine(true);
                hex.setTextSize(30);
                hex.setHint("#RRGGBB");
                hex.setText(AdbSplitInstaller.toHexRgb(color));
                // Seven characters fit a '#' plus six digits.
                hex.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(7)
                });
                hex.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                hex.setContentDescription("Цвет в формате HEX RRGGBB");
                layout.addView(hex);
                picker.listener = new ColorTextBinder(hex, 4);
                // The positive button gets a null listener here; onShow replaces it so that a
                // click can fail validation without dismissing the dialog.
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle("Цвет разделительной линии").setView(layout)
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Применить", null).create();
                dialog.setOnShowListener(new DialogShowListener(dialog, density, hex, listener));
                dialog.show();
                break;
            }
        }
    }
}
