/*
 * Creates a multi-window root task for each of two app tasks and keeps their surfaces at given
 * bounds, after registering this binder as a task organizer through hidden window-manager
 * interfaces reached by reflection. The system calls onTransact with task info and surface
 * leashes; rootSurfaces keys leashes by reported task id, while rootTasks and rootBounds are keyed
 * by the two app task ids from the constructor. Leashes are moved under lock, roots to their
 * bounds and app tasks to their root's origin. dispose sets released so late callbacks stop, then
 * deletes the roots and unregisters.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class SplitRootOrganizer extends Binder {
    public static volatile SplitRootOrganizer instance;

    /**
     * Field initializers run before the constructor body, so a missing class fails construction
     * before the handler thread starts.
     */
    public final Class<?> taskInfoClass = Class.forName("android.app.ActivityManager$RunningTaskInfo");
    public final Class<?> surfaceControlClass = Class.forName("android.view.SurfaceControl");
    public final Class<?> transactionClass = Class.forName("android.view.SurfaceControl$Transaction");
    public final Class<?> taskOrganizerControllerClass = Class.forName("android.window.ITaskOrganizerController");
    public final Class<?> taskOrganizerClass = Class.forName("android.window.ITaskOrganizer");
    public final Class<?> windowContainerTransactionClass = Class.forName("android.window.WindowContainerTransaction");
    public final Class<?> windowContainerTokenClass = Class.forName("android.window.WindowContainerToken");
    public final HashSet<Integer> splitTaskIds = new HashSet<>();
    /**
     * Values are the task-info objects returned by createRootTask, read through their taskId and
     * token fields.
     */
    public final ConcurrentHashMap<Integer, Object> rootTasks = new ConcurrentHashMap<>();
    /**
     * A root's leash is found with getTaskIdFor(appTaskId), an app task's own leash with its own
     * app task id.
     */
    public final ConcurrentHashMap<Integer, Object> rootSurfaces = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, Rect> rootBounds = new ConcurrentHashMap<>();
    /**
     * Guards released, scheduled and hideDeadline and serialises surface transactions between
     * binder callbacks and other callers.
     */
    public final Object lock = new Object();
    public final HandlerThread handlerThread = new HandlerThread("split-transition-surfaces");
    public final TransitionPump surfaceUpdateTask = new TransitionPump(this);
    public final Object activityTaskManager;
    public final int primaryTaskId;
    public final int secondaryTaskId;
    public final Handler handler;
    public final Object windowOrganizerController;
    public final Object taskOrganizerController;
    public final Object organizerStub;
    public final int appearedCode;
    public final int infoChangedCode;
    public final int vanishedCode;
    /**
     * Decides whether leashes placed in onTransact are shown and whether that callback schedules
     * an update.
     */
    public volatile boolean visible;
    public volatile boolean released;
    public long hideDeadline;
    public long timestamp;
    /**
     * Set when scheduleUpdate posts the update task; while true no second post is queued.
     */
    public boolean scheduled;

    public SplitRootOrganizer(Object activityTaskManager, int primaryTaskId, Rect primaryBounds, int secondaryTaskId,
            Rect secondaryBounds) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        this.activityTaskManager = activityTaskManager;
        this.primaryTaskId = primaryTaskId;
        this.secondaryTaskId = secondaryTaskId;
        // Copies, so later changes to the caller's Rect objects don't move the split.
        rootBounds.put(primaryTaskId, new Rect(primaryBounds));
        rootBounds.put(secondaryTaskId, new Rect(secondaryBounds));
        splitTaskIds.add(primaryTaskId);
        splitTaskIds.add(secondaryTaskId);
        handlerThread.start();
        // Created before registration because callbacks that reach scheduleUpdate post to this
        // handler.
        handler = new Handler(handlerThread.getLooper());
        // Until the organizer is registered, a failure only has the thread to quit.
        try {
            Class<?> taskOrganizerStub = Class.forName("android.window.ITaskOrganizer$Stub");
            // Codes come from the generated stub, so onTransact matches the running system's
            // numbering.
            appearedCode = getTransactionCode(taskOrganizerStub, "onTaskAppeared");
            infoChangedCode = getTransactionCode(taskOrganizerStub, "onTaskInfoChanged");
            vanishedCode = getTransactionCode(taskOrganizerStub, "onTaskVanished");
            Class<?> atmInterface = Class.forName("android.app.IActivityTaskManager");
            windowOrganizerController = atmInterface.getMethod("getWindowOrganizerController").invoke(activityTaskManager);
            Class<?> windowControllerInterface = Class.forName("android.window.IWindowOrganizerController");
            taskOrganizerController = windowControllerInterface.getMethod("getTaskOrganizerController")
                    .invoke(windowOrganizerController);
            organizerStub = taskOrganizerStub.getMethod("asInterface", IBinder.class).invoke(null, this);
            // 6 = WINDOWING_MODE_MULTI_WINDOW
            taskOrganizerControllerClass.getMethod("registerTaskOrganizer", taskOrganizerClass, int.class)
                    .invoke(taskOrganizerController, organizerStub, 6);
        } catch (Exception e) {
            handlerThread.quitSafely();
            // Java's precise rethrow lets this compile with only the declared checked types.
            throw e;
        }
        try {
            // Root tasks on the default display (0) in multi-window mode (6)
            rootTasks.put(primaryTaskId, taskOrganizerControllerClass
                    .getMethod("createRootTask", int.class, int.class)
                    .invoke(taskOrganizerController, 0, 6));
            rootTasks.put(secondaryTaskId, taskOrganizerControllerClass
                    .getMethod("createRootTask", int.class, int.class)
                    .invoke(taskOrganizerController, 0, 6));
        } catch (Exception e) {
            // From here dispose deletes whichever roots were stored and unregisters the organizer.
            dispose();
            throw e;
        }
    }

    /**
     * For "onTaskAppeared" this reads static field TRANSACTION_onTaskAppeared; setAccessible
     * allows a non-public field.
     */
    public static int getTransactionCode(Class<?> taskOrganizerStub, String methodName)
            throws IllegalAccessException, NoSuchFieldException {
        Field field = taskOrganizerStub.getDeclaredField("TRANSACTION_".concat(methodName));
        field.setAccessible(true);
        return field.getInt(null);
    }

    /**
     * Returns one app task to fullscreen, but only when an organizer exists, the id is one of its
     * app task ids, a running task with that id is found and that task is not already fullscreen.
     * Reparent with a null parent, mode 1 and a new Rect as bounds go in one transaction sent with
     * applyTransaction.
     */
    public static void restoreTask(Object activityTaskManager, int taskId)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        // Read once so a concurrent releaseAll clearing instance cannot change it mid-call.
        SplitRootOrganizer organizer = instance;
        if (organizer == null || !organizer.rootTasks.containsKey(taskId)) {
            return;
        }
        Object taskInfo = AdbSplitInstaller.findTaskById(AdbSplitInstaller.getRunningTasks(activityTaskManager), taskId);
        if (taskInfo == null) {
            return;
        }
        Object configuration = taskInfo.getClass().getField("configuration").get(taskInfo);
        Object windowConfiguration = configuration.getClass().getField("windowConfiguration").get(configuration);
        int windowingMode = (int) windowConfiguration.getClass().getMethod("getWindowingMode").invoke(windowConfiguration);
        // 1 = WINDOWING_MODE_FULLSCREEN
        if (windowingMode == 1) {
            return;
        }
        Object token = taskInfo.getClass().getField("token").get(taskInfo);
        Object transaction = organizer.windowContainerTransactionClass.getConstructor().newInstance();
        organizer.windowContainerTransactionClass
                .getMethod("reparent", organizer.windowContainerTokenClass,
                        organizer.windowContainerTokenClass, boolean.class)
                .invoke(transaction, token, null, false);
        organizer.windowContainerTransactionClass
                .getMethod("setWindowingMode", organizer.windowContainerTokenClass, int.class)
                .invoke(transaction, token, 1);
        organizer.windowContainerTransactionClass
                .getMethod("setBounds", organizer.windowContainerTokenClass, Rect.class)
                .invoke(transaction, token, new Rect());
        Class.forName("android.window.IWindowOrganizerController")
                .getMethod("applyTransaction", organizer.windowContainerTransactionClass)
                .invoke(organizer.windowOrganizerController, transaction);
    }

    /**
     * A leading int of 0 means null and nothing more is read; otherwise the class's public static
     * CREATOR reads the object. Each read advances the parcel, so calls must follow the sender's
     * order.
     */
    public static Object readParcelable(Class<?> parcelableClass, Parcel data)
            throws IllegalAccessException, NoSuchFieldException {
        if (data.readInt() == 0) {
            return null;
        }
        Field creatorField = parcelableClass.getField("CREATOR");
        Parcelable.Creator<?> creator = (Parcelable.Creator<?>) creatorField.get(null);
        return creator.createFromParcel(data);
    }

    /**
     * restoreTask finds the organizer through instance, so both tasks are restored before it is
     * cleared. If a restore throws, instance stays set and dispose is not reached.
     */
    public static synchronized void releaseAll()
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        SplitRootOrganizer organizer = instance;
        if (organizer == null) {
            return;
        }
        for (int taskId : new int[] {organizer.primaryTaskId, organizer.secondaryTaskId}) {
            restoreTask(organizer.activityTaskManager, taskId);
        }
        instance = null;
        organizer.dispose();
    }

    /**
     * Each root's leash goes to its app bounds and the app task's leash, once reported, to the
     * root's origin with the same size; bounds (540, 0, 1080, 2400) give the root position (540,
     * 0) and the app leash a 540 by 2400 crop at (0, 0). A missing root leash throws, so callers
     * need waitForSurfaces to have returned true.
     */
    public final void applyRootBounds(Object transaction) throws IllegalAccessException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        for (int root : new int[] {primaryTaskId, secondaryTaskId}) {
            Object rootSurface = rootSurfaces.get(getTaskIdFor(root));
            if (rootSurface == null) {
                throw new IllegalStateException("root surface missing " + root);
            }
            Rect bounds = rootBounds.get(root);
            setLeashState(transaction, rootSurface, bounds, true);
            Object childSurface = rootSurfaces.get(root);
            if (childSurface != null) {
                setLeashState(transaction, childSurface, new Rect(0, 0, bounds.width(), bounds.height()), true);
            }
        }
    }

    /**
     * Polls every 10 ms, for about 500 ms, until onTransact has stored both root leashes; false on
     * timeout or after release, though the do-while checks once even when already released.
     */
    public final boolean waitForSurfaces() throws IllegalAccessException, InterruptedException, NoSuchFieldException {
        long deadline = SystemClock.uptimeMillis() + 500;
        do {
            if (rootSurfaces.containsKey(getTaskIdFor(primaryTaskId))
                    && rootSurfaces.containsKey(getTaskIdFor(secondaryTaskId))) {
                return true;
            }
            Thread.sleep(10);
        } while (SystemClock.uptimeMillis() < deadline && !released);
        return false;
    }

    /**
     * TransactionCallback must be a binder, since asInterface takes one; it is returned so the
     * caller can wait on it.
     */
    public final TransactionCallback applySyncTransaction(Object windowController, Object transaction)
        throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException,
            InvocationTargetException {
        TransactionCallback callback = new TransactionCallback(this);
        Class<?> callbackType = Class.forName("android.window.IWindowContainerTransactionCallback");
        Object callbackStub = Class.forName("android.window.IWindowContainerTransactionCallback$Stub")
            .getMethod("asInterface", IBinder.class)
            .invoke(null, callback);
        Class<?> windowControllerType = Class.forName("android.window.IWindowOrganizerController");
        windowControllerType.getMethod("applySyncTransaction", windowContainerTransactionClass, callbackType)
            .invoke(windowController, transaction, callbackStub);
        return callback;
    }

    /**
     * Waits at most 300 ms. An error already recorded by the callback is thrown whether or not the
     * wait finished; on timeout the root bounds are applied straight to the surfaces.
     * scheduleUpdate then runs either way.
     */
    public final void applyTransactionAndWait(Object transaction) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException, InterruptedException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        TransactionCallback callback = applySyncTransaction(windowOrganizerController, transaction);
        boolean completed = callback.ready.await(300, TimeUnit.MILLISECONDS);
        if (callback.error != null) {
            throw new IllegalStateException(callback.error);
        }
        if (!completed) {
            applyPendingTransaction();
        }
        scheduleUpdate();
    }

    /**
     * Once released is set under lock, onTransact stops moving leashes and applyPendingTransaction
     * and scheduleUpdate return early; quitSafely still lets messages already due run.
     */
    public final void dispose() {
        synchronized (lock) {
            released = true;
            handler.removeCallbacks(surfaceUpdateTask);
            scheduled = false;
        }
        handlerThread.quitSafely();
        // Every deletion and the unregister are attempted even after a failure; the last failure
        // is rethrown unchecked at the end.
        Exception failure = null;
        for (Object task : rootTasks.values()) {
            try {
                taskOrganizerControllerClass.getMethod("deleteRootTask", windowContainerTokenClass)
                        .invoke(taskOrganizerController, taskInfoClass.getField("token").get(task));
            } catch (Exception e) {
                failure = e;
            }
        }
        try {
            taskOrganizerControllerClass.getMethod("unregisterTaskOrganizer", taskOrganizerClass)
                    .invoke(taskOrganizerController, organizerStub);
        } catch (Exception e) {
            failure = e;
        }
        if (failure != null) {
            throw sneakyRethrow(failure);
        }
    }

    /**
     * Positions, crops and shows or hides one leash within the caller's transaction; nothing is
     * applied here.
     */
    public final void setLeashState(Object transaction, Object leash, Rect bounds, boolean show)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        transactionClass.getMethod("setPosition", surfaceControlClass, float.class, float.class)
                .invoke(transaction, leash, (float) bounds.left, (float) bounds.top);
        transactionClass.getMethod("setWindowCrop", surfaceControlClass, int.class, int.class)
                .invoke(transaction, leash, bounds.width(), bounds.height());
        // Leashes are matched by identity; only a root task's leash gets a corner radius, 48 when
        // bounds.left is positive, e.g. a root at x 540, else 0. containsKey comes first so
        // getTaskIdFor never reads a missing root.
        for (int taskId : splitTaskIds) {
            if (rootTasks.containsKey(taskId) && leash == rootSurfaces.get(getTaskIdFor(taskId))) {
                transactionClass.getMethod("setCornerRadius", surfaceControlClass, float.class)
                        .invoke(transaction, leash, bounds.left > 0 ? 48f : 0f);
            }
        }
        transactionClass.getMethod(show ? "show" : "hide", surfaceControlClass).invoke(transaction, leash);
    }

    public final int getTaskIdFor(int root) throws IllegalAccessException, NoSuchFieldException {
        return taskInfoClass.getField("taskId").getInt(rootTasks.get(root));
    }

    public final Object getTaskToken(int root) throws IllegalAccessException, NoSuchFieldException {
        return taskInfoClass.getField("token").get(rootTasks.get(root));
    }

    /**
     * The lock keeps this from interleaving with onTransact, and released stops it after dispose;
     * close runs in finally even when applyRootBounds throws for a missing leash.
     */
    public final void applyPendingTransaction() throws IllegalAccessException, InstantiationException,
            NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        synchronized (lock) {
            if (released) {
                return;
            }
            Object transaction = transactionClass.getConstructor().newInstance();
            try {
                applyRootBounds(transaction);
                transactionClass.getMethod("apply").invoke(transaction);
            } finally {
                transactionClass.getMethod("close").invoke(transaction);
            }
        }
    }

    /**
     * Each call moves hideDeadline to 3000 ms from now; the task is posted only when scheduled is
     * false, so calls while it is pending just extend the deadline. Nothing happens after dispose.
     */
    public final void scheduleUpdate() {
        synchronized (lock) {
            if (released) {
                return;
            }
            hideDeadline = SystemClock.uptimeMillis() + 3000;
            if (!scheduled) {
                scheduled = true;
                handler.post(surfaceUpdateTask);
            }
        }
    }

    /**
     * Called on binder threads. INTERFACE_TRANSACTION is answered with the descriptor; codes other
     * than the three read in the constructor return false, marking them unhandled. The task info
     * is read first, then, for appeared calls only, the leash that follows it.
     */
    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code == IBinder.INTERFACE_TRANSACTION) {
            if (reply != null) {
                reply.writeString("android.window.ITaskOrganizer");
            }
            return true;
        }
        if (code != appearedCode && code != infoChangedCode && code != vanishedCode) {
            return false;
        }
        try {
            data.enforceInterface("android.window.ITaskOrganizer");
            Object taskInfo = readParcelable(taskInfoClass, data);
            int taskId = taskInfoClass.getField("taskId").getInt(taskInfo);
            if (code == vanishedCode) {
                // A vanished task's leash is removed and released, and nothing is drawn.
                Object surface = rootSurfaces.remove(taskId);
                if (surface != null) {
                    surfaceControlClass.getMethod("release").invoke(surface);
                }
                return true;
            }
            // Info changes carry no leash, so the stored one is reused; a task with none stored is
            // ignored.
            Object surface = code == appearedCode
                    ? readParcelable(surfaceControlClass, data)
                    : rootSurfaces.get(taskId);
            if (surface == null) {
                return true;
            }
            if (code == appearedCode) {
                rootSurfaces.put(taskId, surface);
            }
            if (released) {
                return true;
            }
            synchronized (lock) {
                // Checked again under lock because dispose sets released while holding it; the
                // outer check only avoids taking the lock.
                if (released) {
                    return true;
                }
                Object transaction = transactionClass.getConstructor().newInstance();
                try {
                    // A root task's leash goes to its app bounds, an app task's own leash to its
                    // root's origin, and any other task's leash is hidden.
                    int root = -1;
                    for (int candidate : new int[] {primaryTaskId, secondaryTaskId}) {
                        if (rootTasks.containsKey(candidate) && getTaskIdFor(candidate) == taskId) {
                            root = candidate;
                            break;
                        }
                    }
                    if (root >= 0) {
                        setLeashState(transaction, surface, rootBounds.get(root), visible);
                    } else if (taskId == primaryTaskId || taskId == secondaryTaskId) {
                        setLeashState(transaction, surface,
                                new Rect(0, 0,
                                        rootBounds.get(taskId).width(),
                                        rootBounds.get(taskId).height()), visible);
                    } else {
                        transactionClass.getMethod("hide", surfaceControlClass).invoke(transaction, surface);
                    }
                    transactionClass.getMethod("apply").invoke(transaction);
                } finally {
                    transactionClass.getMethod("close").invoke(transaction);
                }
                if (visible) {
                    scheduleUpdate();
                }
                return true;
            }
        } catch (Exception e) {
            System.err.println("split root callback " + e);
            return false;
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked exception leaves without
     * being declared; the return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable error) throws T {
        throw (T) error;
    }
}
