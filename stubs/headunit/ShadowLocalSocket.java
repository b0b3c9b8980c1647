package headunit;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for android.net.LocalSocket, which Robolectric cannot connect: joins the helper's
 * abstract socket name to the stand-in head unit's daemon, and refuses, as a missing daemon
 * does, while the unit is off. Each line written is answered with one reply line to read. As on
 * Android, connect takes a descriptor that only close gives back; open counts those held.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    public static int open;
    boolean held;
    HeadUnit daemon;
    final ByteArrayOutputStream line = new ByteArrayOutputStream();
    byte[] reply = new byte[0];
    int read;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // Reconnecting is allowed here; Android throws an IOException when already connected.
        if (!held) open++;
        held = true;
        daemon = HeadUnit.daemon(endpoint.getName());
    }

    /**
     * Timeout ignored here, unlike Android, which sets read and write timeouts.
     */
    @Implementation
    protected void setSoTimeout(int milliseconds) {
    }

    @Implementation
    protected void close() {
        if (held) open--;
        held = false;
        daemon = null;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        connected();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                connected();
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                String answer = daemon.answer(line.toString(StandardCharsets.UTF_8)) + "\n";
                line.reset();
                reply = answer.getBytes(StandardCharsets.UTF_8);
                read = 0;
            }
        };
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        connected();
        return new InputStream() {
            @Override
            public int read() {
                // Gives -1 once the reply is read, where a real socket blocks for more.
                return read < reply.length ? reply[read++] & 0xff : -1;
            }

            @Override
            public int available() {
                return reply.length - read;
            }
        };
    }

    void connected() throws IOException {
        if (daemon == null) throw new IOException("socket not connected");
    }
}
