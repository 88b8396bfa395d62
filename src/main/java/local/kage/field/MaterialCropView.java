/*
 * Draws a bitmap scaled to fit inside the view with a small padding, and turns one-finger drags
 * into a selection rectangle. fit() computes dst, the bitmap's on-screen rectangle, whenever the
 * bitmap or view size changes. Touch events record drag corners in view space, clamped to dst.
 * selView() turns those corners into a normalised rectangle that onDraw uses for dimming and for
 * the outline. getSelectionInBitmap() maps the same rectangle back to bitmap pixels using dst's
 * scale.
 */
package local.kage.field;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a loaded image and lets the user drag a rectangular or elliptical
 * selection over it. The selection rectangle is exposed back in the loaded
 * bitmap's PIXEL coordinates.
 */
public class MaterialCropView extends View {

    private Bitmap bitmap;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();           // mask outside the selection
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Empty until fit() sees a bitmap and a laid-out view; drawing and touch handling both stop
     * while it is empty.
     */
    private final RectF dst = new RectF();                // where the bitmap is drawn (view space)
    private boolean ellipse = true;

    // user drag in screen space
    private float sx, sy, ex, ey;
    /**
     * hasSelection is true only once a drag has gone past the distance thresholds in onTouchEvent.
     */
    private boolean dragging, hasSelection;

    public MaterialCropView(Context c) {
        super(c);
        dimPaint.setColor(Color.argb(140, 0, 0, 0));
        fillPaint.setColor(Color.argb(36, 255, 255, 255));
        borderPaint.setStyle(Paint.Style.STROKE);
        // Multiplying by density keeps the stroke about 2 dp thick on any screen.
        borderPaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        borderPaint.setColor(0xFFF6F4EF); // off-white
    }

    /**
     * Clears any old selection, because its view coordinates would not match the new bitmap's
     * fitted rectangle.
     */
    public void setBitmap(Bitmap b) {
        bitmap = b;
        hasSelection = false;
        fit();
        invalidate();
    }

    public void setEllipse(boolean e) { ellipse = e; invalidate(); }
    public void setBorderColor(int c) { borderPaint.setColor(c); invalidate(); }

    /** Compute the fitted bitmap rect (centered, fit inside the view). */
    private void fit() {
        int vw = getWidth(), vh = getHeight();
        // Before layout, getWidth() returns 0, so dst stays empty here and onSizeChanged
        // recomputes it later.
        if (bitmap == null || vw <= 0 || vh <= 0) { dst.setEmpty(); return; }
        float pad = 8f * getResources().getDisplayMetrics().density;
        // Math.max(1, ...) keeps each available size positive, so scale cannot be zero or negative
        // when the view is smaller than the padding.
        float aw = Math.max(1, vw - pad * 2), ah = Math.max(1, vh - pad * 2);
        // Example: a 1000x800 view at density 2 gives pad 16, so aw 968 and ah 768; a 2000x1000
        // bitmap gets scale min(0.484, 0.768) = 0.484, so it is drawn at 968x484 in dst (16, 158,
        // 984, 642).
        float scale = Math.min(aw / bitmap.getWidth(), ah / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        dst.set((vw - w) / 2f, (vh - h) / 2f, (vw + w) / 2f, (vh + h) / 2f);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); fit(); }

    private RectF selView() {
        // Orders the two corners so dragging up or left still gives left <= right and top <=
        // bottom, then clamps every edge into dst.
        float l = Math.min(sx, ex), t = Math.min(sy, ey), r = Math.max(sx, ex), b = Math.max(sy, ey);
        l = Math.max(dst.left, Math.min(dst.right, l)); r = Math.max(dst.left, Math.min(dst.right, r));
        t = Math.max(dst.top, Math.min(dst.bottom, t)); b = Math.max(dst.top, Math.min(dst.bottom, b));
        return new RectF(l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas c) {
        c.drawColor(0xFF111111);
        // A recycled bitmap cannot be drawn, so the view just shows the dark background.
        if (bitmap == null || bitmap.isRecycled() || dst.isEmpty()) return;
        c.drawBitmap(bitmap, null, dst, bitmapPaint);

        if (hasSelection) {
            RectF s = selView();
            // dim everything outside the selection
            c.drawRect(dst.left, dst.top, dst.right, s.top, dimPaint);
            c.drawRect(dst.left, s.bottom, dst.right, dst.bottom, dimPaint);
            c.drawRect(dst.left, s.top, s.left, s.bottom, dimPaint);
            c.drawRect(s.right, s.top, dst.right, s.bottom, dimPaint);
            // In ellipse mode the dimming still follows the bounding box, so the corners between
            // the box and the oval are neither dimmed nor tinted.
            if (ellipse) {
                c.drawOval(s, fillPaint);   // light translucent tint inside the selection
                c.drawOval(s, borderPaint);
            } else {
                c.drawRect(s, fillPaint);
                c.drawRect(s, borderPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (bitmap == null || dst.isEmpty()) return false;
        // Clamping the touch point to dst keeps both corners on the image even when the finger
        // moves outside it.
        float x = Math.max(dst.left, Math.min(dst.right, e.getX()));
        float y = Math.max(dst.top, Math.min(dst.bottom, e.getY()));
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new press throws away the previous selection and starts a new one from this
                // point.
                sx = ex = x; sy = ey = y; dragging = true; hasSelection = false;
                // Stops a scrolling parent from taking over the gesture halfway through the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true); // we own the drag
                invalidate(); return true;
            case MotionEvent.ACTION_MOVE:
                // While dragging, a selection appears after more than 6 view pixels of movement.
                if (dragging) { ex = x; ey = y; hasSelection = Math.hypot(ex - sx, ey - sy) > 6; invalidate(); }
                return true;
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                if (dragging) { ex = x; ey = y; dragging = false;
                    // On release the bar is 12 pixels, so a drag of 6 to 12 pixels shows briefly
                    // and then disappears. CANCEL is treated like UP and keeps the final point.
                    hasSelection = Math.hypot(ex - sx, ey - sy) > 12; invalidate(); }
                return true;
        }
        // Other actions, such as extra pointers, are consumed without changing the selection.
        return true;
    }

    /** Selection in loaded-bitmap PIXEL coords, or null if none. */
    public RectF getSelectionInBitmap() {
        // Returns null for no selection or an empty dst, which also prevents division by zero
        // below.
        if (!hasSelection || bitmap == null || dst.width() <= 0 || dst.height() <= 0) return null;
        RectF s = selView();
        // Continuing the fit() example, kx = ky = 2000 / 968 ≈ 2.066, so the view rectangle (100,
        // 200, 500, 400) maps to about (173.6, 86.8, 1000, 500) in bitmap pixels.
        float kx = bitmap.getWidth() / dst.width(), ky = bitmap.getHeight() / dst.height();
        RectF r = new RectF((s.left - dst.left) * kx, (s.top - dst.top) * ky,
                (s.right - dst.left) * kx, (s.bottom - dst.top) * ky);
        // clamp to bitmap
        r.left = Math.max(0, r.left); r.top = Math.max(0, r.top);
        // Guards against float rounding pushing an edge just past the bitmap size.
        r.right = Math.min(bitmap.getWidth(), r.right); r.bottom = Math.min(bitmap.getHeight(), r.bottom);
        return r;
    }
}
