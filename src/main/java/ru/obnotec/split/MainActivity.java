/*
 * Builds the app's whole settings UI in code and starts a two-app split through the
 * accessibility-backed SplitService. Every screen method rebuilds the full layout through
 * buildScreen, which replaces the content view, fills a shared sidebar and returns an empty
 * content column for that screen to fill. Per-profile pairs, the divider position, display options
 * and the auto-boot choice live in one private SharedPreferences file that the screens read and
 * that the unshown listener classes are handed this activity to change. A launch either arrives as
 * "left"/"right" intent extras or comes from a profile button, and both go through startSplit,
 * which checks the overlay permission, waits for the service, saves the pair and closes the
 * activity once the split settles. buildQrCard is a self-contained byte-mode QR encoder, versions
 * 1 to 10, that draws a code for a link into a bitmap.
 */
package ru.obnotec.split;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AdbSplitInstaller;
import unnamed.ActionRunnable2;
import unnamed.AppItem;
import unnamed.AppListAdapter;
import unnamed.BitBuffer;
import unnamed.ClickHandler2;
import unnamed.ColorTextBinder;
import unnamed.DividerWidthListener;
import unnamed.EmptyRunnable;
import unnamed.GestureReplayTask;
import unnamed.HexDialogClickListener;
import unnamed.IndexedClickListener;
import unnamed.NameComparator;
import unnamed.PermissionDialogListener;
import unnamed.ProfileLongClickListener;
import unnamed.ProfilePickListener;
import unnamed.QrMatrix;
import unnamed.ResetDividerTask;
import unnamed.RunOnClickListener;
import unnamed.ServiceCallTask;
import unnamed.ServiceWaitTask;
import unnamed.SettingsActionTask;

/**
 * The preference key constants double as intent extra names: "left" and "right" are read from
 * launch intents and also used as key suffixes for each profile's apps and as the keys of the last
 * launched pair.
 */
public class MainActivity extends Activity {
    private static final String PREF_LAST_LEFT = "left";
    private static final String PREF_LAST_RIGHT = "right";
    private static final String PREF_RESUME_TAB_EDGE = "resumeTabEdge";
    private static final String PREF_BARS_AUTO_HIDE = "barsAutoHide";
    private static final String PREF_DIVIDER_CONTROLS_ALWAYS = "dividerControlsAlways";
    private static final String PREF_DIVIDER_CONTROLS_TIMEOUT = "dividerControlsTimeoutSeconds";
    private static final String PREF_DIVIDER_LINE_COLOR = "dividerLineColor";
    private static final String PREF_DIVIDER_LINE_WIDTH = "dividerLineWidth";
    /**
     * ARGB value: the top byte 0xCC sets partial opacity; the lower three bytes are the RGB
     * colour.
     */
    private static final int DEFAULT_DIVIDER_LINE_COLOR = 0xCCF2A23C;
    private static final int DEFAULT_DIVIDER_CONTROLS_TIMEOUT = 10;
    private static final int DEFAULT_DIVIDER_LINE_WIDTH = 4;
    private static final int MIN_DIVIDER_LINE_WIDTH = 1;
    private static final int MAX_DIVIDER_LINE_WIDTH = 20;
    private static final String PREF_AUTO_BOOT_PROFILE = "autoBootProfile";
    private static final String PREF_AUTO_BOOT_DONE_COUNT = "autoBootDone";
    private static final String PREF_PROFILE_PREFIX = "p";
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this activity, so a
     * newer instance is not wiped out by an older one being destroyed; the weak reference keeps it
     * from holding a destroyed activity alive.
     */
    public static WeakReference<MainActivity> activeInstance = new WeakReference<>(null);
    /**
     * Parallel to edgeLabels: the index chosen on the display screen maps a label to the name
     * stored under resumeTabEdge, and an unknown stored name falls back to index 0, "right".
     */
    public static final String[] edgeNames = new String[]{"right", "left", "top", "bottom"};
    public static final String[] edgeLabels = new String[]{"Справа", "Слева", "Сверху", "Снизу"};
    /**
     * Seconds offered for hiding the divider buttons; the display screen highlights the option
     * equal to the stored timeout, or the first one if none matches.
     */
    public static final int[] timeoutOptions = new int[]{5, 10, 15, 20, 30, 60};
    /**
     * Filled by loadApps and only read afterwards for labels and icons; loadApps appends, so
     * callers reload only while the list is empty.
     */
    public final ArrayList<AppItem> apps = new ArrayList<>();
    public SharedPreferences prefs;
    /**
     * Profile slot being edited: 0 to 2 for saved profiles, -1 for none or for a one-time pair.
     */
    public int selectedProfile = -1;
    public String selectedTab = "Профили";
    public String pickedPackage;
    /**
     * Non-null only while the app-pick screen is showing; onBackPressed uses this to decide
     * whether back returns to the profile list.
     */
    public TextView headerView;
    public int accentColor;
    public int primaryTextColor;
    public int secondaryTextColor;
    public int panelColor;
    public int sidebarColor;
    public int cardColor;
    public int rowColor;
    public int altRowColor;
    public int hintColor;
    /**
     * Counts 500 ms waits for SplitService in startSplit; reset to 0 after a successful start or
     * after the tenth failed wait.
     */
    public int retryCount;
    /**
     * Taken and cleared in onDestroy, then posted to the main looper so it runs once, after the
     * activity has been torn down.
     */
    public Runnable pendingAction;

