/*
 * Remembers where the home listing stood when playback starts and puts it back when the player
 * closes or fails. The state is kept both in static fields and in a private preferences file, so
 * it survives a recreated host activity or a restarted process. begin snapshots the listing,
 * onError marks a failed playback and closes the player, and returned restores the listing.
 * returned takes the in-memory state when the host is the same activity, and otherwise reloads it
 * from preferences. The restore itself runs in a delayed runnable, and token invalidates any
 * runnable posted before a later begin, cancel or detach.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

public final class EasyPlayback {
    /**
     * True while a return to the listing is still owed; the persisted "pending" key mirrors it.
     */
    static boolean pending;
    static boolean error;
    /**
     * Set once a restore runnable is posted, so repeated returned calls do not post a second one.
     */
    static boolean scheduled;
    static int category;
    static int position;
    static boolean search;
    static String query = "";
    /**
     * Generation counter; every begin, cancel, matching detach and reload from preferences
     * increments it, and a posted runnable whose captured id differs does nothing.
     */
    static int token;
    /**
     * The host whose in-memory state is current; returned reloads from preferences whenever the
     * calling host is a different object.
     */
    static WeakReference<Activity> owner = new WeakReference<>(null);

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("ott_facil_playback_return", Context.MODE_PRIVATE);
    }

    static void begin(EasyHome home) {
        owner = new WeakReference<>(home.host);
        category = home.category;
        position = home.selected;
        search = home.searching;
        query = home.searchQuery;
        pending = true;
        error = false;
        scheduled = false;
        // Invalidates any restore still posted from an earlier playback.
        token++;
        home.returning = true;
        home.playbackNotice = "";
        // capture returns without touching returnAnchor for category 7 or an out-of-range
        // selection; whatever anchor home already held is then the one persisted.
        EasyPosition.capture(home);
        EasyPosition.Anchor a = home.returnAnchor;
        if (a != null) {
            prefs(home.host).edit().putString("anchorContext", a.context)
                    .putInt("anchorId", a.id).putInt("anchorGroup", a.group)
                    .putString("anchorName", a.name).putString("anchorFolder", a.folder)
                    .putInt("anchorIndex", a.index).putInt("anchorTop", a.top).apply();
        }
        // time and account let returned reject a snapshot older than one day or saved under
        // another account.
        prefs(home.host).edit().putBoolean("pending", true)
                .putBoolean("error", false).putInt("guideScroll", home.guideScroll)
                .putInt("guideTop", home.guideScrollTop).putString("guideDay", home.guideDay)
                .putInt("category", category).putBoolean("tvFolderOpen", home.tvFolderOpen)
                .putInt("tvGroup", home.tvGroup).putString("tvFolderName", home.tvFolderName)
                .putInt("position", position).putBoolean("search", search)
                .putString("query", query).putString("account", Folders.account())
                .putLong("time", System.currentTimeMillis()).apply();
    }

    /**
     * Clears the pending return in memory and on disk, and the token bump makes any posted restore
     * exit early.
     */
    static void cancel(Activity a) {
        EasyChannelOpening.hide(a);
        prefs(a).edit().putBoolean("pending", false).apply();
        pending = false;
        scheduled = false;
        token++;
        owner.clear();
    }

    static void detached(Activity a) {
        // Only the owning activity's detach drops the state; the pending flag stays, so a later
        // host can still restore from preferences.
        if (owner.get() == a) {
            owner.clear();
            scheduled = false;
            token++;
        }
    }

    public static boolean onError(Activity a) {
        // Returns false when no return is pending, in memory or on disk, leaving the error
        // unhandled here.
        if (!(a instanceof PlayerActivity)
                || (!pending && !prefs(a).getBoolean("pending", false))) return false;
        PlayerActivity p = (PlayerActivity) a;
        // Already closing counts as handled, without marking an error.
        if (p.closing || p.isFinishing()) return true;
        error = true;
        prefs(a).edit().putBoolean("error", true).apply();
        p.runOnUiThread(new Runnable() {
            public void run() {
                // Re-checked on the UI thread because closing may have been set between the post
                // and the run.
                if (!p.closing && !p.isFinishing()) {
                    p.closing = true;
                    p.finish();
                }
            }
        });
        return true;
    }

    public static void returned(final Activity host) {
        if (!EasyGuard.alive(host)) return;
        if (owner.get() != host) {
            SharedPreferences prefs = prefs(host);
            if (!prefs.getBoolean("pending", false)
                    || System.currentTimeMillis() - prefs.getLong("time", 0) > 86400000L
                    || !Folders.account().equals(prefs.getString("account", ""))) return;
            category = prefs.getInt("category", -1);
            // Only categories 0 to 8 are accepted, and 4 is excluded.
            if (category < 0 || category > 8 || category == 4) return;
            position = prefs.getInt("position", 0);
            search = prefs.getBoolean("search", false);
            query = prefs.getString("query", "");
            error = prefs.getBoolean("error", false);
            pending = true;
            owner = new WeakReference<>(host);
            token++;
        }
        if (!pending) return;
        if (scheduled) return;
        scheduled = true;
        final int id = token;
        Runnable r = new Runnable() {
            public void run() {
                // A newer token, a cleared pending flag or a dead host drops this run; scheduled
                // is reset so a later returned can post again.
                if (id != token || !pending || !EasyGuard.alive(host)) {
                    scheduled = false;
                    return;
                }
                EasyHome home = EasyHome.get(host);
                // Without a home the run is dropped, but pending stays true, so a later call can
                // retry.
                if (home == null) {
                    scheduled = false;
                    return;
                }
                home.category = category;
                // Guide scroll fields are restored only for category 7, and TV folder fields only
                // for category 8.
                if (category == 7) {
                    home.guideScroll = prefs(host).getInt("guideScroll", 0);
                    home.guideScrollTop = prefs(host).getInt("guideTop", 0);
                    home.guideDay = prefs(host).getString("guideDay", "");
                }
                if (category == 8) {
                    home.tvFolderOpen = prefs(host).getBoolean("tvFolderOpen", true);
                    home.tvGroup = prefs(host).getInt("tvGroup", -1);
                    home.tvFolderName = prefs(host).getString("tvFolderName", "TV");
                }
                home.selected = position;
                home.searching = search;
                home.searchQuery = query;
                SharedPreferences anchors = prefs(host);
                // No anchor is rebuilt for category 7, matching capture; a missing anchorIndex
                // falls back to the saved position.
                if (category != 7 && anchors.contains("anchorContext")) {
                    home.returnAnchor = new EasyPosition.Anchor(anchors.getString("anchorContext", ""),
                            anchors.getInt("anchorId", -1), anchors.getInt("anchorGroup", -1),
                            anchors.getString("anchorName", ""), anchors.getString("anchorFolder", ""),
                            anchors.getInt("anchorIndex", position), anchors.getInt("anchorTop", 0));
                }
                home.returning = false;
                home.opening = false;
                home.playbackNotice = error ? "No se puede ver este canal. Elige otro de esta lista." : "";
                pending = false;
                scheduled = false;
                // Clearing the persisted flag stops a later host from restoring the same snapshot
                // again.
                prefs(host).edit().putBoolean("pending", false).apply();
                owner.clear();
                home.showListing();
                EasyChannelOpening.hide(host);
            }
        };
        // Posted 150 ms later on the decor view, so the run happens on the UI thread of this host.
        host.getWindow().getDecorView().postDelayed(r, 150);
    }

}
