/*
 * Runs as a privileged helper process that reaches Android's activity-task and activity manager
 * services through reflection and answers text commands over a local socket named obnotec_split.
 * The constructor resolves the service proxies and method handles once and looks up the companion
 * package's uid. It refuses to start unless that package is signed by a single certificate whose
 * SHA-256 matches the stored digest. serve then accepts clients forever and hands each socket,
 * with this helper, to its own ActionRunnable thread. The pair commands create, adjust or release
 * the shared SplitRootOrganizer instance that owns the two split root tasks, and resize and focus
 * route owned roots through it.
 */
package ru.obnotec.split.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.LocalServerSocket;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.ActionRunnable;
import unnamed.AdbSplitInstaller;
import unnamed.SplitRootOrganizer;

public final class Helper {
    /**
     * Method handles are resolved once in the constructor against the hidden service interfaces.
     * forceStopPackageMethod is invoked on activityManager; every other handle is invoked on
     * activityTaskManager.
     */
    public final Method resizeTaskMethod, getTaskBoundsMethod, removeTaskMethod, setTaskWindowingModeMethod,
            getTasksMethod, setFocusedTaskMethod, forceStopPackageMethod;
    /**
     * Binder proxies obtained from ServiceManager and wrapped by the matching Stub.asInterface;
     * every command reuses them.
     */
    public final Object activityTaskManager, activityManager;
    /**
     * The companion app's uid reduced to its app id; here it only appears in the startup log line.
     */
    public final int appId;

    /**
     * Lowercase hex SHA-256 of the companion app's signing certificate, compared with the
     * 64-character string the constructor builds.
     */
    private static final String AUTHOR_SHA256 = "35fd2e1554e29bf695c7e4befdec910818a8ddf093ef0bbb9adb92e06e6a20a9";

    /**
     * Any failure in construction or serving is logged and ends the process with status 1; serve
     * never returns normally, so this is the only way main finishes.
     */
    public static void main(final String... ignored) {
        try {
            new Helper().serve();
        } catch (final Throwable error) {
            Log.e("Ex5EmiSplitHelper", "helper failed", error);
            System.err.println("helper failed: " + error);
            System.exit(1);
        }
    }

