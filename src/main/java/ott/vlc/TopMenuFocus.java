/*
 * Opens a top-menu destination 120 ms after it gains focus, at most once until focus lands on a
 * non-target item. bind wraps the existing focus listener of each focusable bar child, and every
 * focus event raises a per-activity generation counter, so a delayed click runs only if no later
 * focus event or remember call came first. remember records a destination opened some other way so
 * focus alone does not reopen it. States sit in a WeakHashMap keyed by activity.
 */
package ott.vlc;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Abre con retraso el destino enfocado del menú superior, una sola vez por
 * generación de foco.
 */
public final class TopMenuFocus implements View.OnFocusChangeListener {
    /**
     * One State per activity, created on first use by remember or onFocusChange.
     */
    private static final WeakHashMap<Activity, State> stateByActivity = new WeakHashMap<>();

    /**
     * Weak so a listener left on a view does not keep the activity reachable.
     */
    private final WeakReference<Activity> owner;
    private final View.OnFocusChangeListener original;

    private TopMenuFocus(Activity activity, View.OnFocusChangeListener original) {
        owner = new WeakReference<>(activity);
        this.original = original;
    }

    public static void bind(Activity activity) {
        ViewGroup bar = TopNav43.bar(activity);
        if (bar == null) return;
        for (int i = 0; i < bar.getChildCount(); i++) {
            View item = bar.getChildAt(i);
            if (!item.isFocusable()) continue;
            View.OnFocusChangeListener previous = item.getOnFocusChangeListener();
            // Items already wrapped are skipped, so calling bind again does not chain wrappers.
            if (!(previous instanceof TopMenuFocus)) {
                item.setOnFocusChangeListener(new TopMenuFocus(activity, previous));
            }
        }
    }

    /** Marca como abierto el destino de la vista e invalida las aperturas pendientes. */
    public static void remember(Activity activity, View view) {
        if (view == null || !target(view.getTag())) return;
        State state = stateByActivity.get(activity);
        if (state == null) {
            state = new State();
            stateByActivity.put(activity, state);
        }
        // target matches only String keys, so the tag is a String here.
        state.opened = (String) view.getTag();
        // Raising the generation makes any pending delayed click find a mismatch and return.
        state.generation++;
    }

    /** Destinos que se abren al recibir el foco. */
    static boolean target(Object key) {
        return "ott43_top_favorites".equals(key)
                || "ott77_guide".equals(key)
                || "ott69_continue".equals(key);
    }

    @Override
    public void onFocusChange(final View view, boolean focused) {
        final Activity activity = owner.get();
        if (activity == null) {
            if (original != null) original.onFocusChange(view, focused);
            return;
        }
        State state = stateByActivity.get(activity);
        if (state == null) {
            state = new State();
            stateByActivity.put(activity, state);
        }
        final State currentState = state;
        // Raised on focus loss as well, so losing focus cancels a pending open.
        final long generation = ++currentState.generation;
        final Object tag = view.getTag();
        final String key = tag instanceof String ? (String) tag : null;
        // Al enfocar otro elemento, se permite volver a abrir el destino.
        boolean contentTarget = target(key);
        if (focused && !contentTarget) currentState.opened = null;
        // The wrapped listener runs before any early return, so its behaviour is kept for every
        // item.
        if (original != null) original.onFocusChange(view, focused);
        // Auto-open needs a focus gain on a target, non-touch mode, a live activity and window
        // focus.
        if (!focused || !contentTarget || view.isInTouchMode() || activity.isFinishing() || !view.hasWindowFocus()) return;
        // A destination already opened is not reopened, e.g. refocusing favorites after it was
        // opened.
        if (key.equals(currentState.opened)) return;

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity current = owner.get();
                if (current == null || current.isFinishing()) return;
                // When run, re-checks that no newer focus event happened and the view is still
                // focused, shown, enabled and not in touch mode.
                if (generation != currentState.generation || !view.hasFocus()
                        || !view.hasWindowFocus() || view.isInTouchMode()
                        || !view.isShown() || !view.isEnabled()) return;
                if (key != null && key.equals(currentState.opened)) return;
                // Recorded before the click, so later focus gains on the same item do nothing.
                currentState.opened = key;
                view.performClick();
            }
        }, 120L);
    }

    private static final class State {
        long generation;
        String opened;
    }
}
