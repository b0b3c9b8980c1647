/*
 * Answers an ordered DUMP_LOG broadcast with a text report built from the tails of up to three
 * logs: the internal old log, the internal current log and the external log. The external log is
 * included only when an external files directory is available. The report is returned as result
 * data with code 0.
 */
package ru.obnotec.split;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public final class DiagnosticReceiver extends BroadcastReceiver {
    /**
     * Writes a header naming the file and its parent directory, then at most maximumBytes from the
     * end of the file, decoded as UTF-8. A missing file adds "No log file", and a read failure
     * adds the exception text instead of throwing.
     */
    public static void appendLogTail(
            StringBuilder output, File file, int maximumBytes) {
        output.append("--- ").append(file.getName()).append(" (")
                .append(file.getParentFile().getName()).append(") ---\n");
        if (!file.exists()) {
            output.append("No log file\n");
            return;
        }
        try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
            // Example: with a 50000-byte file and a limit of 8192, reading starts at 41808; a file
            // shorter than the limit is read whole from offset 0.
            long start = Math.max(0, source.length() - maximumBytes);
            source.seek(start);
            byte[] data = new byte[(int) (source.length() - start)];
            source.readFully(data);
            String text = new String(data, StandardCharsets.UTF_8);
            // When reading from the middle of the file, drop the partial first line.
            int firstLine = text.indexOf('\n');
            // A slice that starts mid-file but holds no newline is kept whole, because nothing
            // marks where the partial line ends.
            output.append(start > 0 && firstLine >= 0
                    ? text.substring(firstLine + 1) : text).append('\n');
        } catch (Exception exception) {
            output.append(exception).append('\n');
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!"ru.obnotec.split.DUMP_LOG".equals(intent.getAction())) return;
        StringBuilder output = new StringBuilder("Split application log\n");
        // The limits are 8 KiB for the old log, 32 KiB for the current log and 16 KiB for the
        // external copy.
        appendLogTail(output,
                new File(context.getFilesDir(), "split.old.log"), 8192);
        appendLogTail(output,
                new File(context.getFilesDir(), "split.log"), 32768);
        File external = context.getExternalFilesDir(null);
        if (external != null) {
            appendLogTail(output, new File(external, "split.log"), 16384);
        }
        setResultCode(0);
        setResultData(output.toString());
    }
}
