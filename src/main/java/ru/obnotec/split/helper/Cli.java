package ru.obnotec.split.helper;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Sends all arguments joined by spaces as one line to the abstract socket "obnotec_split", then
 * prints the first reply line.
 */
public final class Cli {
    public static void main(String[] arguments) throws IOException {
        try (LocalSocket socket = new LocalSocket()) {
            socket.connect(new LocalSocketAddress(
                    "obnotec_split", LocalSocketAddress.Namespace.ABSTRACT));
            // An unresponsive server raises an IOException after two seconds instead of blocking.
            socket.setSoTimeout(2000);
            socket.getOutputStream().write(
                    (String.join(" ", arguments) + "\n")
                            .getBytes(StandardCharsets.UTF_8));
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.UTF_8));
            // Prints "null" if the server closes without sending a line.
            System.out.println(reader.readLine());
        }
    }
}
