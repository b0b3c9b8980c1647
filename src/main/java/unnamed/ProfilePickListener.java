/*
 * Handles taps in the app list as a two-step pick. The first tap stores the left package and
 * updates the header. The second tap chooses the right package, saves the pair for the selected
 * profile and starts the split.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import ru.obnotec.split.MainActivity;

public final class ProfilePickListener implements AdapterView.OnItemClickListener {

    //<editor-fold desc="Fields">
    public final MainActivity activity;
    //</editor-fold>

    //<editor-fold desc="Public">
    public ProfilePickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

        ArrayList<AppItem> apps = activity.apps;
        String pkg = apps.get(pos).packageName;

        if (activity.pickedPackage == null) {
            activity.pickedPackage = pkg;
            activity.headerView.setText("Правое приложение  ·  слева: "
                    + apps.get(pos).label);
            return;
        }

        // A selectedProfile of -1 means no profile, so nothing is saved, but the split still
        // starts with -1 passed on.
        if (activity.selectedProfile != -1) {
            activity.prefs.edit()
                .putString(MainActivity.prefKey(activity.selectedProfile, "left"), activity.pickedPackage)
                .putString(MainActivity.prefKey(activity.selectedProfile, "right"), pkg)
                .apply();
        }
        activity.startSplit(activity.selectedProfile, activity.pickedPackage, pkg);
    }
    //</editor-fold>
}
