/*
 * Draws a gold rounded frame and a small hand over the focused view of a window, as an overlay
 * child of the window's decor view. Each window gets at most one overlay, found by its tag, and
 * dialogs need dialog() after they are shown because they have their own window. The overlay
 * listens to pre-draw and global focus changes on its root's tree; each event runs update, which
 * recomputes the target rectangle and redraws only when visibility or position changes.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

/** Puntero global de foco para Android TV. */

public final class EasyFocus extends View implements
        ViewTreeObserver.OnPreDrawListener,
        ViewTreeObserver.OnGlobalFocusChangeListener {
    /**
     * Both attach and attachRoot look for this tag, so repeated install or dialog calls add no
     * second overlay.
     */
    static final String TAG = "ott_facil_focus_pointer_v113";
    final ViewGroup root;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Path hand = new Path();
    final Rect target = new Rect();
    final Rect visible = new Rect();
    final Rect origin = new Rect();
    /**
     * Kept so detaching removes the listeners from the same observer they were added to.
     */
    ViewTreeObserver observer;
    boolean active;

    EasyFocus(ViewGroup host) {
        super(host.getContext());
        root = host;
        setTag(TAG);
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setWillNotDraw(false);
        // Dedo señalador vertical.
        hand.moveTo(38, 80); hand.cubicTo(28, 72, 19, 65, 15, 55);
        hand.cubicTo(11, 48, 15, 43, 21, 44); hand.lineTo(32, 51); hand.lineTo(22, 18);
        hand.cubicTo(19, 9, 29, 5, 33, 13); hand.lineTo(47, 43); hand.lineTo(44, 29);
        hand.cubicTo(44, 21, 55, 20, 58, 28); hand.lineTo(62, 42); hand.lineTo(61, 30);
        hand.cubicTo(62, 23, 73, 24, 75, 31); hand.lineTo(78, 44); hand.cubicTo(78, 35, 88, 33, 92, 42);
        hand.lineTo(97, 58); hand.cubicTo(100, 72, 91, 81, 84, 87); hand.lineTo(84, 95);
        hand.lineTo(48, 95); hand.lineTo(47, 88); hand.close();
    }

    public static void install(Activity a) {
        // Nothing is attached when EasyGuard.alive rejects the activity.
        if (!EasyGuard.alive(a)) return;
        attach(a.getWindow());
    }

    /** Los diálogos tienen ventana propia, por eso necesitan su propio puntero. */
    public static void dialog(Dialog d) {
        if (d != null && d.isShowing()) attach(d.getWindow());
    }

    static void attach(Window w) {
        if (w == null) return;
        View decor = w.getDecorView();
        if (decor instanceof ViewGroup && decor.findViewWithTag(TAG) == null)
            attachRoot((ViewGroup) decor);
    }

    static void attachRoot(ViewGroup host) {
        if (host.findViewWithTag(TAG) != null) return;
        host.addView(new EasyFocus(host), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        observer = root.getViewTreeObserver();
        observer.addOnPreDrawListener(this);
        observer.addOnGlobalFocusChangeListener(this);
    }

    @Override protected void onDetachedFromWindow() {
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
            observer.removeOnGlobalFocusChangeListener(this);
        }
        observer = null; active = false; super.onDetachedFromWindow();
    }

    @Override public void onGlobalFocusChanged(View oldFocus, View newFocus) { update(); }
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); update(); }
    /**
     * Measures as 0×0 so the parent lays it out at no size; onPreDraw then places it over the
     * whole root by hand.
     */
    @Override protected void onMeasure(int wSpec, int hSpec) { setMeasuredDimension(0, 0); }

    @Override public boolean onPreDraw() {
        // Repeats the layout whenever position or size no longer matches the root, such as after
        // the root is resized.
        if (getLeft() != 0 || getTop() != 0 || getWidth() != root.getWidth() ||
                getHeight() != root.getHeight())
            layout(0, 0, root.getWidth(), root.getHeight());
        update();
        // Returning true lets the frame draw go ahead.
        return true;
    }

    void update() {
        View f = root.findFocus();
        // For lists the selected row is framed, not the whole list; a list with no selection gives
        // null and hides the pointer.
        if (f instanceof AdapterView)
            f = ((AdapterView<?>) f).getSelectedView();
        // Tiles and text fields are never framed, nor is a view that is hidden, disabled or off
        // screen, or any view while the window lacks focus.
        boolean show = root.hasWindowFocus() && f != null && f != this &&
                !(f instanceof EasyTile) && !(f instanceof EditText) && f.isShown() &&
                f.isEnabled() && f.getGlobalVisibleRect(visible) && getGlobalVisibleRect(origin);
        if (show) {
            visible.intersect(origin);
            // Clips to the overlay's visible area and moves to overlay coordinates: a view at
            // global (100, 200, 400, 300) with the overlay at (0, 24) becomes (100, 176, 400,
            // 276).
            visible.offset(-origin.left, -origin.top);
            // Los TextView siempre se señalan; otra vista que ocupa casi toda la pantalla
            // en ambas dimensiones no se considera un destino real del mando.
            if (!(f instanceof TextView)) {
                // A non-text view is hidden only when it exceeds both limits: on a 1920×1080
                // overlay, 1700×900 is hidden and 1700×600 is shown.
                show = visible.width() > 0 && visible.height() > 0 &&
                        (visible.width() <= getWidth() * 0.85f ||
                        visible.height() <= getHeight() * 0.75f);
            } else show = visible.width() > 0 && visible.height() > 0;
        }
        // update runs on every pre-draw, so redrawing only on a change avoids an endless
        // invalidate loop.
        if (show != active || (show && !target.equals(visible))) {
            active = show;
            if (show) target.set(visible);
            invalidate();
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!active) return;
        // The frame is inset by the stroke width so it stays inside the target's edges.
        float border = EasyHome.px(getContext(), 3), radius = EasyHome.px(getContext(), 9);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(EasyHome.px(getContext(), 3));
        paint.setColor(EasyHome.GOLD);
        canvas.drawRoundRect(new RectF(target.left + border, target.top + border,
                        target.right - border, target.bottom - border), radius, radius, paint);
        // The hand is capped at EasyHome.px(34) and at 68% of the target height, so a
        // 40-pixel-tall row gets a hand no taller than 27.2 pixels.
        float handSize = Math.min(EasyHome.px(getContext(), 34), target.height() * 0.68f);
        // Right-aligned inside the target with a small inset and centered vertically.
        float x = target.right - handSize - EasyHome.px(getContext(), 7);
        float y = target.centerY() - handSize / 2f;
        // restoreToCount undoes the translate and scale, so the frame drawn next time is not
        // affected.
        int save = canvas.save();
        canvas.translate(x, y);
        canvas.scale(handSize / 100f, handSize / 100f);
        paint.setStyle(Paint.Style.FILL); paint.setColor(EasyHome.WHITE);
        canvas.drawPath(hand, paint);
        // The outline width is in path units and shrinks with the scale, for example to 1.36
        // pixels at a hand size of 34.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4f);
        paint.setStrokeJoin(Paint.Join.ROUND); paint.setColor(0xFF071020);
        canvas.drawPath(hand, paint);
        canvas.restoreToCount(save);
    }
}
