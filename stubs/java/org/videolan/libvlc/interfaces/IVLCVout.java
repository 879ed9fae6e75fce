// Stand-in for the VLC engine's video output (a renderer, not rebuilt): it keeps the views it is
// given and reports the picture size of the media description to the layout listener.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

/**
 * Only these calls are declared; the real IVLCVout has more, such as areViewsAttached and
 * addCallback.
 */
public interface IVLCVout {
    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth,
                int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoView(SurfaceView view);
    void setSubtitlesView(SurfaceView view);
    void attachViews(OnNewVideoLayoutListener listener);
    void detachViews();
    void setWindowSize(int width, int height);
}
