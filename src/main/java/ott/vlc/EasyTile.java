/*
 * Draws a custom home-screen tile on top of an Android Button, chosen by an integer category that
 * configure sets. onDraw shares one Paint and one order of steps: an icon at the left (a brand
 * drawable, or a basketball, film strip or calendar drawn in code), then one or two bold centred
 * text lines at the right, then a hand cursor in the bottom-right corner while the tile has focus.
 * Until configure runs, the tile draws as an ordinary Button.
 */
package ott.vlc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.Button;

public final class EasyTile extends Button
{
    /**
     * The value -1 marks an unconfigured tile, and onDraw then defers to Button. Any other value
     * indexes EasyHome.TITLES, so it must be a valid index into that array.
     */
    int category = -1;
    boolean touch;
    Drawable logo;
    /**
     * Every draw branch mutates this one Paint. Each branch sets the style, colour and stroke it
     * relies on before drawing, so nothing leaks from an earlier branch.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    // Hand cursor outline in a 100x100 box, drawn when the tile is focused
    final Path hand = new Path();

    /**
     * The hand path is built once here in fixed 0..100 coordinates, so onDraw only has to scale
     * it.
     */
    public EasyTile(Context context)
    {
        super(context);
        hand.moveTo(38f, 80f);
        hand.cubicTo(28f, 72f, 19f, 65f, 15f, 55f);
        hand.cubicTo(11f, 48f, 15f, 43f, 21f, 44f);
        hand.lineTo(32f, 51f);
        hand.lineTo(22f, 18f);
        hand.cubicTo(19f, 9f, 29f, 5f, 33f, 13f);
        hand.lineTo(47f, 43f);
        hand.lineTo(44f, 29f);
        hand.cubicTo(44f, 21f, 55f, 20f, 58f, 28f);
        hand.lineTo(62f, 42f);
        hand.lineTo(61f, 30f);
        hand.cubicTo(62f, 23f, 73f, 24f, 75f, 31f);
        hand.lineTo(78f, 44f);
        hand.cubicTo(78f, 35f, 88f, 33f, 92f, 42f);
        hand.lineTo(97f, 58f);
        hand.cubicTo(100f, 72f, 91f, 81f, 84f, 87f);
        hand.lineTo(84f, 95f);
        hand.lineTo(48f, 95f);
        hand.lineTo(47f, 88f);
        hand.close();
    }

