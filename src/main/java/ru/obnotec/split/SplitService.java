/*
 * Runs an accessibility service that shows two apps side by side, asking a separate helper process
 * (reached through HelperClient) to find, resize, focus and release their tasks. It covers them
 * with overlay windows: a dim layer, a divider with buttons, a 1x1 holder window for bars and
 * focus, and a resume tab. startSplit checks its preconditions, records the pair, queries task ids
 * and launches any missing app and the backdrop activity. It then hands off to pollPrepared, which
 * re-polls every 60 ms until both tasks exist and then starts placement. Stop and pause bump a
 * shared generation counter and clear every handler post, which cancels polls still pending.
 * Accessibility events drive system-bar tracking, keyboard focus handover and debounced refreshes,
 * all on the main-looper handler.
 */
package ru.obnotec.split;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.LocalSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.SplitLog;
import unnamed.SplitServiceTask;
import unnamed.PlacementRetry;
import unnamed.ActionRunnable;
import unnamed.ClickHandler;
import unnamed.TouchHandler;
import unnamed.InsetsListener;
import unnamed.SplitTask;
import unnamed.PairPlacementTask;
import unnamed.PendingTask;
import unnamed.HomeKeyReceiver;
import unnamed.WindowAttachListener;
import unnamed.AdbSplitInstaller;
import unnamed.HelperClient;
import unnamed.IconView;
import unnamed.ClickHandler2;

/**
 * The static instance lets other components reach the running service; it is set when the service
 * connects and cleared in onDestroy.
 */
public class SplitService extends AccessibilityService {
    /**
     * autoStartProfile compares itself with this field, so retries posted by a service that has
     * since been replaced return without doing anything.
     */
    public static volatile SplitService instance;

    /**
     * Every delayed step runs on the main thread through this handler. stopSplit and pauseSplit
     * drop all of its pending posts at once with removeCallbacksAndMessages(null).
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Calls to sendCommand in this class hold the helper's monitor, and onDestroy closes the
     * socket under the same lock, so a command and the shutdown do not interleave.
     */
    public final HelperClient helper = new HelperClient();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public WindowManager windowManager;
    /**
     * Translucent layer placed over the non-leading pane; updateOverlays hides it in fullscreen
     * mode.
     */
    public View dimView;
    public LinearLayout controlsLayout;
    public IconView leftFullscreenButton;
    public IconView rightFullscreenButton;
    public IconView restoreButton;
    public View barsHolder;
    /**
     * Children are line, controls, line in that order. updateDividerColors relies on the first and
     * last child being the two lines.
     */
    public LinearLayout dividerLayout;
    public WindowManager.LayoutParams dimParams;
    public WindowManager.LayoutParams dividerParams;
    // вкладка возврата сплита после закрытия
    public LinearLayout resumeTab;

    /**
     * stopSplit clears both flags; pauseSplit clears splitActive and sets splitPaused, which lets
     * onSplitResumed restart the same pair.
     */
    public volatile boolean splitActive;
    public volatile boolean splitPaused;
    // сплит запускается, задачи ещё не расставлены
    public boolean splitStarting;
    /**
     * Incremented by every start, stop and pause. pollPrepared carries the value it was started
     * with and gives up once the two no longer match.
     */
    public volatile int generation;
    // задачи найдены, расстановка уже запущена
    public boolean preparing;
    // момент начала подготовки для общего таймаута ожидания окон этого запуска
    public long prepareStartTime;
    // приложение пары не было запущено — холодный старт
    public final boolean[] coldStart = new boolean[2];
    /**
     * Screen geometry in pixels. topLimit and bottomLimit are the usable band from readMetrics,
     * and midPoint is the divider centre, kept inside clampMid's range.
     */
    public int screenWidth, screenHeight, barTop, barBottom, topLimit, bottomLimit, midPoint;
    public int dragOffset, dividerGap;
    public boolean barsLocked, fullscreenMode, controlsVisible, barsHidden, barsVisible;
    public boolean dividerLocked;
    public boolean dividerDragged, touchMoved;
    public float touchStartX, touchStartY;
    public long barsShownTime;
    public long gestureDownTime;
    public long lastEventTime;
    public int gestureMoveCount;
    public Path gesturePath;
    /**
     * pairPackages is copied into savedPair on stop or pause. lastPairPackages survives so the
     * next startSplit can close apps that are not in the new pair.
     */
    public final String[] pairPackages = new String[2];
    public final String[] lastPairPackages = new String[2];
    public final Rect[] pairBounds = { new Rect(), new Rect() };
    /**
     * Last known task ids, with -1 meaning unknown. findTaskId refreshes them and falls back to
     * them when the helper finds nothing.
     */
    public final int[] pairTaskIds = { -1, -1 };
    public int backdropTaskId = -1;

    /**
     * Leading pane, 0 for left and 1 for right. The dim layer and the "other" task in restoreSplit
     * and resizePair use 1 - focusIndex.
     */
    public int focusIndex = 1;

    /**
     * -1 means no profile; startSplit then reads the divider position from the plain "mid" key
     * instead of a per-profile key.
     */
    public int profileIndex = -1;

    /**
     * The integer passed to SplitServiceTask selects the work it runs. This one is posted by
     * showBarsTemporarily and cancelled by removeOverlays and by bars disappearing.
     */
    public final SplitServiceTask hideBarsTask = new SplitServiceTask(this, 0);

    public final SplitServiceTask barsInsetsTask = new SplitServiceTask(this, 1);

    /**
     * Non-null after a stop with restore or after a pause. While set, scheduleRefresh keeps
     * working and autoStartProfile will not start a profile; startSplit clears it.
     */
    public String[] savedPair;
    public int savedProfile = -1;

    /**
     * Posted by scheduleControlsHide after the configured timeout, and cancelled by
     * removeOverlays.
     */
    public final SplitServiceTask controlsTimeoutTask = new SplitServiceTask(this, 2);

    /**
     * scheduleRefresh removes any pending copy before posting, so a burst of events leads to a
     * single run 180 ms after the last one.
     */
    public final SplitServiceTask refreshTask = new SplitServiceTask(this, 3);

    /**
     * Debounced the same way by scheduleBarsWatch, and only while a split is active.
     */
    public final SplitServiceTask barsWatchTask = new SplitServiceTask(this, 4);

