/*
 * Deletes one saved profile when its dialog is confirmed. It clears the auto-boot choice if it
 * pointed at this profile, removes the profile's left, right and mid preferences, and clears any
 * reference a running service holds to it. It then shows the profiles screen again.
 */
package unnamed;

import android.content.DialogInterface;

import ru.obnotec.split.MainActivity;
import ru.obnotec.split.SplitService;

public final class ProfileDeleteListener implements DialogInterface.OnClickListener {
	public final MainActivity activity;
	
	public final int profileId;
	
	public ProfileDeleteListener(MainActivity activity, int profileId) {
		super();
		this.activity = activity;
		this.profileId = profileId;
	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// Runs first, so auto-boot is cleared before the profile's keys are removed.
		if (activity.prefs.getInt("autoBootProfile", -1) == profileId)
			activity.prefs.edit().putInt("autoBootProfile", -1).commit();
		activity.prefs.edit()
				.remove(MainActivity.prefKey(profileId, "left"))
				.remove(MainActivity.prefKey(profileId, "right"))
				.remove(MainActivity.prefKey(profileId, "mid"))
				.commit();

		var service = SplitService.instance;
		// With no running service there are no references to clear.
		if (service != null) {
			if (service.profileIndex == profileId)
				service.profileIndex = -1;
			if (service.savedProfile == profileId)
				service.savedProfile = -1;
		}

		// Rebuilt only after the preferences have been committed.
		activity.showProfilesScreen();
	}
}