    /**
     * Call this before the first draw; otherwise category stays -1. It clears the Button's text,
     * padding and minimum heights so they do not affect the tile's size, and the title goes to the
     * content description for accessibility.
     */
    void configure(int category, boolean touch)
    {
        this.category = category;
        this.touch = touch;
        // Categories 6 and above get no drawable. Categories 6, 7 and 8 get the icons that onDraw
        // paints in code instead.
        logo = category >= 6 ? null :
                EasyBrand.logo(getContext(), category);
        setContentDescription(EasyHome.TITLES[category]);
        setText("");
        setPadding(0, 0, 0, 0);
        setMinHeight(0);
        setMinimumHeight(0);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (category < 0) { super.onDraw(canvas); return; }
        float width = getWidth(), height = getHeight();
        // For example, a 400x100 tile gives min(14, 14) = 14 px of padding.
        float padding = Math.min(width * 0.035f, height * 0.14f);
        // On that 400x100 tile, iconSize = min(65, 68) = 65 and iconLeft = 68, so the icon is
        // centred 68 px from the left edge.
        float iconSize = Math.min(height * 0.65f, width * 0.17f);
        float iconLeft = width * 0.17f;
        float iconTop = (height - iconSize) / 2f;
        // Category 0 is excluded here because it draws its logo itself, higher up and smaller.
        if (logo != null && category != 0)
        {
            // The bounds are 2*iconSize wide and iconSize tall, centred on iconLeft. On the
            // example tile they run from 3 to 133 px horizontally and from 17.5 to 82.5 px
            // vertically.
            logo.setBounds((int) (iconLeft - iconSize), (int) iconTop,
                (int) (iconLeft + iconSize), (int) (iconTop + iconSize));
            logo.draw(canvas);
        }

        // Logo above a boxed "DAZN" mark
        if (category == 0)
        {
            // The logo fills the top band, from 5% to 46% of the height. The lettered box starts
            // just below it at centerY.
            float centerX = width * 0.16f, centerY = height * 0.53f, size = Math.min(height * 0.39f, width * 0.15f);
            if (logo != null)
            {
                logo.setBounds((int) (centerX - size), (int) (height * 0.05f),
                    (int) (centerX + size), (int) (height * 0.46f));
                logo.draw(canvas);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, size * 0.035f));
            paint.setColor(EasyHome.WHITE);
            // The box is size by size. The four letters sit in a 2x2 grid at ±0.23*size from
            // centerX, with baselines at 0.43 and 0.88 of the box height.
            canvas.drawRect(centerX - size * 0.5f, centerY, centerX + size * 0.5f, centerY + size, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(size * 0.45f);
            canvas.drawText("D", centerX - size * 0.23f, centerY + size * 0.43f, paint);
            canvas.drawText("A", centerX + size * 0.23f, centerY + size * 0.43f, paint);
            canvas.drawText("Z", centerX - size * 0.23f, centerY + size * 0.88f, paint);
            canvas.drawText("N", centerX + size * 0.23f, centerY + size * 0.88f, paint);
        }

        // Basketball icon
        if (category == 6)
        {
            float radius = iconSize * 0.48f, centerY = height / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFF8B24);
            canvas.drawCircle(iconLeft, centerY, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f, radius * 0.06f));
            paint.setColor(0xFF23170E);
            canvas.drawCircle(iconLeft, centerY, radius, paint);
            canvas.drawLine(iconLeft - radius, centerY, iconLeft + radius, centerY, paint);
            canvas.drawLine(iconLeft, centerY - radius, iconLeft, centerY + radius, paint);
            // These two opposite 140-degree arcs come from ovals shifted left and right of the
            // centre, and they form the ball's curved seams.
            canvas.drawArc(new RectF(iconLeft - radius * 1.5f, centerY - radius,
                iconLeft + radius * 0.3f, centerY + radius), -70f, 140f, false, paint);
            canvas.drawArc(new RectF(iconLeft - radius * 0.3f, centerY - radius,
                iconLeft + radius * 1.5f, centerY + radius), 110f, 140f, false, paint);
        }

        // Film strip with a play triangle
        if (category == 8)
        {
            paint.setColor(EasyHome.GOLD);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f, iconSize * 0.05f));
            canvas.drawRoundRect(new RectF(iconLeft - iconSize * 0.65f, iconTop,
                iconLeft + iconSize * 0.65f, iconTop + iconSize), 4f, 4f, paint);
            // Three sprocket marks per side, at 20%, 50% and 80% of the icon height.
            for (int index = 0; index < 3; index++)
            {
                float y = iconTop + iconSize * (0.2f + index * 0.3f);
                canvas.drawLine(iconLeft - iconSize * 0.6f, y, iconLeft - iconSize * 0.4f, y, paint);
                canvas.drawLine(iconLeft + iconSize * 0.4f, y, iconLeft + iconSize * 0.6f, y, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            Path play = new Path();
            play.moveTo(iconLeft - iconSize * 0.16f, iconTop + iconSize * 0.25f);
            play.lineTo(iconLeft + iconSize * 0.25f, iconTop + iconSize * 0.5f);
            play.lineTo(iconLeft - iconSize * 0.16f, iconTop + iconSize * 0.75f);
            play.close();
            canvas.drawPath(play, paint);
        }

        // Calendar icon
        if (category == 7)
        {
            float left = iconLeft - iconSize * 0.57f, right = iconLeft + iconSize * 0.57f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(EasyHome.GOLD);
            paint.setStrokeWidth(Math.max(2f, iconSize * 0.05f));
            canvas.drawRoundRect(new RectF(left, iconTop + iconSize * 0.1f,
                right, iconTop + iconSize), iconSize * 0.08f, iconSize * 0.08f, paint);
            canvas.drawLine(left, iconTop + iconSize * 0.33f, right, iconTop + iconSize * 0.33f, paint);
            for (int stud = 0; stud < 2; stud++)
            {
                // The two binding studs sit at a quarter and three quarters of the calendar width,
                // above the header line.
                float x = left + (right - left) * (stud == 0 ? 0.25f : 0.75f);
                canvas.drawLine(x, iconTop, x, iconTop + iconSize * 0.20f, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            // index % 3 picks one of three columns and index / 3 (integer division) picks one of
            // two rows, giving a 3x2 grid of day dots.
            for (int index = 0; index < 6; index++)
                canvas.drawCircle(left + iconSize * (0.22f + (index % 3) * 0.32f),
                    iconTop + iconSize * (0.51f + (index / 3) * 0.26f), iconSize * 0.045f, paint);
        }

        // Some categories use fixed split or shortened captions. All others use their title from
        // EasyHome.TITLES as one line.
        String[] lines = category == 0 ? new String[]{"LALIGA", "DAZN LALIGA"} :
            category == 5 ? new String[]{"TV"} :
                category == 8 ? new String[]{"PELÍCULAS", "Y SERIES"} :
                    category == 7 ? new String[]{"GUÍA", "DEPORTIVA"} :
                        new String[]{EasyHome.TITLES[category]};
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(EasyHome.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // Two-line captions get a smaller height share (30% against 37%), so both lines fit
        // vertically.
        float textSize = Math.min(EasyHome.px(getContext(), 29f), height * (lines.length == 1 ? 0.37f : 0.30f));
        // The text is centred at 65% of the width. On the example tile it may span 220 - 14 = 206
        // px, from 157 to 363.
        float textLeft = width * 0.65f, textWidth = width * 0.55f - padding;
        paint.setTextSize(textSize);
        float measured = 0f;
        for (String line : lines) measured = Math.max(measured, paint.measureText(line));
        // The widest line sets the scale for every line. For example, a 300 px line in 206 px of
        // space scales the size by 206/300, about 0.69.
        if (measured > textWidth) textSize *= textWidth / measured;
        paint.setTextSize(textSize);
        float lineHeight = textSize * 1.12f;
        // This centres the whole block of lines vertically. Subtracting half of (ascent + descent)
        // moves the baseline so the glyphs, not the baseline, are centred.
        float firstY = height / 2f - lineHeight * (lines.length - 1) / 2f -
            (paint.ascent() + paint.descent()) / 2f;
        for (int index = 0; index < lines.length; index++)
            canvas.drawText(lines[index], textLeft, firstY + index * lineHeight, paint);

        if (isFocused())
        {
            float handSize = Math.min(EasyHome.px(getContext(), 34f), height * 0.35f);
            // Saving and restoring keeps the translate and scale from affecting anything drawn on
            // this canvas afterwards.
            int save = canvas.save();
            canvas.translate(width - handSize - padding / 2f, height - handSize - padding / 3f);
            // The hand path is laid out in a 100x100 box; this maps it to handSize pixels.
            canvas.scale(handSize / 100f, handSize / 100f);
            paint.setColor(EasyHome.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(hand, paint);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke width is in path units and gets scaled too. A 34 px hand gives a 4 * 0.34
            // = 1.36 px outline.
            paint.setStrokeWidth(4f);
            paint.setColor(0xFF071020);
            canvas.drawPath(hand, paint);
            canvas.restoreToCount(save);
        }
    }
}
