/*
 * Lets the user pick a colour in HSV. A left field sets saturation from left to right and value
 * from top to bottom, and a right bar sets hue. Touches update the shared hsv array, redraw the
 * view and report the new opaque colour to the listener. onDraw reads the same array to place the
 * cursor and the hue marker. The field spans the width minus 100 px, the hue bar starts 30 px to
 * its right, and both leave a 10 px margin at top and bottom.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import ru.obnotec.split.MainActivity;

/** Подбор цвета: слева — поле насыщенность×яркость, справа — столбик оттенка. */
public final class ColorPickerView extends View {

    /**
     * This single Paint is reused by every draw step, so onDraw resets its shader and style as it
     * goes.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float[] hsv = new float[3];   // h 0..360, s 0..1, v 0..1
    /**
     * Chosen on ACTION_DOWN and kept for the whole gesture, so a drag that crosses the boundary
     * keeps editing the control it started on.
     */
    public int dragging = 0;                   // 1 — потянули столбик оттенка, 0 — основное поле
    /**
     * Receives every colour change; while it is null, touches only redraw.
     */
    public ColorTextBinder listener;

    public ColorPickerView(MainActivity activity, int initialColor) {
        super(activity);
        Color.colorToHSV(initialColor, hsv);
        setContentDescription("Палитра цвета: насыщенность, яркость и оттенок");
    }

    @Override public void onDraw(Canvas canvas) {
        // Example: width 500 and height 320 give a 400 px field and a 300 px drawing height
        // between the 10 px margins.
        int sv = getWidth() - 100;      // ширина поля палитры
        int size = getHeight() - 20;
        Paint p = paint;
        // поле S/V: по горизонтали — белый→чистый текущий оттенок, по вертикали — прозрачный→чёрный
        p.setShader(new LinearGradient(0, 0, sv, 0, Color.WHITE,
                Color.HSVToColor(new float[]{hsv[0], 1f, 1f}), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 10, sv, 10 + size, p);
        // The second pass overlays a fade from transparent to black, so lower rows get darker at
        // any saturation.
        p.setShader(new LinearGradient(0, 10, 0, 10 + size, 0x00000000, 0xFF000000, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 10, sv, 10 + size, p);
        // столбик оттенка
        int[] colors = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
        // With null positions the seven colours are spread evenly, so hue 0 is at the top and the
        // same red end repeats at the bottom.
        p.setShader(new LinearGradient(0, 10, 0, 10 + size, colors, null, Shader.TileMode.CLAMP));
        canvas.drawRect(30 + sv, 10, getWidth() - 10, 10 + size, p);
        p.setShader(null);
        // курсор на текущей клетке основного поля
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(4); p.setColor(0xFF000000);
        // The cursor sits at x = field width × saturation, with value inverted on y; in the
        // 400×300 example, s 0.5 and v 0.75 give (200, 85).
        canvas.drawCircle(sv * hsv[1], 10 + size * (1f - hsv[2]), 12, p);
        p.setStrokeWidth(2); p.setColor(0xFFFFFFFF);
        canvas.drawCircle(sv * hsv[1], 10 + size * (1f - hsv[2]), 10, p);
        // рейка оттенка
        canvas.drawRect(27 + sv, 7 + hsv[0] / 360f * size, getWidth() - 7, 13 + hsv[0] / 360f * size, p);
        // Restoring FILL keeps the shader rectangles in the next onDraw filled rather than
        // outlined.
        p.setStyle(Paint.Style.FILL);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
            dragging = e.getX() > getWidth() - 100 ? 1 : 0;
        // Other actions, such as cancel or extra pointers, are consumed without changing the
        // colour.
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN && e.getActionMasked() != MotionEvent.ACTION_MOVE
                && e.getActionMasked() != MotionEvent.ACTION_UP) return true;
        int size = getHeight() - 20;
        // y is mapped to 0..1 across the drawing height and clamped, so dragging past either edge
        // pins to that end; y 160 in the example gives 0.5.
        float y = Math.max(0, Math.min(1, (e.getY() - 10) / (float) size));
        if (dragging == 1) {
            // The cap keeps the very bottom of the bar from producing hue 360.
            hsv[0] = Math.min(359.999f, y * 360f);
        } else {
            // Saturation is x over the field width, clamped to 0..1, so x 200 of 400 gives 0.5;
            // value becomes 1 − y.
            hsv[1] = Math.max(0, Math.min(1, e.getX() / (getWidth() - 100)));
            hsv[2] = 1f - y;
        }
        if (listener != null) listener.onColorChanged(Color.HSVToColor(hsv));
        invalidate();
        // Lifting the finger reports a click, so click listeners and accessibility services see
        // when the selection ends.
        if (e.getActionMasked() == MotionEvent.ACTION_UP) super.performClick();
        return true;
    }

    /**
     * Always reports the click as handled.
     */
    @Override public boolean performClick() { super.performClick(); return true; }
}
