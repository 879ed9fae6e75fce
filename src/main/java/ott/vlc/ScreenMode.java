/*
 * Keeps a fit-or-fill picture mode for each activity and adds a player button that toggles it. The
 * map is weak, so the entry of a collected activity goes away with it, and an activity with no
 * entry is in fit mode. A toggle stores the new mode, relabels the button and calls player.resize.
 */
package ott.vlc;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.WeakHashMap;

/** Modo de imagen del reproductor: ajustada dentro de la pantalla o llenándola. */
final class ScreenMode {
    static final int FIT = 0, FILL = 1;
    static final String[] LABELS = {"Pantalla: ajustar", "Pantalla: llenar"};
    static final WeakHashMap<Activity, Integer> MODES = new WeakHashMap<Activity, Integer>();

    static int mode(Activity activity) {
        Integer mode = MODES.get(activity);
        return mode == null ? FIT : mode;
    }

    static void install(final Activity activity, LinearLayout row) {
        if (!(activity instanceof PlayerActivity)) return;
        final PlayerActivity player = (PlayerActivity) activity;
        // A one-slot array lets the anonymous runnable reach the button that is created together
        // with it.
        final Button[] holder = new Button[1];
        holder[0] = player.button(LABELS[mode(activity)], new Runnable() {
            public void run() {
                int next = mode(activity) == FIT ? FILL : FIT;
                MODES.put(activity, next);
                Language.set(holder[0], LABELS[next]);
                player.resize();
            }
        });
        row.addView(holder[0]);
    }

    @SuppressWarnings("deprecation")
    static void hide(Activity activity) {
        // Immersive sticky hides the status and navigation bars; a swipe shows them briefly and
        // then they hide again.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    static void destroy(Activity activity) {
        MODES.remove(activity);
    }
}
