/*
 * A daemon thread accepts one client at a time. For each, it reads CNXN and one OPEN, then sends
 * the output in WRTE packets of at most 4096 bytes, each waiting for the client's OKAY, and ends
 * with CLSE. The grants file is read back and deleted after every shell run.
 */
package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the head unit's root adbd on 127.0.0.1:7777: answers the ADB packets (CNXN,
 * OPEN, WRTE, OKAY, CLSE) and runs each shell: command with sh. The head unit's own tools
 * (getprop, am, cmd, pm, appops, restorecon, id) are shell functions that answer from the fields
 * below, and /system is a scratch folder. What pm grant and appops set grant is applied to
 * Robolectric's state for the app, as the head unit would.
 */
public final class Adbd implements AutoCloseable {
    public String model = "Geely_EX5", sdk = "30", user = "0", gear = "4", speed = "0.0";
    /** Answer CNXN with AUTH, as an adbd that wants a key does. */
    public boolean auth;
    public final File root = Files.createTempDirectory("headunit").toFile();
    public volatile int connections;
    final Application app = RuntimeEnvironment.getApplication();
    final ServerSocket server = new ServerSocket(7777, 5, InetAddress.getLoopbackAddress());

    public Adbd() throws IOException {
        new File(root, "system/etc/init").mkdirs();
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    connections++;
                    serve(new DataInputStream(client.getInputStream()), client.getOutputStream());
                } catch (IOException ignored) {
                }
            }
        }, "adbd");
        thread.setDaemon(true);
        thread.start();
    }

    public File system(String path) {
        return new File(root, "system/" + path);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    static int code(String command) {
        return ByteBuffer.wrap(command.getBytes(StandardCharsets.US_ASCII)).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    static void send(OutputStream out, String command, int arg0, int arg1, byte[] data) throws IOException {
        int sum = 0;
        for (byte b : data) sum += b & 0xff;
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(code(command)).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~code(command));
        out.write(header.array());
        out.write(data);
        out.flush();
    }

    /** Reads one packet: {command, arg0, arg1} and its payload in data[0]. */
    static int[] receive(DataInputStream in, byte[][] data) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        in.readFully(header.array());
        int[] fields = {header.getInt(), header.getInt(), header.getInt(), header.getInt(), header.getInt(), header.getInt()};
        if (fields[5] != ~fields[0]) throw new IOException("bad magic");
        data[0] = new byte[fields[3]];
        in.readFully(data[0]);
        return fields;
    }

    /**
     * Only one stream is served per connection and the local id is always 7, whereas a real adbd
     * multiplexes many streams over one connection.
     */
    void serve(DataInputStream in, OutputStream out) throws IOException {
        byte[][] data = new byte[1][];
        if (receive(in, data)[0] != code("CNXN")) return;
        if (auth) {
            send(out, "AUTH", 1, 0, new byte[20]);
            return;
        }
        send(out, "CNXN", 0x01000000, 4096, "device::ro.product.model=stand-in;\0".getBytes(StandardCharsets.UTF_8));
        int[] open = receive(in, data);
        if (open[0] != code("OPEN")) return;
        String service = new String(data[0], StandardCharsets.UTF_8).replace("\0", "");
        send(out, "OKAY", 7, open[1], new byte[0]);
        // Any service other than shell: gets only this text back, whereas a real adbd runs the
        // named service, such as remount:.
        byte[] output = service.startsWith("shell:") ? shell(service.substring(6))
                : "remount succeeded\n".getBytes(StandardCharsets.UTF_8);
        for (int at = 0; at < output.length; at += 4096) {
            send(out, "WRTE", 7, open[1], Arrays.copyOfRange(output, at, Math.min(output.length, at + 4096)));
            if (receive(in, data)[0] != code("OKAY")) return;
        }
        send(out, "CLSE", 7, open[1], new byte[0]);
        receive(in, data);
    }

    /** Points /system outside single quotes (the files' own text stays) at the scratch folder. */
    String mapSystem(String command) {
        String[] parts = command.replace("'\\''", "\0").split("'", -1);
        for (int i = 0; i < parts.length; i += 2) parts[i] = parts[i].replace("/system/", root + "/system/");
        return String.join("'", parts).replace("\0", "'\\''");
    }

    byte[] shell(String command) throws IOException {
        File grants = new File(root, "grants");
        String tools = "id() { echo 0; }; getprop() { case \"$1\" in ro.product.model) echo '" + model
                + "';; ro.build.version.sdk) echo " + sdk + ";; esac; }; am() { echo " + user + "; }; "
                + "cmd() { case \"$3\" in 11400400) echo 'int32Values: [" + gear + "]';; "
                + "11600207) echo 'floatValues: [" + speed + "]';; esac; }; "
                + "pm() { echo \"pm $*\" >> '" + grants + "'; }; appops() { echo \"appops $*\" >> '" + grants + "'; }; "
                + "restorecon() { :; }; ";
        Process sh = new ProcessBuilder("sh", "-c", tools + mapSystem(command))
                .redirectErrorStream(true).start();
        byte[] output = sh.getInputStream().readAllBytes();
        try {
            sh.waitFor();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (grants.exists()) {
            for (String line : Files.readAllLines(grants.toPath())) {
                String[] words = line.split(" ");
                if (line.startsWith("pm grant ") && words[words.length - 2].equals(app.getPackageName()))
                    shadowOf(app).grantPermissions(words[words.length - 1]);
                if (line.startsWith("appops set ") && line.endsWith(" " + app.getPackageName() + " SYSTEM_ALERT_WINDOW allow"))
                    ShadowSettings.setCanDrawOverlays(true);
            }
            grants.delete();
        }
        return output;
    }
}
