/*
 * Sizes the video and subtitle surfaces inside videoFrame from the video's size, its sample aspect
 * and the screen mode. fullSize posts apply on the frame and keeps at most one pending runnable
 * per player in a weak map, so repeated calls collapse into one; cancel drops the pending
 * runnable. apply also tells VLC the frame's window size.
 */
package ott.vlc;

import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.WeakHashMap;

/** Tamaño de las superficies de vídeo y subtítulos según el vídeo y el modo de pantalla. */
final class VideoOutput {
    static final WeakHashMap<PlayerActivity, Runnable> PENDING = new WeakHashMap<PlayerActivity, Runnable>();

    /** Posted, so a resize asked for during a layout pass runs after it. */
    static void fullSize(final PlayerActivity p) {
        if (p.videoFrame == null) return;
        cancel(p);
        Runnable resize = new Runnable() {
            public void run() {
                PENDING.remove(p);
                apply(p);
            }
        };
        PENDING.put(p, resize);
        p.videoFrame.post(resize);
    }

    static void apply(PlayerActivity p) {
        int width = p.videoFrame.getWidth(), height = p.videoFrame.getHeight();
        // Before the first layout the frame has no size, so nothing is applied yet.
        if (width <= 0 || height <= 0) return;
        if (p.player != null) p.player.getVLCVout().setWindowSize(width, height);
        int w = width, h = height;
        if (p.videoWidth > 0 && p.videoHeight > 0) {
            // The sample aspect widens or narrows each pixel; 0 means square pixels.
            double picture = p.videoWidth
                    * (p.sarNum > 0 && p.sarDen > 0 ? (double) p.sarNum / p.sarDen : 1.0) / p.videoHeight;
            // Example: a 1920×1080 video with square pixels gives a picture ratio of 1.78, and a
            // 960×720 frame has a ratio of 1.33. The picture is wider, so fit gives 960×540 and
            // fill gives 1280×720.
            boolean wider = picture > (double) width / height;
            // Fit keeps the whole picture inside; fill covers the screen and crops the rest.
            if (wider == (ScreenMode.mode(p) == ScreenMode.FIT)) h = (int) Math.round(width / picture);
            else w = (int) Math.round(height * picture);
        }
        size(p.video, w, h);
        size(p.subs, w, h);
    }

    /** Only a changed size is applied, so the layout pass it causes does not loop. */
    static void size(SurfaceView surface, int w, int h) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface.getLayoutParams();
        if (params.width == w && params.height == h) return;
        surface.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
    }

    static void cancel(PlayerActivity p) {
        Runnable pending = PENDING.remove(p);
        if (pending != null && p.videoFrame != null) p.videoFrame.removeCallbacks(pending);
    }
}