    public static String prefKey(int i, String str) {
        // Builds per-profile preference keys; prefKey(0, "left") gives "p0_left" and prefKey(2,
        // "mid") gives "p2_mid".
        return PREF_PROFILE_PREFIX + i + "_" + str;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Palette picked once from the night-mode bit of the current configuration; all view
        // builders read these fields, so they must be set before any screen is built.
        boolean isNightMode = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        accentColor = isNightMode ? Color.rgb(57, 133, 255) : Color.rgb(25, 111, 244);
        primaryTextColor = isNightMode ? Color.rgb(241, 243, 246) : Color.rgb(33, 40, 49);
        secondaryTextColor = isNightMode ? Color.rgb(168, 177, 187) : Color.rgb(111, 120, 132);
        int rgbPanel = isNightMode ? Color.rgb(32, 39, 46) : Color.rgb(211, 219, 229);
        panelColor = rgbPanel;
        // In light mode the sidebar reuses the panel colour so the two areas blend.
        sidebarColor = isNightMode ? Color.rgb(29, 36, 42) : rgbPanel;
        cardColor = isNightMode ? Color.rgb(22, 26, 31) : Color.WHITE;
        rowColor = isNightMode ? Color.rgb(42, 47, 56) : Color.rgb(234, 239, 246);
        altRowColor = isNightMode ? Color.rgb(37, 43, 50) : Color.rgb(232, 239, 249);
        hintColor = isNightMode ? Color.rgb(195, 204, 214) : Color.rgb(83, 91, 103);
        activeInstance = new WeakReference<>(this);
        prefs = getSharedPreferences("split", MODE_PRIVATE);
        // Done on every creation, before any split is attempted.
        AdbSplitInstaller.ensureAccessibilityEnabled(this);
        String left = getIntent().getStringExtra(PREF_LAST_LEFT);
        String right = getIntent().getStringExtra(PREF_LAST_RIGHT);
        // Both extras must be present to launch straight into the split without showing any
        // screen; otherwise the app list is loaded and the profile list shown.
        if (left != null && right != null) {
            startSplit(-1, left, right);
        } else {
            loadApps();
            showProfilesScreen();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String left = intent.getStringExtra(PREF_LAST_LEFT);
        String right = intent.getStringExtra(PREF_LAST_RIGHT);
        // setIntent makes later getIntent calls see this intent rather than the one that first
        // created the activity.
        setIntent(intent);
        if (left != null && right != null) {
            startSplit(-1, left, right);
            return;
        }
        // loadApps appends, so reloading a filled list would duplicate every entry.
        if (this.apps.isEmpty()) {
            loadApps();
        }
        showProfilesScreen();
    }

    @Override
    public final void onDestroy() {
        if (activeInstance.get() == this) {
            activeInstance.clear();
        }
        Runnable runnable = this.pendingAction;
        this.pendingAction = null;
        // The pending action is posted rather than run inline so it runs after onDestroy has
        // completed.
        super.onDestroy();
        if (runnable != null) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    // Helper methods
    public final TextView makeText(String text, int size, int color) {
        // Shared base for every label and button; size is in sp through setTextSize, and gravity
        // is vertical centring only.
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTypeface(Typeface.DEFAULT);
        tv.setTextSize(size);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        return tv;
    }

    public final TextView makeButton(String text, boolean primary, Runnable action) {
        // Primary buttons get white text on the accent colour, others primary text on the row
        // colour; the minimum height of 80 dp and side padding are fixed for all buttons.
        TextView btn = makeText(text, 30, primary ? Color.WHITE : primaryTextColor);
        btn.setGravity(Gravity.CENTER);
        btn.setMinHeight(dp(80));
        btn.setPadding(dp(22), 0, dp(22), 0);
        btn.setBackground(roundedBackground(primary ? accentColor : rowColor, 8));
        // RunOnClickListener is given code 0 and the action; the other codes in this class select
        // different listener uses.
        btn.setOnClickListener(new RunOnClickListener(0, action));
        return btn;
    }


    public final LinearLayout newCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(28), dp(22), dp(28), dp(22));
        card.setBackground(roundedBackground(cardColor, 12));
        return card;
    }

    public final GradientDrawable roundedBackground(int color, int radius) {
        // Each call makes a new drawable, so views never share a background instance.
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(dp(radius));
        return gd;
    }

    public final void addWithMargin(LinearLayout container, LinearLayout view, int topDp) {
        // Full width, natural height, with the top margin converted from dp; used to stack cards
        // vertically with spacing.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(topDp);
        container.addView(view, lp);
    }

    public final int dp(int value) {
        // Converts dp to pixels with rounding; at density 1.5, dp(22) is 33 and dp(5) is 7.5
        // rounded to 8.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void loadApps() {
        PackageManager pm = getPackageManager();
        Intent launcherIntent = new Intent("android.intent.action.MAIN")
                .addCategory("android.intent.category.LAUNCHER");
        // Every launcher activity becomes one entry, so a package with two launcher activities
        // appears twice in the list.
        List<ResolveInfo> results = pm.queryIntentActivities(launcherIntent, 0);
        for (ResolveInfo ri : results) {
            String pkgName = ri.activityInfo.packageName;
            // This app is left out so it cannot be chosen as one side of its own split.
            if (pkgName.equals(getPackageName())) continue;
            AppItem item = new AppItem();
            item.packageName = pkgName;
            item.label = String.valueOf(ri.loadLabel(pm));
            item.icon = ri.loadIcon(pm);
            this.apps.add(item);
        }
        // Sorted once after all entries are added; NameComparator decides the order.
        this.apps.sort(new NameComparator());
    }

