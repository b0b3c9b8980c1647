/*
 * Talks to a helper process over a local socket in the abstract namespace, with one text line per
 * command and one line per reply. Each command method formats its line, sends it through
 * sendCommand and turns a reply starting with "ok" into a boolean, a task id or three numbers. The
 * socket is opened on first use, kept between calls and dropped after any failure, so the next
 * attempt reconnects. The command methods are synchronized on the client, so requests made through
 * them do not interleave their replies.
 */
package unnamed;

import android.graphics.Rect;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import ru.obnotec.split.SplitService;

// === helper-протокол (IPC к помощнику через абстрактный локальный сокет) ===========

public final class HelperClient {

    /** Команда mode; true, если помощник ответил «ok». */
    public synchronized boolean setMode(int taskId, int mode, boolean toTop) {
        // Example: task 12, mode 3 and toTop true send "mode 12 3 true".
        String r = sendCommand("mode " + taskId + ' ' + mode + ' ' + toTop);
        return "ok".equals(r);
    }

    /** Лёгкий ping — проверка, что помощник отвечает. */
    public synchronized boolean ping() {
        // Only a reply of exactly "ok" counts; "ok" followed by more text does not.
        return "ok".equals(sendCommand("ping"));
    }

    /**
     * socket, reader and writer are set together by connect and cleared together after a failure;
     * a null socket means the next command connects first.
     */
    public LocalSocket socket;
    public BufferedReader reader;
    public OutputStream writer;

    public void connect() throws IOException {
        LocalSocket s = new LocalSocket();
        try {
            s.connect(new LocalSocketAddress("obnotec_split", LocalSocketAddress.Namespace.ABSTRACT));
            // Replies must arrive within 1500 ms, otherwise readLine throws and that attempt
            // counts as failed.
            s.setSoTimeout(1500);
        } catch (IOException e) {
            // The half-opened socket is closed before the error is rethrown, so it does not leak.
            s.close();
            throw e;
        }
        socket = s;
        reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        writer = s.getOutputStream();
    }

    /** Шлёт строку-команду и возвращает строку ответа; две попытки с переподключением, иначе null. */
    public String sendCommand(String command) {
        // With two attempts, a stale connection left by an earlier call can fail the first try
        // while the second runs on a fresh connection.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                if (socket == null) connect();
                writer.write((command + '\n').getBytes(StandardCharsets.UTF_8));
                writer.flush();
                String line = reader.readLine();
                // A null line means the helper closed the stream, and it is handled like a
                // transport error: reset, then retry.
                if (line != null) {
                    // Replies not starting with "ok" are still returned, and they are also logged
                    // as warnings while the service exists.
                    if (!line.startsWith("ok") && SplitService.instance != null)
                        SplitLog.logWarning(SplitService.instance, "helper " + command + " => " + line, null);
                    return line;
                }
            } catch (IOException e) {
                // Transport errors are logged only while a service instance exists; the connection
                // is reset in either case.
                if (SplitService.instance != null)
                    SplitLog.logWarning(SplitService.instance, "helper transport failed: " + command, e);
            }
            // соединение закрыто или сломано — сбрасываем, следующая попытка подключится заново
            synchronized (this) {
                // Errors on close are ignored because the socket is discarded anyway.
                try { if (socket != null) socket.close(); } catch (IOException ignored) {}
                socket = null;
                reader = null;
                writer = null;
            }
        }
        // Reached only after both attempts failed; every caller treats null as failure.
        return null;
    }

    /** Задаёт границы задачи taskId. */
    public synchronized boolean resizeTask(int taskId, Rect bounds) {
        // Example: task 7 with bounds (0, 0, 960, 720) sends "resize 7 0 0 960 720".
        return "ok".equals(sendCommand(
                "resize " + taskId + ' ' + bounds.left + ' ' + bounds.top + ' ' + bounds.right + ' ' + bounds.bottom));
    }

    /** Команда task; возвращает id задачи из ответа «ok &lt;id&gt;», либо -1. */
    public synchronized int findTask(String taskMatch) {
        String reply = sendCommand("task " + taskMatch);
        if (reply == null || !reply.startsWith("ok ")) return -1;
        // For "ok 42", the text after the first three characters is trimmed and parses to 42; text
        // that is not a number also yields -1.
        try { return Integer.parseInt(reply.substring(3).trim()); } catch (NumberFormatException e) { return -1; }
    }

    /** Команда focus; отрицательный id игнорируется. */
    public synchronized void focusWindow(int windowId) {
        // A negative id sends nothing, so no reply is awaited.
        if (windowId >= 0) sendCommand("focus " + windowId);
    }

    /** Команда remove для задачи taskId. */
    public synchronized boolean removeTask(int taskId) {
        return "ok".equals(sendCommand("remove " + taskId));
    }

    /** Команда query; возвращает три числа из ответа, либо null. */
    public synchronized int[] query(String leftPackage, String rightPackage) {
        String r = sendCommand("query " + leftPackage + ' ' + rightPackage);
        if (r == null || !r.startsWith("ok ")) return null;
        try {
            // For "ok 5 7 9" the parts after "ok" give {5, 7, 9}; too few parts or non-numbers
            // throw, and the catch returns null. Extra parts are ignored.
            String[] p = r.split(" ");
            return new int[]{Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])};
        } catch (RuntimeException e) { return null; }
    }
}
