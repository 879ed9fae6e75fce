/*
 * Polls home.guideIndex every 100 ms on home.searchHandler for a preview of channels, and shows it
 * while the full TV load for the same token is still running. It stops on the first non-empty
 * preview, after 150 empty tries, or once the screen state no longer matches the load it was
 * started for.
 */
package ott.vlc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;

final class EasyTVPreview implements Runnable {

    final EasyHome home;
    final int token;
    /**
     * Counts only runs that found no preview.
     */
    int attempts;

    EasyTVPreview(EasyHome home, int token) {
        this.home = home;
        this.token = token;
    }

    static void start(EasyHome home, int token) {
        home.searchHandler.postDelayed(new EasyTVPreview(home, token), 100L);
    }

    @Override public void run() {
        // Stops once home is disposed, a newer generation started, the full load for this token
        // completed, the category left 5, a VOD folder or search is open, or no dialog exists.
        if (home.disposed || home.generation != token || home.completedLoadToken == token
                || home.category != 5
                || home.vodFolder != null || home.searching
                || home.dialog == null) {
            return;
        }
        ArrayList<SportsChannels.Choice> preview = home.guideIndex.preview(
                SportsChannels.groups(),
                Folders.account(),
                Folders.hidden(home.host, 0),
                SportsChannels.unlocked(),
                System.currentTimeMillis());
        // A non-empty preview replaces the choices, resets the selection to the first row and ends
        // polling.
        if (preview != null && !preview.isEmpty()) {
            home.choices = preview;
            home.vodBeans = Collections.newSetFromMap(
                    new IdentityHashMap<>());
            home.selected = 0;
            home.list.setAdapter(home.new ChannelAdapter());
            home.status.setText(preview.size() + " canales disponibles · "
                    + "Completando el resto de TV…");
            return;
        }
        // Caps polling at 150 empty runs 100 ms apart, about 15 seconds.
        if (++attempts >= 150) return;
        home.searchHandler.postDelayed(this, 100L);
    }
}
