/*
 * Holds one profile's slot number and its two package names from construction, and on every tap
 * passes them unchanged to MainActivity.startSplit. The activity does all the launching, and this
 * class keeps no other state.
 */
package unnamed;

import android.view.View;

import ru.obnotec.split.MainActivity;

/**
 * Starts a configured profile's pair when its row is tapped, as its Open button does.
 */
public final class ProfileLongClickListener implements View.OnClickListener {

    //<editor-fold desc="Fields">
    public final MainActivity activity;

    public final String leftPackage;

    public final String rightPackage;

    /**
     * Profile slot index as handed to startSplit. This class does not check its range.
     */
    public final int profile;
    //</editor-fold>

    //<editor-fold desc="Public">
    public ProfileLongClickListener(MainActivity activity, String leftPackage, String rightPackage, int profile) {
        this.activity = activity;
        this.leftPackage = leftPackage;
        this.rightPackage = rightPackage;
        this.profile = profile;
    }

    @Override
    public final void onClick(View anchor) {
        activity.startSplit(profile, leftPackage, rightPackage);
    }
    //</editor-fold>
}
