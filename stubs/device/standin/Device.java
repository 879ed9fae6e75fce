// Device stand-in (a device is not rebuilt): it plays the system's part under Robolectric. It
// starts the launcher activity, creates the activity of every started intent through
// ActivityController, keeps the back stack (pause, stop, resume, destroy; CLEAR_TASK, CLEAR_TOP
// and REORDER_TO_FRONT), resumes the activity below when the top one finishes, and sends remote
// keys (through the window's input pipeline) and text to the top window (the activity or its
// newest showing dialog).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowInstrumentation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class Device {
    public final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Started intents that no activity of the app answers (system screens such as settings). */
    public final ArrayList<Intent> external = new ArrayList<>();

    /** Starts the app from its launcher activity. */
    public Activity launch(Class<? extends Activity> launcher) {
        // A TV is driven by keys: its windows are not in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        start(new Intent(RuntimeEnvironment.getApplication(), launcher));
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    void start(Intent intent) {
        Class<? extends Activity> type;
        // An intent whose class cannot be loaded is dropped silently here, while Android's
        // startActivity throws ActivityNotFoundException for an activity it cannot find.
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (Exception notAnActivity) {
            return;
        }
        int flags = intent.getFlags();
        // CLEAR_TASK empties the whole stack here on its own, while Android applies it only
        // together with FLAG_ACTIVITY_NEW_TASK.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) close(stack.remove(stack.size() - 1));
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> found = stack.get(i);
            if (found.get().getClass() != type || found.get().isFinishing()) continue;
            if ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                if (i == stack.size() - 1) return;
                background(stack.get(stack.size() - 1));
                stack.remove(i);
                stack.add(found);
                found.newIntent(intent).restart().resume().windowFocusChanged(true);
                return;
            }
            // With CLEAR_TOP, this code always keeps the found activity and hands it the new
            // intent, whatever its launch mode. Android instead finishes and recreates an activity
            // of the standard launch mode unless FLAG_ACTIVITY_SINGLE_TOP is also set.
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                while (stack.size() - 1 > i) close(stack.remove(stack.size() - 1));
                found.newIntent(intent).resume().windowFocusChanged(true);
                return;
            }
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        ActivityController<? extends Activity> created = Robolectric.buildActivity(type, intent);
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        stack.add(created);
        created.setup().windowFocusChanged(true);
        track(created.get());
        if (below != null && !below.get().isFinishing()) below.stop();
    }

    /**
     * Robolectric's Activity.getCurrentFocus answers only what it was told; the app asks it, so
     * the device tells it every focus change of the activity's window, as the system would.
     */
    static void track(final Activity activity) {
        final View decor = activity.getWindow().getDecorView();
        shadowOf(activity).setCurrentFocus(decor.findFocus());
        decor.getViewTreeObserver().addOnGlobalFocusChangeListener((old, now) -> shadowOf(activity).setCurrentFocus(decor.findFocus()));
    }

    static void background(ActivityController<? extends Activity> controller) {
        controller.windowFocusChanged(false).pause().stop();
    }

    static void close(ActivityController<? extends Activity> controller) {
        try {
            controller.windowFocusChanged(false).pause().stop().destroy();
        } catch (RuntimeException alreadyGone) {
            try { controller.destroy(); } catch (RuntimeException ignored) {}
        }
    }

    /** Runs what is due on the main thread, then the system's part, until nothing changes. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Intents without a component are only recorded in external and never resolved
                // here, while Android resolves an implicit intent to a matching activity or throws
                // when none matches.
                if (intent.getComponent() != null) start(intent);
                else external.add(intent);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (!controller.get().isFinishing() && !controller.get().isDestroyed()) continue;
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (!controller.get().isDestroyed()) close(controller);
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume().windowFocusChanged(true);
                }
                changed = true;
            }
            changed |= focusTopWindow();
            if (!changed) return;
        }
    }

    View focusedWindow;

    /** The system gives window focus to the top window (a dialog over its activity) alone. */
    boolean focusTopWindow() {
        View top = window();
        if (top == null || top == focusedWindow && top.hasWindowFocus()) return false;
        if (focusedWindow != null && focusedWindow != top && focusedWindow.getViewRootImpl() != null) {
            focusedWindow.getViewRootImpl().windowFocusChanged(false);
        }
        focusedWindow = top;
        if (top.getViewRootImpl() != null) top.getViewRootImpl().windowFocusChanged(true);
        return true;
    }

    /** Lets the clock and the app's background work run for this many milliseconds. */
    public void waitFor(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            long step = Math.min(50, end - SystemClock.uptimeMillis());
            try { Thread.sleep(step); } catch (InterruptedException stop) { return; }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            settle();
        }
    }

    static Activity owner(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The showing dialogs of the top activity, oldest first. */
    public List<Dialog> dialogs() {
        ArrayList<Dialog> out = new ArrayList<>();
        Activity top = top();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && owner(dialog.getContext()) == top && !out.contains(dialog)) out.add(dialog);
        }
        return out;
    }

    /** The top window's root view: the newest showing dialog, else the top activity. */
    public View window() {
        List<Dialog> dialogs = dialogs();
        if (!dialogs.isEmpty()) return dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
        Activity top = top();
        return top == null ? null : top.getWindow().getDecorView();
    }

    /** The first view of this type on the top window, breadth first; null when there is none. */
    public <T extends View> T find(Class<T> type) {
        java.util.ArrayDeque<View> queue = new java.util.ArrayDeque<>();
        if (window() != null) queue.add(window());
        while (!queue.isEmpty()) {
            View view = queue.poll();
            if (type.isInstance(view)) return type.cast(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) queue.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return null;
    }

    /** A remote key, pressed and released on the top window. */
    public void key(int code) {
        long now = SystemClock.uptimeMillis();
        dispatch(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        settle();
        dispatch(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        settle();
    }

    /**
     * Hands the key to the top window's input pipeline, as a device does: the window's views get
     * it first, then the system moves focus with the D-pad keys that they leave.
     */
    void dispatch(KeyEvent event) {
        View window = window();
        if (window != null && window.getViewRootImpl() != null) window.getViewRootImpl().dispatchInputEvent(event);
    }

    /** Clicks the view of the top window that shows exactly this text (else the first holding it). */
    public void press(String label) {
        ArrayList<View> found = new ArrayList<>();
        window().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        View chosen = found.get(0);
        for (View view : found) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) { chosen = view; break; }
        }
        chosen.performClick();
        settle();
    }

    /** Types text into the focused field of the top window, replacing what it held. */
    public void text(String value) {
        View root = window();
        View focused = root == null ? null : root.findFocus();
        if (focused instanceof EditText) {
            ((EditText) focused).setText(value);
            ((EditText) focused).setSelection(((EditText) focused).length());
        }
        settle();
    }

    /** The texts shown on the top window, the focused one marked with "> ". */
    public List<String> texts() {
        ArrayList<String> out = new ArrayList<>();
        collect(window(), out);
        return out;
    }

    static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String value = text.getText().toString();
            if (value.isEmpty() && text instanceof EditText && text.getHint() != null) value = "(" + text.getHint() + ")";
            else if (value.isEmpty() && text.getContentDescription() != null) value = "[" + text.getContentDescription() + "]";
            if (!value.trim().isEmpty()) out.add((view.isFocused() ? "> " : "") + value);
        } else if (view.isFocused()) out.add("> [" + view.getClass().getSimpleName() + "]");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the top activity and its showing dialogs into a PNG file. */
    public void screenshot(String path) throws Exception {
        Activity top = top();
        if (top == null) return;
        View decor = top.getWindow().getDecorView();
        int width = Math.max(1, decor.getWidth()), height = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : dialogs()) {
            View view = dialog.getWindow().getDecorView();
            canvas.save();
            // Each dialog is drawn centred on the activity, whatever gravity or position its
            // window sets, unlike Android, which places a dialog by its window attributes.
            canvas.translate((width - view.getWidth()) / 2f, (height - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
