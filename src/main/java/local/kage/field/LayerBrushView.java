/*
 * Edits a working bitmap's alpha by touch, using two pixel arrays: origPx, copied from the
 * original, and curPx, the live buffer that is written back into working after each change.
 * setLayers must run before anything paints. onSizeChanged and onDraw fit the image into dst, and
 * touches are mapped from view space through dst into bitmap pixels. Modes 0 and 1 stamp a round
 * brush on DOWN, MOVE and UP. Mode 2 and autoMagic both wipe every pixel near one color through
 * eraseColor. Edits land in the working bitmap object itself, the same one getWorking returns.
 */
package local.kage.field;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/** Brush surface for a cutout layer, drawn over a checker. Erase fades the working pixels
 *  toward transparent, reveal paints them back from the original, and the magic mode wipes
 *  a whole color band with one tap. Brush strokes run at full strength across the core and
 *  fall off over a thin rim at the edge. */
public class LayerBrushView extends View {

    private final Paint bitmapPaint  = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint checkerLight = new Paint();
    private final Paint checkerDark  = new Paint();
    private final Paint cursorPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF dst = new RectF();

    private Bitmap original, working;
    private int w = 0, h = 0;
    /**
     * Mirror of mode for the brush path, because paintAt branches on it; setMode and setBrushMode
     * update both together.
     */
    private boolean erase = true;
    private int mode = 0; // 0 erase, 1 reveal, 2 magic eraser (tap to wipe a color band)
    private int magicTol = 40; // 0 surgical .. 100 grabs wide color bands
    /**
     * Row-major w*h ARGB copies; curPx is edited and written back, and origPx is only read by
     * reveal.
     */
    private int[] origPx, curPx;
    private float radiusDp = 22f;
    private float touchX = -1f, touchY = -1f;
    private int bgColor = 0xFF111111;

    private final float density = getResources().getDisplayMetrics().density;

    public LayerBrushView(Context context) {
        super(context);
        checkerLight.setColor(0xFF2A2A2A);
        checkerDark.setColor(0xFF1A1A1A);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(1.5f * density);
        cursorPaint.setColor(0xFFFFFFFF);
    }

    public void setTheme(int bg, int cursor) { bgColor = bg; cursorPaint.setColor(cursor); }

    /** Rebinds whenever either bitmap identity changes and copies their pixels. */
    public void setLayers(Bitmap original, Bitmap working) {
        if (original == null || working == null) return;
        // Skips the recopy when both bitmaps and the width are unchanged. Both arrays take the
        // working bitmap's size, so original must be at least that large for getPixels to succeed.
        if (this.original == original && this.working == working && this.w == original.getWidth()) return;
        this.original = original;
        this.working = working;
        w = working.getWidth();
        h = working.getHeight();
        origPx = new int[w * h];
        curPx = new int[w * h];
        original.getPixels(origPx, 0, w, 0, 0, w, h);
        working.getPixels(curPx, 0, w, 0, 0, w, h);
        fit();
        invalidate();
    }

    public Bitmap getWorking() { return working; }
    public void setMode(boolean eraseMode) { erase = eraseMode; mode = eraseMode ? 0 : 1; }
    /**
     * Clamps to 0..2 and keeps erase true only for mode 0.
     */
    public void setBrushMode(int m) { mode = Math.max(0, Math.min(2, m)); erase = (mode == 0); }

    /** Magic-eraser tolerance 0..100, the band of colors a single tap wipes. */
    public void setMagicTolerance(int tolerance) { magicTol = Math.max(0, Math.min(100, tolerance)); }