    /**
     * Resolves everything up front, so a missing hidden API or an unverified companion app fails
     * at startup rather than inside a later command. Each checked reflection exception is rethrown
     * unchanged through sneakyThrow.
     */
    public Helper() {
        try {
            // ServiceManager is a hidden class, so it is reached reflectively; getService returns
            // the raw binder registered under the given name.
            var serviceManagerClass = Class.forName("android.os.ServiceManager");
            var atmBinder = (IBinder) serviceManagerClass.getMethod("getService", String.class)
                    .invoke(null, "activity_task");
            var atmStubClass = Class.forName("android.app.IActivityTaskManager$Stub");

            activityTaskManager = atmStubClass.getMethod("asInterface", IBinder.class)
                    .invoke(null, atmBinder);

            // getMethod needs exact parameter types, so a platform whose signatures differ raises
            // NoSuchMethodException here and aborts startup.
            var atmClass = Class.forName("android.app.IActivityTaskManager");
            resizeTaskMethod = atmClass.getMethod("resizeTask", int.class, Rect.class, int.class);
            getTaskBoundsMethod = atmClass.getMethod("getTaskBounds", int.class);
            removeTaskMethod = atmClass.getMethod("removeTask", int.class);
            setFocusedTaskMethod = atmClass.getMethod("setFocusedTask", int.class);
            getTasksMethod = atmClass.getMethod("getTasks", int.class);
            setTaskWindowingModeMethod = atmClass.getMethod("setTaskWindowingMode", int.class, int.class, boolean.class);

            var amBinder = (IBinder) serviceManagerClass.getMethod("getService", String.class)
                    .invoke(null, Context.ACTIVITY_SERVICE);
            activityManager = Class.forName("android.app.IActivityManager$Stub")
                    .getMethod("asInterface", IBinder.class).invoke(null, amBinder);
            var amClass = Class.forName("android.app.IActivityManager");
            forceStopPackageMethod = amClass.getMethod("forceStopPackage", String.class, int.class);

            // ActivityThread.getPackageManager returns the package manager proxy, whose
            // getPackageUid takes a package name, flags and a user id.
            var packageManager = Class.forName("android.app.ActivityThread")
                    .getMethod("getPackageManager").invoke(null);
            // Candidate users are tried in the order getUserIds gives; the first non-negative uid
            // ends the loop.
            var userIds = getUserIds();
            int uid = -1;
            for (final var userId : userIds) {
                uid = (Integer) packageManager.getClass().getMethod("getPackageUid", String.class, int.class, int.class)
                        .invoke(packageManager, "ru.obnotec.split", 0, userId);
                if (uid >= 0)
                    break;
            }
            // A negative uid after the loop means the package was found for none of the candidate
            // users.
            if (uid < 0)
                throw new IllegalStateException("ru.obnotec.split is not installed");
            // App id is the uid without the per-user part.
            appId = uid % 100000;

            // Only proceed when the companion app is signed with the expected key.
            packageManager = Class.forName("android.app.ActivityThread")
                    .getMethod("getPackageManager").invoke(null);
            // Uses the same user order as the uid lookup; the first user whose getPackageInfo
            // result is non-null supplies the signing data.
            userIds = getUserIds();
            PackageInfo packageInfo = null;
            for (final var userId : userIds) {
                final var pi = packageManager.getClass()
                        .getMethod("getPackageInfo", String.class, int.class, int.class)
                        .invoke(packageManager, "ru.obnotec.split", PackageManager.GET_SIGNING_CERTIFICATES, userId);
                if (pi == null)
                    continue;
                packageInfo = (PackageInfo) pi;
                break;
            }
            // Stays false unless every check below passes, so an absent PackageInfo, a null signer
            // array or a signer count other than one all end in SecurityException.
            boolean signed = false;
            if (packageInfo != null) {
                final var signatures = packageInfo.signingInfo.getApkContentsSigners();
                // Exactly one signer is required, so an APK with several signers is rejected even
                // if one of them would match.
                if (signatures != null && signatures.length == 1) {
                    final var digest = MessageDigest.getInstance("SHA-256")
                            .digest(signatures[0].toByteArray());
                    // Each byte becomes two lowercase hex digits, and a 32-byte digest gives 64
                    // characters. %02x formats a Byte as unsigned, so -1 becomes ff and the string
                    // stays comparable with AUTHOR_SHA256.
                    var builder = new StringBuilder();
                    for (final var b : digest)
                        builder.append(String.format("%02x", b));
                    signed = builder.toString().equals(AUTHOR_SHA256);
                }
            }
            if (!signed)
                throw new SecurityException("ru.obnotec.split is not signed with the author's key");
        } catch (final Throwable error) {
            // sneakyThrow lets checked exceptions leave a constructor that declares none. Writing
            // throw before it tells the compiler this path ends, which keeps the final fields
            // definitely assigned.
            throw sneakyThrow(error);
        }
    }

    /**
     * Candidate user ids are the current foreground user, then 10, then 0. If getCurrentUser
     * cannot be invoked, the first entry stays 0. Duplicates can occur, for example [0, 10, 0] on
     * the primary user, and they only repeat a lookup.
     */
    public static int[] getUserIds() {
        int userId = 0;
        try {
            userId = (Integer) Class.forName("android.app.ActivityManager")
                    .getMethod("getCurrentUser").invoke(null);
        } catch (final Exception ignored) {
        }
        return new int[]{userId, 10, 0};
    }

