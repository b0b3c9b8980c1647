/*
 * Handles the positive button of a dialog according to a mode set at construction. Mode 0 opens
 * this app's overlay-permission settings, mode 1 opens accessibility settings, and any other mode
 * starts the background setup. If the system has no screen for a settings intent, a toast is shown
 * instead.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

public final class PermissionDialogListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final Activity activity;
	
	public PermissionDialogListener(Activity activity, int mode) {
		super();
		this.mode = mode;
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		switch(mode) {
			case 0 -> {
				try {
					// The "package:" URI with this app's own package name makes the settings page
					// target this app.
					activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())));
				} catch (RuntimeException error) {
					Toast.makeText(activity, "Откройте разрешения ObnoTecSplit в настройках ГУ или запустите fix-split-access.bat", Toast.LENGTH_LONG).show();
				}
			}
			case 1 -> {
				try {
					activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
				} catch (RuntimeException error) {
					Toast.makeText(activity, "Откройте специальные возможности вручную или запустите fix-split-access.bat", Toast.LENGTH_LONG).show();
				}
			}
			default -> {
				// настройка запускается не больше одного раза
				synchronized (AdbSplitInstaller.class) {
					// The static flag is checked and set under the class lock, so repeated taps or
					// several dialogs start only one setup thread while the flag stays set.
					if (!AdbSplitInstaller.signatureCheckDone) {
						AdbSplitInstaller.signatureCheckDone = true;
						Context applicationContext = activity.getApplicationContext();
						// The setup runs on its own named thread, so the dialog callback returns
						// at once.
						new Thread(new ActionRunnable(applicationContext, activity, 1), "split-setup").start();
					}
				}
			}
		}
	}
}
