package unnamed;

/**
 * Marks a view binder that shows the picked colour.
 */
public interface ColorSink {
}
