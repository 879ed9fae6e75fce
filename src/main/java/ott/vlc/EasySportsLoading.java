/*
 * Draws a loading indicator: a static track circle, a rotating gradient ring over three layered
 * glow strokes, and a two-line caption, all laid out on a fixed 800 by 260 design canvas scaled to
 * fit the view. Each onDraw posts a 40 ms tick that invalidates the view, which keeps the ring
 * spinning while the view is shown, and detaching removes the pending tick.
 */
package ott.vlc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

/** Animated loading indicator with a spinning ring and a caption. */
public final class EasySportsLoading extends View {
    final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Start time for the rotation; uptime does not jump when the wall clock is changed.
     */
    final long started = SystemClock.uptimeMillis();
    final Runnable tick = new Runnable() { public void run() { invalidate(); } };

    public EasySportsLoading(Context context, int category) {
        super(context);
        setFocusable(false);
        setContentDescription("Cargando. Espera un momento.");
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(7);
        track.setColor(0xFF233C59);
        // Centred on the ring centre in design coordinates, so it turns with the rotated canvas;
        // the stops fade from transparent to opaque, giving the arc a bright head and a fading
        // tail.
        SweepGradient gradient = new SweepGradient(400, 94,
                new int[]{0x00FFDF00, 0x30FFDF00, 0xFFFFDF00}, new float[]{0, .60f, 1});
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(7);
        ring.setStrokeCap(Paint.Cap.ROUND);
        ring.setShader(gradient);
        glow.setStyle(Paint.Style.STROKE);
        glow.setShader(gradient);
        label.setTextAlign(Paint.Align.CENTER);
        label.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0 || getHeight() == 0) return;
        // Uniform scale that fits the design into the view; a 400 by 260 view gives min(0.5, 1) =
        // 0.5, and the translate then centres the 400 by 130 result with a 65 px vertical offset.
        float scale = Math.min(getWidth() / 800f, getHeight() / 260f);
        int save = canvas.save();
        canvas.translate((getWidth() - 800f * scale) / 2f, (getHeight() - 260f * scale) / 2f);
        canvas.scale(scale, scale);
        canvas.drawCircle(400, 94, 48, track);
        int arc = canvas.save();
        // One full turn every 1600 ms; 400 ms after start gives 400 / 1600 * 360 = 90 degrees.
        canvas.rotate(((SystemClock.uptimeMillis() - started) % 1600) / 1600f * 360f,
                400, 94);
        // Wider, fainter strokes first and narrower, stronger ones on top build a soft halo under
        // the ring.
        glow.setStrokeWidth(23);
        glow.setAlpha(18);
        canvas.drawCircle(400, 94, 48, glow);
        glow.setStrokeWidth(16);
        glow.setAlpha(35);
        canvas.drawCircle(400, 94, 48, glow);
        glow.setStrokeWidth(11);
        glow.setAlpha(70);
        canvas.drawCircle(400, 94, 48, glow);
        canvas.drawCircle(400, 94, 48, ring);
        // Undoes only the rotation so the caption is drawn upright.
        canvas.restoreToCount(arc);
        label.setColor(EasyHome.GOLD);
        label.setTextSize(29);
        canvas.drawText("Cargando…", 400, 190, label);
        label.setColor(0xFFE7EFFA);
        label.setTextSize(22);
        canvas.drawText("Espera un momento", 400, 228, label);
        canvas.restoreToCount(save);
        // Removing before posting keeps at most one tick pending; no tick is posted while the view
        // is hidden, so the animation stops until something redraws it.
        removeCallbacks(tick);
        if (isShown() && getWindowVisibility() == VISIBLE) postDelayed(tick, 40);
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