    // System Actions
    public final void startSplit(int profile, String left, String right) {
        // Does nothing once the activity is finishing or destroyed, since the delayed retries
        // below can fire after that.
        if (isFinishing() || isDestroyed()) return;
        // Without the overlay permission no dialog-free path exists: a dialog offers the settings
        // screen and the launch is dropped until the user starts it again.
        if (!Settings.canDrawOverlays(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Нужен доступ поверх приложений")
                    .setMessage("Без этого доступа не появятся полоска и кнопки разделителя. " +
                            "Разрешите его для ObnoTecSplit и запустите профиль снова.")
                    .setPositiveButton("Открыть настройки", new PermissionDialogListener(this, 0))
                    .setNegativeButton("Отмена", null).show();
            return;
        }
        SplitService service = SplitService.instance;
        // While the service is not connected the call is retried through a ServiceCallTask every
        // 500 ms, at most 10 times, so about five seconds pass before the "not connected" dialog
        // appears; the counter is then reset so a later attempt gets the full wait again.
        if (service == null) {
            if (retryCount < 10) {
                retryCount++;
                new Handler(Looper.getMainLooper()).postDelayed(
                        new ServiceCallTask(this, left, right, profile, 0), 500);
                return;
            }
            retryCount = 0;
            new AlertDialog.Builder(this)
                    .setTitle("Служба Split не подключена")
                    .setMessage("Включите ObnoTecSplit в специальных возможностях ГУ. " +
                            "Если он уже включён, выключите и включите его снова, затем повторите запуск профиля.")
                    .setPositiveButton("Открыть настройки", new PermissionDialogListener(this, 1))
                    .setNegativeButton("Отмена", null).show();
            return;
        }
        // The pair is saved as the last launched pair before the service is asked to start, so it
        // is stored even when the start fails.
        prefs.edit().putString(PREF_LAST_LEFT, left).putString(PREF_LAST_RIGHT, right).apply();
        retryCount = 0;
        // A false result leaves the activity open; only a started split leads to finishing, with a
        // 15 second limit.
        if (!service.startSplit(profile, left, right)) return;
        finishWhenReady(service, SystemClock.uptimeMillis() + 15000L);
    }

    /**
     * Polls every 50 ms until the service clears splitStarting or the uptime deadline passes, then
     * finishes; uptimeMillis is used so the limit is not affected by wall-clock changes.
     */
    public final void finishWhenReady(SplitService service, long deadline) {
        if (isFinishing() || isDestroyed()) return;
        // The deadline guarantees the activity closes even if splitStarting never clears.
        if (!service.splitStarting || SystemClock.uptimeMillis() >= deadline) {
            finish();
            return;
        }
        // Each poll posts a GestureReplayTask carrying the same service and deadline.
        new Handler(Looper.getMainLooper()).postDelayed(
                new GestureReplayTask(this, service, deadline), 50);
    }

    public final void setAutoBootProfile(int profile) {
        // boot_count is a global setting; -1 is stored when it is absent. It is saved next to the
        // profile so the boot count at the time of choosing is kept.
        int bootCount = Settings.Global.getInt(getContentResolver(), "boot_count", -1);
        prefs.edit().putInt(PREF_AUTO_BOOT_PROFILE, profile)
                .putInt(PREF_AUTO_BOOT_DONE_COUNT, bootCount).commit();
        showAutomationScreen();
    }

    @Override
    public final void onBackPressed() {
        // Back leaves the pick screen or any non-profile tab for the profile list; only the
        // profile list itself passes back to the default handling.
        if (headerView != null || !selectedTab.equals("Профили")) {
            selectedProfile = -1;
            showProfilesScreen();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Converts the stored divider position in pixels into the left window's share of the current
     * screen width, defaulting to 70 percent; with width 1920 and a stored 1152, it returns 60.
     */
    public final int windowPercent(int profile) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        float fractionRaw = prefs.getInt(prefKey(profile, "mid"),
                Math.round(screenWidth * 0.7f));
        // Rounding is applied to the percentage, so the caller's 100 minus this value always adds
        // up to 100.
        return Math.round(fractionRaw * 100.0f / screenWidth);
    }

    public final void addSidebarRow(LinearLayout container, String number, String label,
            boolean selected, ActionRunnable2 action) {
        // One sidebar tab: a number column 54 dp wide and a label, each row 124 dp tall.
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(26), 0, dp(20), 0);
        row.setMinimumHeight(dp(124));
        if (selected) row.setBackground(roundedBackground(altRowColor, 0));

        TextView numText = makeText(number, 36,
                selected ? accentColor : secondaryTextColor);
        numText.setGravity(Gravity.CENTER);
        row.addView(numText, new LinearLayout.LayoutParams(dp(54), MATCH_PARENT));

        TextView labelText = makeText(label, 40, selected ? accentColor : hintColor);
        labelText.setPadding(dp(12), 0, 0, 0);
        row.addView(labelText);

        // A selected tab is wrapped with a 5 dp accent bar on its left, and the click listener
        // goes on the wrapper, since the wrapper is what gets added to the sidebar.
        if (selected) {
            View accentBar = new View(this);
            accentBar.setBackgroundColor(accentColor);
            LinearLayout wrapper = new LinearLayout(this);
            wrapper.addView(accentBar, new LinearLayout.LayoutParams(dp(5), MATCH_PARENT));
            wrapper.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            container.addView(wrapper, new LinearLayout.LayoutParams(MATCH_PARENT, dp(124)));
            wrapper.setOnClickListener(new RunOnClickListener(1, action));
        } else {
            container.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, dp(124)));
            row.setOnClickListener(new RunOnClickListener(2, action));
        }
    }

    public final void addAppIcon(LinearLayout parent, String packageName) {
        // Linear search by package name; if the package is not in the loaded list, no icon view is
        // added and the label is shown alone.
        Drawable icon = null;
        for (AppItem app : this.apps) {
            if (app.packageName.equals(packageName)) {
                icon = app.icon;
                break;
            }
        }
        if (icon == null) return;
        ImageView iv = new ImageView(this);
        iv.setImageDrawable(icon);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(42), dp(42));
        lp.rightMargin = dp(8);
        parent.addView(iv, lp);
    }

    public final LinearLayout buildScreen(String tabName, boolean hasScrolling) {
        // Recorded here so onBackPressed knows which tab is showing.
        this.selectedTab = tabName;
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setBackgroundColor(panelColor);

        // Sidebar
        LinearLayout sidebar = new LinearLayout(this);
        sidebar.setOrientation(LinearLayout.VERTICAL);
        sidebar.setBackgroundColor(sidebarColor);
        // The four tabs are rebuilt on every screen; each gets an ActionRunnable2 with its own
        // code, and the selected flag compares against the tab being built.
        addSidebarRow(sidebar, "01", "Профили", tabName.equals("Профили"),
                new ActionRunnable2(this, 3));
        addSidebarRow(sidebar, "02", "Отображение", tabName.equals("Отображение"),
                new ActionRunnable2(this, 4));
        addSidebarRow(sidebar, "03", "Автоматизация", tabName.equals("Автоматизация"),
                new ActionRunnable2(this, 5));
        addSidebarRow(sidebar, "04", "Поддержка", tabName.equals("Поддержка"),
                new ActionRunnable2(this, 6));

        // Sidebar image/icon
        View sidebarImage;
        LinearLayout.LayoutParams imgParams;
        // The profile tab shows a picture that fills the free height; other tabs use a 1 px wide
        // empty view with the same weight, so the version text stays pinned to the bottom in both
        // cases.
        if (tabName.equals("Профили")) {
            ImageView img = new ImageView(this);
            img.setImageResource(R.drawable.ex5_sidebar_vehicle);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setPadding(dp(44), dp(24), dp(44), dp(24));
            img.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            sidebarImage = img;
            imgParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.0f);
        } else {
            sidebarImage = new View(this);
            imgParams = new LinearLayout.LayoutParams(1, 0, 1.0f);
        }
        sidebar.addView(sidebarImage, imgParams);

        // Fallback text kept when the package lookup throws.
        String versionName = "1.63";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // The suffix is appended only when the signature check fails.
        TextView versionText = makeText("EX5 EMI Split  " + versionName +
                (AdbSplitInstaller.isSignatureValid(this) ? "" : "  ·  неофициальная сборка"),
                14, secondaryTextColor);
        versionText.setPadding(dp(40), 0, dp(12), dp(28));
        sidebar.addView(versionText);
        mainLayout.addView(sidebar, new LinearLayout.LayoutParams(dp(600), MATCH_PARENT));

        // Content area
        LinearLayout contentArea = new LinearLayout(this);
        contentArea.setOrientation(LinearLayout.VERTICAL);
        contentArea.setPadding(dp(50), dp(34), dp(50), dp(48));

        // Scrolling screens wrap the content column in a ScrollView with fillViewport, so short
        // content still stretches to full height; the pick screen passes false because its grid
        // needs a bounded height to take the weighted space.
        if (hasScrolling) {
            ScrollView scrollView = new ScrollView(this);
            scrollView.setFillViewport(true);
            scrollView.addView(contentArea);
            mainLayout.addView(scrollView, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.0f));
        } else {
            mainLayout.addView(contentArea, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.0f));
        }

        // Replaces the whole view tree each time, so every screen method starts from nothing and
        // old views and listeners are dropped.
        setContentView(mainLayout);
        // When the service is not yet connected, a warning is placed at the top of the returned
        // column and a ServiceWaitTask is posted on that text view after 500 ms.
        if (SplitService.instance == null) {
            TextView warningText = makeText("Служба Split подключается…", 18,
                    Color.rgb(185, 75, 48));
            contentArea.addView(warningText);
            warningText.postDelayed(new ServiceWaitTask(warningText), 500);
        }
        // Callers add their title and cards to this column.
        return contentArea;
    }

    public final void addTitle(LinearLayout parent, String title, String subtitle) {
        parent.addView(makeText(title, 40, primaryTextColor));
        TextView subtitleText = makeText(subtitle, 24, secondaryTextColor);
        subtitleText.setPadding(0, dp(7), 0, dp(11));
        parent.addView(subtitleText);
    }

    /**
     * Falls back to the package name itself when the package is not in the loaded list, so a
     * removed app still shows something.
     */
    public final String appLabel(String packageName) {
        for (AppItem app : this.apps) {
            if (app.packageName.equals(packageName)) return app.label;
        }
        return packageName;
    }

    public final void addSetupCard(LinearLayout parent) {
        LinearLayout card = newCard();
        card.addView(makeText("Первая установка и восстановление автозапуска", 24,
                secondaryTextColor));
        card.addView(makeButton("Настроить Split", true,
                new ActionRunnable2(this, 1)));
        addWithMargin(parent, card, 16);
    }

    public final void addChoiceRow(LinearLayout parent, String heading, String description,
            String[] choices, int selectedIndex, ColorTextBinder action) {
        LinearLayout card = newCard();
        card.addView(makeText(heading, 32, primaryTextColor));
        TextView descText = makeText(description, 24, secondaryTextColor);
        descText.setPadding(0, dp(5), 0, dp(19));
        card.addView(descText);

        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setGravity(Gravity.CENTER_VERTICAL);
        // One button per choice; only the one at selectedIndex is drawn as primary, and an index
        // outside the range leaves all buttons plain. Each button passes its index to the binder
        // through a SettingsActionTask with code 3.
        for (int i = 0; i < choices.length; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            if (i > 0) lp.leftMargin = dp(12);
            TextView btn = makeButton(choices[i], i == selectedIndex,
                    new SettingsActionTask(action, i, 3));
            btn.setMinWidth(dp(155));
            btn.setTextSize(30);
            buttonRow.addView(btn, lp);
        }
        card.addView(buttonRow);
        addWithMargin(parent, card, 16);
    }

    // Screen builders
    public final void showProfilesScreen() {
        // Clearing headerView marks the pick screen as closed for onBackPressed.
        this.selectedProfile = -1;
        this.headerView = null;
        LinearLayout content = buildScreen("Профили", true);
        addTitle(content, "Профили Split",
                "Выберите сохранённую пару. Положение разделителя запоминается для каждого профиля.");

        // The setup card appears if either the overlay permission or WRITE_SECURE_SETTINGS is
        // missing.
        if (!Settings.canDrawOverlays(this)
                || checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS")
                        != PackageManager.PERMISSION_GRANTED) {
            addSetupCard(content);
        }

        // Three fixed profile slots, 0 to 2; a slot counts as configured only when both its left
        // and right apps are stored.
        for (int i = 0; i < 3; i++) {
            String leftApp = prefs.getString(prefKey(i, PREF_LAST_LEFT), null);
            String rightApp = prefs.getString(prefKey(i, PREF_LAST_RIGHT), null);
            boolean configured = leftApp != null && rightApp != null;

            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(25), dp(19), dp(25), dp(19));
            row.setMinimumHeight(dp(116));
            row.setBackground(roundedBackground(cardColor, 12));

            // Slot number shown from 1 with two digits, so slot 0 shows "01".
            row.addView(makeText(String.format(Locale.ROOT, "%02d", i + 1), 27, accentColor),
                    new LinearLayout.LayoutParams(dp(77), WRAP_CONTENT));

            LinearLayout info = new LinearLayout(this);
            info.setOrientation(LinearLayout.VERTICAL);
            String statusText;
            if (configured) {
                LinearLayout pair = new LinearLayout(this);
                pair.setGravity(Gravity.CENTER_VERTICAL);
                addAppIcon(pair, leftApp);
                pair.addView(makeText(appLabel(leftApp), 32, primaryTextColor));
                pair.addView(makeText("  +  ", 32, secondaryTextColor));
                addAppIcon(pair, rightApp);
                pair.addView(makeText(appLabel(rightApp), 32, primaryTextColor));
                info.addView(pair);
                // Both percentages come from windowPercent, so with a stored position at 60
                // percent the text reads 60% / 40%.
                statusText = "Ширина окон: " + windowPercent(i) + "% / " + (100 - windowPercent(i)) + "%";
            } else {
                info.addView(makeText("Профиль не настроен", 32, primaryTextColor));
                statusText = "Выберите два приложения";
            }
            info.addView(makeText(statusText, 24, secondaryTextColor));
            row.addView(info, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f));

            // Only a configured slot gets an open button, which hands the pair and slot to a
            // ServiceCallTask with code 1.
            if (configured) {
                row.addView(makeButton("Открыть", true,
                        new ServiceCallTask(this, leftApp, rightApp, i, 1)));
            }
            LinearLayout.LayoutParams editLP = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            editLP.leftMargin = dp(12);
            // The edit button is present for every slot; only its label depends on whether the
            // slot is configured.
            row.addView(makeButton(configured ? "Изменить" : "Настроить", false,
                    new SettingsActionTask(this, i, 0)),
                    editLP);

            View.OnClickListener clickHandler;
            // A delete button is added only for configured slots; the row's own click listener
            // also differs between configured and empty slots.
            if (configured) {
                TextView deleteBtn = makeButton("Удалить", false,
                        new SettingsActionTask(this, i, 1));
                deleteBtn.setTextColor(Color.rgb(220, 101, 94));
                LinearLayout.LayoutParams deleteLP = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                deleteLP.leftMargin = dp(12);
                row.addView(deleteBtn, deleteLP);
                clickHandler = new ProfileLongClickListener(this, leftApp, rightApp, i);
            } else {
                clickHandler = new IndexedClickListener(this, i);
            }
            row.setOnClickListener(clickHandler);
            addWithMargin(content, row, 14);
        }

        LinearLayout singleCard = newCard();
        singleCard.addView(makeText("Разовая пара", 32, primaryTextColor));
        TextView singleDesc = makeText("Открыть два приложения без сохранения в профиль",
                24, secondaryTextColor);
        singleDesc.setPadding(0, dp(4), 0, dp(15));
        singleCard.addView(singleDesc);
        // The one-time pair skips saving to a profile; its button uses ActionRunnable2 code 0.
        singleCard.addView(makeButton("Выбрать приложения", true,
                new ActionRunnable2(this, 0)));
        addWithMargin(content, singleCard, 22);
    }

    public final void showPickScreen(int profileIndex) {
        // profileIndex -1 means a one-time pair, which also changes the title.
        this.selectedProfile = profileIndex;
        // Cleared so the first pick is taken as the left app.
        this.pickedPackage = null;
        LinearLayout content = buildScreen("Профили", false);
        addTitle(content, profileIndex == -1 ? "Разовая пара" : "Профиль " + (profileIndex + 1),
                "Сначала выберите левое приложение, затем правое.");

        // Making headerView non-null is what onBackPressed checks to return to the profile list.
        headerView = makeText("Левое приложение", 32, accentColor);
        headerView.setPadding(0, dp(12), 0, dp(15));
        content.addView(headerView);

        GridView appsGrid = new GridView(this);
        appsGrid.setNumColumns(6);
        appsGrid.setHorizontalSpacing(dp(14));
        appsGrid.setVerticalSpacing(dp(14));
        appsGrid.setAdapter(new AppListAdapter(this));
        appsGrid.setOnItemClickListener(new ProfilePickListener(this));
        // Zero height with weight 1 lets the grid take the space left above the back button; this
        // is why the screen is built without a ScrollView.
        content.addView(appsGrid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.0f));

        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(dp(240), dp(48));
        backParams.topMargin = dp(20);
        content.addView(makeButton("Назад к профилям", false,
                new ActionRunnable2(this, 2)), backParams);
    }

    public final void showAutomationScreen() {
        // Reset like the other screens so back returns to the profile list.
        selectedProfile = -1;
        headerView = null;
        LinearLayout content = buildScreen("Автоматизация", true);
        addTitle(content, "Автоматизация",
                "Запуск сохранённой пары после включения или перезагрузки ГУ.");
        // Always shown here, unlike on the profile screen, where it appears only when a permission
        // is missing.
        addSetupCard(content);
        // -1 means auto-start is off, which is why the off button is highlighted only for that
        // value.
        int autoProfile = prefs.getInt(PREF_AUTO_BOOT_PROFILE, -1);
        LinearLayout offCard = newCard();
        offCard.addView(makeButton("Выключено", autoProfile == -1,
                new ActionRunnable2(this, 7)));
        addWithMargin(content, offCard, 16);

        for (int i = 0; i < 3; i++) {
            String leftApp = prefs.getString(prefKey(i, PREF_LAST_LEFT), null);
            String rightApp = prefs.getString(prefKey(i, PREF_LAST_RIGHT), null);
            LinearLayout card = newCard();
            card.addView(makeText("Профиль " + (i + 1), 32, primaryTextColor));
            boolean configured = leftApp != null && rightApp != null;
            TextView pairText = makeText(configured
                    ? appLabel(leftApp) + " + " + appLabel(rightApp)
                    : "Сначала настройте пару в разделе «Профили»", 24, secondaryTextColor);
            pairText.setPadding(0, dp(8), 0, dp(16));
            card.addView(pairText);
            // Only configured slots can be chosen for auto-start; each passes its slot to a
            // SettingsActionTask with code 2.
            if (configured) {
                card.addView(makeButton(autoProfile == i
                                ? "Выбран для автозапуска"
                                : "Запускать после загрузки",
                        autoProfile == i, new SettingsActionTask(this, i, 2)));
            }
            addWithMargin(content, card, 16);
        }
    }

    public final void showDisplayScreen() {
        selectedProfile = -1;
        headerView = null;
        LinearLayout content = buildScreen("Отображение", true);
        addTitle(content, "Отображение",
                "Параметры Split применяются сразу и сохраняются после перезапуска.");

        // Stays 0 when the stored edge name is not found, so the first edge is highlighted.
        int edgeIndex = 0;
        String currentEdge = prefs.getString(PREF_RESUME_TAB_EDGE, edgeNames[0]);
        for (int idx = 0; idx < edgeNames.length; idx++) {
            if (edgeNames[idx].equals(currentEdge)) edgeIndex = idx;
        }
        addChoiceRow(content, "Ярлычок возврата",
                "Где показывать ярлычок на рабочем столе", edgeLabels, edgeIndex,
                new ColorTextBinder(this, 0));

        // Auto-hide defaults to true and maps to the second choice, index 1.
        boolean isAutoHide = prefs.getBoolean(PREF_BARS_AUTO_HIDE, true);
        addChoiceRow(content, "Панели Flyme", "Режим верхней и нижней панелей во время работы пары",
                new String[]{"Всегда видны", "Прятать"}, isAutoHide ? 1 : 0,
                new ColorTextBinder(this, 1));

        // Inverted compared with the line above: true maps to index 0.
        boolean alwaysVisible = prefs.getBoolean(PREF_DIVIDER_CONTROLS_ALWAYS, true);
        addChoiceRow(content, "Кнопки разделителя",
                "При скрытых кнопках коснитесь разделительной линии, чтобы их показать",
                new String[]{"Всегда видны", "По касанию"}, alwaysVisible ? 0 : 1,
                new ColorTextBinder(this, 2));

        // The timeout row only matters when the buttons hide, so it is built only in that mode.
        if (!alwaysVisible) {
            int timeoutSec = prefs.getInt(PREF_DIVIDER_CONTROLS_TIMEOUT, DEFAULT_DIVIDER_CONTROLS_TIMEOUT);
            String[] timeoutLabels = new String[timeoutOptions.length];
            int timeoutIndex = 0;
            for (int idx = 0; idx < timeoutOptions.length; idx++) {
                timeoutLabels[idx] = timeoutOptions[idx] + " с";
                if (timeoutOptions[idx] == timeoutSec) timeoutIndex = idx;
            }
            addChoiceRow(content, "Скрывать кнопки через",
                    "Время бездействия после касания или перемещения разделителя",
                    timeoutLabels, timeoutIndex, new ColorTextBinder(this, 3));
        }

        LinearLayout customCard = newCard();
        customCard.addView(makeText("Цвет и толщина разделительной линии", 32, primaryTextColor));
        TextView customDesc = makeText(
                "Выберите любой цвет из палитры и толщину от 1 до 20 px", 24, secondaryTextColor);
        customDesc.setPadding(0, dp(8), 0, dp(16));
        customCard.addView(customDesc);

        int lineColor = prefs.getInt(PREF_DIVIDER_LINE_COLOR, DEFAULT_DIVIDER_LINE_COLOR);
        // The stored width is clamped to 1..20 before use; a stored 25 shows as 20 and a stored 0
        // as 1.
        int lineWidth = Math.max(MIN_DIVIDER_LINE_WIDTH,
                Math.min(MAX_DIVIDER_LINE_WIDTH,
                        prefs.getInt(PREF_DIVIDER_LINE_WIDTH, DEFAULT_DIVIDER_LINE_WIDTH)));

        LinearLayout colorRow = new LinearLayout(this);
        colorRow.setGravity(Gravity.CENTER_VERTICAL);
        View colorPreview = new View(this);
        colorPreview.setBackgroundColor(lineColor);
        // The preview's width is the line width in raw pixels, not dp, so it shows the line at its
        // actual thickness.
        colorRow.addView(colorPreview, new LinearLayout.LayoutParams(lineWidth, dp(90)));
        // The button starts with an empty action; the listener set a few steps below replaces it
        // with the colour dialog.
        TextView pickColorBtn = makeButton("Выбрать цвет  " +
                AdbSplitInstaller.toHexRgb(lineColor), false, new EmptyRunnable());
        LinearLayout.LayoutParams colorBtnParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        colorBtnParams.leftMargin = dp(28);
        colorRow.addView(pickColorBtn, colorBtnParams);
        pickColorBtn.setOnClickListener(new HexDialogClickListener(this, colorPreview, pickColorBtn, 1));
        customCard.addView(colorRow);

        TextView widthLabel = makeText("Толщина: " + lineWidth + " px", 24, primaryTextColor);
        widthLabel.setPadding(0, dp(14), 0, dp(6));
        customCard.addView(widthLabel);

        SeekBar widthBar = new SeekBar(this);
        // The bar runs from 0 to 19 and is offset by the minimum, so progress 0 means 1 px and
        // progress 19 means 20 px.
        widthBar.setMax(MAX_DIVIDER_LINE_WIDTH - MIN_DIVIDER_LINE_WIDTH);
        widthBar.setProgress(lineWidth - MIN_DIVIDER_LINE_WIDTH);
        widthBar.setContentDescription("Толщина разделительной линии");
        widthBar.setOnSeekBarChangeListener(new DividerWidthListener(colorPreview, widthLabel, this));
        customCard.addView(widthBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(70)));

        // The reset task gets the preview, bar, label and colour button so it can update all of
        // them.
        customCard.addView(makeButton("По умолчанию", false,
                new ResetDividerTask(this, colorPreview, widthBar, widthLabel, pickColorBtn)));
        addWithMargin(content, customCard, 16);
    }

    /**
     * Card with an icon, a title and a QR code (byte mode, versions 1..10) for the given link.
     */
    public final LinearLayout buildQrCard(int iconRes, String title, String url) {
        // Encodes the link's UTF-8 bytes as a QR code in byte mode, trying versions 1 to 10 from
        // smallest to largest, and uses the first one whose data capacity holds the payload. It
        // builds data codewords, draws the fixed patterns, adds Reed-Solomon error correction,
        // places the bits in zigzag order, picks the mask with the lowest penalty and renders a
        // bitmap. If no version fits, it throws IllegalArgumentException instead of returning a
        // card.
        LinearLayout card = newCard();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        ViewGroup.MarginLayoutParams cardParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f);
        cardParams.setMargins(dp(12), dp(16), dp(12), 0);
        card.setLayoutParams(cardParams);
        ImageView iconView = new ImageView(this);
        iconView.setImageResource(iconRes);
        card.addView(iconView, new LinearLayout.LayoutParams(dp(60), dp(60)));
        card.addView(makeText(title, 32, primaryTextColor));
        ImageView qrView = new ImageView(this);
        byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
        int version = 1;
        while (version <= 10) {
            // Raw data modules for this version: the grid minus the finder, timing and format
            // areas. Version 1 gives (16+128)*1+64 = 208, and version 2 gives (32+128)*2+64 = 384
            // before alignment is subtracted.
            int rawModules = (version * 16 + 128) * version + 64;
            int dataModules;
            if (version >= 2) {
                // Alignment patterns per axis: 2 for versions 2 to 6 and 3 for versions 7 to 10.
                // For version 2 the subtraction is (2*25-10)*2-55 = 25, giving 359 modules; from
                // version 7 the two version-info blocks take 36 more.
                int alignCount = version / 7 + 2;
                dataModules = rawModules - ((alignCount * 25 - 10) * alignCount - 55);
                if (version >= 7) {
                    dataModules -= 36;
                }
            } else {
                dataModules = rawModules;
            }
            // 359 modules give 44 codewords for version 2; leftover bits below a whole byte are
            // not used for data.
            int totalCodewords = dataModules / 8;
            int[] eccPerBlock = QrMatrix.eccCodewordsPerBlock;
            int eccLen = eccPerBlock[version];
            int[] blockCounts = QrMatrix.errorCorrectionBlocks;
            // Data capacity is what remains after the error-correction codewords of all blocks,
            // read from QrMatrix's tables for this version.
            int dataCapacityBits = (totalCodewords - eccLen * blockCounts[version]) * 8;
            int countBits;
            // Byte mode needs an 8-bit character count up to version 9 and a 16-bit count from
            // version 10, plus the 4-bit mode indicator.
            if (version <= 9) {
                countBits = 8;
            } else {
                countBits = 16;
            }
            int headerBits = countBits + 4;
            // A 30-byte link needs 240 + 12 = 252 bits; if that exceeds this version's capacity,
            // the next version is tried.
            if (bytes.length * 8 + headerBits > dataCapacityBits) {
                version++;
                continue;
            }

            // Data segment: byte mode indicator, length, payload, terminator and padding
            BitBuffer buffer = new BitBuffer();
            // Mode indicator 0100 for byte mode, then the byte count and each byte MSB first.
            buffer.appendBits(4, 4);
            buffer.appendBits(bytes.length, countBits);
            for (byte value : bytes) {
                buffer.appendBits(value & 0xff, 8);
            }
            // Terminator of up to four zero bits, shortened when fewer bits remain, then zero bits
            // up to the next byte boundary.
            buffer.appendBits(0, Math.min(4, dataCapacityBits - buffer.size));
            buffer.appendBits(0, (8 - buffer.size % 8) % 8);
            int padByte = 236;
            int bitLength;
            while (true) {
                bitLength = buffer.size;
                if (bitLength >= dataCapacityBits) {
                    break;
                }
                // Fills the remaining capacity with alternating pad bytes: 236 XOR 0xFD gives 17,
                // and 17 XOR 0xFD gives 236 again.
                buffer.appendBits(padByte, 8);
                padByte ^= 0xfd;
            }
            byte[] dataCodewords = new byte[bitLength / 8];
            for (int bit = 0; bit < buffer.size; bit++) {
                if (buffer.bits[bit]) {
                    // Packs bits MSB first: bit 0 becomes the top bit of byte 0 and bit 9 the
                    // second bit of byte 1.
                    dataCodewords[bit >>> 3] |= (byte) (1 << 7 - (bit & 7));
                }
            }

            // Function patterns: timing, finders, alignment, format and version info
            QrMatrix matrix = new QrMatrix(version);
            int index = 0;
            int size;
            while (true) {
                size = matrix.size;
                if (index >= size) {
                    break;
                }
                int parity = index % 2;
                // Timing patterns on row 6 and column 6, dark on even indexes; the finder patterns
                // drawn next cover their ends.
                matrix.setModule(6, index, parity == 0);
                matrix.setModule(index, 6, parity == 0);
                index++;
            }
            // Finder patterns are drawn at their centres: top-left, and 4 modules in from the far
            // edge on each of the other two corners.
            matrix.drawFinderPattern(3, 3);
            int farFinder = size - 4;
            matrix.drawFinderPattern(farFinder, 3);
            matrix.drawFinderPattern(3, farFinder);
            int[] alignPositions;
            if (version == 1) {
                alignPositions = new int[0];
            } else {
                int alignCount = version / 7 + 2;
                int step;
                if (version == 32) {
                    step = 26;
                } else {
                    int twiceCount = alignCount * 2;
                    // Spacing between alignment centres, rounded to an even number. For version 7,
                    // (28+6+1)/4*2 = 16, so with size 45 the centres are 6, 22 and 38; for version
                    // 2 the centres are 6 and 18.
                    step = (version * 4 + twiceCount + 1) / (twiceCount - 2) * 2;
                }
                alignPositions = new int[alignCount];
                // The first centre is fixed at 6, and the rest are filled backwards from size-7 in
                // steps of step.
                alignPositions[0] = 6;
                int slot = alignCount - 1;
                int position = size - 7;
                while (slot >= 1) {
                    alignPositions[slot] = position;
                    slot--;
                    position -= step;
                }
            }
            for (int row = 0; row < alignPositions.length; row++) {
                for (int col = 0; col < alignPositions.length; col++) {
                    int last = alignPositions.length - 1;
                    // The three corners that would overlap finder patterns are skipped.
                    if (!(row == 0 && col == 0 || row == 0 && col == last || row == last && col == 0)) {
                        int centerX = alignPositions[row];
                        int centerY = alignPositions[col];
                        for (int dy = -2; dy <= 2; dy++) {
                            for (int dx = -2; dx <= 2; dx++) {
                                // Draws a 5x5 alignment pattern: modules at Chebyshev distance 1
                                // from the centre are light, while the centre and outer ring are
                                // dark.
                                matrix.setModule(centerX + dx, centerY + dy,
                                        Math.max(Math.abs(dx), Math.abs(dy)) != 1);
                            }
                        }
                    }
                }
            }
            // Format info with mask 0 is drawn now so its area is marked as function pattern
            // before data placement; it is redrawn for each mask tried.
            matrix.drawFormatInfo(0);
            if (version >= 7) {
                int remainder = version;
                for (int i = 0; i < 12; i++) {
                    // Computes the 12-bit BCH remainder of the 6-bit version with generator 7973
                    // (0x1F25); shifting left and XORing the generator whenever bit 11 was set is
                    // polynomial division.
                    remainder = (remainder >>> 11) * 7973 ^ remainder << 1;
                }
                // 18 version-info bits: the version in the top 6 bits and the remainder in the low
                // 12.
                long versionBits = (long) version << 12 | remainder;
                for (int i = 0; i < 18; i++) {
                    boolean dark = (versionBits >>> i & 1L) != 0L;
                    int start = size - 11;
                    // Each bit goes into two mirrored 3x6 blocks, near the bottom-left and
                    // top-right finders, at column or row size-11 plus i%3 and offset i/3.
                    int near = i % 3 + start;
                    int far = i / 3;
                    matrix.setModule(near, far, dark);
                    matrix.setModule(far, near, dark);
                }
            }

            // Reed-Solomon error correction per block, then interleaving
            int numBlocks = blockCounts[version];
            int blockEccLen = eccPerBlock[version];
            if (version >= 2) {
                int alignCount = version / 7 + 2;
                // The same subtraction as at the start of the loop is repeated, so rawCodewords
                // equals totalCodewords for this version.
                rawModules -= (alignCount * 25 - 10) * alignCount - 55;
                if (version >= 7) {
                    rawModules -= 36;
                }
            }
            int rawCodewords = rawModules / 8;
            // Blocks are split as evenly as possible; the first numShortBlocks have one codeword
            // fewer. With 44 codewords in 1 block, 44 % 1 is 0, so the single block is short and
            // 44 long.
            int numShortBlocks = numBlocks - rawCodewords % numBlocks;
            int shortBlockLen = rawCodewords / numBlocks;
            // Generator polynomial of degree blockEccLen with roots 2^0 to 2^(n-1) in GF(256),
            // stored from the highest non-leading coefficient down; the leading 1 is implicit.
            // Starting from 1 at the last slot, each round multiplies by (x - root).
            byte[] divisor = new byte[blockEccLen];
            int lastDivisorIndex = blockEccLen - 1;
            divisor[lastDivisorIndex] = 1;
            int root = 1;
            for (int i = 0; i < blockEccLen; i++) {
                int next;
                for (int j = 0; j < blockEccLen; j = next) {
                    byte product = divisor[j] = (byte) QrMatrix.multiply(divisor[j] & 0xff, root);
                    next = j + 1;
                    if (next < blockEccLen) {
                        divisor[j] = (byte) (product ^ divisor[next]);
                    }
                }
                root = QrMatrix.multiply(root, 2);
            }
            byte[][] blocks = new byte[numBlocks][];
            int offset = 0;
            for (int blockIndex = 0; blockIndex < numBlocks; blockIndex++) {
                // Short blocks hold shortBlockLen - blockEccLen data codewords, and long blocks
                // one more; the offset walks through dataCodewords in order.
                int dataLen = shortBlockLen - blockEccLen + (blockIndex < numShortBlocks ? 0 : 1);
                byte[] data = new byte[dataLen];
                System.arraycopy(dataCodewords, offset, data, 0, dataLen);
                offset += dataLen;
                byte[] ecc = new byte[blockEccLen];
                for (int k = 0; k < dataLen; k++) {
                    // Polynomial long division by the generator in shift-register form: the new
                    // leading term sets the factor, the register shifts left, and the scaled
                    // divisor is XORed in, leaving the remainder as the ECC bytes.
                    int factor = (data[k] ^ ecc[0]) & 0xff;
                    System.arraycopy(ecc, 1, ecc, 0, lastDivisorIndex);
                    ecc[lastDivisorIndex] = 0;
                    for (int m = 0; m < blockEccLen; m++) {
                        byte current = ecc[m];
                        ecc[m] = (byte) (QrMatrix.multiply(divisor[m] & 0xff, factor) ^ current);
                    }
                }
                // Every block is sized as a long block, with ECC at the end, so a short block has
                // one unused slot just before its ECC; interleaving skips that slot.
                int blockLen = shortBlockLen + 1;
                byte[] block = new byte[blockLen];
                System.arraycopy(data, 0, block, 0, dataLen);
                System.arraycopy(ecc, 0, block, blockLen - blockEccLen, blockEccLen);
                blocks[blockIndex] = block;
            }
            byte[] interleaved = new byte[rawCodewords];
            int written = 0;
            for (int i = 0; i < blocks[0].length; i++) {
                for (int blockIndex = 0; blockIndex < numBlocks; blockIndex++) {
                    // Interleaves column by column across blocks; the index equal to a short
                    // block's data length is the empty slot in short blocks and is skipped for
                    // them.
                    if (i != shortBlockLen - blockEccLen || blockIndex >= numShortBlocks) {
                        interleaved[written] = blocks[blockIndex][i];
                        written++;
                    }
                }
            }

            // Place codeword bits in the zigzag order
            int lastModule = size - 1;
            int right = lastModule;
            int bitIndex = 0;
            boolean[][] modules;
            while (true) {
                modules = matrix.modules;
                if (right < 1) {
                    break;
                }
                // Column 6 holds the vertical timing pattern, so the column pairs shift left by
                // one once they reach it.
                if (right == 6) {
                    right = 5;
                }
                for (int vert = 0; vert < size; vert++) {
                    for (int j = 0; j < 2; j++) {
                        int x = right - j;
                        int y;
                        // Direction alternates per column pair: upward for pairs where (right+1)&2
                        // is 0, starting with the rightmost pair, and downward for the next.
                        if ((right + 1 & 2) == 0) {
                            y = lastModule - vert;
                        } else {
                            y = vert;
                        }
                        // Function-pattern modules are skipped, and once all codeword bits are
                        // placed, the remaining data modules keep their current value.
                        if (!matrix.functionPattern[y][x] && bitIndex < rawCodewords * 8) {
                            modules[y][x] = QrMatrix.getBit(interleaved[bitIndex >>> 3], 7 - (bitIndex & 7));
                            bitIndex++;
                        }
                    }
                }
                right -= 2;
            }

            // Pick the mask with the lowest penalty score
            long minPenalty = Long.MAX_VALUE;
            int bestMask = 0;
            for (int mask = 0; mask < 8; mask++) {
                // Each mask is applied together with its format info and scored; the second
                // applyMask at the end of the loop is how the loop returns to the unmasked grid
                // before trying the next mask.
                matrix.applyMask(mask);
                matrix.drawFormatInfo(mask);
                long penalty = 0L;
                for (int pass = 0; pass < 2; pass++) {
                    for (int line = 0; line < size; line++) {
                        boolean runColor = false;
                        int runLength = 0;
                        for (int k = 0; k < size; k++) {
                            boolean color = pass == 0 ? modules[line][k] : modules[k][line];
                            // Runs of the same colour in each row, then each column: a run
                            // reaching 5 adds 3, and every module beyond 5 adds 1 more, so a run
                            // of 7 costs 5.
                            if (k > 0 && color == runColor) {
                                runLength++;
                                long add;
                                if (runLength == 5) {
                                    add = 3L;
                                } else {
                                    if (runLength <= 5) {
                                        continue;
                                    }
                                    add = 1L;
                                }
                                penalty += add;
                            } else {
                                runColor = color;
                                runLength = 1;
                            }
                        }
                    }
                }
                // Each 2x2 square of one colour adds 3; overlapping squares are each counted.
                for (int y = 0; y < lastModule; y++) {
                    int next;
                    for (int x = 0; x < lastModule; x = next) {
                        boolean[] row = modules[y];
                        boolean color = row[x];
                        next = x + 1;
                        if (color == row[next]) {
                            boolean[] below = modules[y + 1];
                            if (color == below[x] && color == below[next]) {
                                penalty += 3L;
                            }
                        }
                    }
                }
                int darkCount = 0;
                for (boolean[] row : modules) {
                    int length = row.length;
                    for (int k = 0; k < length; k++) {
                        if (row[k]) {
                            darkCount++;
                        }
                    }
                }
                int total = size * size;
                // Balance penalty: 10 for each full 5 percent step the dark share is away from 50
                // percent, rounded up and minus one. For version 1 with 441 modules, 220 dark
                // gives (10+440)/441-1 = 0, and 265 dark gives (890+440)/441-1 = 2, so 20.
                long score = ((Math.abs(darkCount * 20 - total * 10) + total - 1) / total - 1) * 10L + penalty;
                // Strictly lower scores win, so on a tie the lower mask number is kept.
                if (score < minPenalty) {
                    bestMask = mask;
                    minPenalty = score;
                }
                matrix.applyMask(mask);
            }
            // Only the winning mask and its format info remain in the final grid.
            matrix.applyMask(bestMask);
            matrix.drawFormatInfo(bestMask);

            // Render with a 4-module quiet zone, 10 px per module
            int imageSize = (size + 8) * 10;
            // Size includes a quiet zone of 4 modules on each side at 10 px per module; version 1
            // (21 modules) gives 290 px, scaled into a 270 dp view.
            Bitmap bitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (modules[y][x]) {
                        for (int dy = 0; dy < 10; dy++) {
                            for (int dx = 0; dx < 10; dx++) {
                                // Each dark module fills a 10x10 pixel square, offset by the quiet
                                // zone.
                                bitmap.setPixel((x + 4) * 10 + dx, (y + 4) * 10 + dy, Color.BLACK);
                            }
                        }
                    }
                }
            }
            qrView.setImageBitmap(bitmap);
            LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(270), dp(270));
            qrParams.topMargin = dp(20);
            card.addView(qrView, qrParams);
            TextView linkText = makeText(url.replace("https://", ""), 16, secondaryTextColor);
            linkText.setPadding(0, dp(14), 0, 0);
            card.addView(linkText);
            // ClickHandler2 gets the full URL, including the scheme, with code 0.
            card.setOnClickListener(new ClickHandler2(this, url, 0));
            return card;
        }
        // Reached only when even version 10 lacks the capacity for the link's bytes.
        throw new IllegalArgumentException("text too long for QR version 10");
    }
}
