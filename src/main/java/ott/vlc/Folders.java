/*
 * Reads data the host owns. It gets the signed-in user's name through public fields from the
 * static d of v5.k. It also gets the ids the user hid, which the host keeps as string sets in its
 * own preferences file, one key per kind.
 */
package ott.vlc;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Cuenta activa y carpetas que el usuario ocultó en el cliente, leídas del propio cliente. */
final class Folders {
    /** The host's preferences file, with one string set per kind. */
    static final String PREFS = "hidden_folders";
    /** Kind 0: TV groups, 1: VOD groups, 2: VOD items. */
    static final String[] KINDS = {"tv_groups", "vod_groups", "vod_items"};

    /** The signed-in user's name from the host, or "" when nobody is signed in. */
    static String account() {
        try {
            Object k = Class.forName("v5.k").getField("d").get(null);
            Object user = k.getClass().getField("user").get(k);
            Object name = user.getClass().getField("user_name").get(user);
            return name == null ? "" : name.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Ids, as strings, that the user hid in the host for this kind; empty when unset. */
    static Set<String> hidden(Context context, int kind) {
        // The kind indexes KINDS directly, so only 0 to 2 are valid and any other value throws.
        Set<String> ids = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(KINDS[kind], Collections.<String>emptySet());
        // The set returned by getStringSet must not be modified, so callers get a copy they are
        // free to change.
        return new HashSet<String>(ids);
    }
}