    /**
     * Listens for ACTION_CLOSE_SYSTEM_DIALOGS. receiverRegistered keeps the receiver from being
     * registered twice or unregistered when it was never registered.
     */
    public final HomeKeyReceiver closeDialogReceiver = new HomeKeyReceiver(this);
    public boolean receiverRegistered;
    /**
     * Package of the resolved home activity, or null when none resolves.
     */
    public String homePackage;
    /**
     * Set 600 ms ahead on every launchPackage call, even when no launch intent exists.
     */
    public long launchDeadline;

    /**
     * Re-posted 1.5 s out on each successful updateOverlays pass.
     */
    public final SplitServiceTask layoutTask = new SplitServiceTask(this, 5);

    /**
     * Set when an editable field in one of the panes is clicked or focused; lastTextEditTime holds
     * the uptime of the latest such event.
     */
    public boolean keyboardShown;
    public long lastTextEditTime;

    /**
     * Resolves the home package and registers the close-dialogs receiver once. It then tries to
     * undo a pair left behind by an earlier run, and schedules a task 30 s later.
     */
    @Override
    public final void onServiceConnected() {
        instance = this;
        windowManager = getSystemService(WindowManager.class);

        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo home = getPackageManager().resolveActivity(homeIntent, 0);
        homePackage = home != null ? home.activityInfo.packageName : null;
        SplitLog.logInfo(this, "service connected, home=" + homePackage);
        if (!receiverRegistered) {
            registerReceiver(closeDialogReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            receiverRegistered = true;
        }

        restoreLivePair(0);
        handler.postDelayed(new SplitServiceTask(this, 7), 30_000L);
    }

    // окна пары, оставшиеся от прошлого запуска сервиса, возвращаются во весь экран
    public final void restoreLivePair(int attempt) {
        String stored = splitPrefs().getString("livePair", null);
        if (stored == null || splitActive) {
            return;
        }
        // If the helper does not answer, this retries at most 10 times, 3 s apart, passing the
        // attempt number along. The stored pair stays in place until a try reaches the helper.
        if (!helper.ping()) {
            if (attempt < 10) {
                handler.postDelayed(new SplitTask(this, attempt, 4), 3000);
            }
            return;
        }
        // The key is removed before any window is touched, so later connects do not repeat the
        // restore. The split pattern escapes "|" because String.split takes a regex.
        splitPrefs().edit().remove("livePair").apply();
        for (String pkg : stored.split("\\|")) {
            int taskId = helper.findTask(pkg);
            // mode 1 — fullscreen
            if (taskId >= 0 && helper.setMode(taskId, 1, false)) {
                SplitLog.logInfo(this, "left-over window back to fullscreen: " + pkg);
            }
        }
    }

    /**
     * Window-state and window-list changes both feed debounced bar and refresh checks. Clicks or
     * focus on editable fields inside a pane hand input focus to that pane so its keyboard can
     * appear.
     */
    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
        int type = event.getEventType();

        if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            scheduleBarsWatch(120);
            scheduleRefresh(180);
            return;
        }
        if (type == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            scheduleBarsWatch(120);
            if (keyboardShown) {
                checkKeyboardClosed();
            }
            if (splitActive) {
                // видна ли системная панель во всю ширину у верхнего или нижнего края
                boolean shown = false;
                Rect bounds = new Rect();
                for (AccessibilityWindowInfo window : getWindows()) {
                    if (window.getType() != AccessibilityWindowInfo.TYPE_SYSTEM) {
                        continue;
                    }
                    window.getBoundsInScreen(bounds);
                    boolean fullWidth = bounds.width() >= screenWidth - 1;
                    boolean navVisible = fullWidth
                            && bounds.bottom >= screenHeight - 1
                            && bounds.top >= barBottom - 1
                            && bounds.top < screenHeight;
                    boolean statusVisible = fullWidth && bounds.top <= 0
                            && bounds.bottom <= barTop + 1
                            && bounds.bottom > 0;
                    if (navVisible || statusVisible) {
                        shown = true;
                        break;
                    }
                }
                // Work happens only on a change. With auto-hide, bars appearing start the timed
                // hold and bars vanishing cancel the pending hide; the divider is then re-laid out
                // to avoid or reclaim the bar area.
                if (shown != barsVisible) {
                    barsVisible = shown;
                    if (barsAutoHide()) {
                        if (shown) {
                            showBarsTemporarily(true);
                        } else {
                            handler.removeCallbacks(hideBarsTask);
                        }
                    }
                    if (dividerLayout != null) {
                        updateOverlays();
                    }
                }
            }
            scheduleRefresh(180);
            return;
        }
        if (type != AccessibilityEvent.TYPE_VIEW_CLICKED
                && type != AccessibilityEvent.TYPE_VIEW_FOCUSED) {
            return;
        }
        if (!splitActive) {
            return;
        }
        // The class name is checked first and the source node only as a fallback. The node is
        // recycled right after reading it.
        boolean fromEditText = false;
        CharSequence className = event.getClassName();
        if (className != null && className.toString().contains("EditText")) {
            fromEditText = true;
        } else {
            AccessibilityNodeInfo node = event.getSource();
            if (node != null) {
                fromEditText = node.isEditable();
                node.recycle();
            }
        }
        if (!fromEditText) {
            return;
        }
        CharSequence typedPackage = event.getPackageName();
        if (barsHolder == null || typedPackage == null) {
            return;
        }
        // Only text fields inside one of the two pair apps count; any other package, including
        // system UI, is ignored.
        int paneIndex = typedPackage.toString().equals(pairPackages[0]) ? 0
                : typedPackage.toString().equals(pairPackages[1]) ? 1 : -1;
        if (paneIndex < 0) {
            return;
        }
        // The timestamp is refreshed even while the keyboard is already shown, which is what keeps
        // checkKeyboardClosed waiting.
        lastTextEditTime = SystemClock.uptimeMillis();
        if (keyboardShown) {
            return;
        }
        keyboardShown = true;
        SplitLog.logInfo(this, "text field in "
                + typedPackage + ", handing focus over for the keyboard");
        // Making the holder window non-focusable releases focus before the pane's task is focused,
        // so the pane's field can own the keyboard.
        setHoldFocus(false);

        focusIndex = paneIndex;
        helper.focusWindow(findTaskId(paneIndex));
        updateOverlays();

