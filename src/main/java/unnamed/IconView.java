/*
 * Draws a round dark icon with a line glyph picked by a type number from 1 to 5, sized from the
 * view's smaller side so it fits any size. Type 5 draws its outline in the colour passed in, and
 * every other type uses white. The paints and the bounds rectangle are fields reused by every
 * draw.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

// === круглая иконка-glyph (рисуется Canvas, внешних ресурсов не нужно) =================

public final class IconView extends View {

    public final int iconType;
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public IconView(Context context, int iconType, int color) {
        super(context);
        this.iconType = iconType;
        // Fill of the background disc, slightly translucent.
        backgroundPaint.setColor(Color.argb(230, 27, 30, 36));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(5f);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // The colour argument is used only by type 5.
        strokePaint.setColor(iconType == 5 ? color : 0xFFFFFFFF);
        fillPaint.setColor(0xFFFFFFFF);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        float size = Math.min(w, h);
        // Line width scales with size, with a 1.5 px floor: a 100 px view gets 4.5 px lines, and a
        // 20 px view gets 1.5 px.
        strokePaint.setStrokeWidth(Math.max(1.5f, size * 0.045f));
        canvas.drawCircle(cx, cy, size / 2f, backgroundPaint);
        // The glyph's half-size is 22% of the smaller side, which is 22 px for a 100 px view.
        float glyph = size * 0.22f;
        // типы иконок нумеруются с 1
        switch (Ints.predecessor(iconType)) {
            case 0: case 1: { // прямоугольник с заливкой одной половины (тип 1 — левой, тип 2 — правой)
                // A rectangle 2×glyph wide and 1.5×glyph tall, centred in the view.
                bounds.set(cx - glyph, cy - glyph * 0.75f, cx + glyph, cy + glyph * 0.75f);
                canvas.drawRoundRect(bounds, 4f, 4f, strokePaint);
                // Type 1 fills the left half up to cx, and type 2 the right half.
                RectF fill = iconType == 1
                        ? new RectF(bounds.left, bounds.top, cx, bounds.bottom)
                        : new RectF(cx, bounds.top, bounds.right, bounds.bottom);
                canvas.drawRect(fill, fillPaint);
                break;
            }
            case 2: { // горизонтальный прямоугольник с вертикальной чертой посередине
                bounds.set(cx - glyph, cy - glyph * 0.75f, cx + glyph, cy + glyph * 0.75f);
                canvas.drawRoundRect(bounds, 4f, 4f, strokePaint);
                canvas.drawLine(cx, bounds.top, cx, bounds.bottom, strokePaint);
                break;
            }
            case 3: { // крестик
                float r = glyph * 0.8f;
                canvas.drawLine(cx - r, cy - r, cx + r, cy + r, strokePaint);
                canvas.drawLine(cx + r, cy - r, cx - r, cy + r, strokePaint);
                break;
            }
            case 4: { // дуга с разрывом сверху и вертикальной чертой
                // The box extends further below the centre than above it, so the arc sits slightly
                // low.
                bounds.set(cx - glyph, cy - glyph * 0.85f, cx + glyph, cy + glyph * 1.15f);
                // Starting at −60° and sweeping 300° leaves a 60° gap centred on the top of the
                // circle, where the vertical line passes.
                canvas.drawArc(bounds, -60f, 300f, false, strokePaint);
                // The line runs from above the arc's top down to just below the centre.
                canvas.drawLine(cx, cy - glyph * 1.15f, cx, cy + glyph * 0.1f, strokePaint);
                break;
            }
        }
    }
}
