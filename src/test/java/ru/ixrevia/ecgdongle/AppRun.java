/*
 * Runs the app under Robolectric as a scripted session rather than an assertion test. run() reads
 * the steps file, launches the launcher activity, and calls dump after the launch and after every
 * step. perform() splits each step into a verb and an argument and acts on the shown windows, the
 * toolbar menu, the pending permission request or the posted notifications. Every step ends with
 * settle, which advances simulated time in 16 ms frames and draws each shown window. The task list
 * models the back stack; windows(), find(), dump() and savePng() all work from its top entry. Any
 * step that cannot be carried out throws AssertionError, which ends the run.
 */
package ru.ixrevia.ecgdongle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start command's host part (run.sh), not a test: surefire's default includes don't match this
 * name, so `mvn test` leaves it out; run.sh starts it with `-Dtest=AppRun`.
 *
 * It launches MainActivityEcgStick as the launcher would (fresh Robolectric app state), performs
 * the steps listed one a line in the file named by -Drun.steps (click:ID|TEXT, type:ID=TEXT, back,
 * wait:MS, menu:ID|TITLE, allow, deny, notification:ID), and after the launch and after each step
 * writes the screen as text (each visible view: id, class, text, state; the options menu's visible
 * items; an unanswered permission request; the posted notifications) to stdout and to
 * -Drun.out/screens.txt, and a PNG of it to -Drun.out/NN-step.png (drawn where run.sh sets
 * -Drobolectric.graphicsMode=NATIVE: Robolectric's native graphics exist for x86_64 Linux); the
 * app's log goes to -Drun.out/logcat.txt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AppRun {
    /** Simulated time the main looper runs after each step, so page animations end. */
    private static final long SETTLE_MS = 500;

    /**
     * The launcher activity. Permission requests, the toolbar menu and started intents are always
     * read through it, even while another activity is on top.
     */
    private MainActivityEcgStick activity;
    /** The activities of the app's task, the shown one last: the launcher activity, then what a notification opened. */
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();
    /** The permission request that a step answered (a phone shows each request once). */
    private ShadowActivity.PermissionsRequest answered;
    /** The system's part for the recording service (binder, service starts), as in the tests. */
    private final ru.ixrevia.ecgdongle.service.AppHost host = new ru.ixrevia.ecgdongle.service.AppHost();
    /**
     * Output directory from -Drun.out, target/run by default; it is created if missing.
     */
    private File out;
    private PrintWriter screens;
    /**
     * Counter for the two-digit prefix of dump names; it advances once per dump, starting at 0 for
     * the launch.
     */
    private int shot;
    /**
     * Set once the last activity of the task has finished; any step after that fails.
     */
    private boolean destroyed;

    @Test
    public void run() throws Exception {
        out = new File(System.getProperty("run.out", "target/run"));
        out.mkdirs();
        List<String> steps = new ArrayList<>();
        String stepsFile = System.getProperty("run.steps");
        // An unset or missing steps file gives no steps, so the run only launches and dumps once.
        if (stepsFile != null && new File(stepsFile).exists()) {
            for (String line : Files.readAllLines(new File(stepsFile).toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) steps.add(line.trim());
            }
        }
        screens = new PrintWriter(new File(out, "screens.txt"), "UTF-8");
        // Robolectric's log goes to logcat.txt with autoflush on, so lines already logged are kept
        // even if a step throws.
        ShadowLog.stream = new PrintStream(new FileOutputStream(new File(out, "logcat.txt")), true, "UTF-8");
        try {
            // the host is a phone: it has a microphone
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
            // The activity is built with the same ACTION_MAIN / CATEGORY_LAUNCHER intent a
            // launcher sends.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<MainActivityEcgStick> controller =
                    Robolectric.buildActivity(MainActivityEcgStick.class, launch).setup();
            activity = controller.get();
            task.add(controller);
            // Settling before the first dump lets launch-time animations and posted work finish.
            settle(SETTLE_MS);
            dump("launch");
            for (String step : steps) {
                // After the task is gone, a further step is an error rather than a silent no-op.
                if (destroyed) throw new AssertionError("step " + step + ": the activity has finished");
                perform(step);
                ActivityController<? extends Activity> shown = task.get(task.size() - 1);
                if (shown.get().isFinishing()) {
                    // as Android does with a finished activity; the one below it comes back
                    shown.pause().stop().destroy();
                    task.remove(shown);
                    if (task.isEmpty()) destroyed = true;
                    else task.get(task.size() - 1).resume();
                    settle(SETTLE_MS);
                }
                dump(step);
            }
        } finally {
            // Closed even when a step throws; every dump has already been flushed.
            screens.close();
        }
    }

    private void perform(String step) throws InterruptedException {
        // The verb is the text before the first colon and the argument is everything after it, so
        // the argument may contain colons. A step with no colon, such as back, has an empty
        // argument.
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (verb) {
            case "click": {
                View v = find(arg);
                // A disabled view is reported as an error instead of silently ignoring the click.
                if (!v.isEnabled()) throw new AssertionError("step " + step + ": the view is disabled");
                v.performClick();
                settle(SETTLE_MS);
                break;
            }
            case "type": {
                // Only the first = splits, so for type:note=a=b the text a=b goes into note.
                int eq = arg.indexOf('=');
                if (eq < 0) throw new AssertionError("step " + step + ": type:ID=TEXT");
                View v = find(arg.substring(0, eq));
                // An id that names a TextInputLayout types into its inner EditText.
                if (v instanceof TextInputLayout) v = ((TextInputLayout) v).getEditText();
                if (!(v instanceof EditText)) throw new AssertionError("step " + step + ": not a text field");
                ((EditText) v).setText(arg.substring(eq + 1));
                settle(SETTLE_MS);
                break;
            }
            case "back": {
                // Down and up go to the topmost shown window, so a dialog gets the back key before
                // the activity; both events share one timestamp.
                View top = topWindow();
                long now = SystemClock.uptimeMillis();
                top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
                top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
                settle(SETTLE_MS);
                break;
            }
            case "wait": {
                // For wait:250 the loop runs 25 passes of 10 ms of real sleep and 10 ms of
                // simulated time. Values that are not a multiple of 10 round up, so 255 gives 26
                // passes. Unlike settle, no windows are drawn.
                long ms = Long.parseLong(arg);
                // real time for background threads, the same simulated time for the main looper
                for (long t = 0; t < ms; t += 10) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                    host.idle();
                }
                break;
            }
            case "menu": {
                MenuItem item = findMenuItem(arg);
                if (item == null) throw new AssertionError("step " + step + ": no visible menu item " + arg);
                // performIdentifierAction runs the item as if it had been chosen from the menu; 0
                // means no flags.
                toolbarMenu().performIdentifierAction(item.getItemId(), 0);
                settle(SETTLE_MS);
                break;
            }
            case "allow":
            case "deny": {
                // the user's answer to the permission request that the phone shows
                ShadowActivity.PermissionsRequest request = permissionRequest();
                if (request == null) throw new AssertionError("step " + step + ": no permission request is shown");
                // Recorded before answering, so permissionRequest reports nothing for this same
                // request until a new one is made.
                answered = request;
                // A new int array is all zeros, which is PERMISSION_GRANTED, so allow needs no
                // fill and deny fills PERMISSION_DENIED.
                int[] results = new int[request.requestedPermissions.length];
                if (verb.equals("allow")) {
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                } else {
                    shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                // The result always goes to the launcher activity, whichever activity is on top.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                settle(SETTLE_MS);
                break;
            }
            case "notification": {
                // a tap sends the notification's content intent, as the phone does
                StatusBarNotification posted = null;
                for (StatusBarNotification n : notifications()) {
                    // The last matching notification in the list wins; only the numeric id is
                    // compared, never the tag.
                    if (String.valueOf(n.getId()).equals(arg)) posted = n;
                }
                if (posted == null || posted.getNotification().contentIntent == null) {
                    throw new AssertionError("step " + step + ": no posted notification " + arg + " with a content intent");
                }
                PendingIntent tap = posted.getNotification().contentIntent;
                // Auto-cancel notifications are removed before the tap is sent.
                if ((posted.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    notificationManager().cancel(posted.getTag(), posted.getId());
                }
                // The queue of started activities is drained first, so openStartedActivity sees
                // only the intent this tap starts.
                while (shadowOf(activity.getApplication()).getNextStartedActivity() != null) {
                    // earlier starts are not this tap's
                }
                try {
                    tap.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new AssertionError("step " + step + ": " + e);
                }
                openStartedActivity();
                settle(SETTLE_MS);
                break;
            }
            default:
                throw new AssertionError("unknown step " + step
                        + " (click:ID|TEXT, type:ID=TEXT, back, wait:MS, menu:ID|TITLE, allow, deny, notification:ID)");
        }
    }

    /** An activity of the app that was started (by a notification's tap) is opened on top of the task. */
    @SuppressWarnings("unchecked")
    private void openStartedActivity() {
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        // An empty queue, an intent with no component, or one for another package leaves the task
        // unchanged.
        if (started == null || started.getComponent() == null
                || !activity.getPackageName().equals(started.getComponent().getPackageName())) {
            return;
        }
        ActivityController<? extends Activity> shown = task.get(task.size() - 1);
        // When it is the same class as the shown activity, the intent goes to it through newIntent
        // instead of stacking a second instance.
        if (started.getComponent().getClassName().equals(shown.get().getClass().getName())) {
            shown.newIntent(started);
            return;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
            // The covered activity is paused but not stopped; run() resumes it when the new one
            // finishes.
            shown.pause();
            task.add(Robolectric.buildActivity(type, started).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no activity " + started.getComponent(), e);
        }
    }

    private ShadowActivity.PermissionsRequest permissionRequest() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Compared by identity: the request already answered counts as no request until the
        // activity records a new one.
        return request == answered ? null : request;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<StatusBarNotification> notifications() {
        return Arrays.asList(shadowOf(notificationManager()).getActiveNotifications());
    }

    /**
     * Runs the main looper for ms of simulated time in 16 ms frames, drawing the windows each
     * frame as the display would (scrollers and other draw-driven motion advance on draws).
     */
    private void settle(long ms) {
        // Pending work runs first at the current time, then ms of time passes in 16 ms frames. For
        // 500 ms the loop runs 32 frames (t = 0, 16, ..., 496), which is 512 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idle();
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            host.idle();
            for (View root : windows()) {
                // Windows not yet laid out are skipped, since a bitmap of zero width or height
                // cannot be created.
                if (root.getWidth() > 0 && root.getHeight() > 0) {
                    root.draw(new Canvas(frame(root)));
                }
            }
        }
    }

    private Bitmap frameBitmap;

    private Bitmap frame(View root) {
        // One bitmap is reused across frames and windows and is replaced only when a window is
        // larger in either dimension; what is drawn into it is never read.
        if (frameBitmap == null || frameBitmap.getWidth() < root.getWidth() || frameBitmap.getHeight() < root.getHeight()) {
            frameBitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        return frameBitmap;
    }

    // region finding views

    /** The shown windows, from the shown activity's window on (what lies below it is covered). */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        // peekDecorView returns the decor view only if it already exists and never creates one.
        View shown = task.isEmpty() ? null : task.get(task.size() - 1).get().getWindow().peekDecorView();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            // When the shown activity's decor view is reached, the windows collected so far (those
            // of covered activities) are dropped. Later entries are treated as lying on top.
            if (v == shown) roots.clear();
            if (v.isShown()) roots.add(v);
        }
        return roots;
    }

    private View topWindow() {
        List<View> roots = windows();
        if (roots.isEmpty()) throw new AssertionError("no window is shown");
        return roots.get(roots.size() - 1);
    }

    /** A shown view by id name (topmost window first), else by its text. */
    private View find(String key) {
        List<View> roots = windows();
        // Ids are searched in every window, topmost first, before any text search, so an id match
        // always wins over a text match.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = findById(roots.get(i), key);
            if (v != null) return v;
        }
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = findByText(roots.get(i), key, false);
            // Within one window, an exact trimmed match is tried before a case-insensitive
            // contains match. A loose match in a higher window still wins over an exact one in a
            // lower window.
            if (v == null) v = findByText(roots.get(i), key, true);
            if (v != null) return clickable(v);
        }
        throw new AssertionError("no shown view with id or text '" + key + "'");
    }

    /** A text inside a clickable row clicks the row. */
    private static View clickable(View v) {
        View c = v;
        // Walks up the parents to the nearest clickable ancestor; if none is clickable, the text
        // view itself is returned.
        while (c != null && !c.isClickable()) {
            c = c.getParent() instanceof View ? (View) c.getParent() : null;
        }
        return c != null ? c : v;
    }

    private View findById(View v, String name) {
        // A view that is not VISIBLE hides its whole subtree. Unlike findByText, an id match need
        // not be inside its window's visible area.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (name.equals(idName(v))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findById(g.getChildAt(i), name);
                if (r != null) return r;
            }
        }
        return null;
    }

    private View findByText(View v, String text, boolean loose) {
        if (!onScreen(v)) return null;
        if (v instanceof TextView) {
            String t = String.valueOf(((TextView) v).getText()).trim();
            // Loose matching lowercases both sides with the default locale before testing
            // containment.
            if (loose ? t.toLowerCase().contains(text.toLowerCase()) : t.equals(text)) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findByText(g.getChildAt(i), text, loose);
                if (r != null) return r;
            }
        }
        return null;
    }

    private Menu toolbarMenu() {
        Toolbar toolbar = activity.getToolbar();
        return toolbar == null ? null : toolbar.getMenu();
    }

    private MenuItem findMenuItem(String key) {
        Menu menu = toolbarMenu();
        if (menu == null) return null;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            // Matched by exact id name or by title ignoring case; hidden items are skipped.
            if (key.equals(idName(item.getItemId())) || key.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                return item;
            }
        }
        return null;
    }

    private String idName(View v) {
        return idName(v.getId());
    }

    private String idName(int id) {
        // NO_ID gives null, which never equals a step's name and prints as - in describe.
        if (id == View.NO_ID) return null;
        try {
            Resources res = activity.getResources();
            String pkg = res.getResourcePackageName(id);
            String name = res.getResourceEntryName(id);
            // Ids from the app's package print as their entry name alone; any other id has its
            // package and a colon in front.
            return activity.getPackageName().equals(pkg) ? name : pkg + ":" + name;
        } catch (Resources.NotFoundException e) {
            // Ids the resources cannot resolve print as hex, such as 0x7f0a0001.
            return "0x" + Integer.toHexString(id);
        }
    }

    // endregion

    // region the screen as text and as a picture

    private void dump(String step) throws IOException {
        StringBuilder sb = new StringBuilder();
        // For example, the fourth dump of type:name=Ann is named 03-type_name_Ann: a two-digit
        // counter, then the step with each run of other characters turned into _.
        String name = String.format("%02d-%s", shot++, step.replaceAll("[^A-Za-z0-9_.-]+", "_"));
        sb.append("=== ").append(name).append(destroyed ? "  (the activity has finished)" : "").append('\n');
        List<View> roots = windows();
        for (View root : roots) {
            sb.append("[window ").append(root.getClass().getSimpleName()).append(']').append('\n');
            describe(root, 1, sb);
        }
        // The menu is listed only while the launcher activity is on top, because toolbarMenu reads
        // that activity's toolbar.
        Menu menu = destroyed || task.get(task.size() - 1).get() != activity ? null : toolbarMenu();
        if (menu != null) {
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    items.append("  ").append(idName(item.getItemId())).append(" \"").append(item.getTitle()).append('"');
                }
            }
            if (items.length() > 0) sb.append("[options menu]").append(items).append('\n');
        }
        // Once the task has ended, no permission request is read.
        ShadowActivity.PermissionsRequest request = destroyed ? null : permissionRequest();
        if (request != null) {
            sb.append("[permission request] ").append(String.join(" ", request.requestedPermissions)).append('\n');
        }
        for (StatusBarNotification n : notifications()) {
            Notification nf = n.getNotification();
            sb.append("[notification] ").append(n.getId())
                    .append("  \"").append(nf.extras.getCharSequence(Notification.EXTRA_TITLE)).append('"')
                    .append("  \"").append(String.valueOf(nf.extras.getCharSequence(Notification.EXTRA_TEXT)).replace("\n", "\\n"))
                    .append('"').append('\n');
        }
        String text = sb.toString();
        System.out.print(text);
        screens.print(text);
        screens.flush();
        savePng(roots, new File(out, name + ".png"));
    }

    /** Shown and at least partly inside its window (a pager's other pages are not). */
    private static boolean onScreen(View v) {
        // getGlobalVisibleRect returns false when no part of the view is visible in its window, so
        // a pager's off-screen pages drop out.
        return v.getVisibility() == View.VISIBLE && v.getGlobalVisibleRect(new Rect());
    }

    private void describe(View v, int depth, StringBuilder sb) {
        if (!onScreen(v)) return;
        String id = idName(v);
        String text = null;
        if (v instanceof TextView) {
            text = String.valueOf(((TextView) v).getText());
        } else if (v instanceof ImageView && v.getContentDescription() != null) {
            text = String.valueOf(v.getContentDescription());
        }
        // Plain groups, with no id and no text, print no line of their own and pass their depth on
        // to their children, which keeps the tree short.
        boolean plainGroup = v instanceof ViewGroup && id == null && (text == null || text.isEmpty());
        int next = depth;
        if (!plainGroup) {
            for (int i = 0; i < depth; i++) sb.append("  ");
            sb.append(id != null ? id : "-").append("  ").append(v.getClass().getSimpleName());
            if (text != null && !text.isEmpty()) sb.append("  \"").append(text.replace("\n", "\\n")).append('"');
            if (!v.isEnabled()) sb.append("  [disabled]");
            if (v instanceof CompoundButton) sb.append(((CompoundButton) v).isChecked() ? "  [checked]" : "  [unchecked]");
            sb.append('\n');
            next = depth + 1;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) describe(g.getChildAt(i), next, sb);
        }
    }

    private void savePng(List<View> roots, File file) throws IOException {
        if (roots.isEmpty()) return;
        // The first window, the shown activity's, sets the picture's size, which is at least 1x1
        // even before layout.
        View base = roots.get(0);
        int w = Math.max(1, base.getWidth());
        int h = Math.max(1, base.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : roots) {
            int x = 0;
            int y = 0;
            // Only windows after the base that carry window-manager params are moved; the others
            // are drawn at the origin.
            if (root != base && root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                // placed as the window manager places it: by its gravity and offsets
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                int g = Gravity.getAbsoluteGravity(lp.gravity, root.getLayoutDirection());
                int hg = g & Gravity.HORIZONTAL_GRAVITY_MASK;
                int vg = g & Gravity.VERTICAL_GRAVITY_MASK;
                // For example, with w 360, a 200-wide window centred with x 0 lands at (360 - 200)
                // / 2 = 80, and one with RIGHT gravity and x 10 lands at 360 - 200 - 10 = 150.
                x = hg == Gravity.LEFT ? lp.x : hg == Gravity.RIGHT ? w - root.getWidth() - lp.x
                        : (w - root.getWidth()) / 2 + lp.x;
                y = vg == Gravity.TOP ? lp.y : vg == Gravity.BOTTOM ? h - root.getHeight() - lp.y
                        : (h - root.getHeight()) / 2 + lp.y;
            }
            // Saving and restoring keeps one window's translation from reaching the next window.
            int save = canvas.save();
            canvas.translate(x, y);
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        try (FileOutputStream os = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    // endregion
}
