/*
 * Feeds MainActivity's apps list into a list widget, building each row with the activity's own
 * helpers for cards, dp sizes and text. Counts and items are read live from activity.apps on every
 * call.
 */
package unnamed;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import ru.obnotec.split.MainActivity;

public final class AppListAdapter extends BaseAdapter {

    public final MainActivity activity;

    public AppListAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return activity.apps.size();
    }

    @Override
    public final Object getItem(int index) {
        return activity.apps.get(index);
    }

    @Override
    public final long getItemId(int index) {
        // The position doubles as the ID, so IDs change whenever entries in apps move.
        return index;
    }

    @Override
    public final View getView(int index, View reusable, ViewGroup parent) {
        // A fresh row is built on every call and the reusable view is not used, so each call
        // creates new views.
        LinearLayout row = activity.newCard();
        row.setGravity(Gravity.CENTER);
        row.setPadding(activity.dp(8), activity.dp(12), activity.dp(8), activity.dp(12));

        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(activity.apps.get(index).icon);
        // The icon is a fixed 66 by 66 dp square, converted to pixels by dp().
        row.addView(icon, new LinearLayout.LayoutParams(activity.dp(66), activity.dp(66)));

        TextView title = activity.makeText(activity.apps.get(index).label, 24, activity.primaryTextColor);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(2);
        // The title gets a fixed 54 dp height and wraps to at most two lines.
        row.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(54)));
        return row;
    }

}
