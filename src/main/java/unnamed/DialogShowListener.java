package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final float density;
    public final EditText text;
    public final ColorChangeListener colorSink;

    public DialogShowListener(AlertDialog dialog, float density,
                              EditText text, DividerColorListener colorSink) {
        this.dialog = dialog;
        this.density = density;
        this.text = text;
        this.colorSink = colorSink;
    }

    @Override
    public final void onShow(DialogInterface ignored) {
        // The layout is set once the dialog is shown: 1000 dp wide and wrap content high.
        // Replacing the positive button's listener keeps the dialog open on invalid input.
        dialog.getWindow().setLayout(Math.round(1000 * density), WRAP_CONTENT);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new HexDialogClickListener(text, colorSink, dialog, 0));
    }
}
