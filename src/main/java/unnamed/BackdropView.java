package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import ru.obnotec.split.BackdropActivity;

/**
 * Fills the part left of the divider with leftColor and the rest with rightColor.
 */
public final class BackdropView extends View {
    public final BackdropActivity activity;

    public BackdropView(BackdropActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // A negative lineX puts the divider at half the width, using integer division.
        // Example: width 1921 gives 960.
        float divider = activity.lineX < 0 ? getWidth() / 2 :
                activity.lineX;
        activity.paint.setColor(activity.leftColor);
        canvas.drawRect(0, 0, divider, getHeight(), activity.paint);
        activity.paint.setColor(activity.rightColor);
        canvas.drawRect(divider, 0, getWidth(), getHeight(), activity.paint);
    }
}
