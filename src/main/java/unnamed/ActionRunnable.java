/*
 * Runs one of four jobs chosen by mode, with context and payload cast to the types that job
 * expects. Mode 0 taps the centre of a Rect through the accessibility service. Mode 1 runs the
 * split setup, then posts a mode 2 instance to the activity's UI thread, which shows the result in
 * a dialog. Any other mode serves one connected helper socket client, answering each text line
 * with one reply line. A context or payload of the wrong type for the chosen mode makes run throw
 * ClassCastException.
 */
package unnamed;

import android.accessibilityservice.GestureDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.LocalSocket;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import ru.obnotec.split.SplitService;
import ru.obnotec.split.helper.Helper;

// действия, выбираемые по номеру
public final class ActionRunnable implements Runnable
{

    public final Object context;
    public final Object payload;
    public final int mode; // для типов Runnable

    public ActionRunnable(Object context, Object payload, int mode)
    {
        this.mode = mode;
        this.context = context;
        this.payload = payload;
    }

    @Override
    public final void run()
    {
        switch (mode)
        {
            case 0:
            {
                SplitService service = (SplitService) context;
                Rect bounds = (Rect) payload;
                // The tap lands at the rectangle's centre, e.g. Rect(100, 200, 300, 400) gives
                // (200, 300).
                float x = bounds.centerX(), y = bounds.centerY();
                if (service.keyboardShown)
                {
                    Path p = new Path();
                    p.moveTo(x, y);
                    long delay = 150L;
                    // Pushes lastEventTime 550 ms ahead, so TouchHandler ignores touches that
                    // arrive before then, which covers this dispatched 50 ms stroke.
                    service.lastEventTime = SystemClock.uptimeMillis() + delay + 400;
                    service.dispatchGesture(
                            new GestureDescription.Builder()
                                    .addStroke(new GestureDescription.StrokeDescription(p, 0, 50))
                                    .build(),
                            null, null);
                }
                break;
            }
            case 1:
            {
                Activity activity = (Activity) payload;
                String message;
                try
                {
                    // On success or failure a message is built for the user, with the exception
                    // text appended on failure.
                    AdbSplitInstaller.installSplit((Context) context);
                    message = "Автозапуск и разрешения настроены. При первой установке перезагрузите ГУ, затем выберите приложения в разделе «Профили».";
                }
                catch (Exception e)
                {
                    message = "Не удалось завершить настройку. " + e.getMessage();
                    SplitLog.logWarning((Context) context, "Split setup", e);
                }
                finally
                {
                    // The flag is cleared under the AdbSplitInstaller class lock whether setup
                    // succeeded or threw.
                    synchronized (AdbSplitInstaller.class)
                    {
                        AdbSplitInstaller.signatureCheckDone = false;
                    }
                }
                // The dialog has to be built on the UI thread, so the message is handed over as a
                // mode 2 runnable.
                activity.runOnUiThread(new ActionRunnable(activity, message, 2));
                break;
            }
            case 2:
            {
                Activity activity = (Activity) context;
                String message = (String) payload;
                // A finishing or destroyed activity can no longer host the dialog, so the message
                // is dropped.
                if (activity.isFinishing() || activity.isDestroyed()) break;
                new AlertDialog.Builder(activity)
                        .setTitle("Настройка Split")
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
                break;
            }
            default:
            {
                Helper helper = (Helper) context;
                LocalSocket client = (LocalSocket) payload;
                // The try-with-resources closes the client socket however the session ends,
                // including after a rejected uid.
                try (LocalSocket managed = client)
                {
                    int uid = managed.getPeerCredentials().getUid(); // допускаются только своё приложение, root и shell
                    OutputStream out = managed.getOutputStream();
                    // The uid modulo 100000 is compared with helper.appId, so this app running
                    // under another user still passes; e.g. uid 1010123 reduces to 10123.
                    if (uid % 100000 != helper.appId && uid != Process.ROOT_UID && uid != Process.SHELL_UID)
                    {
                        Log.w("Ex5EmiSplitHelper", "rejected uid " + uid);
                        out.write("err denied\n".getBytes(StandardCharsets.UTF_8));
                    }
                    else
                    {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(managed.getInputStream(), StandardCharsets.UTF_8));
                        // Commands are served until the peer closes its side and readLine returns
                        // null.
                        for (String line; (line = in.readLine()) != null; )
                        {
                            String reply;
                            try
                            {
                                // Each line is trimmed and split on runs of whitespace, so "
                                // state   12 " becomes the arguments state and 12.
                                reply = helper.runCommand(line.trim().split("\\s+"));
                            }
                            catch (Throwable e)
                            {
                                // The cause is reported when there is one, which unwraps wrapper
                                // exceptions; the reply is err followed by that exception's simple
                                // class name and message.
                                Throwable cause = e.getCause() != null ? e.getCause() : e;
                                reply = "err " + cause.getClass().getSimpleName() + ": " + cause.getMessage();
                                Log.w("Ex5EmiSplitHelper", "command failed: " + line, cause);
                            }
                            // Flushing after every reply lets the client read each answer before
                            // it sends its next line.
                            out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                            out.flush();
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.w("Ex5EmiSplitHelper", "client error", e);
                }
            }
        }
    }
}
