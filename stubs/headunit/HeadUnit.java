/*
 * Keeps a front-first task list for the one unit that is on. get() and daemon() find nothing once
 * powerOff runs or Robolectric has made a new application. Each lookup first calls sync, which
 * turns every activity the app started since the last look into a task, reusing a task of the same
 * package and moving it to the front. answer() logs the line and splits it on whitespace. It turns
 * any RuntimeException, such as a bad number, into an err reply. pair records the ids that
 * resizepair then demands and releasepair clears.
 */
package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AdbSplitInstaller;

/**
 * Stand-in for the head unit: its installed launcher apps, its running tasks and the helper
 * daemon on the abstract socket "obnotec_split". The daemon answers the lines that the app sends
 * as Helper.runCommand does, computed from a small task table; tasks appear when the app starts
 * activities (read from what Robolectric records as started). Off until powerOn(), and off
 * again for each new Robolectric application.
 */
public final class HeadUnit {
    public static final String HOME = "headunit.home";
    public static final String[] APPS = {"headunit.navigator", "headunit.music", "headunit.radio"};
    public static final String[] LABELS = {"Навигатор", "Музыка", "Радио"};
    static final int[] COLORS = {0xff2e7d32, 0xffc62828, 0xff1565c0};

    /** One task: base activity, bounds and windowing mode (1 fullscreen, 6 multi-window). */
    public static final class Task {
        public final int id;
        public final ComponentName base;
        public final Rect bounds = new Rect();
        public int mode = 1;

        Task(int id, ComponentName base) {
            this.id = id;
            this.base = base;
        }
    }

    static HeadUnit current;

    final Application app = RuntimeEnvironment.getApplication();
    /** Index 0 is the top task, the one in front. */
    public final List<Task> tasks = new ArrayList<>();
    /** Every line the daemon was sent, in order. */
    public final List<String> received = new ArrayList<>();
    /** Every activity the app started, in order. */
    public final List<Intent> started = new ArrayList<>();
    int nextId = 100;
    int pairLeft = -1, pairRight = -1;

    public static HeadUnit powerOn() {
        HeadUnit unit = new HeadUnit();
        unit.install(HOME, "Рабочий стол", 0xff455a64, Intent.CATEGORY_HOME);
        for (int i = 0; i < APPS.length; i++)
            unit.install(APPS[i], LABELS[i], COLORS[i], Intent.CATEGORY_LAUNCHER);
        unit.open(new ComponentName(HOME, HOME + ".Main"));
        current = unit;
        return unit;
    }

    /** The unit that is on, or null. */
    public static HeadUnit get() {
        return current != null && current.app == RuntimeEnvironment.getApplication() ? current : null;
    }

    public static void powerOff() {
        current = null;
    }

    void install(String pkg, String label, int color, String category) {
        PackageManager pm = app.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
        shadowOf(pm).addActivityIcon(main, new ColorDrawable(color));
    }

