// Stand-in for the VLC media player (a renderer, not rebuilt). It "plays" a small media
// description read from the stream URL, a JSON object:
//   {"length": ms (0 for live), "audio": [names], "subtitles": [names], "width": px, "height": px}
// Success gives Buffering, Playing and a video layout; a URL that can't be read or isn't such a
// description gives EncounteredError. Time advances with the clock while playing, and EndReached
// comes at the length. Events arrive on the main thread, as the engine delivers them.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayer {
    public static class Event {
        public static final int Playing = 0x104;
        public static final int Buffering = 0x103;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;
        final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    final LibVLC engine;
    final Handler main = new Handler(Looper.getMainLooper());
    final Vout vout = new Vout();
    EventListener listener;
    Media media;
    JSONObject description;
    /** After the end the input is gone, as in the engine: nothing is seekable any more. */
    boolean playing, loading, ended;
    public volatile boolean released;
    long base, startedAt;
    public int audioTrack = -1, spuTrack = -1;
    final Runnable end = new Runnable() {
        public void run() {
            if (!playing || getLength() <= 0) return;
            if (getTime() >= getLength()) {
                base = getLength();
                playing = false;
                ended = true;
                emit(Event.EndReached, 0);
            } else main.postDelayed(this, getLength() - getTime());
        }
    };

    public MediaPlayer(LibVLC engine) {
        this.engine = engine;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
        description = null;
        ended = false;
        base = 0;
        playing = false;
    }

    void emit(int type, float buffering) {
        if (listener != null && !released) listener.onEvent(new Event(type, buffering));
    }

    public void play() {
        if (released || media == null || playing || loading) return;
        if (description != null) {
            start();
            return;
        }
        loading = true;
        final String url = media.uri.toString();
        new Thread(new Runnable() {
            public void run() {
                JSONObject read = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                    in.close();
                    read = new JSONObject(bytes.toString("UTF-8"));
                    read.getLong("length");
                } catch (Exception unreadable) {
                    read = null;
                }
                final JSONObject result = read;
                main.post(new Runnable() {
                    public void run() {
                        loading = false;
                        if (released) return;
                        if (result == null) {
                            emit(Event.EncounteredError, 0);
                            return;
                        }
                        description = result;
                        emit(Event.Buffering, 0);
                        emit(Event.Buffering, 50);
                        emit(Event.Buffering, 100);
                        start();
                        vout.layout();
                    }
                });
            }
        }, "vlc-stand-in").start();
    }

    void start() {
        if (ended) base = 0;
        ended = false;
        startedAt = SystemClock.elapsedRealtime();
        playing = true;
        emit(Event.Playing, 100);
        main.removeCallbacks(end);
        if (getLength() > 0) main.postDelayed(end, Math.max(0, getLength() - base));
    }

    /**
     * Pausing emits no event here, unlike the engine, which sends Paused; the reached time stays
     * frozen in base.
     */
    public void pause() {
        if (!playing) return;
        base = getTime();
        playing = false;
        main.removeCallbacks(end);
    }

    /**
     * No Stopped event is sent here, unlike the engine, and the time goes back to 0.
     */
    public void stop() {
        pause();
        base = 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isSeekable() {
        return getLength() > 0 && !ended;
    }

    public long getLength() {
        return description == null ? 0 : description.optLong("length");
    }

    public long getTime() {
        long time = playing ? base + SystemClock.elapsedRealtime() - startedAt : base;
        return getLength() > 0 ? Math.min(time, getLength()) : time;
    }

    public void setTime(long time) {
        base = Math.max(0, time);
        startedAt = SystemClock.elapsedRealtime();
        if (playing && getLength() > 0) {
            main.removeCallbacks(end);
            main.postDelayed(end, Math.max(0, getLength() - base));
        }
    }

    /**
     * Ids run 1, 2, 3 by position in the names, and an empty array comes back when there are none;
     * the engine's lists carry its own track ids and start with a Disable entry of id -1.
     */
    TrackDescription[] tracks(String key) {
        JSONArray names = description == null ? null : description.optJSONArray(key);
        if (names == null) return new TrackDescription[0];
        TrackDescription[] out = new TrackDescription[names.length()];
        for (int i = 0; i < out.length; i++) out[i] = new TrackDescription(i + 1, names.optString(i));
        return out;
    }

    public TrackDescription[] getAudioTracks() {
        return tracks("audio");
    }

    public TrackDescription[] getSpuTracks() {
        return tracks("subtitles");
    }

    /**
     * Always returns true without checking the id, where the engine returns false when it can't
     * select the track.
     */
    public boolean setAudioTrack(int id) {
        audioTrack = id;
        return true;
    }

    public boolean setSpuTrack(int id) {
        spuTrack = id;
        return true;
    }

    public void release() {
        released = true;
        playing = false;
        main.removeCallbacks(end);
    }

    public final class Vout implements IVLCVout {
        public SurfaceView video, subtitles;
        public OnNewVideoLayoutListener layoutListener;
        public int windowWidth, windowHeight;

        public void setVideoView(SurfaceView view) { video = view; }
        public void setSubtitlesView(SurfaceView view) { subtitles = view; }
        public void attachViews(OnNewVideoLayoutListener listener) { layoutListener = listener; }
        public void detachViews() { layoutListener = null; video = null; subtitles = null; }
        public void setWindowSize(int width, int height) { windowWidth = width; windowHeight = height; }

        void layout() {
            int w = description.optInt("width"), h = description.optInt("height");
            // The visible size equals the picture size and the aspect is fixed at 1:1, where the
            // engine reports its own values.
            if (layoutListener != null && w > 0 && h > 0) layoutListener.onNewVideoLayout(this, w, h, w, h, 1, 1);
        }
    }
}
