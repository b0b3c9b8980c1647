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

        MainActivity mainActivity = this.activity;
        ArrayList apps = mainActivity.apps;
        // pos must be a valid index into apps.
        String pkg = ((AppItem) apps.get(pos)).packageName;

        if (mainActivity.pickedPackage == null) {
            mainActivity.pickedPackage = pkg;
            mainActivity.headerView.setText("Правое приложение  ·  слева: "
                    + ((AppItem) apps.get(pos)).label);
            return;
        }

        // With no profile selected (-1), the pair is not saved, but the split still starts.
        if (mainActivity.selectedProfile != -1) {
            mainActivity.prefs.edit()
                .putString(MainActivity.prefKey(mainActivity.selectedProfile, "left"), mainActivity.pickedPackage)
                .putString(MainActivity.prefKey(mainActivity.selectedProfile, "right"), pkg)
                .apply();
        }
        mainActivity.startSplit(mainActivity.selectedProfile, mainActivity.pickedPackage, pkg);
    }
    //</editor-fold>
}
