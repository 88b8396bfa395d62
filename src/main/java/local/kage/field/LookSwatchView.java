/*
 * Paints eight equal-width vertical bands from a flat array of RGB anchors, clamping each channel
 * to 0..1 and rounding it to a byte. setSwatches stores the array and invalidates, so onDraw
 * repaints. A null or short array gets alternating dark placeholder bands instead.
 */
package local.kage.field;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A slim horizontal strip of eight swatches painted from the given color anchors.
 * The anchors are 0..1 channel values, turned into 0..255 bytes for painting. With
 * no colors handed in it lays an alternating pair of dark tones, so the strip is never
 * just absent.
 */
public class LookSwatchView extends View {

    private final Paint paint = new Paint();
    // 24 numbers (eight 0..1 RGB triples) or null for the placeholder strip.
    private double[] colors;

    public LookSwatchView(Context context) {
        super(context);
    }

    /** Paint the strip from 0..1 RGB anchors. */
    public void setSwatches(double[] rgb) {
        // The array is held by reference, so later writes into it appear on the next redraw.
        colors = rgb;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;
        int n = LookCatalog.SWATCH_COUNT;
        // Fewer than 24 values shows the placeholder, and values past the 24th are ignored.
        if (colors == null || colors.length < n * 3) {
            for (int i = 0; i < n; i++) {
                paint.setColor(i % 2 == 0 ? 0xFF2E2C29 : 0xFF383632);
                // Float division lets the bands tile without gaps, so at w=100 band 3 runs from
                // 37.5 to 50.
                canvas.drawRect(w * i / (float) n, 0, w * (i + 1) / (float) n, h, paint);
            }
            return;
        }
        for (int i = 0; i < n; i++) {
            int r = clampByte(colors[i * 3]);
            int g = clampByte(colors[i * 3 + 1]);
            int b = clampByte(colors[i * 3 + 2]);
            paint.setColor(Color.rgb(r, g, b));
            canvas.drawRect(w * i / (float) n, 0, w * (i + 1) / (float) n, h, paint);
        }
    }

    // Clamped 0..1 channel, rounded to the byte it paints.
    private static int clampByte(double v) {
        // For example, 0.5 gives 127.5, which rounds to 128, and -0.2 clamps to 0.
        return (int) Math.round(Math.min(1.0, Math.max(0.0, v)) * 255.0);
    }
}