    /** Averages the non-transparent pixels along the image border and wipes that color
     *  band. No-op when the border is fully transparent. */
    public void autoMagic() {
        if (curPx == null || w <= 0 || h <= 0) return;
        long sr = 0, sg = 0, sb = 0; int cnt = 0;
        // Top and bottom rows here, then left and right columns below, so the four corners are
        // counted twice. Fully transparent pixels are skipped so earlier wipes do not pull the
        // average.
        for (int x = 0; x < w; x++) for (int y : new int[]{0, h - 1}) {
            int i = y * w + x;
            if (curPx[i] >>> 24 == 0) continue;
            int p = curPx[i]; sr += (p >> 16) & 0xFF; sg += (p >> 8) & 0xFF; sb += p & 0xFF; cnt++;
        }
        for (int y = 0; y < h; y++) for (int x : new int[]{0, w - 1}) {
            int i = y * w + x;
            if (curPx[i] >>> 24 == 0) continue;
            int p = curPx[i]; sr += (p >> 16) & 0xFF; sg += (p >> 8) & 0xFF; sb += p & 0xFF; cnt++;
        }
        if (cnt == 0) return;
        // Integer division truncates the mean: a red sum of 1001 over 10 pixels gives 100.
        eraseColor((int) (sr / cnt), (int) (sg / cnt), (int) (sb / cnt));
    }
    public void setRadiusDp(float r) { radiusDp = Math.max(4f, r); invalidate(); }

    private void fit() {
        int vw = getWidth(), vh = getHeight();
        if (working == null || vw <= 0 || vh <= 0) { dst.setEmpty(); return; }
        // Uniform scale that fits the whole image, centered. A 200x100 image in a 400x400 view
        // gets s = 2, so dst is (0,100)-(400,300), with bands above and below.
        float s = Math.min(vw / (float) w, vh / (float) h);
        float dw = w * s, dh = h * s;
        dst.set((vw - dw) / 2f, (vh - dh) / 2f, (vw + dw) / 2f, (vh + dh) / 2f);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) { super.onSizeChanged(width, height, oldw, oldh); fit(); }

