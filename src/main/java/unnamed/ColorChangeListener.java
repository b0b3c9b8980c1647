/*
 * Single-method callback that hands a chosen colour, as an int, onward.
 */
package unnamed;

/**
 * Receives the colour picked in the divider colour dialog.
 */
public interface ColorChangeListener {
    void onColorChanged(int color);
}
