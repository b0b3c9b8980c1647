/*
 * Walks an activity's view tree depth first, each parent before its children, and gathers views of
 * a given class that are currently shown, so tests can find controls by type or read every visible
 * text. Hidden views are skipped, but their subtrees are still visited.
 */
package ru.obnotec.split;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads and taps the views that the app builds in code. */
public final class Screens {
    public static <T extends View> List<T> find(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    /** The first shown view of the type under root. */
    public static <T extends View> T collect(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        // Throws IndexOutOfBoundsException when no shown view of the type exists under root.
        return found.get(0);
    }

    static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
    }

    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : find(activity, TextView.class)) texts.add(view.getText().toString());
        return texts;
    }
}
