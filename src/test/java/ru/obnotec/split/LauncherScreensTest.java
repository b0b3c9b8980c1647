/*
 * Robolectric UI tests for MainActivity's screens. They cover profile setup through the app grid,
 * one-off pairs, display options, divider colour and width, the auto-boot choice, the support
 * cards with QR codes, and profile deletion. Most tests power on the simulated head unit so the
 * grid lists its apps, then navigate by tapping visible labels. They assert both the values stored
 * in activity.prefs and the texts rebuilt on screen. The pick and button helpers find views by
 * exact label, so a changed label makes them fail.
 */
package ru.obnotec.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import headunit.HeadUnit;

@RunWith(RobolectricTestRunner.class)
public class LauncherScreensTest extends SplitTesting {
    /**
     * Powers on the head unit before the activity is built, so its apps exist when the screens
     * first load.
     */
    MainActivity open() {
        HeadUnit.powerOn();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Clicks the first item in the first GridView whose AppItem label equals the text. If none
     * matches, it throws AssertionError with the label as the message.
     */
    static void pick(MainActivity activity, String label) {
        GridView grid = Screens.find(activity, GridView.class).get(0);
        for (int i = 0; i < grid.getCount(); i++)
            if (((unnamed.AppItem) grid.getItemAtPosition(i)).label.equals(label)) {
                grid.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError(label);
    }

    /**
     * Collects every TextView whose text matches exactly and returns the index-th one in
     * Screens.find order. With too few matches, the list lookup throws.
     */
    static TextView button(MainActivity activity, String text, int index) {
        List<TextView> found = new ArrayList<>();
        for (TextView view : Screens.find(activity, TextView.class))
            if (view.getText().toString().equals(text)) found.add(view);
        return found.get(index);
    }

    @Test
    public void pickSavesTheSlotAndAsksTheServiceToStart() {
        MainActivity activity = open();
        ShadowSettings.setCanDrawOverlays(true);
        connect();
        tap(activity, "Настроить");
        GridView grid = Screens.find(activity, GridView.class).get(0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) labels.add(((unnamed.AppItem) grid.getItemAtPosition(i)).label);
        assertEquals(List.of("Музыка", "Навигатор", "Радио"), labels);
        // The first pick fills the left side, and the header then asks for the right app and names
        // the left one.
        pick(activity, "Навигатор");
        assertEquals("Правое приложение  ·  слева: Навигатор", activity.headerView.getText().toString());
        pick(activity, "Музыка");
        // Picking Навигатор then Музыка stores APPS[0] left and APPS[1] right.
        assertEquals(HeadUnit.APPS[0], activity.prefs.getString("p0_left", null));
        assertEquals(HeadUnit.APPS[1], activity.prefs.getString("p0_right", null));
        // Saving also asks the service to start, which the licence check refuses with the
        // unofficial-build toast.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(": неофициальная сборка"));
        activity.onBackPressed();
        List<String> texts = Screens.texts(activity);
        // Back returns to the profile list, where the saved card shows both labels and the default
        // 70/30 width.
        assertTrue(texts.containsAll(List.of("Навигатор", "Музыка", "Ширина окон: 70% / 30%")));
    }

    @Test
    public void oneOffPairStartsUnsaved() {
        MainActivity activity = open();
        ShadowSettings.setCanDrawOverlays(true);
        connect();
        tap(activity, "Выбрать приложения");
        pick(activity, "Радио");
        pick(activity, "Музыка");
        // A one-off pair goes under the plain left/right keys, and no key starting with p is
        // written.
        assertEquals(HeadUnit.APPS[2], activity.prefs.getString("left", null));
        assertFalse(activity.prefs.getAll().keySet().stream().anyMatch(key -> key.startsWith("p")));
    }

    @Test
    public void displayChoicesAreStoredAndHighlighted() {
        MainActivity activity = open();
        tap(activity, "Отображение");
        // The hide-after row is absent at first. It appears only once tap mode is chosen, which is
        // why 30 с is tapped after По касанию.
        assertFalse(Screens.texts(activity).contains("Скрывать кнопки через"));
        tap(activity, "Сверху");
        assertEquals("top", activity.prefs.getString("resumeTabEdge", null));
        // A chosen option is marked by white text; index 0 takes its first match.
        assertEquals(Color.WHITE, button(activity, "Сверху", 0).getCurrentTextColor());
        tap(activity, "Всегда видны");
        assertFalse(activity.prefs.getBoolean("barsAutoHide", true));
        tap(activity, "По касанию");
        assertFalse(activity.prefs.getBoolean("dividerControlsAlways", true));
        assertEquals(Color.WHITE, button(activity, "По касанию", 0).getCurrentTextColor());
        tap(activity, "30 с");
        assertEquals(30, activity.prefs.getInt("dividerControlsTimeoutSeconds", 0));
        assertEquals(Color.WHITE, button(activity, "30 с", 0).getCurrentTextColor());
    }

    @Test
    public void dividerColourWidthAndReset() {
        MainActivity activity = open();
        tap(activity, "Отображение");
        // The button label carries the current hex colour, so its text follows the stored colour.
        tap(activity, "Выбрать цвет  #F2A23C");
        idle(10);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText hex = Screens.collect(dialog.getWindow().getDecorView(), EditText.class);
        // Five hex digits are rejected: the field gets an error and the dialog stays open.
        hex.setText("12345");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(hex.getError());
        assertTrue(dialog.isShowing());
        hex.setText("#00A8FF");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // A valid #RRGGBB entry is saved with full alpha added, so #00A8FF becomes 0xFF00A8FF.
        assertEquals(0xFF00A8FF, activity.prefs.getInt("dividerLineColor", 0));
        assertTrue(Screens.texts(activity).contains("Выбрать цвет  #00A8FF"));
        SeekBar bar = Screens.find(activity, SeekBar.class).get(0);
        // Seek bar progress is the width minus one: progress 11 stores 12 px.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 11, true);
        assertEquals(12, activity.prefs.getInt("dividerLineWidth", 0));
        assertTrue(Screens.texts(activity).contains("Толщина: 12 px"));
        // Reset removes both keys rather than writing defaults, and the screen falls back to 4 px
        // and the default colour.
        tap(activity, "По умолчанию");
        assertFalse(activity.prefs.contains("dividerLineColor") || activity.prefs.contains("dividerLineWidth"));
        assertTrue(Screens.texts(activity).containsAll(List.of("Толщина: 4 px", "Выбрать цвет  #F2A23C")));
    }

    @Test
    public void storedWidthIsClampedTo20() {
        MainActivity activity = open();
        // A stored 50 shows as 20 px and progress 19, the same minus-one mapping at the top of the
        // range.
        activity.prefs.edit().putInt("dividerLineWidth", 50).commit();
        tap(activity, "Отображение");
        assertTrue(Screens.texts(activity).contains("Толщина: 20 px"));
        assertEquals(19, Screens.find(activity, SeekBar.class).get(0).getProgress());
    }

    @Test
    public void automationChoosesAConfiguredProfile() {
        MainActivity activity = open();
        // With boot_count 7, choosing a profile also stores 7 as autoBootDone, so the current boot
        // counts as already handled.
        Settings.Global.putInt(activity.getContentResolver(), "boot_count", 7);
        activity.prefs.edit().putString("p1_left", HeadUnit.APPS[0]).putString("p1_right", HeadUnit.APPS[1]).commit();
        tap(activity, "Автоматизация");
        // Only profile 1 is configured, so exactly one start-after-boot button is offered.
        assertEquals(1, Screens.texts(activity).stream().filter("Запускать после загрузки"::equals).count());
        tap(activity, "Запускать после загрузки");
        assertEquals(1, activity.prefs.getInt("autoBootProfile", -1));
        assertEquals(7, activity.prefs.getInt("autoBootDone", -1));
        assertTrue(Screens.texts(activity).contains("Выбран для автозапуска"));
        tap(activity, "Выключено");
        assertEquals(-1, activity.prefs.getInt("autoBootProfile", 0));
    }

    @Test
    public void supportCardsCarryTheirLinks() throws Exception {
        MainActivity activity = open();
        tap(activity, "Поддержка");
        List<String> links = new ArrayList<>();
        for (ImageView view : Screens.find(activity, ImageView.class))
            if (view.getDrawable() instanceof BitmapDrawable drawable && drawable.getBitmap().getWidth() >= 290)
                links.add(decode(drawable.getBitmap()));
        assertEquals(List.of("https://boosty.to/example", "https://yoomoney.ru/to/410000000000000"), links);
        // checkActivities(true) makes startActivity fail when nothing resolves the intent. The
        // activity answers that with the no-browser toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        tap(activity, "Boosty");
        assertEquals("Браузера нет — отсканируйте QR-код телефоном", ShadowToast.getTextOfLatestToast());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://boosty.to/example"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // Registering a resolver for this exact VIEW intent lets the second tap start it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        tap(activity, "Boosty");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://boosty.to/example", started.getDataString());
    }

    /**
     * Copies every ARGB pixel into an array and runs the ZXing QR reader over a hybrid-binarised
     * luminance image. The reader throws if it finds no code.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void qrStopsAtVersion10() throws Exception {
        MainActivity activity = open();
        // 20 + 193 = 213 characters is the longest link accepted. The image is 65 modules at 10 px
        // each: 57 for version 10 plus 8 of margin. One more character throws
        // IllegalArgumentException.
        String link = "https://example.org/" + "a".repeat(193);
        ImageView qr = (ImageView) activity.buildQrCard(R.drawable.logo_boosty, "x", link).getChildAt(2);
        assertEquals(57 + 8, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() / 10);
        assertEquals(link, decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));
        assertThrows(IllegalArgumentException.class,
                () -> activity.buildQrCard(R.drawable.logo_boosty, "x", link + "a"));
    }

    @Test
    public void deleteClearsTheSlot() {
        MainActivity activity = open();
        SharedPreferences prefs = activity.prefs;
        // Slot 0 is shown as profile 1, and it is also the auto-boot profile here.
        prefs.edit().putString("p0_left", HeadUnit.APPS[0]).putString("p0_right", HeadUnit.APPS[1])
                .putInt("p0_mid", 900).putInt("autoBootProfile", 0).commit();
        activity.showProfilesScreen();
        tap(activity, "Удалить");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Удалить профиль 1?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // Deleting removes every p0_ key, including p0_mid, and resets autoBootProfile to -1
        // because it pointed at the deleted slot.
        assertNull(prefs.getString("p0_left", null));
        assertFalse(prefs.contains("p0_right") || prefs.contains("p0_mid"));
        assertEquals(-1, prefs.getInt("autoBootProfile", 0));
        // All three slots now read as not configured.
        assertEquals(3, Screens.texts(activity).stream().filter("Профиль не настроен"::equals).count());
    }
}
