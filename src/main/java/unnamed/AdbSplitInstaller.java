/*
 * Installs and configures a split-screen helper on the head unit by talking to a local ADB daemon
 * over TCP and speaking the raw ADB packet protocol itself: a CNXN handshake, an OPEN stream, then
 * WRTE payloads collected until CLSE. installSplit first checks the app's own signing certificate.
 * It then runs several shell scripts, each starting with the same precondition prefix, and
 * expectOutput checks the sentinel word each one prints. It may remount the system partition
 * before writing two bundled raw resources there, and finally checks the overlay permission and
 * accessibility settings. The remaining static helpers cover reflection over task lists, colour
 * formatting and a local-socket message, with signatureValid caching the signature result.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import ru.obnotec.split.R;
import ru.obnotec.split.SplitService;

public abstract class AdbSplitInstaller {
    /**
     * Null until isSignatureValid first runs; after that it holds the result for the life of the
     * process.
     */
    public static Boolean signatureValid;
    public static boolean signatureCheckDone;

    /**
     * Reads a[i..i+3] as left, top, right, bottom; a non-numeric entry throws
     * NumberFormatException, and fewer than i+4 entries throws ArrayIndexOutOfBoundsException.
     */
    public static Rect parseRect(String[] a, int i) {
        return new Rect(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]),
                Integer.parseInt(a[i + 2]), Integer.parseInt(a[i + 3]));
    }

    /**
     * The output is trimmed and compared exactly. On a mismatch, the IOException message is the
     * shell output itself, so the script's echoed error text reaches the caller; empty output,
     * such as a silent set -e exit, gets a fixed message instead. sneakyThrow lets this checked
     * exception escape without a throws clause.
     */
    public static void expectOutput(String s, String v) {
        try {
            s = s.trim();
            if (!s.equals(v))
                throw new IOException(s.isEmpty() ? "ГУ не подтвердило настройку." : s);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Packs the four ASCII characters of an ADB command into a little-endian int.
    public static int fourCc(String s) {
        // Example: "CNXN" gives 0x43 | 0x4E<<8 | 0x58<<16 | 0x4E<<24 = 0x4E584E43.
        return s.charAt(0) | s.charAt(1) << 8 | s.charAt(2) << 16 | s.charAt(3) << 24;
    }

    public static void installSplit(Context c) throws IOException, NoSuchAlgorithmException {
        if (!isSignatureValid(c))
            throw new IOException("Подпись Split не совпадает.");
        // Android gives each user a uid range of 100000, so uid 1010123 belongs to user 10.
        int user = android.os.Process.myUid() / 100000;
        // With set -e, the bare [ ... ] tests exit quietly with no output, while the explicit
        // checks echo a message and exit 1. The prefix requires root, the listed model, SDK 30,
        // this app's user in the foreground, and both car_service property reads matching.
        String prf = "set -e; [ \"$(id -u)\" = 0 ] || { echo 'Нужен локальный ADB с root.'; exit 1; }; "
                + "case \"$(getprop ro.product.model)\" in Geely_EX5|'Geely EX5') ;; *) echo 'Неподдерживаемая модель ГУ.'; exit 1;; esac; "
                + "[ \"$(getprop ro.build.version.sdk)\" = 30 ]; "
                + "[ \"$(am get-current-user)\" = " + user + " ]; "
                + "cmd car_service get-property-value 11400400 0 | grep -Fq 'int32Values: [4]' && "
                + "cmd car_service get-property-value 11600207 0 | grep -Fq 'floatValues: [0.0]' || { echo 'Нужны режим P и нулевая скорость.'; exit 1; }; ";
        // A dry run of the prefix alone: SPLIT_READY is echoed only when every check passes.
        expectOutput(runShellCommand(prf + "echo SPLIT_READY"), "SPLIT_READY");
        String setup = readRawResource(c, R.raw.split_startup);
        String service = readRawResource(c, R.raw.split_init);
        // Each embedded ' becomes '\'' (close quote, escaped quote, reopen), so printf %s writes
        // the text verbatim; for example it's becomes 'it'\''s'.
        String q = "'" + setup.replace("'", "'\\''") + "'";
        String qs = "'" + service.replace("'", "'\\''") + "'";
        // An existing helper file is accepted only if its sha256sum equals the hash of the bundled
        // text, so a foreign file stops the install instead of being overwritten. The shell
        // variables shfile and rcfile are defined here and used by later script parts.
        String cond = "shfile=/system/etc/ex5split_helper.sh; rcfile=/system/etc/init/99-ex5split.rc; [ ! -e \"$shfile\" ] || [ \"$(sha256sum \"$shfile\" | cut -d' ' -f1)\" = " + sha256Hex(setup) + " ] || { echo 'Найден другой сценарий автозапуска Split.'; exit 1; }; [ ! -e \"$rcfile\" ] || [ \"$(sha256sum \"$rcfile\" | cut -d' ' -f1)\" = " + sha256Hex(service) + " ] || { echo 'Найдена другая служба автозапуска Split.'; exit 1; }; ";
        String status = runShellCommand(prf + cond + "if [ -f \"$shfile\" ] && [ -f \"$rcfile\" ]; then echo SPLIT_PRESENT; elif [ -w /system/etc ] && [ -w /system/etc/init ]; then echo SPLIT_WRITABLE; else echo SPLIT_REMOUNT; fi").trim();
        // For SPLIT_REMOUNT, the ADB remount service runs and its output is ignored; if the
        // partition stays read-only, the later mktemp reports it. Any other unexpected status is
        // an error message from the prefix or cond, and comparing it with SPLIT_READY always
        // throws with that message.
        if (status.equals("SPLIT_REMOUNT"))
            runAdbCommand("remount:");
        else if (!status.equals("SPLIT_PRESENT") && !status.equals("SPLIT_WRITABLE"))
            expectOutput(status, "SPLIT_READY");
        // The secure-settings grant is what lets ensureAccessibilityEnabled write settings later.
        String grant = "pm grant --user " + user + " ru.obnotec.split android.permission.WRITE_SECURE_SETTINGS; "
                + "appops set --user " + user + " ru.obnotec.split SYSTEM_ALERT_WINDOW allow; ";
        // This block runs only when a file is missing. Staging in the target directories makes mv
        // a rename. The EXIT trap deletes the temp files and any file this run added, so a failure
        // midway leaves nothing half-installed. Resetting added_sh and added_rc to 0 after sync is
        // what keeps the new files. Only the missing file is replaced; an existing one is kept.
        String tail = "if [ ! -f \"$shfile\" ] || [ ! -f \"$rcfile\" ]; then "
                + "stage=$(mktemp /system/etc/.split-setup.XXXXXX) || { echo 'Системный раздел доступен только для чтения.'; exit 1; }; "
                + "stage_rc=; added_sh=0; added_rc=0; trap 'rm -f \"$stage\"; [ -z \"$stage_rc\" ] || rm -f \"$stage_rc\"; [ \"$added_sh\" = 0 ] || rm -f \"$shfile\"; [ \"$added_rc\" = 0 ] || rm -f \"$rcfile\"' EXIT; "
                + "stage_rc=$(mktemp /system/etc/init/.split-setup.XXXXXX); "
                + "printf %s " + q + " > \"$stage\"; "
                + "printf %s " + qs + " > \"$stage_rc\"; "
                + "chmod 755 \"$stage\"; chmod 644 \"$stage_rc\"; chown 0:0 \"$stage\" \"$stage_rc\"; "
                + "if [ ! -f \"$shfile\" ]; then mv \"$stage\" \"$shfile\"; added_sh=1; restorecon \"$shfile\"; fi; "
                + "if [ ! -f \"$rcfile\" ]; then mv \"$stage_rc\" \"$rcfile\"; added_rc=1; restorecon \"$rcfile\"; fi; "
                + "sync; added_sh=0; added_rc=0; fi; ";
        // Every runShellCommand starts a fresh shell, so prefix and cond are repeated here to
        // recheck the conditions and define shfile and rcfile.
        expectOutput(runShellCommand(prf + cond + grant + tail + "echo SPLIT_CONFIGURED"), "SPLIT_CONFIGURED");
        // ensureAccessibilityEnabled may itself write the settings, so a false result means the
        // write failed or was refused.
        if (!Settings.canDrawOverlays(c) || !ensureAccessibilityEnabled(c))
            throw new IOException("Проверьте разрешение поверх других окон и службу Split в специальных возможностях.");
    }

    /**
     * Returns true at once if the service is listed and the master switch is 1. Otherwise it
     * appends the full component name to the colon-separated list when it is absent and sets the
     * switch to 1. A rejected write returns false, and a SecurityException (permission not
     * granted) is logged and also returns false. Matching accepts both the full and the short
     * flattened form.
     */
    public static boolean ensureAccessibilityEnabled(Context context) {
        String component = new ComponentName(context, SplitService.class).flattenToString();
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        boolean present = false;
        if (!TextUtils.isEmpty(enabled)) {
            String shortName = new ComponentName(context, SplitService.class).flattenToShortString();
            for (String item : enabled.split(":"))
                if (item.equals(component) || item.equals(shortName)) {
                    present = true;
                    break;
                }
        }
        int masterEnabled = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        if (present && masterEnabled == 1)
            return true;
        try {
            if (!present) {
                String value = TextUtils.isEmpty(enabled) ? component : enabled + ":" + component;
                if (!Settings.Secure.putString(context.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, value))
                    return false;
            }
            if (!Settings.Secure.putInt(context.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED, 1))
                return false;
            SplitLog.logInfo(context, "accessibility service re-enabled");
            return true;
        } catch (SecurityException error) {
            SplitLog.logWarning(context, "cannot re-enable service: WRITE_SECURE_SETTINGS not granted", error);
            return false;
        }
    }

    /**
     * Connects to an abstract-namespace socket, writes the command plus a newline, and waits up to
     * 150 ms for one reply line, which is discarded. Every failure, including no listener or a
     * timeout, is swallowed.
     */
    public static void sendCozyWindowMessage(String command) {
        try (LocalSocket socket = new LocalSocket()) {
            socket.connect(new LocalSocketAddress("ex5_cozy_window",
                    LocalSocketAddress.Namespace.ABSTRACT));
            socket.setSoTimeout(150);
            socket.getOutputStream().write(command.concat("\n").getBytes("UTF-8"));
            new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
        } catch (Exception ignored) {
        }
    }

    public static String sha256Hex(String value) throws NoSuchAlgorithmException {
        byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(64);
        // item & 255 stops negative bytes from sign-extending, so -1 becomes "ff" and the result
        // is always 64 lowercase characters.
        for (byte item : bytes)
            out.append(String.format(Locale.ROOT, "%02x", item & 255));
        return out.toString();
    }

    /**
     * Reads the public taskId and displayId fields by reflection and returns the first task with
     * this id on the default display, or null. An element without those fields throws
     * NoSuchFieldException.
     */
    public static Object findTaskById(List<?> tasks, int id) throws IllegalAccessException,
            NoSuchFieldException {
        for (Object task : tasks)
            if (task.getClass().getField("taskId").getInt(task) == id &&
                    task.getClass().getField("displayId").getInt(task) == Display.DEFAULT_DISPLAY)
                return task;
        return null;
    }

    public static String toHexRgb(int color) {
        // The alpha byte is masked off, so 0xCCF2A23C becomes "#F2A23C".
        return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
    }

    public static boolean isSignatureValid(Context context) {
        if (signatureValid != null)
            return signatureValid;
        PackageManager packages = context.getPackageManager();
        String packageName = context.getPackageName();
        String digest = "";
        try {
            // If any exception occurs, or the signer count is other than exactly one, digest stays
            // empty and the comparison below yields false.
            Signature[] signers = packages.getPackageInfo(packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
            if (signers != null && signers.length == 1) {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
                StringBuilder text = new StringBuilder();
                for (byte value : hash)
                    text.append(String.format("%02x", value));
                digest = text.toString();
            }
        } catch (Exception ignored) {
        }
        signatureValid = digest
                .equals("35fd2e1554e29bf695c7e4befdec910818a8ddf093ef0bbb9adb92e06e6a20a9");
        return signatureValid;
    }

    public static List<?> getRunningTasks(Object tm) throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // tm must be an IActivityTaskManager instance; up to 100 tasks are requested.
        return (List<?>) Class.forName("android.app.IActivityTaskManager")
                .getMethod("getTasks", int.class).invoke(tm, 100);
    }

    // ADB header: command, arg0, arg1, payload length, payload checksum, ~command.
    public static int[] readAdbHeader(DataInputStream input) throws IOException {
        // A header is 24 bytes: six little-endian ints. A payload length outside 0..1048576 or a
        // magic word that is not ~command is rejected.
        byte[] raw = new byte[24];
        input.readFully(raw);
        ByteBuffer value = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        int[] result = new int[6];
        for (int i = 0; i < result.length; i++)
            result[i] = value.getInt();
        if (result[3] < 0 || result[3] > 1048576 || result[5] != ~result[0])
            throw new IOException("Некорректный ответ ADB");
        return result;
    }

    public static byte[] readAdbPayload(DataInputStream input, int[] header) throws IOException {
        byte[] data = new byte[header[3]];
        input.readFully(data);
        // The checksum is the sum of unsigned byte values; an empty payload sums to 0.
        int calculated = 0;
        for (byte item : data)
            calculated += item & 255;
        if (calculated != header[4])
            throw new IOException("Контрольная сумма ADB");
        return data;
    }

    public static String readRawResource(Context context, int id) throws IOException {
        try (InputStream input = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int read; (read = input.read(chunk)) != -1; )
                data.write(chunk, 0, read);
            // CRLF is normalised to LF so that sha256Hex of this text matches the sha256sum of the
            // file printf writes from it.
            return new String(data.toByteArray(), StandardCharsets.UTF_8).replace("\r\n", "\n");
        }
    }

    public static void writeAdbPacket(OutputStream output, String command, int arg0, int arg1,
            byte[] data) throws IOException {
        // Uses the same sum as readAdbPayload; for "host::\0" it is 104+111+115+116+58+58+0 = 562.
        int checksum = 0;
        for (byte item : data)
            checksum += item & 255;
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        int code = fourCc(command);
        header.putInt(code).putInt(arg0).putInt(arg1).putInt(data.length)
                .putInt(checksum).putInt(~code);
        output.write(header.array());
        output.write(data);
        output.flush();
    }

    public static String runAdbCommand(String command) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 7777), 2500);
            socket.setSoTimeout(8000);
            DataInputStream input = new DataInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();
            // Announces protocol version 0x01000000 and a maximum payload of 4096 bytes; the
            // reply's payload is read only to verify its checksum.
            writeAdbPacket(output, "CNXN", 0x01000000, 4096, "host::\0".getBytes("UTF-8"));
            int[] header = readAdbHeader(input);
            readAdbPayload(input, header);
            if (header[0] == fourCc("AUTH"))
                throw new IOException("ADB требует авторизацию; автоматический вход не поддержан");
            if (header[0] != fourCc("CNXN"))
                throw new IOException("ADB не подтвердил подключение");
            // Local stream id 1. Each WRTE is acknowledged with OKAY carrying the peer's id from
            // header[1], because the daemon waits for that before sending more.
            writeAdbPacket(output, "OPEN", 1, 0, (command + "\0").getBytes("UTF-8"));
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // Reads at most 256 packets, with each read limited by the 8-second socket timeout.
            // Bare OKAY packets are skipped, and on CLSE the gathered text is returned after
            // closing the stream in reply.
            for (int i = 0; i < 256; i++) {
                header = readAdbHeader(input);
                byte[] data = readAdbPayload(input, header);
                if (header[0] == fourCc("WRTE")) {
                    answer.write(data);
                    writeAdbPacket(output, "OKAY", 1, header[1], new byte[0]);
                } else if (header[0] == fourCc("CLSE")) {
                    writeAdbPacket(output, "CLSE", 1, header[1], new byte[0]);
                    return answer.toString("UTF-8");
                } else if (header[0] != fourCc("OKAY")) {
                    throw new IOException("Неожиданный ответ ADB");
                }
            }
            throw new IOException("Превышен лимит ответа ADB");
        }
    }

    public static String runShellCommand(String command) throws IOException {
        // The shell: service runs the text through the device shell and returns its combined
        // output once the stream closes.
        return runAdbCommand("shell:" + command);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
