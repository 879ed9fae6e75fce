/*
 * Releases a VLC media player and its engine on a daemon worker thread so the main thread does not
 * wait. The player is stopped, detached from its views and released before the engine. Each step
 * catches its own failure, so one error does not skip the steps after it.
 */
package ott.vlc;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

/** Libera el reproductor y el motor fuera del hilo principal. */
final class PlayerShutdown {
    static void release(final MediaPlayer player, final LibVLC engine) {
        if (player == null && engine == null) return;
        Thread worker = new Thread(new Runnable() {
            public void run() {
                if (player != null) {
                    try { player.stop(); } catch (Exception ignored) {}
                    try { player.getVLCVout().detachViews(); } catch (Exception ignored) {}
                    try { player.release(); } catch (Exception ignored) {}
                }
                if (engine != null) {
                    try { engine.release(); } catch (Exception ignored) {}
                }
            }
        }, "ott-vlc-release");
        worker.setDaemon(true);
        worker.start();
    }
}