    public Rect screen() {
        DisplayMetrics metrics = new DisplayMetrics();
        app.getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /** Brings the component's task to the front, making one where there is none. */
    public synchronized Task open(ComponentName component) {
        Task task = null;
        for (Task t : tasks)
            if (t.base.getPackageName().equals(component.getPackageName())) task = t;
        if (task == null) {
            task = new Task(nextId++, component);
            task.bounds.set(screen());
        }
        toFront(task);
        return task;
    }

    /** Takes in the activities the app has started since the last look. */
    synchronized void sync() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent);
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                if (info == null) continue;
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
            open(component);
        }
    }

    public synchronized Task task(int id) {
        sync();
        for (Task t : tasks) if (t.id == id) return t;
        return null;
    }

    /** The first task, top first, whose base activity is in the package, or null. */
    public synchronized Task taskOf(String pkg) {
        sync();
        for (Task t : tasks) if (t.base.getPackageName().equals(pkg)) return t;
        return null;
    }

    String focused() {
        return tasks.isEmpty() ? "-" : tasks.get(0).base.getPackageName();
    }

    void toFront(Task task) {
        tasks.remove(task);
        tasks.add(0, task);
    }

    /** One command line in, one reply line out, as the helper daemon answers. */
    public synchronized String answer(String line) {
        received.add(line);
        sync();
        String[] args = line.trim().split("\\s+");
        try {
            return run(args);
        } catch (RuntimeException e) {
            return "err " + e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    String run(String[] args) {
        switch (args[0]) {
            case "ping":
            case "repairpair":
                return "ok";
            case "task": {
                String[] parts = args[1].split("/", 2);
                for (Task t : tasks)
                    if (t.base.getPackageName().equals(parts[0])
                            && (parts.length == 1 || t.base.getClassName().equals(parts[1])))
                        return "ok " + t.id;
                return "err no task";
            }
            case "query": {
                Task first = taskOf(args[1]), second = taskOf(args[2]);
                int backdrop = -1;
                for (Task t : tasks)
                    if (t.base.getClassName().equals("ru.obnotec.split.BackdropActivity")) backdrop = t.id;
                return "ok " + (first == null ? -1 : first.id) + " " + (second == null ? -1 : second.id)
                        + " " + backdrop;
            }
            case "remove": {
                tasks.remove(task(Integer.parseInt(args[1])));
                return "ok";
            }
            case "state": {
                Task t = task(Integer.parseInt(args[1]));
                return "ok bounds=" + (t == null ? new Rect() : t.bounds) + " mode=" + (t == null ? -1 : t.mode);
            }
            case "resize": {
                Task t = task(Integer.parseInt(args[1]));
                Rect bounds = AdbSplitInstaller.parseRect(args, 2);
                if (t == null) return "err resize task=" + args[1] + " returned=false actual=null requested=" + bounds;
                t.bounds.set(bounds);
                t.mode = 6;
                return "ok";
            }
            case "resizepair": {
                if (args.length != 11) return "err resizepair arguments";
                int primary = Integer.parseInt(args[1]), secondary = Integer.parseInt(args[6]);
                if (primary != pairLeft || secondary != pairRight) return "err pair not owned";
                Rect primaryBounds = AdbSplitInstaller.parseRect(args, 2);
                Rect secondaryBounds = AdbSplitInstaller.parseRect(args, 7);
                if (primaryBounds.isEmpty() || secondaryBounds.isEmpty())
                    throw new IllegalArgumentException("empty pair bounds");
                task(primary).bounds.set(primaryBounds);
                task(secondary).bounds.set(secondaryBounds);
                return "ok";
            }
            case "mode": {
                int mode = Integer.parseInt(args[2]);
                Task t = task(Integer.parseInt(args[1]));
                if (t == null) return "err mode task=" + args[1] + " returned=false actual=-1 requested=" + mode;
                t.mode = mode;
                if (mode == 1) t.bounds.set(screen());
                if (args.length < 4 || Boolean.parseBoolean(args[3])) toFront(t);
                return "ok";
            }
            case "focus": {
                Task t = task(Integer.parseInt(args[1]));
                if (t != null) toFront(t);
                return "ok";
            }
            case "pair": {
                if (args.length != 13) return "err pair arguments";
                int left = Integer.parseInt(args[1]), right = Integer.parseInt(args[6]);
                int focus = Integer.parseInt(args[11]);
                if (left == right || (focus != left && focus != right)) return "err pair task ids";
                Rect leftBounds = AdbSplitInstaller.parseRect(args, 2);
                Rect rightBounds = AdbSplitInstaller.parseRect(args, 7);
                if (leftBounds.isEmpty() || rightBounds.isEmpty()) return "err pair bounds";
                Task leftTask = task(left), rightTask = task(right), backdrop = task(Integer.parseInt(args[12]));
                if (leftTask == null || rightTask == null) return "err pair task missing";
                pairLeft = left;
                pairRight = right;
                leftTask.bounds.set(leftBounds);
                rightTask.bounds.set(rightBounds);
                leftTask.mode = rightTask.mode = 6;
                if (backdrop != null) toFront(backdrop);
                toFront(focus == left ? rightTask : leftTask);
                toFront(focus == left ? leftTask : rightTask);
                return "ok pair ms=0 changes=4 frame=true roots=true surfaces=2 backdrop=" + args[12];
            }
            case "releasepair":
                pairLeft = pairRight = -1;
                return "ok";
            case "forcestop":
                if (args[1].equals("ru.obnotec.split") || args[1].equals("android")) return "err refused";
                Integer.parseInt(args[2]);
                tasks.removeIf(t -> t.base.getPackageName().equals(args[1]));
                return "ok";
            case "foreground":
                return "ok " + focused();
            case "outside": {
                String pkg = focused();
                return pkg.equals(args[1]) || pkg.equals(args[2]) || pkg.equals("ru.obnotec.split")
                        ? "ok -" : "ok " + pkg;
            }
        }
        return "err unknown command";
    }

    /** What connect finds behind a socket name: the helper daemon while the unit is on. */
    static HeadUnit daemon(String name) throws IOException {
        HeadUnit unit = get();
        if (unit == null || !"obnotec_split".equals(name)) throw new IOException("Connection refused");
        return unit;
    }
}
