/*
 * Shows a full-screen loading layer over the activity's content view while a channel opens, found
 * again by its tag. show removes an earlier layer first, so repeated calls leave one layer. A
 * 45-second timeout cancels playback and goes back to the listing with a notice; detaching the
 * layer removes that timeout. key lets the activity route remote keys here, so Back returns to the
 * listing and navigation keys are swallowed while the layer is shown.
 */
package ott.vlc;

import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/** Capa de carga que se muestra mientras se abre un canal. */
public final class EasyChannelOpening extends LinearLayout {
    static final String TAG = "ott_facil_channel_opening";
    final Activity host; final Runnable timeout = new Runnable() { public void run() {
        // If the layer's window lacks focus when the timeout fires, nothing happens and the check
        // is not scheduled again.
        if (!hasWindowFocus()) return; EasyHome h = EasyHome.get(host); EasyPlayback.cancel(host);
        if (h != null && !h.disposed) { h.opening = false; h.returning = false; h.playbackNotice =
                "La conexión está tardando. Puedes probar otro canal."; h.showListing(); }
    }};
    EasyChannelOpening(Activity a) { super(a); host = a; setTag(TAG); setOrientation(VERTICAL); setGravity(Gravity.CENTER);
        // Clickable, so touches stop here and do not reach the grid underneath.
        setBackgroundColor(EasyHome.BG); setClickable(true);
        addView(EasyHome.text(a, "Abriendo canal…", 28, true));
        addView(new EasySportsLoading(a, 0),
                new LayoutParams(LayoutParams.MATCH_PARENT, EasyHome.px(a, 260)));
    }
    public static void show(Activity a) { hide(a); View root = a.findViewById(android.R.id.content);
        if (root instanceof ViewGroup) { EasyChannelOpening o = new EasyChannelOpening(a);
            ((ViewGroup) root).addView(o, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // 45000 ms after the layer is added; hide or any other removal detaches it and cancels
            // this.
            o.postDelayed(o.timeout, 45000); } }
    public static void hide(Activity a) { View root = a.findViewById(android.R.id.content);
        View o = root == null ? null : root.findViewWithTag(TAG); if (o != null && o.getParent() instanceof ViewGroup)
            ((ViewGroup) o.getParent()).removeView(o); }
    /** Mientras se prepara un canal, Atrás recupera la parrilla que sigue debajo de la capa. */
    public static boolean key(Activity a, KeyEvent e) {
        View root = a.findViewById(android.R.id.content); View o = root == null ? null :
                root.findViewWithTag(TAG);
        if (o == null || !o.isShown())
            return false;
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Acts only on a released, non-cancelled Back, but both press and release are consumed
            // so no other handler sees either.
            if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled()) {
                EasyHome h = EasyHome.get(a); EasyPlayback.cancel(a);
                if (h != null) { h.opening = false; h.returning = false; h.showListing(); }
            }
            return true;
        }
        // Las teclas de dirección y de confirmación se consumen mientras la capa está visible.
        int c = e.getKeyCode();
        // KEYCODE_DPAD_UP through KEYCODE_DPAD_CENTER spans up, down, left, right and center;
        // other keys return false and pass on.
        return c >= KeyEvent.KEYCODE_DPAD_UP && c <= KeyEvent.KEYCODE_DPAD_CENTER ||
                c == KeyEvent.KEYCODE_ENTER;
    }
    @Override protected void onDetachedFromWindow() { removeCallbacks(timeout); super.onDetachedFromWindow(); }
}
