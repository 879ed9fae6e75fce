/*
 * Tracks the single player that keeps playing underneath while the user browses the host's list.
 * enter marks the player, calls EasyPlayback.cancel, clears the home's opening and returning
 * flags, shows the listing and brings the host activity forward. foreground, failed and destroyed
 * end that state from the player's side. The weak field does not keep a destroyed player alive.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

/** Atrás en un canal en directo: muestra la lista del cliente mientras el canal sigue sonando. */
final class LiveBrowse {
    static WeakReference<PlayerActivity> browsing = new WeakReference<PlayerActivity>(null);

    static boolean enter(PlayerActivity p) {
        Activity host = Bridge.host.get();
        EasyHome home = host == null ? null : EasyHome.get(host);
        // Browsing is only offered for a live channel of a host home that is not disposed.
        if (home == null || home.disposed || !ChannelTools.live(host)) return false;
        p.browsing = true;
        browsing = new WeakReference<PlayerActivity>(p);
        EasyPlayback.cancel(host);
        home.opening = false;
        home.returning = false;
        home.showListing();
        Intent front = new Intent(p, host.getClass());
        // REORDER_TO_FRONT brings the existing host activity forward instead of starting a new
        // one, so the player stays underneath it.
        front.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        p.startActivity(front);
        return true;
    }

    /** The player is in front again: browsing ends, and an older browsing player is finished. */
    static void foreground(PlayerActivity p) {
        p.browsing = false;
        PlayerActivity old = browsing.get();
        if (old != null && old != p) {
            old.browsing = false;
            old.finish();
        }
        // The field is cleared whenever it held a player, including p itself, so owns returns
        // false afterwards.
        if (old != null) browsing.clear();
    }

    static boolean owns(PlayerActivity p) {
        return p.browsing && browsing.get() == p;
    }

    /** A stream failing while the list is shown closes quietly, with the notice on the list. */
    static void failed(PlayerActivity p) {
        browsing.clear();
        p.browsing = false;
        p.finish();
        Activity host = Bridge.host.get();
        EasyHome home = host == null ? null : EasyHome.get(host);
        if (home == null || home.disposed) return;
        home.playbackNotice = "No se puede ver este canal. Elige otro de esta lista.";
        home.showListing();
    }

    static void destroyed(PlayerActivity p) {
        if (browsing.get() == p) browsing.clear();
    }
}
