/*
 * Handles three kinds of broadcast in one receiver. A CHECK_ACCESS probe answers at once with a
 * code and a summary. Any other action first calls AdbSplitInstaller.ensureAccessibilityEnabled. A
 * boot-completed broadcast also schedules ENSURE_SERVICE alarms that come back to this same
 * receiver.
 */
package ru.obnotec.split;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import unnamed.AdbSplitInstaller;

public class BootReceiver extends BroadcastReceiver {
    /**
     * Delays in milliseconds after boot, 45 s and 2 min, one alarm each.
     */
    public static final long[] retryDelays = {45_000, 120_000};

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("ru.obnotec.split.CHECK_ACCESS".equals(intent.getAction())) {
            boolean service = SplitService.instance != null;
            boolean overlay = Settings.canDrawOverlays(context);
            // Example: the service is running but overlay permission is denied, so the code is 1
            // and the data reads "split_access service=true overlay=false".
            setResultCode(service && overlay ? 0 : 1);
            setResultData("split_access service=" + service + " overlay=" + overlay);
            return;
        }
        AdbSplitInstaller.ensureAccessibilityEnabled(context);
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        for (int i = 0; i < retryDelays.length; i++) {
            Intent serviceIntent = new Intent(context, BootReceiver.class)
                    .setAction("ru.obnotec.split.ENSURE_SERVICE");
            // The loop index is the request code, which keeps the two PendingIntents distinct;
            // with one shared code both calls would yield the same PendingIntent and the second
            // alarm would replace the first.
            PendingIntent pending = PendingIntent.getBroadcast(
                    context,
                    i,
                    serviceIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // ELAPSED_REALTIME does not wake the device, so an alarm falling due while asleep is
            // delivered at the next wake.
            manager.set(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + retryDelays[i],
                    pending);
        }
    }
}
