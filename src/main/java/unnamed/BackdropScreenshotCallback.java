/*
 * Samples an accessibility screenshot and updates the static BackdropActivity.instance with two
 * fill colours and a divider x position. onSuccess turns the hardware buffer into a readable
 * ARGB_8888 copy, reads SplitService fields (fullscreenMode, limits, pairBounds, midPoint,
 * focusIndex) to choose regions and lineX, then writes the results into the activity. The view is
 * redrawn only when a value differs from the activity's current one. onFailure only logs the error
 * code and leaves the backdrop as it was.
 */
package unnamed;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;

import ru.obnotec.split.BackdropActivity;
import ru.obnotec.split.SplitService;

public final class BackdropScreenshotCallback implements AccessibilityService.TakeScreenshotCallback {
    public final SplitService service;

    public BackdropScreenshotCallback(SplitService service) {
        this.service = service;
    }

    @Override
    public void onSuccess(AccessibilityService.ScreenshotResult screenshot) {
        HardwareBuffer buffer = screenshot.getHardwareBuffer();
        Bitmap hardwareBitmap = Bitmap.wrapHardwareBuffer(buffer, screenshot.getColorSpace());
        buffer.close();
        if (hardwareBitmap == null) return;
        // A hardware bitmap's pixels cannot be read directly, so it is copied into an immutable
        // software ARGB_8888 bitmap before sampling.
        Bitmap softwareBitmap = hardwareBitmap.copy(Bitmap.Config.ARGB_8888, false);
        hardwareBitmap.recycle();
        // These checks run after the copy, so a split that ended, or a backdrop activity that went
        // away while the screenshot was taken, stops the update here.
        if (softwareBitmap == null || !service.splitActive
                || BackdropActivity.instance == null) return;
        int leftColor;
        int rightColor;
        int lineX;
        // The regions are still sampled, but both halves of the backdrop are painted black.
        if (service.fullscreenMode) {
            SplitService.dominantColor(softwareBitmap,
                    new Rect(0, service.topLimit, service.screenWidth, service.bottomLimit));
            leftColor = Color.BLACK;
            rightColor = Color.BLACK;
            // lineX is the screen width when focusIndex is 0, else 0.
            lineX = service.focusIndex == 0 ? service.screenWidth : 0;
        } else {
            SplitService.dominantColor(softwareBitmap, service.pairBounds[0]);
            SplitService.dominantColor(softwareBitmap, service.pairBounds[1]);
            leftColor = Color.BLACK;
            rightColor = Color.BLACK;
            // In split mode the divider goes at the service's midPoint rather than at a screen
            // edge.
            lineX = service.midPoint;
        }
        softwareBitmap.recycle();
        // Masking with 0xffffff drops the alpha byte so %06X prints six digits, e.g. Color.BLACK
        // 0xFF000000 logs as 000000.
        SplitLog.logInfo(service, String.format("backdrop colours #%06X | #%06X",
                leftColor & 0xffffff, rightColor & 0xffffff));
        // The static instance is read once into a local so the comparison and the writes below all
        // act on the same activity object.
        BackdropActivity instance = BackdropActivity.instance;
        // Invalidating only on a change avoids a redraw when repeated screenshots give the same
        // colours and line.
        if (leftColor != instance.leftColor || rightColor != instance.rightColor
                || lineX != instance.lineX) {
            instance.leftColor = leftColor;
            instance.rightColor = rightColor;
            instance.lineX = lineX;
            instance.view.invalidate();
        }
    }

    @Override
    public void onFailure(int errorCode) {
        // The backdrop keeps its previous colours and line.
        SplitLog.logWarning(service, "screenshot failed: " + errorCode, null);
    }
}
