/*
 * Mutable holder for one listed app: its label, package name and icon.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public final class AppItem {
    public String label;
    public String packageName;
    public Drawable icon;
}