    /**
     * Binds an abstract-namespace local socket and accepts forever. Each connection gets its own
     * daemon thread, so a slow client never holds up accept.
     */
    public final void serve() {
        try {
            var socket = new LocalServerSocket("obnotec_split");
            Log.i("Ex5EmiSplitHelper", "listening, app id " + appId + ", uid " + Process.myUid());
            // The plain stdout line tells whoever launched the process that the socket is bound.
            System.out.println("listening");
            while (true) {
                var client = socket.accept();
                var thread = new Thread(new ActionRunnable(this, client, 3), "client");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (final Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Dispatches on args[0], and every reply starts with ok or err; an unrecognised name falls
     * through to err unknown command. Missing arguments raise ArrayIndexOutOfBoundsException and
     * bad numbers raise NumberFormatException. These propagate to the caller, as the declared
     * reflection exceptions do.
     */
    public final String runCommand(final String[] args)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            InterruptedException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        switch (args[0]) {
            case "version":
                return "ok 1.67";
            case "task": {
                // The argument is package or package/activity. The limit of 2 keeps any later
                // slash in the class part, so com.a/com.a.Main gives package com.a and class
                // com.a.Main.
                var parts = args[1].split("/", 2);
                var packageName = parts[0];
                var activityClassName = parts.length == 2 ? parts[1] : null;
                // Asks for at most 50 tasks; the first match in the returned order wins.
                var tasks = (List<?>) getTasksMethod.invoke(activityTaskManager, 50);
                for (final var task : tasks) {
                    var taskClass = task.getClass();
                    var baseActivity = (ComponentName) taskClass.getField("baseActivity").get(task);
                    var topActivity = (ComponentName) taskClass.getField("topActivity").get(task);
                    // A package-only lookup accepts the package on either the base or the top
                    // activity. With a class name, only the base activity is checked, and both its
                    // package and its class must match.
                    if (activityClassName == null) {
                        if ((baseActivity != null && packageName.equals(baseActivity.getPackageName()))
                                || (topActivity != null && packageName.equals(topActivity.getPackageName())))
                            return "ok " + taskClass.getField("taskId").getInt(task);
                    } else {
                        if (baseActivity != null && packageName.equals(baseActivity.getPackageName())
                                && activityClassName.equals(baseActivity.getClassName()))
                            return "ok " + taskClass.getField("taskId").getInt(task);
                    }
                }
                return "err no task";
            }
            // Replies with the first, second and backdrop task ids, and each is -1 when nothing
            // matched.
            case "query":
                var pairResult = getCustomSplitPairs(args[1], args[2]);
                return "ok " + pairResult[0] + " " + pairResult[1] + " " + pairResult[2];
            case "remove":
                removeTaskMethod.invoke(activityTaskManager, Integer.parseInt(args[1]));
                return "ok";
            case "state":
                // bounds is the Rect's toString form; mode is -1 when the task is not among the
                // first 50 listed.
                return "ok bounds=" + getTaskBoundsMethod.invoke(activityTaskManager, Integer.parseInt(args[1]))
                        + " mode=" + getTaskWindowingMode(Integer.parseInt(args[1]));
            case "resize": {
                // Roots owned by the current organizer are resized with a window-container
                // transaction, so the organizer's recorded bounds change with them. Any other task
                // goes through resizeTask.
                var resizeTaskId = Integer.parseInt(args[1]);
                var bounds = new Rect(Integer.parseInt(args[2]), Integer.parseInt(args[3]),
                        Integer.parseInt(args[4]), Integer.parseInt(args[5]));
                var ownedRoot = false;
                // Holding the class lock keeps the pair command, which replaces instance under the
                // same lock, from swapping the organizer while this transaction is built and
                // applied.
                synchronized (SplitRootOrganizer.class) {
                    var organizer = SplitRootOrganizer.instance;
                    if (organizer != null && organizer.rootTasks.containsKey(resizeTaskId)) {
                        Object transaction = organizer.windowContainerTransactionClass.getConstructor().newInstance();
                        synchronized (organizer.lock) {
                            // A copy is recorded under organizer.lock, so the organizer's entry
                            // does not share the Rect object passed to setBounds and compared
                            // below.
                            organizer.rootBounds.put(resizeTaskId, new Rect(bounds));
                            organizer.windowContainerTransactionClass.getMethod(
                                    "setBounds",
                                    organizer.windowContainerTokenClass,
                                    Rect.class
                            ).invoke(transaction, organizer.getTaskToken(resizeTaskId), bounds);
                        }
                        organizer.applyTransactionAndWait(transaction);
                        ownedRoot = true;
                    }
                }
                // An owned root gets no resizeTask call, so its reported result is simply TRUE.
                Object result = ownedRoot ? Boolean.TRUE
                        : resizeTaskMethod.invoke(activityTaskManager, resizeTaskId, bounds, 2);
                // Bounds are read back and re-read once after 80 ms if they differ, so a change
                // that lands slightly late still counts. A mismatch after the retry reports the
                // returned, actual and requested values.
                var actual = (Rect) getTaskBoundsMethod.invoke(activityTaskManager, resizeTaskId);
                if (!bounds.equals(actual)) {
                    Thread.sleep(80L);
                    actual = (Rect) getTaskBoundsMethod.invoke(activityTaskManager, resizeTaskId);
                }
                if (bounds.equals(actual))
                    return "ok";
                return "err resize task=" + resizeTaskId + " returned=" + result + " actual=" + actual
                        + " requested=" + bounds;
            }
            // Exactly 11 tokens are required: the name, the primary id with its rectangle starting
            // at index 2, and the secondary id with its rectangle starting at index 7.
            case "resizepair": {
                if (args.length != 11)
                    return "err resizepair arguments";
                var primary = Integer.parseInt(args[1]);
                var primaryBounds = AdbSplitInstaller.parseRect(args, 2);
                var secondary = Integer.parseInt(args[6]);
                var secondaryBounds = AdbSplitInstaller.parseRect(args, 7);
                var ownedRoot = false;
                synchronized (SplitRootOrganizer.class) {
                    var organizer = SplitRootOrganizer.instance;
                    // Acts only when a live, unreleased organizer holds exactly this primary and
                    // secondary pair in this order. Otherwise nothing changes and the reply is err
                    // pair not owned.
                    if (organizer != null
                            && !organizer.released
                            && organizer.primaryTaskId == primary
                            && organizer.secondaryTaskId == secondary) {
                        // Empty bounds throw instead of returning an err line, so this error
                        // reaches the caller as an exception.
                        if (primaryBounds.isEmpty() || secondaryBounds.isEmpty())
                            throw new IllegalArgumentException("empty pair bounds");
                        var transaction = organizer.windowContainerTransactionClass.getConstructor().newInstance();
                        // Both roots are set in one transaction, so a single apply changes them
                        // together.
                        synchronized (organizer.lock) {
                            organizer.rootBounds.put(primary, new Rect(primaryBounds));
                            organizer.rootBounds.put(secondary, new Rect(secondaryBounds));
                            organizer.windowContainerTransactionClass.getMethod(
                                    "setBounds",
                                    organizer.windowContainerTokenClass,
                                    Rect.class
                            ).invoke(transaction, organizer.getTaskToken(primary), primaryBounds);
                            organizer.windowContainerTransactionClass.getMethod(
                                    "setBounds",
                                    organizer.windowContainerTokenClass,
                                    Rect.class
                            ).invoke(transaction, organizer.getTaskToken(secondary), secondaryBounds);
                        }
                        organizer.applyTransactionAndWait(transaction);
                        ownedRoot = true;
                    }
                }
                return ownedRoot ? "ok" : "err pair not owned";
            }
            // args[1] is the task and args[2] the target windowing mode. The optional args[3] is
            // forwarded as the boolean argument of setTaskWindowingMode and defaults to true. For
            // mode 1 the task first goes through SplitRootOrganizer.restoreTask.
            case "mode": {
                var mode = Integer.parseInt(args[2]);
                if (mode == 1)
                    SplitRootOrganizer.restoreTask(activityTaskManager, Integer.parseInt(args[1]));
                var moved = args.length >= 4 ? Boolean.parseBoolean(args[3]) : true;
                Object result = setTaskWindowingModeMethod.invoke(
                        activityTaskManager,
                        Integer.parseInt(args[1]),
                        mode,
                        moved
                );
                // Checked the same way as resize, with a single re-read after 80 ms.
                int actual = getTaskWindowingMode(Integer.parseInt(args[1]));
                if (actual != mode) {
                    Thread.sleep(80L);
                    actual = getTaskWindowingMode(Integer.parseInt(args[1]));
                }
                // A read of -1 means the task was not listed, so a TRUE result from the call is
                // accepted instead. For example, actual -1 with result true gives ok, while actual
                // 5 with requested 1 gives err.
                if (actual == mode || (actual < 0 && Boolean.TRUE.equals(result))) {
                    return "ok";
                }
                return "err mode task=" + Integer.parseInt(args[1]) + " returned=" + result + " actual=" + actual
                        + " requested=" + mode;
            }
            // Diagnostic snapshot of the organizer. stableForMs is clamped at zero: a hideDeadline
            // 400 ms ahead prints 400, and one already past prints 0.
            case "pairdebug": {
                var organizer = SplitRootOrganizer.instance;
                if (organizer == null)
                    return "ok none";
                return "ok roots=" + organizer.getTaskIdFor(organizer.primaryTaskId) + ","
                        + organizer.getTaskIdFor(organizer.secondaryTaskId)
                        + " desired=" + organizer.rootBounds
                        + " surfaces=" + organizer.rootSurfaces.keySet()
                        + " stableForMs=" + Math.max(0,
                        organizer.hideDeadline - SystemClock.uptimeMillis())
                        + " stableFrames=" + organizer.timestamp;
            }
            // The reply is ok - when the focused package is either given package, the companion
            // app, or none at all (getFocusedPackage returns -). Any other reply names a third app
            // in front.
            case "outside": {
                var focusedPackage = getFocusedPackage();
                if (focusedPackage.equals(args[1]) || focusedPackage.equals(args[2])
                        || focusedPackage.equals("ru.obnotec.split"))
                    return "ok -";
                return "ok " + focusedPackage;
            }
            // Owned roots are raised by the organizer's transaction; other ids go to
            // setFocusedTask.
            case "focus": {
                var focusedTaskId = Integer.parseInt(args[1]);
                if (focusGeneratedRoot(focusedTaskId))
                    return "ok";
                setFocusedTaskMethod.invoke(activityTaskManager, Integer.parseInt(args[1]));
                return "ok";
            }
            // Exactly 13 tokens are required: the left id and rectangle, the right id and
            // rectangle, the task to focus and a backdrop task id. The two ids must differ, and
            // the focus id must be one of them.
            case "pair": {
                if (args.length != 13)
                    return "err pair arguments";
                var pairStart = SystemClock.uptimeMillis();
                var left = Integer.parseInt(args[1]);
                var right = Integer.parseInt(args[6]);
                var focusTaskId = Integer.parseInt(args[11]);
                var backdrop = Integer.parseInt(args[12]);
                if (left == right || (focusTaskId != left && focusTaskId != right))
                    return "err pair task ids";
                var leftBounds = AdbSplitInstaller.parseRect(args, 2);
                var rightBounds = AdbSplitInstaller.parseRect(args, 7);
                if (leftBounds.isEmpty() || rightBounds.isEmpty())
                    return "err pair bounds";
                // All three lookups use one snapshot. A missing backdrop is tolerated, but both
                // split tasks must be present.
                var beforeTasks = AdbSplitInstaller.getRunningTasks(activityTaskManager);
                var leftInfo = AdbSplitInstaller.findTaskById(beforeTasks, left);
                var rightInfo = AdbSplitInstaller.findTaskById(beforeTasks, right);
                var backdropInfo = AdbSplitInstaller.findTaskById(beforeTasks, backdrop);
                if (leftInfo == null || rightInfo == null)
                    return "err pair task missing";
                AdbSplitInstaller.sendCozyWindowMessage("splitbegin");
                SplitRootOrganizer organizer;
                // With no organizer, or one holding a different pair, every organizer is released
                // and a new one is built for this pair. The same pair only takes the new bounds.
                synchronized (SplitRootOrganizer.class) {
                    if (SplitRootOrganizer.instance == null || SplitRootOrganizer.instance.primaryTaskId != left
                            || SplitRootOrganizer.instance.secondaryTaskId != right) {
                        SplitRootOrganizer.releaseAll();
                        SplitRootOrganizer.instance = new SplitRootOrganizer(activityTaskManager, left, leftBounds, right, rightBounds);
                    } else {
                        synchronized (SplitRootOrganizer.instance.lock) {
                            SplitRootOrganizer.instance.rootBounds.put(left, new Rect(leftBounds));
                            SplitRootOrganizer.instance.rootBounds.put(right, new Rect(rightBounds));
                        }
                    }
                    organizer = SplitRootOrganizer.instance;
                }
                var controllerClass = Class.forName("android.app.IActivityTaskManager");
                var transactionClass = Class.forName("android.window.WindowContainerTransaction");
                var tokenClass = Class.forName("android.window.WindowContainerToken");
                var transaction = transactionClass.getConstructor().newInstance();
                var setBounds = transactionClass.getMethod("setBounds", tokenClass, Rect.class);
                var setWindowingMode = transactionClass.getMethod("setWindowingMode", tokenClass, int.class);
                var reorder = transactionClass.getMethod("reorder", tokenClass, boolean.class);
                var reparent = transactionClass.getMethod("reparent", tokenClass, tokenClass, boolean.class);
                var getTaskBounds = controllerClass.getMethod("getTaskBounds", int.class);
                var leftTokenInfoClass = leftInfo.getClass();
                var rightTokenInfoClass = rightInfo.getClass();
                // The token field of each task info identifies the app task to move into its root.
                var leftTask = leftTokenInfoClass.getField("token").get(leftInfo);
                var rightTask = rightTokenInfoClass.getField("token").get(rightInfo);
                var primaryRoot = organizer.getTaskToken(left);
                var secondaryRoot = organizer.getTaskToken(right);
                // Everything goes into one transaction in this order: size both roots, reparent
                // each app task into its root, give each task undefined mode and empty bounds, and
                // then reorder.
                setBounds.invoke(transaction, primaryRoot, leftBounds);
                setBounds.invoke(transaction, secondaryRoot, rightBounds);
                reparent.invoke(transaction, leftTask, primaryRoot, true);
                reparent.invoke(transaction, rightTask, secondaryRoot, true);
                // Undefined windowing mode lets the tasks inherit it from their roots.
                setWindowingMode.invoke(transaction, leftTask, 0);
                setWindowingMode.invoke(transaction, rightTask, 0);
                setBounds.invoke(transaction, leftTask, new Rect());
                setBounds.invoke(transaction, rightTask, new Rect());
                // The backdrop is reordered to the top before the two roots, so both roots end up
                // above it.
                if (backdropInfo != null) {
                    var backdropToken = backdropInfo.getClass().getField("token").get(backdropInfo);
                    reorder.invoke(transaction, backdropToken, true);
                }
                // The focused root is moved to the top last.
                reorder.invoke(transaction, focusTaskId == left ? secondaryRoot : primaryRoot, true);
                // For example, when focusTaskId equals left, the secondary root is raised first
                // and the primary root here, which leaves the primary on top.
                reorder.invoke(transaction, focusTaskId == left ? primaryRoot : secondaryRoot, true);
                var controller = controllerClass.getMethod("getWindowOrganizerController")
                        .invoke(activityTaskManager);
                // Loading this interface class here makes its absence fail before the transaction
                // is applied.
                Class.forName("android.window.IWindowOrganizerController");
                var result = organizer.applySyncTransaction(controller, transaction);
                // Waits 300 ms for the result's ready latch. If that times out, focus moves to the
                // other task and then back to the requested one with a 120 ms wait between, then
                // waits up to 650 ms more. safeFocusTaskId maps owned root ids through
                // getTaskIdFor.
                var frameApplied = result.ready.await(300L, TimeUnit.MILLISECONDS);
                if (!frameApplied) {
                    var focusedTaskId = focusTaskId == left ? right : left;
                    var setFocus = controllerClass.getMethod("setFocusedTask", int.class);
                    setFocus.invoke(activityTaskManager, safeFocusTaskId(SplitRootOrganizer.instance, focusedTaskId));
                    result.ready.await(120L, TimeUnit.MILLISECONDS);
                    setFocus.invoke(activityTaskManager, safeFocusTaskId(SplitRootOrganizer.instance, focusTaskId));
                    frameApplied = result.ready.await(650L, TimeUnit.MILLISECONDS);
                }
                if (result.error != null)
                    return "err pair frame " + result.error;
                // Without a confirmed frame, the organizer must first see its root surfaces; it is
                // then marked visible and its pending transaction is applied directly.
                if (!frameApplied) {
                    if (!organizer.waitForSurfaces())
                        return "err pair root surfaces missing";
                    organizer.visible = true;
                    organizer.applyPendingTransaction();
                }
                // Success is judged by the bounds the task manager reports for left and right,
                // which must equal the requested rectangles exactly.
                var actualLeft = (Rect) getTaskBounds.invoke(activityTaskManager, left);
                var actualRight = (Rect) getTaskBounds.invoke(activityTaskManager, right);
                if (!leftBounds.equals(actualLeft) || !rightBounds.equals(actualRight))
                    return "err pair geometry left=" + actualLeft + " right=" + actualRight;
                organizer.scheduleUpdate();
                // ms is the elapsed uptime since the command began: a start at 1000 and a finish
                // at 1240 report ms=240.
                return "ok pair ms=" + (SystemClock.uptimeMillis() - pairStart)
                        + " changes=" + 4
                        + " frame=" + frameApplied
                        + " roots=" + true
                        + " surfaces=" + organizer.rootSurfaces.size()
                        + " backdrop=" + backdrop;
            }
            case "releasepair":
                SplitRootOrganizer.releaseAll();
                AdbSplitInstaller.sendCozyWindowMessage("splitend");
                return "ok";
            // Reapplies the organizer's pending transaction and schedules an update. With no
            // organizer this does nothing and still replies ok.
            case "repairpair": {
                var organizer = SplitRootOrganizer.instance;
                if (organizer != null) {
                    organizer.applyPendingTransaction();
                    organizer.scheduleUpdate();
                }
                return "ok";
            }
            // Refuses the companion app itself and the android package. args[2] is passed through
            // as the user id argument of forceStopPackage.
            case "forcestop":
                if (args[1].equals("ru.obnotec.split") || args[1].equals("android"))
                    return "err refused";
                forceStopPackageMethod.invoke(activityManager, args[1], Integer.parseInt(args[2]));
                return "ok";
            case "foreground":
                return "ok " + getFocusedPackage();
            case "ping":
                return "ok";
        }
        return "err unknown command";
    }

    /**
     * Tries getFocusedStackInfo and falls back to getFocusedRootTaskInfo when the first is absent.
     * Returns - when there is no focused info or no top activity.
     */
    public final String getFocusedPackage()
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        var controllerClass = Class.forName("android.app.IActivityTaskManager");
        Method getFocusedStack;
        try {
            getFocusedStack = controllerClass.getMethod("getFocusedStackInfo");
        } catch (final NoSuchMethodException unused) {
            getFocusedStack = controllerClass.getMethod("getFocusedRootTaskInfo");
        }
        var info = getFocusedStack.invoke(activityTaskManager);
        if (info == null)
            return "-";
        var topActivity = (ComponentName) info.getClass().getField("topActivity").get(info);
        return topActivity == null ? "-" : topActivity.getPackageName();
    }

    /**
     * Returns false for ids the organizer does not own, so the caller falls back to
     * setFocusedTask. Otherwise it applies a reorder-to-top through the organizer's controller
     * without waiting, then schedules an update.
     */
    private boolean focusGeneratedRoot(final int taskId)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException,
            InstantiationException, InvocationTargetException, ClassNotFoundException {
        final var organizer = SplitRootOrganizer.instance;
        if (organizer == null || !organizer.rootTasks.containsKey(taskId))
            return false;
        final var transaction = organizer.windowContainerTransactionClass.getConstructor().newInstance();
        organizer.windowContainerTransactionClass.getMethod("reorder", organizer.windowContainerTokenClass, boolean.class)
                .invoke(transaction, organizer.getTaskToken(taskId), true);
        Class.forName("android.window.IWindowOrganizerController")
                .getMethod("applyTransaction", organizer.windowContainerTransactionClass)
                .invoke(organizer.windowOrganizerController, transaction);
        organizer.scheduleUpdate();
        return true;
    }

    /**
     * Owned root ids are translated through getTaskIdFor; any other id, or any id when organizer
     * is null, passes through unchanged.
     */
    private int safeFocusTaskId(final SplitRootOrganizer organizer, final int taskId)
            throws IllegalAccessException, NoSuchFieldException {
        if (organizer != null && organizer.rootTasks.containsKey(taskId))
            return organizer.getTaskIdFor(taskId);
        return taskId;
    }

    /**
     * Scans running tasks on the default display that belong to the current user. It keeps the
     * first task id matching each package by base or top activity, and the last task whose base
     * activity is the backdrop class. If both packages are equal, one task can fill first and
     * second.
     */
    private int[] getCustomSplitPairs(final String firstPackage, final String secondPackage)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        var activityManagerClass = Class.forName("android.app.ActivityManager");
        // Unlike getUserIds, a failure of getCurrentUser propagates here instead of defaulting to
        // 0.
        int realUserId = (Integer) activityManagerClass.getMethod("getCurrentUser")
                .invoke(null);
        var first = -1;
        var second = -1;
        var backdrop = -1;
        var tasks = AdbSplitInstaller.getRunningTasks(activityTaskManager);
        for (final var task : tasks) {
            var taskClass = task.getClass();

            if (taskClass.getField("displayId").getInt(task) != Display.DEFAULT_DISPLAY)
                continue;
            var taskUserId = taskClass.getField("userId").getInt(task);
            if (taskUserId != realUserId)
                continue;
            var running = taskClass.getField("isRunning").getBoolean(task);
            if (!running)
                continue;
            var baseActivity = (ComponentName) taskClass.getField("baseActivity").get(task);
            var topActivity = (ComponentName) taskClass.getField("topActivity").get(task);
            var taskId = taskClass.getField("taskId").getInt(task);
            if (first < 0
                    && ((baseActivity != null && firstPackage.equals(baseActivity.getPackageName()))
                    || (topActivity != null && firstPackage.equals(topActivity.getPackageName()))))
                first = taskId;
            if (second < 0
                    && ((baseActivity != null && secondPackage.equals(baseActivity.getPackageName()))
                    || (topActivity != null && secondPackage.equals(topActivity.getPackageName()))))
                second = taskId;
            if (baseActivity != null && baseActivity.getClassName().equals("ru.obnotec.split.BackdropActivity"))
                backdrop = taskId;
        }
        return new int[]{first, second, backdrop};
    }

    /**
     * Reads task.configuration.windowConfiguration of the matching entry among at most 50 tasks;
     * -1 signals that the task was not listed.
     */
    public final int getTaskWindowingMode(final int taskId)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException,
            InvocationTargetException {
        var tasks = (List<?>) getTasksMethod.invoke(activityTaskManager, 50);
        for (final var task : tasks) {
            if (task.getClass().getField("taskId").getInt(task) != taskId)
                continue;
            var taskConfiguration = task.getClass().getField("configuration").get(task);
            var windowConfiguration = taskConfiguration.getClass()
                    .getField("windowConfiguration").get(taskConfiguration);
            return (Integer) windowConfiguration.getClass().getMethod("getWindowingMode")
                    .invoke(windowConfiguration);
        }
        return -1;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e), so the
        // compiler treats that path as ended.
        throw (T) thrown;
    }
}
