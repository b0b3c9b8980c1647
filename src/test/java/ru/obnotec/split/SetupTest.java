/*
 * Drives the app's automated Split setup end to end against an Adbd on loopback and reads the
 * outcome from the final dialog's message. Each test first sets the preconditions: signatureValid,
 * the Adbd fields for model, gear or auth, or files already in its scratch system folder. It then
 * checks the message and what reached the unit, such as connections counted, files written and
 * permissions granted. packetRules tests the ADB packet codec alone, without a socket.
 */
package ru.obnotec.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import headunit.Adbd;
import unnamed.AdbSplitInstaller;

@RunWith(RobolectricTestRunner.class)
public class SetupTest extends SplitTesting {
    /**
     * Null until a test starts one. Each Adbd binds port 7777, so the previous one must be closed
     * before the next test builds its own.
     */
    Adbd adbd;

    @After
    public void stopAdbd() throws IOException {
        if (adbd != null) adbd.close();
    }

    /** Runs setup from the automation screen's card and returns the result dialog's message. */
    static String setup() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, "Автоматизация");
        tap(activity, "Настроить Split");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmation and the result are both AlertDialogs, so the wait is on the result's
        // title. The limit is 600000 ms of looper time in 10 ms steps, each with a 1 ms real sleep
        // that lets the ADB work run.
        until(() -> "Настройка Split".equals(String.valueOf(
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle())), 600_000);
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * Maps a path below the Adbd's scratch root: etc/init/99-ex5split.rc reads
     * root/system/etc/init/99-ex5split.rc, and an absent file makes Files.readString throw.
     */
    String text(String path) throws IOException {
        return Files.readString(adbd.system(path).toPath());
    }

    @Test
    public void unofficialBuildIsRefusedBeforeAdb() throws Exception {
        adbd = new Adbd();
        // signatureValid is not set to true here, so the run must stop on the signature without
        // the Adbd ever accepting a socket.
        assertEquals("Не удалось завершить настройку. Подпись Split не совпадает.", setup());
        assertEquals(0, adbd.connections);
    }

    @Test
    public void installsTheStartUpFilesAndGrants() throws Exception {
        AdbSplitInstaller.signatureValid = true;
        adbd = new Adbd();
        String done = "Автозапуск и разрешения настроены. При первой установке перезагрузите ГУ, "
                + "затем выберите приложения в разделе «Профили».";
        assertEquals(done, setup());
        MainActivity context = Robolectric.buildActivity(MainActivity.class).get();
        assertEquals(AdbSplitInstaller.readRawResource(context, R.raw.split_startup), text("etc/ex5split_helper.sh"));
        assertEquals(AdbSplitInstaller.readRawResource(context, R.raw.split_init), text("etc/init/99-ex5split.rc"));
        // These checks pass only through Adbd, which replays the pm grant and appops set lines the
        // shell recorded into Robolectric's state.
        assertEquals(PackageManager.PERMISSION_GRANTED,
                context.getApplication().checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS"));
        assertTrue(Settings.canDrawOverlays(context.getApplication()));
        assertEquals("ru.obnotec.split/ru.obnotec.split.SplitService", Settings.Secure.getString(
                context.getApplication().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        assertEquals(done, setup());
    }

    @Test
    public void headUnitChecksEndWithTheirOwnMessage() throws Exception {
        AdbSplitInstaller.signatureValid = true;
        adbd = new Adbd();
        adbd.model = "Other";
        assertEquals("Не удалось завершить настройку. Неподдерживаемая модель ГУ.", setup());
        adbd.model = "Geely EX5";
        adbd.gear = "8";
        assertEquals("Не удалось завершить настройку. Нужны режим P и нулевая скорость.", setup());
        assertFalse(adbd.system("etc/ex5split_helper.sh").exists());
        adbd.gear = "4";
        // A script with other content at the helper path must stop setup before the init file is
        // written.
        Files.writeString(adbd.system("etc/ex5split_helper.sh").toPath(), "other script\n");
        assertEquals("Не удалось завершить настройку. Найден другой сценарий автозапуска Split.", setup());
        assertFalse(adbd.system("etc/init/99-ex5split.rc").exists());
    }

    @Test
    public void adbThatWantsAKeyOrIsNotThereFails() throws Exception {
        AdbSplitInstaller.signatureValid = true;
        // No Adbd exists yet, so nothing listens on 7777. setup runs twice here: once for the
        // failure message and once for the check.
        assertTrue(setup(), setup().startsWith("Не удалось завершить настройку. Connection refused"));
        adbd = new Adbd();
        adbd.auth = true;
        assertEquals("Не удалось завершить настройку. ADB требует авторизацию; автоматический вход не поддержан", setup());
    }

    @Test
    public void packetRules() throws Exception {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // Payload bytes 1 and 255 give checksum 256 in header[4]. The indexes below assume the
        // 24-byte header of six little-endian ints that Adbd.send writes, with the payload from
        // byte 24.
        AdbSplitInstaller.writeAdbPacket(packet, "WRTE", 1, 2, new byte[]{1, (byte) 0xff});
        byte[] bytes = packet.toByteArray();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        int[] header = AdbSplitInstaller.readAdbHeader(in);
        assertEquals(256, header[4]);
        assertEquals(2, AdbSplitInstaller.readAdbPayload(in, header).length);
        // The first payload byte goes from 1 to 2, so the stored checksum 256 no longer matches
        // and the payload read must fail.
        bytes[24]++;
        DataInputStream corrupt = new DataInputStream(new ByteArrayInputStream(bytes));
        assertThrows(IOException.class,
                () -> AdbSplitInstaller.readAdbPayload(corrupt, AdbSplitInstaller.readAdbHeader(corrupt)));
        byte[] magic = bytes.clone();
        magic[20]++;
        assertThrows(IOException.class,
                () -> AdbSplitInstaller.readAdbHeader(new DataInputStream(new ByteArrayInputStream(magic))));
        byte[] large = bytes.clone();
        // Byte 14 is the third byte of the length field, so the length 2 becomes 0x100002,
        // 1048578, which the header read must refuse.
        large[14] = 0x10;
        assertThrows(IOException.class,
                () -> AdbSplitInstaller.readAdbHeader(new DataInputStream(new ByteArrayInputStream(large))));
    }
}
