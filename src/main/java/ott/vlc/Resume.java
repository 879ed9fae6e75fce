/*
 * Stores the VLC player's position per stream URL in a preferences file keyed by the URL itself,
 * and removes the entry once the stream completes. Activities other than PlayerActivity, and a
 * null URL, record nothing.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;

/** Posición guardada de cada contenido, por su enlace, para seguir donde se dejó. */
final class Resume {
    /** The preferences file; the host's VOD player reads it back as the "position" extra. */
    static final String PREFS = "ott_facil_resume";

    static void vlcSample(Activity activity, long position, long length, boolean completed) {
        String url = activity instanceof PlayerActivity ? ((PlayerActivity) activity).url : null;
        if (url == null) return;
        if (completed) {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(url).apply();
        } else {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(url, position).apply();
        }
    }
}
