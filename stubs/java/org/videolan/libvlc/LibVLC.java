// Stand-in for the VLC engine (a renderer, not rebuilt): it only records its options and whether
// it was released.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    public final Context context;
    public final ArrayList<String> options;
    public volatile boolean released;

    public LibVLC(Context context, ArrayList<String> options) {
        this.context = context;
        this.options = options;
    }

    /**
     * Only sets the flag, where the real engine frees its native instance.
     */
    public void release() {
        released = true;
    }
}
