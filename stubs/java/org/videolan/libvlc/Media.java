// Stand-in for a VLC media item: the stream URL and the options given to it.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;

public class Media {
    public final LibVLC engine;
    public final Uri uri;
    public final ArrayList<String> options = new ArrayList<String>();
    public boolean hardware;

    public Media(LibVLC engine, Uri uri) {
        this.engine = engine;
        this.uri = uri;
    }

    public void addOption(String option) {
        options.add(option);
    }

    /**
     * The force argument is ignored and no options are added, where the real Media turns this
     * choice into decoder options.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hardware = enabled;
    }

    public void release() {
    }
}
