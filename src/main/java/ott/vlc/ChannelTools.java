/*
 * Live-channel helpers for the VLC player. live decides whether the current playback came from the
 * host's channel list. next and key move to a neighbouring channel by reopening it through the
 * host and then finishing this player. diagnostic shows a read-only information panel. All of them
 * read the shared Bridge state, so Bridge.set must already have run for the host.
 */
package ott.vlc;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.Toast;

/** Cambio de canal e información de reproducción en un canal en directo. */
final class ChannelTools {
    /** The playback came from a live channel of the host's list, opened through Bridge.set. */
    static boolean live(Activity host) {
        return host != null && Bridge.active && Bridge.host.get() == host && EasyPlayback.pending;
    }

    /** Opens the neighbouring channel of the home's list, skipping films and series. */
    static void next(PlayerActivity player, int step) {
        Activity host = Bridge.host.get();
        EasyHome home = host == null ? null : EasyHome.get(host);
        if (home == null || !live(host) || home.choices.isEmpty()) return;
        int size = home.choices.size();
        int index = home.selected;
        for (int tries = 0; tries < size; tries++) {
            // The double modulo keeps negative steps in range: with size 5, index 0 and step -1,
            // (-1 % 5 + 5) % 5 gives 4.
            index = ((index + step) % size + size) % size;
            SportsChannels.Choice choice = home.choices.get(index);
            // Films and series are skipped, and the loop stops after size tries, so a list that
            // holds only VOD entries changes nothing.
            if (home.vodBeans.contains(choice.bean)) continue;
            home.selected = index;
            EasyPlayback.begin(home);
            try {
                // Bridge.set runs again before the open so that the new playback is routed to the
                // VLC player as well.
                Bridge.set(host, true);
                SportsChannels.open(host, choice);
                // The player finishes only after open succeeds; if open fails, the player stays
                // and shows the error.
                player.finish();
            } catch (Exception error) {
                Toast.makeText(player, error.getMessage(), Toast.LENGTH_LONG).show();
            }
            return;
        }
    }

    static void diagnostic(PlayerActivity p) {
        // Without a player the state is stopped. Otherwise playing wins, and ready tells a paused
        // player from one that is still connecting.
        String state = p.player == null ? "detenido" : p.player.isPlaying() ? "reproduciendo"
                : p.ready ? "en pausa" : "conectando";
        long time = p.player == null ? 0 : p.player.getTime();
        long length = p.player == null ? 0 : p.player.getLength();
        String link = EasyGuard.hideLinks(String.valueOf(p.url));
        final Panels panel = new Panels(p, "Información",
                "Título: " + p.getIntent().getStringExtra("title")
                + "\nEstado: " + state
                + "\nCarga: " + (int) p.buffering + " %"
                + "\nTamaño: " + p.videoWidth + "×" + p.videoHeight
                + "\nTiempo: " + p.clock(time) + (length > 0 ? " / " + p.clock(length) : " · EN DIRECTO")
                + "\nEnlace: " + link);
        Button close = panel.add("Cerrar", new Runnable() {
            public void run() { panel.dialog.dismiss(); }
        });
        panel.show(close);
    }

    /** Channel up and down, and page up and down, switch channel on a live stream. */
    static boolean key(PlayerActivity p, KeyEvent event) {
        int code = event.getKeyCode();
        int step = code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_PAGE_UP ? 1
                : code == KeyEvent.KEYCODE_CHANNEL_DOWN || code == KeyEvent.KEYCODE_PAGE_DOWN ? -1 : 0;
        if (step == 0 || !live(Bridge.host.get())) return false;
        // Only the first down press switches channel. Repeats and the up event are still consumed,
        // so the player does not handle them as well.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) next(p, step);
        return true;
    }
}
