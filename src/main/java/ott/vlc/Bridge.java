/*
 * Static handoff state shared in the process between the host client and the embedded VLC player.
 * set records which host activity started playback and whether that playback goes to VLC, record
 * stores the playhead, and stopSource asks the host by reflection to stop its own stream. Every
 * caller reads and writes this one shared state.
 */
package ott.vlc;

import android.app.Activity;

import org.videolan.libvlc.LibVLC;

import java.lang.ref.WeakReference;

/** Enlace entre el cliente y el reproductor VLC integrado. */
public final class Bridge {
    /** An engine handed to the next PlayerActivity, which takes it once. */
    public static volatile LibVLC pending;
    /** The URL the user sent back to the host's own player. */
    public static String fallback;
    /**
     * Weak, so a finished host activity can still be collected; every reader must handle get()
     * returning null.
     */
    public static WeakReference<Activity> host = new WeakReference<Activity>(null);
    /** True while the next host playback goes to PlayerActivity. */
    public static volatile boolean active;
    /** Last position, in ms, of the stream that was playing. */
    public static volatile long position;

    public static void set(Activity activity, boolean vlc) {
        host = new WeakReference<Activity>(activity);
        active = vlc;
    }

    public static void record(long time) {
        position = time;
    }

    /** Asks the host activity to stop the stream it opened, by its public method stopPlayback. */
    public static void stopSource() {
        Activity activity = host.get();
        if (activity == null) return;
        // Any failure is ignored, including a host without a public no-argument stopPlayback.
        try { activity.getClass().getMethod("stopPlayback").invoke(activity); } catch (Exception ignored) {}
    }
}