    @Override
    protected void onDraw(Canvas c) {
        c.drawColor(bgColor);
        if (working == null || working.isRecycled()) return;
        // Covers a first draw where onSizeChanged ran before a bitmap was set.
        if (dst.isEmpty()) fit();
        int cell = Math.max(8, (int) (10 * density));
        // Checker tiles are clipped to dst at the right and bottom so none spill past the image.
        for (int y = (int) dst.top; y < dst.bottom; y += cell)
            for (int x = (int) dst.left; x < dst.right; x += cell)
                c.drawRect(x, y, Math.min(dst.right, x + cell), Math.min(dst.bottom, y + cell),
                        ((x / cell + y / cell) % 2 == 0) ? checkerLight : checkerDark);
        c.drawBitmap(working, null, dst, bitmapPaint);
        // The ring shows the brush size only while touching, and only in the brush modes.
        if (touchX >= 0 && mode != 2) {
            float r = radiusDp * density;
            c.drawCircle(touchX, touchY, r, cursorPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (working == null || dst.isEmpty()) return false;
        float x = event.getX(), y = event.getY();
        if (mode == 2) { // magic eraser: one tap, the whole color band goes
            // The wipe happens once on DOWN; moving or lifting the finger wipes nothing more.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) magicAt(x, y);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchX = x; touchY = y;
                invalidate();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                touchX = -1f; touchY = -1f;
                invalidate();
            }
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the stroke once it starts.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                touchX = x; touchY = y;
                paintAt(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                touchX = x; touchY = y;
                paintAt(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchX = -1f; touchY = -1f;
                // Lift and cancel still stamp once at the last position, so a cancelled stroke is
                // not undone.
                paintAt(x, y);
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private void magicAt(float vx, float vy) {
        if (curPx == null || dst.isEmpty()) return;
        // Same view-to-bitmap mapping as paintAt, rounded to a pixel. Taps in the letterbox, or
        // ones that round up to w or h, fall outside the bitmap and are ignored.
        int sx = Math.round((vx - dst.left) / dst.width() * w);
        int sy = Math.round((vy - dst.top) / dst.height() * h);
        if (sx < 0 || sy < 0 || sx >= w || sy >= h) return;
        int p = curPx[sy * w + sx];
        eraseColor((p >> 16) & 0xFF, (p >> 8) & 0xFF, p & 0xFF);
    }

    /** Wipes every non-transparent pixel inside the current tolerance band of (r,g,b).
     *  Shared by the manual tap and the auto border-color pass; never adds pixels. */
    private void eraseColor(int tr, int tg, int tb) {
        if (curPx == null) return;
        // Tolerance is spread over three channels: the Manhattan RGB distance (0..765) must be at
        // most 3 * magicTol. At 40 the limit is 120, so (100,150,200) against (120,140,180) has d
        // = 50 and is wiped.
        int thr = magicTol * 3;
        boolean any = false;
        for (int i = 0; i < curPx.length; i++) {
            int p = curPx[i];
            if ((p >>> 24) == 0) continue;
            int d = Math.abs(((p >> 16) & 0xFF) - tr) + Math.abs(((p >> 8) & 0xFF) - tg) + Math.abs((p & 0xFF) - tb);
            // Only alpha is cleared and the RGB stays; reveal reuses that RGB when it brings alpha
            // back to 128 or below.
            if (d <= thr) { curPx[i] = p & 0x00FFFFFF; any = true; }
        }
        // The whole buffer is uploaded, and only when a pixel changed.
        if (any) { working.setPixels(curPx, 0, w, 0, 0, w, h); invalidate(); }
    }

    private void paintAt(float vx, float vy) {
        if (working == null || dst.isEmpty() || curPx == null) return;
        float sx = (vx - dst.left) / dst.width() * w;
        float sy = (vy - dst.top) / dst.height() * h;
        // Brush radius in bitmap pixels is the view radius times bitmap width over displayed
        // width. At 22 dp, density 2, dst width 400 and w 800, br = 88.
        float br = radiusDp * density / dst.width() * w;
        int cx = Math.round(sx), cy = Math.round(sy), r = Math.max(1, Math.round(br));
        int x0 = Math.max(0, cx - r), x1 = Math.min(w - 1, cx + r);
        int y0 = Math.max(0, cy - r), y1 = Math.min(h - 1, cy + r);
        // The box is empty when the brush lies wholly outside the bitmap.
        if (x0 > x1 || y0 > y1) return;
        float r2 = br * br;
        // The rim is 1.5 bitmap pixels wide. With br under 1.5 the core is empty and t falls off
        // right from the center.
        float inner = Math.max(0f, br - 1.5f);
        float inner2 = inner * inner;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                // Distance is measured from pixel centers, hence the 0.5.
                float dxv = x + 0.5f - sx, dyv = y + 0.5f - sy;
                float d2 = dxv * dxv + dyv * dyv;
                if (d2 > r2) continue;
                // full strength inside the core, falloff over the rim up to the brush radius
                float t;
                // Across the rim, t falls linearly in squared distance, from 1 at the core edge to
                // 0 at br. The floor on the divisor guards against a zero-width rim.
                if (d2 <= inner2) t = 1f;
                else t = (r2 - d2) / Math.max(0.001f, (r2 - inner2));
                int i = y * w + x;
                if (erase) {
                    int p = curPx[i];
                    int a = (p >>> 24) & 0xFF;
                    // Alpha is scaled by 1 - t, so overlapping stamps in one stroke keep thinning
                    // the rim.
                    int na = Math.round(a * (1f - t));
                    curPx[i] = (na << 24) | (p & 0x00FFFFFF);
                } else {
                    int op = origPx[i];
                    int ca = (curPx[i] >>> 24) & 0xFF;
                    int oa = (op >>> 24) & 0xFF;
                    // Alpha moves toward the original's by t. Above 128 the pixel takes the
                    // original color; otherwise it keeps its current RGB.
                    int na = Math.round(ca + (oa - ca) * t);
                    if (na > 128) curPx[i] = (na << 24) | (op & 0x00FFFFFF); // adopt original pixel
                    else curPx[i] = (na << 24) | (curPx[i] & 0x00FFFFFF);
                }
            }
        }
        working.setPixels(curPx, y0 * w + x0, w, x0, y0, x1 - x0 + 1, y1 - y0 + 1);
    }
}