        AccessibilityNodeInfo node = event.getSource();
        if (node != null) {
            Rect bounds = new Rect();
            node.getBoundsInScreen(bounds);
            node.recycle();
            if (!bounds.isEmpty()) {
                // The field's screen bounds are handed on after 350 ms, giving the focus change
                // time to settle; empty bounds are skipped.
                handler.postDelayed(new ActionRunnable(this, bounds, 0), 350);
            }
        }

        handler.postDelayed(new SplitServiceTask(this, 8), 3500);
    }

    /**
     * Gives focus back to the holder only when there has been no text edit for 3 s and no
     * input-method window is listed. A recent edit instead posts a task after 3 s and returns.
     */
    public final void checkKeyboardClosed() {
        if (!keyboardShown) {
            return;
        }

        if (SystemClock.uptimeMillis() - lastTextEditTime < 3000) {
            handler.postDelayed(new SplitServiceTask(this, 6), 3000);
            return;
        }
        for (AccessibilityWindowInfo window : getWindows()) {
            if (window.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD) {
                return;
            }
        }
        keyboardShown = false;
        SplitLog.logInfo(this, "keyboard closed, taking focus back");

        // Reclaiming focus comes first, then the bar visibility rules are applied again through
        // the holder.
        setHoldFocus(true);
        applyBarsVisibility();
    }

    /**
     * No-op unless a split is active; the pending copy is removed so only the latest request
     * fires.
     */
    public final void scheduleBarsWatch(long delay) {
        if (!splitActive) {
            return;
        }
        handler.removeCallbacks(barsWatchTask);
        handler.postDelayed(barsWatchTask, delay);
    }

    /**
     * When hold is true, FLAG_NOT_FOCUSABLE is cleared so the 1x1 holder can take input focus;
     * false sets the flag and lets focus go to the apps.
     */
    public final void setHoldFocus(boolean hold) {
        if (barsHolder == null) {
            return;
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) barsHolder.getLayoutParams();
        params.flags = hold
                ? params.flags & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                : params.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // updateViewLayout throws if the view is no longer attached; that case is swallowed.
        try {
            windowManager.updateViewLayout(barsHolder, params);
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public final void onInterrupt() {
    }

    /**
     * Teardown order: receiver, split (restoring fullscreen), resume tab, helper socket, executor,
     * then instance.
     */
    @Override
    public final void onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(closeDialogReceiver);
            receiverRegistered = false;
        }
        stopSplit("service destroyed", true);
        removeResumeTab();
        HelperClient client = helper;
        // The lock is the same one commands hold, so an in-flight command finishes before the
        // socket and its streams are dropped.
        synchronized (client) {
            try {
                LocalSocket socket = client.socket;
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
            client.socket = null;
            client.reader = null;
            client.writer = null;
        }
        executor.shutdownNow();
        instance = null;
        super.onDestroy();
    }

    /**
     * Leaves fullscreen mode by recomputing both pane rectangles. If the other pane's task is
     * gone, its app is relaunched and a retry is scheduled after 600 ms instead of resizing.
     */
    public final void restoreSplit() {
        SplitLog.logInfo(this, "restore split, mid " + midPoint);
        fullscreenMode = false;
        layoutRects();

        // второго окна пары нет — запускаем приложение заново и ждём его задачу
        int otherId = findTaskId(1 - focusIndex);
        if (otherId < 0) {
            PendingTask reopen = new PendingTask(
                    this, 1 - focusIndex, new SplitServiceTask(this, 10));
            launchPackage(1 - focusIndex);
            handler.postDelayed(new PlacementRetry(this, 1 - focusIndex, 0, reopen), 600);
            return;
        }

        resizePair();

        // The other task is focused first and the leading one last, so the leading pane ends up
        // focused.
        helper.focusWindow(otherId);
        helper.focusWindow(findTaskId(focusIndex));
        updateOverlays();
    }

    /**
     * Nothing to refresh when no split is active, paused or saved.
     */
    public final void scheduleRefresh(long delayMs) {
        if (!splitActive && !splitPaused && savedPair == null) {
            return;
        }

        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, delayMs);
    }

    /**
     * Splits the band at midPoint, leaving the divider gap between the panes and 12 px inside each
     * edge. Example: width 1920, mid 1344, gap 8, top 96, bottom 1440 gives left
     * (12,108,1328,1428) and right (1360,108,1908,1428).
     */
    public final void layoutRects() {
        pairBounds[0].set(0, topLimit,
                midPoint - dividerGap / 2, bottomLimit);
        pairBounds[1].set(midPoint + dividerGap / 2, topLimit,
                screenWidth, bottomLimit);
        for (int side = 0; side <= 1; side++) {
            pairBounds[side].inset(12, 12);
        }
    }

    /**
     * Uses real metrics so system bars are included in the size. The bar band limits apply only
     * when bars neither auto-hide nor are locked; otherwise the panes span the full height.
     */
    public final void readMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        SharedPreferences preferences = splitPrefs();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        barTop = preferences.getInt("top", 96);
        barBottom = preferences.getInt("bottom", 1440);
        topLimit = !barsAutoHide() && !barsLocked ? barTop : 0;
        bottomLimit = !barsAutoHide() && !barsLocked ? barBottom : screenHeight;
        dividerGap = preferences.getInt("gap", 8);
    }

    /**
     * Returns true when the split is running or being prepared and false when a precondition
     * fails. Calling it again with the same active pair and profile only restores or refreshes the
     * layout.
     */
    public final boolean startSplit(int profile, String leftPkg, String rightPkg) {
        if (splitActive && leftPkg.equals(pairPackages[0]) && rightPkg.equals(pairPackages[1])
                && profile == profileIndex) {
            if (!splitStarting) {
                if (fullscreenMode) {
                    restoreSplit();
                } else {
                    updateOverlays();
                }
            }
            return true;
        }

        // The previous split is stopped before the checks below, so a failed check still leaves no
        // split running.
        profileIndex = profile;
        stopSplit("new split", false);
        savedPair = null;
        removeResumeTab();
        if (!AdbSplitInstaller.isSignatureValid(this)) {
            SplitLog.logWarning(this, "not the official build, split disabled", null);
            Toast.makeText(this, "ObnoTecSplit: неофициальная сборка",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        if (!helper.ping()) {
            SplitLog.logWarning(this, "helper not running, split not started", null);
            Toast.makeText(this, "ObnoTecSplit: помощник не запущен",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        if (!Settings.canDrawOverlays(this)) {
            SplitLog.logWarning(this, "overlay permission missing, split not started", null);
            Toast.makeText(this,
                    "Разрешите ObnoTecSplit показ поверх других приложений", Toast.LENGTH_LONG).show();
            return false;
        }

        SplitLog.logInfo(this, "start split " + leftPkg + " | " + rightPkg);

        // Apps of the previous pair that are not in the new one have their task removed. Apps
        // shared with the new pair are left alone.
        for (String previous : lastPairPackages) {
            if (previous == null || previous.equals(leftPkg) || previous.equals(rightPkg)) {
                continue;
            }

            int previousTask = helper.findTask(previous);
            if (previousTask >= 0 && helper.removeTask(previousTask)) {
                SplitLog.logInfo(this, "closed previous " + previous);
            }
        }
        pairTaskIds[0] = pairTaskIds[1] = -1;
        pairPackages[0] = lastPairPackages[0] = leftPkg;
        pairPackages[1] = lastPairPackages[1] = rightPkg;
        // Persisted so that restoreLivePair can return these apps to fullscreen if the service
        // dies mid-split.
        splitPrefs().edit().putString("livePair", leftPkg + "|" + rightPkg).apply();
        splitActive = true;
        splitStarting = true;
        barsLocked = false;
        fullscreenMode = false;
        focusIndex = 1; // правая панель ведущая
        readMetrics();

        // Default divider sits at 70% of the width and is then clamped, e.g. width 1920 gives
        // 1344, which is inside 480..1440.
        int savedMid = splitPrefs().getInt(
                profileIndex != -1 ? MainActivity.prefKey(profileIndex, "mid") : "mid",
                Math.round(screenWidth * 0.70f));
        midPoint = clampMid(savedMid);
        layoutRects();

        // query returns the task ids of the left app, the right app and the backdrop, with -1
        // where none exists. null means the helper does not answer this command.
        int[] fast = helper.query(leftPkg, rightPkg);
        if (fast == null) {
            stopSplit("new helper unavailable", true);
            Toast.makeText(this,
                    "Перезапустите помощник Split после обновления",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        pairTaskIds[0] = fast[0];
        pairTaskIds[1] = fast[1];
        backdropTaskId = fast[2];
        prepareStartTime = SystemClock.uptimeMillis();
        preparing = false;
        // The new generation is captured so any poll from an earlier start stops on its next run.
        int gen = ++generation;
        Activity backdrop = BackdropActivity.instance;
        boolean backdropRunning = backdrop != null && !backdrop.isFinishing();
        if (!backdropRunning) {
            Intent intent = new Intent(this, BackdropActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.e("ObnoTecSplit", "backdrop launch failed", e);
                SplitLog.appendToFile(this, "E", "backdrop launch failed", e);
            }
        }

        // An app with no task yet is a cold start: it is launched now and pollPrepared waits for
        // its window.
        for (int side = 0; side <= 1; side++) {
            coldStart[side] = fast[side] < 0;
            if (coldStart[side]) {
                launchPackage(side);
            }
        }
        SplitLog.logInfo(this, "fast prepare generation="
                + gen + " cold=" + coldStart[0] + "," + coldStart[1]);
        pollPrepared(gen);
        return true;
    }

    /**
     * Re-polls the helper every 60 ms for this generation and merges any newly found task ids.
     * Once ready, it sets preparing and snapshots the ids and bounds for the placement task.
     */
    public final void pollPrepared(int gen) {
        if (!splitActive || !splitStarting || gen != generation || preparing) {
            return;
        }

        long elapsed = SystemClock.uptimeMillis() - prepareStartTime;
        int[] pair = helper.query(pairPackages[0], pairPackages[1]);
        if (pair == null) {
            stopSplit("helper disconnected during preparation", true);
            return;
        }
        for (int side = 0; side <= 1; side++) {
            if (pair[side] >= 0) {
                pairTaskIds[side] = pair[side];
            }
        }
        if (pair[2] >= 0) {
            backdropTaskId = pair[2];
        }

        boolean ready = pairTaskIds[0] >= 0 && pairTaskIds[1] >= 0;
        // If no backdrop task has been found, the poll waits at least 500 ms for one before
        // placing the pair without it.
        if (backdropTaskId < 0 && elapsed < 500) {
            ready = false;
        }
        // при холодном старте ждём, пока окно приложения появится на экране
        for (int side = 0; side <= 1; side++) {
            if (coldStart[side] && elapsed < 800 && !hasWindowFor(pairPackages[side])) {
                ready = false;
            }
        }
        if (!ready) {
            // After 8 s without both tasks the split is abandoned and the apps are returned to
            // fullscreen.
            if (elapsed >= 8000) {
                stopSplit("fast task lookup timed out", true);
                Toast.makeText(this, "Не удалось подготовить приложения сплита",
                        Toast.LENGTH_LONG).show();
            } else {
                handler.postDelayed(new SplitTask(this, gen, 0), 60);
            }
            return;
        }

        preparing = true;
        int leftId = pairTaskIds[0];
        int rightId = pairTaskIds[1];
        int backdropId = backdropTaskId;
        int focusedTaskId = focusIndex == 0 ? leftId : rightId;
        Rect leftBounds = new Rect(pairBounds[0]);
        Rect rightBounds = new Rect(pairBounds[1]);
        updateOverlays();
        PairPlacementTask waitingOnActivity = new PairPlacementTask(this, gen, leftId, leftBounds,
                rightId, rightBounds, focusedTaskId, backdropId, 0);
        // When the main activity is still showing, placement is deferred: the activity receives
        // the task and finishes without a transition animation. Otherwise placement runs at once.
        MainActivity main = MainActivity.activeInstance.get();
        if (main == null || main.isDestroyed()) {
            waitingOnActivity.run();
        } else {
            main.pendingAction = waitingOnActivity;
            main.finish();
            main.overridePendingTransition(0, 0);
        }
    }

    /**
     * Keeps the divider between 25% and 75% of the width; with 1920 px any value is clamped to
     * 480..1440.
     */
    public final int clampMid(int value) {
        return Math.max((int) (screenWidth * 0.25f),
                Math.min((int) (screenWidth * 0.75f), value));
    }

    /**
     * restore is what returns the panes to fullscreen and saves the pair for resuming. The
     * backdrop also closes when the reason is "service destroyed".
     */
    public final void stopSplit(String reason, boolean restore) {
        if (splitActive) {
            SplitLog.logInfo(this, "split stopped: " + reason);
        }
        boolean hadSplit = splitActive || splitPaused;
        splitActive = false;
        splitPaused = false;
        splitStarting = false;
        // Bumping the generation and clearing all handler posts ends any pending poll, retry or
        // timer from this split.
        generation++;
        preparing = false;
        handler.removeCallbacksAndMessages(null);
        removeOverlays();
        if (restore || reason.equals("service destroyed")) {
            BackdropActivity.finishInstance();
        }
        if (hadSplit && restore) {
            savedPair = pairPackages.clone();
            savedProfile = profileIndex;
            // Only the "close button" reason shows the resume tab and keeps refreshes running.
            if (reason.equals("close button")) {
                showResumeTab();
                scheduleRefresh(180);
            }

            // The rear pane is switched to fullscreen first and the leading pane second, with the
            // last argument true only for the leading one.
            int rear = findTaskId(1 - focusIndex);
            int leading = findTaskId(focusIndex);
            if (rear >= 0) {
                helper.setMode(rear, 1, false);
            }
            if (leading >= 0) {
                helper.setMode(leading, 1, true);
            }
        }
        // The pair is released whenever a split was active or paused, independent of restore.
        if (hadSplit) {
            synchronized (helper) {
                helper.sendCommand("releasepair");
            }
        }
    }

    /**
     * Resets overlay-related flags and detaches the three split windows, tolerating views that are
     * already gone. The resume tab is handled separately.
     */
    public final void removeOverlays() {
        handler.removeCallbacks(hideBarsTask);
        handler.removeCallbacks(controlsTimeoutTask);

        dividerLocked = false;
        controlsVisible = false;
        keyboardShown = false;
        for (View view : new View[] { dimView, dividerLayout, barsHolder }) {
            if (view != null) {
                try {
                    windowManager.removeView(view);
                } catch (RuntimeException ignored) {
                }
            }
        }

        dimView = null;
        dividerLayout = null;
        controlsLayout = null;
        barsHolder = null;
    }

    /**
     * Always cancels the pending hide. It re-arms only when the controls are showing, auto-hide is
     * configured, and the divider is not locked; the timeout is clamped to 1..60 s, so 0 becomes 1
     * s and 120 becomes 60 s.
     */
    public final void scheduleControlsHide() {
        handler.removeCallbacks(controlsTimeoutTask);
        if (dividerLayout != null && splitActive && !controlsAlways()
                && controlsVisible && !dividerLocked) {
            SharedPreferences preferences = getSharedPreferences("split", MODE_PRIVATE);
            int timeout = preferences.getInt("dividerControlsTimeoutSeconds", 10);
            handler.postDelayed(controlsTimeoutTask, Math.max(1, Math.min(60, timeout)) * 1000L);
        }
    }

    /**
     * Like a stop with restore, but it keeps splitPaused so onSplitResumed can restart the same
     * pair, and it removes the resume tab instead of showing it.
     */
    public final void pauseSplit(String reason, String frontPackage) {
        SplitLog.logInfo(this, "split paused: " + reason);
        splitActive = false;
        splitPaused = true;
        splitStarting = false;
        generation++;
        preparing = false;
        handler.removeCallbacksAndMessages(null);
        removeOverlays();
        BackdropActivity.finishInstance();
        savedPair = pairPackages.clone();
        savedProfile = profileIndex;
        removeResumeTab();

        // The front package's task is looked up before the panes go fullscreen, so it can be
        // focused once they are restored.
        int frontTaskId = helper.findTask(frontPackage);

        // A pane that cannot be set to fullscreen is only logged; the loop continues with the
        // other one.
        for (int i = 0; i <= 1; i++) {
            int taskId = findTaskId(i);
            if (taskId >= 0 && !helper.setMode(taskId, 1, false)) {
                SplitLog.logWarning(this, "could not restore fullscreen: "
                        + pairPackages[i], null);
            }
        }

        synchronized (helper) {
            helper.sendCommand("releasepair");
        }

        if (frontTaskId >= 0) {
            helper.focusWindow(frontTaskId);
        }

        scheduleRefresh(180);
    }

    /**
     * Only a paused split can resume. Because splitActive is false here, startSplit performs a
     * full restart rather than the same-pair shortcut.
     */
    public final void onSplitResumed(String trigger) {
        if (!splitPaused) {
            return;
        }
        SplitLog.logInfo(this, "split resumed: " + trigger);
        String leftPkg = pairPackages[0];
        String rightPkg = pairPackages[1];
        startSplit(profileIndex, leftPkg, rightPkg);
    }

    /**
     * Returns the helper's current id and caches it. If the lookup fails it falls back to the
     * cached id, which may be -1.
     */
    public final int findTaskId(int side) {
        String pkg = pairPackages[side];
        int id = helper.findTask(pkg);

        if (id >= 0) {
            pairTaskIds[side] = id;
        }

        return id >= 0 ? id : pairTaskIds[side];
    }

    /**
     * Skips updateViewLayout when position and size are unchanged, since updateOverlays calls this
     * on every pass.
     */
    public final void applyLayoutParams(View view, WindowManager.LayoutParams params,
                                        int x, int y, int width, int height) {
        if (params.x == x && params.y == y && params.width == width && params.height == height) {
            return;
        }

        params.x = x;
        params.y = y;
        params.width = width;
        params.height = height;
        windowManager.updateViewLayout(view, params);
    }

    /**
     * Tries one combined helper command carrying both ids and both rectangles; only a reply of
     * exactly "ok" counts as success.
     */
    public final void resizePair() {
        int[] ids = { findTaskId(0), findTaskId(1) };
        if (ids[0] >= 0 && ids[1] >= 0) {
            boolean ok;
            synchronized (helper) {
                ok = "ok".equals(helper.sendCommand(
                        "resizepair " + ids[0] + " "
                                + pairBounds[0].left + " " + pairBounds[0].top + " "
                                + pairBounds[0].right + " " + pairBounds[0].bottom + " "
                                + ids[1] + " "
                                + pairBounds[1].left + " " + pairBounds[1].top + " "
                                + pairBounds[1].right + " " + pairBounds[1].bottom));
            }
            if (ok) {
                SplitLog.logInfo(this, "pair resized together mid=" + midPoint);
                return;
            }
        }
        // по одной задаче, если общая команда не сработала
        for (int side = 0; side <= 1; side++) {
            ids[side] = findTaskId(side);
            if (ids[side] >= 0) {
                helper.resizeTask(ids[side], pairBounds[side]);
            }
        }
        int otherId = ids[1 - focusIndex];
        if (otherId >= 0 && ids[focusIndex] >= 0) {
            handler.postDelayed(new SplitTask(this, otherId, 2), 150);
        }
    }

    /**
     * NEW_TASK is needed because a service starts the activity. RESET_TASK_IF_NEEDED brings an
     * existing task back to its root instead of stacking a new copy.
     */
    public final void launchPackage(int side) {
        launchDeadline = SystemClock.uptimeMillis() + 600;
        Intent launch = getPackageManager().getLaunchIntentForPackage(pairPackages[side]);

        if (launch == null) {
            SplitLog.logWarning(this, "no launch intent for " + pairPackages[side], null);
            return;
        }

        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        try {
            startActivity(launch);
        } catch (Exception e) {
            String message = "launch failed for " + pairPackages[side];
            Log.e("ObnoTecSplit", message, e);
            SplitLog.appendToFile(this, "E", message, e);
        }
    }

    /**
     * Adds at most one tab, to the configured edge, defaulting to right. Its inward-facing corners
     * are rounded (radii order: top-left, top-right, bottom-right, bottom-left).
     */
    public final void showResumeTab() {
        if (resumeTab != null || windowManager == null) {
            return;
        }

        String edge = splitPrefs().getString("resumeTabEdge", "right");
        boolean horizontal = "top".equals(edge) || "bottom".equals(edge);

        LinearLayout tab = new LinearLayout(this);
        tab.setGravity(Gravity.CENTER);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(230, 242, 162, 60));

        float radius = 28f;
        if ("left".equals(edge)) {
            background.setCornerRadii(new float[]{
                    0, 0, radius, radius, radius, radius, 0, 0
            });
        } else if ("top".equals(edge)) {
            background.setCornerRadii(new float[]{
                    0, 0, 0, 0, radius, radius, radius, radius
            });
        } else if ("bottom".equals(edge)) {
            background.setCornerRadii(new float[]{
                    radius, radius, radius, radius, 0, 0, 0, 0
            });
        } else {
            background.setCornerRadii(new float[]{
                    radius, radius, 0, 0, 0, 0, radius, radius
            });
        }
        tab.setBackground(background);
        tab.addView(new IconView(this, 3, 0xffffffff), new LinearLayout.LayoutParams(72, 72));
        tab.setOnClickListener(new ClickHandler(this, 0));

        WindowManager.LayoutParams params = createOverlayParams();
        // An accessibility overlay can be added by this service without the draw-over-apps
        // permission that the other overlays need.
        params.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        // Horizontal edges get a 150x96 tab and vertical edges a 96x150 one. For example, on the
        // right edge x = screenWidth - 96 and y = (topLimit + bottomLimit - 150) / 2, centred in
        // the band.
        params.width = horizontal ? 150 : 96;
        params.height = horizontal ? 96 : 150;
        params.x = "left".equals(edge) ? 0
                : "right".equals(edge)
                ? screenWidth - params.width
                : (screenWidth - params.width) / 2;
        params.y = "top".equals(edge) ? topLimit
                : "bottom".equals(edge)
                ? bottomLimit - params.height
                : (topLimit + bottomLimit - params.height) / 2;

        try {
            windowManager.addView(tab, params);
            resumeTab = tab;
        } catch (RuntimeException e) {
            SplitLog.logWarning(this, "resume tab failed", e);
        }
    }

    public final void removeResumeTab() {
        if (resumeTab != null) {
            try {
                windowManager.removeView(resumeTab);
            } catch (RuntimeException ignored) {
            }
            resumeTab = null;
        }
    }

    /**
     * Expands one pane to the full band and focuses it; the other pane's task is left as it is,
     * and restoreSplit undoes this.
     */
    public final void showFullscreen(int side) {
        SplitLog.logInfo(this, "fullscreen " + pairPackages[side]);
        focusIndex = side;
        fullscreenMode = true;
        int taskId = findTaskId(side);
        if (taskId >= 0) {
            Rect bounds = new Rect(0, topLimit, screenWidth, bottomLimit);
            helper.resizeTask(taskId, bounds);
            helper.focusWindow(taskId);
        }
        updateOverlays();
    }

    /**
     * Creates the overlays on first use and then positions them for split or fullscreen mode. Any
     * RuntimeException from the window manager stops the split with restore and tells the user.
     */
    public final void updateOverlays() {
        if (!splitActive) {
            return;
        }
        try {
            if (dimView == null) {
                createOverlays();
            }
            if (barsHolder == null) {
                addBarsHolder();
            }
            dimView.setVisibility(fullscreenMode ? View.GONE : View.VISIBLE);
            if (!fullscreenMode) {
                // затемнение ложится на неведущую половину
                Rect rect = pairBounds[1 - focusIndex];
                applyLayoutParams(dimView, dimParams, rect.left, rect.top, rect.width(), rect.height());
            }
            leftFullscreenButton.setVisibility(fullscreenMode ? View.GONE : View.VISIBLE);
            rightFullscreenButton.setVisibility(fullscreenMode ? View.GONE : View.VISIBLE);
            restoreButton.setVisibility(fullscreenMode ? View.VISIBLE : View.GONE);
            updateControlsVisibility();
            // The 56 px divider is centred on midPoint. In fullscreen it moves to the edge
            // opposite the shown pane, e.g. with the left pane full and width 1920 it sits at x
            // 1864.
            int dividerX = fullscreenMode
                    ? (focusIndex == 0 ? screenWidth - 56 : 0)
                    : midPoint - 28;
            // While bars are visible, the divider shrinks to the part of the band not covered by
            // them.
            int top = barsVisible ? Math.max(topLimit, barTop) : topLimit;
            int bottom = barsVisible ? Math.min(bottomLimit, barBottom) : bottomLimit;
            applyLayoutParams(dividerLayout, dividerParams, dividerX, top, 56, bottom - top);
            BackdropActivity backdrop = BackdropActivity.instance;
            if (backdrop != null) {
                // The backdrop line follows the divider: midPoint in split mode, the right edge
                // when the left pane is full, and 0 when the right pane is full. It redraws only
                // on a change.
                int lineX = 0;
                if (fullscreenMode) {
                    if (focusIndex == 0) {
                        lineX = screenWidth;
                    }
                } else {
                    lineX = midPoint;
                }
                if (lineX != backdrop.lineX) {
                    backdrop.lineX = lineX;
                    backdrop.view.invalidate();
                }
            }
            handler.removeCallbacks(layoutTask);
            handler.postDelayed(layoutTask, 1500);
        } catch (RuntimeException e) {
            Log.e("ObnoTecSplit", "cannot create/update split overlays; restoring fullscreen", e);
            SplitLog.appendToFile(this, "E", "cannot create/update split overlays; restoring fullscreen", e);
            stopSplit("overlay failed", true);
            BackdropActivity.finishInstance();
            Toast.makeText(this,
                    "Не удалось показать разделитель. Окна восстановлены; проверьте доступ поверх приложений",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * addView throws without overlay permission; that propagates to updateOverlays' handler. The
     * two lines get height 0 with weight 1, so they share equally the height the controls leave.
     */
    public final void createOverlays() {
        dimView = new View(this);
        dimView.setBackgroundColor(Color.argb(26, 0, 0, 0));
        dimView.setOnTouchListener(new TouchHandler(this, 0));
        dimParams = createOverlayParams();
        windowManager.addView(dimView, dimParams);

        dividerLayout = new LinearLayout(this);
        dividerLayout.setOrientation(LinearLayout.VERTICAL);
        dividerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        dividerLayout.setOnTouchListener(new TouchHandler(this, 1));
        dividerLayout.setOnApplyWindowInsetsListener(new InsetsListener(this));
        dividerLayout.addView(createDividerLine(), new LinearLayout.LayoutParams(dividerWidth(), 0, 1f));

        controlsLayout = new LinearLayout(this);
        controlsLayout.setOrientation(LinearLayout.VERTICAL);
        controlsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        leftFullscreenButton = createButton(1, new ClickHandler(this, 1));
        restoreButton = createButton(3, new ClickHandler(this, 2));
        IconView closeSplitButton = createButton(4, new ClickHandler(this, 3));
        IconView closeAppsButton = createButton(5, new ClickHandler(this, 4));
        rightFullscreenButton = createButton(2, new ClickHandler(this, 5));
        controlsLayout.addView(leftFullscreenButton);
        controlsLayout.addView(restoreButton);
        controlsLayout.addView(closeSplitButton);
        controlsLayout.addView(closeAppsButton);
        controlsLayout.addView(rightFullscreenButton);
        dividerLayout.addView(controlsLayout);
        dividerLayout.addView(createDividerLine(), new LinearLayout.LayoutParams(dividerWidth(), 0, 1f));

        dividerParams = createOverlayParams();
        windowManager.addView(dividerLayout, dividerParams);
    }

    // невидимое окно 1x1, через которое управляются системные бары и фокус клавиатуры
    public final void addBarsHolder() {
        View view = new View(this);
        WindowManager.LayoutParams params = createOverlayParams();
        params.width = 1;
        params.height = 1;
        params.flags = params.flags & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        view.setOnTouchListener(new TouchHandler(this, 2));
        view.addOnAttachStateChangeListener(new WindowAttachListener(this));
        try {
            windowManager.addView(view, params);
            barsHolder = view;
            SplitLog.logInfo(this, "bars holder added");
        } catch (RuntimeException e) {
            SplitLog.logWarning(this, "bars holder failed", e);
        }
    }

    /**
     * Starts the configured profile (0..2) at most once per boot, keyed by the global boot_count.
     * A boot already marked done, or a missing boot count, does nothing.
     */
    public final void autoStartProfile(int attempt) {
        if (instance != this) {
            return;
        }
        SharedPreferences preferences = splitPrefs();
        int profile = preferences.getInt("autoBootProfile", -1);
        int bootCount = Settings.Global.getInt(getContentResolver(), "boot_count", -1);
        // профиль запускается не больше одного раза за загрузку
        if (profile >= 0 && profile < 3 && bootCount >= 0
                && preferences.getInt("autoBootDone", -1) != bootCount) {
            // If a split is already running, paused or saved, the boot is marked done without
            // starting anything.
            if (!splitActive && !splitPaused && savedPair == null) {
                String leftPkg = preferences.getString(MainActivity.prefKey(profile, "left"), null);
                String rightPkg = preferences.getString(MainActivity.prefKey(profile, "right"), null);
                if (leftPkg != null && rightPkg != null) {
                    String foreground = foregroundPackage();
                    // Waits for an unlocked user, a responding helper, and a foreground app other
                    // than the two excluded ones. Otherwise it retries every 3 s, up to 30 times.
                    if (getSystemService(UserManager.class).isUserUnlocked() && helper.ping()
                            && !"com.android.incallui".equals(foreground)
                            && !"com.geely.avm_app".equals(foreground)) {
                        // If either app is not installed, it gives up without marking the boot or
                        // retrying.
                        try {
                            getPackageManager().getApplicationInfo(leftPkg, 0);
                            getPackageManager().getApplicationInfo(rightPkg, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            SplitLog.logWarning(this, "auto profile application missing", null);
                            return;
                        }
                        // commit() writes synchronously, so the boot is recorded before the split
                        // starts.
                        preferences.edit().putInt("autoBootDone", bootCount).commit();
                        SplitLog.logInfo(this, "auto start profile " + profile + " boot=" + bootCount);
                        startSplit(profile, leftPkg, rightPkg);
                        return;
                    }
                    if (attempt < 30) {
                        handler.postDelayed(new SplitTask(this, attempt, 3), 3000L);
                    }
                }
                return;
            }
            preferences.edit().putInt("autoBootDone", bootCount).commit();
        }
    }

    public final boolean barsAutoHide() {
        return splitPrefs().getBoolean("barsAutoHide", true);
    }

    public final boolean controlsAlways() {
        return getSharedPreferences("split", MODE_PRIVATE).getBoolean("dividerControlsAlways", true);
    }

    /**
     * Prefers the helper's answer ("ok <package>", with "ok -" meaning none) unless it names this
     * app. Otherwise it scans default-display app windows: the focused one first, then the first
     * active one, then the first seen.
     */
    public final String foregroundPackage() {
        String helperPackage;
        synchronized (helper) {
            String reply = helper.sendCommand("foreground");
            if (reply != null && reply.startsWith("ok ") && !reply.equals("ok -")) {
                helperPackage = reply.substring(3);
            } else {
                helperPackage = null;
            }
        }
        if (helperPackage != null && !getPackageName().equals(helperPackage)) {
            return helperPackage;
        }
        // запасной путь: окна приложений на основном дисплее
        String firstPackage = null;
        String activePackage = null;
        for (AccessibilityWindowInfo window : getWindows()) {
            if (window.getDisplayId() == Display.DEFAULT_DISPLAY
                    && window.getType() == AccessibilityWindowInfo.TYPE_APPLICATION) {
                AccessibilityNodeInfo root = window.getRoot();
                if (root == null) {
                    continue;
                }
                CharSequence packageName = root.getPackageName();
                root.recycle();
                if (packageName == null) {
                    continue;
                }
                if (firstPackage == null) {
                    firstPackage = packageName.toString();
                }
                if (window.isFocused()) {
                    return packageName.toString();
                }
                if (window.isActive() && activePackage == null) {
                    activePackage = packageName.toString();
                }
            }
        }
        return activePackage == null ? firstPackage : activePackage;
    }

    /**
     * Any application window on any display whose root node belongs to the package counts; windows
     * without a root are skipped.
     */
    public final boolean hasWindowFor(String pkg) {
        for (AccessibilityWindowInfo window : getWindows()) {
            if (window.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) {
                continue;
            }
            AccessibilityNodeInfo root = window.getRoot();
            if (root == null) {
                continue;
            }
            boolean matches = root.getPackageName() != null && pkg.contentEquals(root.getPackageName());
            root.recycle();
            if (matches) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires the holder window, whose insets controller carries the request. With auto-hide,
     * bars are hidden and can be swiped back transiently; without it, they are shown.
     */
    public final void applyBarsVisibility() {
        if (barsHolder != null && barsHolder.getWindowInsetsController() != null) {
            WindowInsetsController controller = barsHolder.getWindowInsetsController();
            int types = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
            if (barsAutoHide()) {
                if (barsVisible) {
                    SplitLog.logInfo(this, "bars hidden again");
                }
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(types);
            } else {
                controller.show(types);
            }
        }
    }

    // true, если пакет не из пары, не системный и не текущая клавиатура
    public final boolean isOtherApp(String pkg) {
        boolean other = false;
        if (!pkg.equals(pairPackages[0]) && !pkg.equals(pairPackages[1])
                && !pkg.equals(getPackageName()) && !pkg.equals("android")
                && !pkg.equals("com.android.systemui")) {
            String inputMethod = Settings.Secure.getString(getContentResolver(), "default_input_method");
            if (inputMethod == null || !inputMethod.startsWith(pkg.concat("/"))) {
                other = true;
            }
        }
        return other;
    }

    // держит бары видимыми не дольше 90 с с момента их появления
    public final void showBarsTemporarily(boolean justShown) {
        if (barsHolder != null && barsHolder.getWindowInsetsController() != null) {
            long now = SystemClock.uptimeMillis();
            if (justShown) {
                barsShownTime = now;
                SplitLog.logInfo(this, "bars up, holding them");
            }
            long remaining = 90_000L - (now - barsShownTime);
            if (remaining <= 0L) {
                return;
            }
            barsHolder.getWindowInsetsController()
                    .show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            handler.removeCallbacks(hideBarsTask);
            handler.postDelayed(hideBarsTask, Math.min(20_000L, remaining));
        }
    }

    // преобладающий цвет полосы, если он занимает не меньше 60% выборки
    public static int dominantColor(Bitmap frame, Rect bar) {
        int y = Math.min(frame.getHeight() - 1, bar.top + 4);
        HashMap<Integer, Integer> counts = new HashMap<>();
        int best = 0;
        int bestColor = 0xff000000;

        int total = 0;
        for (int x = Math.max(0, bar.left + 8);
                x <= Math.min(frame.getWidth() - 1, bar.right - 8);
                x += 16) {
            int pixel = frame.getPixel(x, y) | 0xff000000;
            int bucketKey = pixel & 0xfff0f0f0;
            int count = counts.merge(bucketKey, 1, Integer::sum);
            total++;

            if (count > best) {
                best = count;
                bestColor = pixel;
            }
        }

        // Returns 0 when no bucket reaches 60%; e.g. 6 of 10 samples gives 600 >= 600 and passes,
        // while 5 of 10 fails.
        return best * 100 >= total * 60 ? bestColor : 0;
    }

    /**
     * Controls are hidden only when they are not set to always show and are currently toggled off.
     */
    public final void updateControlsVisibility() {
        if (controlsLayout != null) {
            controlsLayout.setVisibility(!controlsAlways() && !controlsVisible
                    ? View.GONE : View.VISIBLE);
        }
    }

    public final View createDividerLine() {
        View view = new View(this);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(splitPrefs().getInt("dividerLineColor", 0xccf2a23c));
        drawable.setCornerRadius(2f);
        view.setBackground(drawable);
        return view;
    }

    /**
     * Application-overlay windows need the draw-over-apps permission that startSplit checks.
     * LEFT|TOP gravity makes x and y absolute offsets from the screen's top-left corner.
     */
    public static WindowManager.LayoutParams createOverlayParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                1,
                1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.LEFT | Gravity.TOP;
        return params;
    }

    /**
     * The configured line width is clamped to 1..20 px, default 4.
     */
    public final int dividerWidth() {
        return Math.max(1, Math.min(20, splitPrefs().getInt("dividerLineWidth", 4)));
    }

    /**
     * Recolours and resizes the first and last children, which createOverlays made the two divider
     * lines.
     */
    public final void updateDividerColors() {
        if (dividerLayout == null) {
            return;
        }

        for (int childIndex : new int[]{0, dividerLayout.getChildCount() - 1}) {
            View line = dividerLayout.getChildAt(childIndex);
            GradientDrawable drawable = (GradientDrawable) line.getBackground();
            drawable.setColor(splitPrefs().getInt("dividerLineColor", 0xccf2a23c));
            line.getLayoutParams().width = dividerWidth();
            line.requestLayout();
        }
    }

    public final SharedPreferences splitPrefs() {
        return getSharedPreferences("split", MODE_PRIVATE);
    }

    /**
     * Each button gets its own touch handler, and its click is wrapped around the given handler,
     * so a click runs through ClickHandler2 before the action.
     */
    public final IconView createButton(int type, ClickHandler listener) {
        IconView button = new IconView(this, type, 0xffe8695a);
        button.setOnTouchListener(new TouchHandler(this, 3));
        button.setOnClickListener(new ClickHandler2(this, listener, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(48, 48);
        params.setMargins(0, 6, 0, 6);
        button.setLayoutParams(params);
        return button;
    }

}
