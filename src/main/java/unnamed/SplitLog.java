/*
 * Writes each message to the Android log under one fixed tag and appends it, with timestamp and
 * level letter, to split.log in the app's files directory; an exception adds its stack trace.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class SplitLog {
    public static final SimpleDateFormat timeFormat =
            new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public static void logInfo(Context context, String message) {
        Log.i("ObnoTecSplit", message);
        appendToFile(context, "I", message, null);
    }

    public static void logWarning(Context context, String message, Exception exception) {
        Log.w("ObnoTecSplit", message, exception);
        appendToFile(context, "W", message, exception);
    }

    /**
     * Synchronized so lines don't interleave and the shared SimpleDateFormat, which is not
     * thread-safe, is used one call at a time. Past 512 KiB the log is renamed to split.old.log,
     * and once renamed, writing starts a new file; write failures are swallowed.
     */
    public static synchronized void appendToFile(Context context, String level,
            String message, Exception exception) {
        File directory = context.getFilesDir();
        if (directory == null) {
            return;
        }
        File log = new File(directory, "split.log");
        if (log.length() > 512 * 1024) {
            log.renameTo(new File(directory, "split.old.log"));
        }
        try (PrintWriter writer = new PrintWriter(new FileWriter(log, true))) {
            writer.println(timeFormat.format(new Date()) + " " + level + " " + message);
            if (exception != null) {
                exception.printStackTrace(writer);
            }
        } catch (Exception ignored) {
        }
    }
}
