/*
 * Runnable that carries one settings action, picked by kind: 0 opens the pick screen for a
 * profile, 1 confirms deleting a profile, 2 sets the auto-boot profile, and any other kind applies
 * a display option. For display options, the target is a binder whose setting field selects the
 * option and whose editText field holds the activity. The index is the chosen position in that
 * option's list. Each display branch saves the choice, updates the live service when its static
 * instance exists, and redraws the display screen.
 */
package unnamed;

import android.app.AlertDialog;
import android.graphics.Rect;

import ru.obnotec.split.MainActivity;
import ru.obnotec.split.SplitService;

public final class SettingsActionTask implements Runnable {

    //<editor-fold desc="Fields">
    public final int kind;

    public final Object target;

    public final int index;
    //</editor-fold>

    //<editor-fold desc="Public">
    public SettingsActionTask(Object target, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void run() {
        MainActivity instance;
        int position;
        ColorTextBinder colorTextBinder;

        switch (kind) {

            case 0: {
                instance = (MainActivity) target;
                instance.showPickScreen(index);
                break;
            }

            case 1: {
                instance = (MainActivity) target;
                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                // Profiles are zero-based in code, so index 0 is shown to the user as profile 1.
                int profile = index;
                builder.setTitle("Удалить профиль " + (profile + 1) + "?")
                        .setMessage("Пара приложений и сохранённая ширина окон этого профиля будут удалены.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Удалить", new ProfileDeleteListener(instance, profile)).show();
                break;
            }

            case 2: {
                instance = (MainActivity) target;
                instance.setAutoBootProfile(index);
                break;
            }

            default: {
                colorTextBinder = (ColorTextBinder) target;
                position = index;
                instance = (MainActivity) colorTextBinder.editText;
                SplitService service;

                switch(colorTextBinder.setting) {

                    case 0: {
                        // commit writes synchronously, so the new value is stored before the
                        // service is touched below.
                        instance.prefs.edit().putString("resumeTabEdge",
                                MainActivity.edgeNames[position]).commit();
                        service = SplitService.instance;
                        // The tab is rebuilt only when it is currently shown. The old tab is
                        // removed first so the new edge takes effect.
                        if (service != null
                                && service.resumeTab != null) {
                            service.removeResumeTab();
                            service.showResumeTab();
                        }
                        instance.showDisplayScreen();
                        break;
                    }

                    case 1: {
                        // Position 1 turns auto-hide on; any other position pins the bars.
                        instance.prefs.edit().putBoolean("barsAutoHide", position == 1).commit();
                        service = SplitService.instance;
                        if (service != null) {
                            SplitLog.logInfo(service, "bars mode: " + 
                                    (service.barsAutoHide() ? "auto-hide" : "pinned"));
                            // Layout is redone only while a split is active, with metrics and
                            // rectangles recomputed before any resize.
                            if (service.splitActive) {
                                service.readMetrics();
                                service.layoutRects();
                                if (service.fullscreenMode) {
                                    // In fullscreen only the focused task is resized, to the full
                                    // screen width between topLimit and bottomLimit. A negative id
                                    // means no task was found, so the resize is skipped.
                                    int focusTaskId = service.findTaskId(
                                            service.focusIndex);
                                    if (focusTaskId >= 0) {
                                        service.helper.resizeTask(
                                                focusTaskId,
                                                new Rect(0,
                                                        service.topLimit,
                                                        service.screenWidth,
                                                        service.bottomLimit));
                                    }
                                } else {
                                    service.resizePair();
                                }
                                service.applyBarsVisibility();
                                service.updateOverlays();
                            }
                        }
                        instance.showDisplayScreen();
                        break;
                    }

                    case 2: {
                        // Position 0 means the controls are always visible; any other position
                        // means they show on tap.
                        instance.prefs.edit().putBoolean("dividerControlsAlways", position == 0).commit();
                        service = SplitService.instance;
                        if (service != null) {
                            // The pending hide is cancelled and the locked and visible flags are
                            // reset before updating, so the controls start hidden and unlocked
                            // under the new mode.
                            service.handler.removeCallbacks(service.controlsTimeoutTask);
                            service.dividerLocked = false;
                            service.controlsVisible = false;
                            service.updateControlsVisibility();
                            SplitLog.logInfo(service, "divider controls mode: " + 
                                    (service.controlsAlways() ? "always visible" : "tap"));
                        }
                        instance.showDisplayScreen();
                        break;
                    }

                    default: {
                        // timeoutOptions maps the chosen position to a number of seconds, so the
                        // position must lie within its bounds.
                        instance.prefs.edit().putInt("dividerControlsTimeoutSeconds",
                                MainActivity.timeoutOptions[position]).commit();
                        service = SplitService.instance;
                        if (service != null) {
                            // Once the new timeout is saved, the service is asked to schedule the
                            // controls hide again.
                            service.scheduleControlsHide();
                        }
                        instance.showDisplayScreen();
                    }
                }
            }
        }
    }
    //</editor-fold>
}
