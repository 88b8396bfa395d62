/*
 * An interactive crop editor that draws a bitmap scaled to fit inside the view and lets touches
 * move, resize or redraw a selection over it. The selection is held as fractions of the displayed
 * photo rect dst, so it survives resizes; selView and setNormalized convert between those
 * fractions and view pixels. dst is only valid after fit() has run with a laid-out view and a
 * bitmap; until then, drawing, touches, setAspect and getCropRect all fall back to doing nothing
 * or returning null. On touch down, a mode and an anchor are chosen; moves rebuild the selection
 * through CropMath, and up or cancel ends the drag.
 */
package local.kage.field;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A crop editor whose touches are confined to the photo frame: every touch
 * coordinate is clamped back inside the displayed image.
 *
 * <p>Drag a fresh cropbox anywhere inside the photo, grab a corner handle to
 * resize, or drag inside the selection to move it. Corner and new-box drags are
 * snapped to the current aspect ratio when one is set.
 */
public class CropView extends View {

  private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
  private final Paint dimPaint = new Paint();
  private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint handleFill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint handleEdge = new Paint(Paint.ANTI_ALIAS_FLAG);

  private Bitmap bitmap;
  private final RectF dst = new RectF();   // view-space photo rect
  /**
   * Scratch rect used only by getSelectionNormalized.
   */
  private final RectF tmp = new RectF();

  // Selection, normalized within the photo: crop = dst.left+nx0*dst.width() etc.
  private float nx0 = 0f, ny0 = 0f, nx1 = 1f, ny1 = 1f;

  /**
   * Aspect ratio used by corner and new-box drags; both values are 0, or both are positive.
   */
  private int aspectW = 0, aspectH = 0;    // 0 = free

  // Drag state
  private static final int MODE_NONE = 0, MODE_NEW = 1, MODE_MOVE = 2,
      MODE_TL = 3, MODE_TR = 4, MODE_BL = 5, MODE_BR = 6;
  /**
   * Set on touch down and reset to MODE_NONE on up or cancel; moves arriving in MODE_NONE are
   * ignored.
   */
  private int mode = MODE_NONE;
  private float startL, startT, startR, startB; // selection at touch down
  /**
   * anchorX and anchorY hold the fixed corner opposite the dragged one, or the touch-down point
   * for a new box; MODE_MOVE uses downX and downY instead.
   */
  private float downX, downY, anchorX, anchorY;
  /**
   * Distinguishes a tap from a drag, so a tap outside the selection on release does not replace
   * it.
   */
  private boolean moved;

  private final float density;

  public CropView(Context c) {
    super(c);
    // Stroke widths and the touch sizes below are given in dp and scaled by this density.
    density = getResources().getDisplayMetrics().density;
    dimPaint.setColor(Color.argb(150, 0, 0, 0));
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth(2f * density);
    borderPaint.setColor(0xFFF6F4EF);
    gridPaint.setStyle(Paint.Style.STROKE);
    gridPaint.setStrokeWidth(1f * density);
    gridPaint.setColor(Color.argb(150, 255, 255, 255));
    handleFill.setStyle(Paint.Style.FILL);
    handleFill.setColor(0xFFF6F4EF);
    handleEdge.setStyle(Paint.Style.STROKE);
    handleEdge.setStrokeWidth(1.5f * density);
    handleEdge.setColor(0xFF202020);
    setBackgroundColor(0xFF111111);
  }

  /** Begin a fresh session with a full-image selection. */
  public void setBitmap(Bitmap b) {
    bitmap = b;
    // Mode is reset so that a drag still in progress does not continue against the new image.
    nx0 = 0f; ny0 = 0f; nx1 = 1f; ny1 = 1f;
    mode = MODE_NONE;
    // If the view is not laid out yet, dst stays empty until onSizeChanged calls fit again.
    fit();
    invalidate();
  }

  /**
   * Apply the aspect ratio {@code w:h}; a non-positive value switches to free
   * mode. The existing selection is refit to {@code w/h}, centred on its centre
   * and clamped in the photo.
   */
  public void setAspect(int w, int h) {
    // Free mode keeps the current selection exactly as it is.
    if (w <= 0 || h <= 0) { aspectW = 0; aspectH = 0; invalidate(); return; }
    aspectW = w; aspectH = h;
    RectF sel = selView();
    // When nothing is laid out, the ratio is stored but the selection is not refit.
    if (sel.width() <= 0 || sel.height() <= 0 || dst.isEmpty()) { invalidate(); return; }
    // The current selection size is the maximum, so the refit shrinks one side rather than
    // growing. A 300x200 view-pixel selection at 1:1 becomes 200x200 around the same centre.
    float[] r = CropMath.fitAspect(dstArray(), sel.centerX(), sel.centerY(),
        sel.width(), sel.height(), w, h, 24f * density);
    if (r != null) setNormalized(new RectF(r[0], r[1], r[2], r[3]));
    invalidate();
  }

  private void fit() {
    int vw = getWidth(), vh = getHeight();
    if (bitmap == null || bitmap.isRecycled() || vw <= 0 || vh <= 0) {
      dst.setEmpty();
      return;
    }
    float pad = 6f * density;
    // Leaves 6dp of padding on each side, and at least 1px of space.
    float aw = Math.max(1, vw - pad * 2), ah = Math.max(1, vh - pad * 2);
    // A uniform scale fits the whole bitmap in the space. For a 1000x800 view at density 1 and a
    // 2000x1000 bitmap, s=0.494, so dst is (6,153,994,647).
    float s = Math.min(aw / bitmap.getWidth(), ah / bitmap.getHeight());
    float w = bitmap.getWidth() * s, h = bitmap.getHeight() * s;
    dst.set((vw - w) / 2f, (vh - h) / 2f, (vw + w) / 2f, (vh + h) / 2f);
  }

  @Override
  protected void onSizeChanged(int w, int h, int ow, int oh) {
    super.onSizeChanged(w, h, ow, oh);
    // Only dst changes here; the normalized selection keeps the same part of the photo.
    fit();
  }

  private RectF selView() {
    // Returns a new RectF on each call, so callers can keep it while the selection changes.
    return new RectF(dst.left + nx0 * dst.width(), dst.top + ny0 * dst.height(),
        dst.left + nx1 * dst.width(), dst.top + ny1 * dst.height());
  }

  private float[] dstArray() {
    return new float[] {dst.left, dst.top, dst.right, dst.bottom};
  }

  private void setNormalized(RectF r) {
    // With no photo rect, the selection is left unchanged rather than divided by zero.
    if (dst.width() <= 0 || dst.height() <= 0) return;
    nx0 = clamp01((r.left - dst.left) / dst.width());
    ny0 = clamp01((r.top - dst.top) / dst.height());
    nx1 = clamp01((r.right - dst.left) / dst.width());
    ny1 = clamp01((r.bottom - dst.top) / dst.height());
    // Swapping keeps nx0 ≤ nx1 and ny0 ≤ ny1, which getCropRect and onDraw depend on.
    if (nx1 < nx0) { float t = nx0; nx0 = nx1; nx1 = t; }
    if (ny1 < ny0) { float t = ny0; ny0 = ny1; ny1 = t; }
  }

  private static float clamp01(float v) {
    return Math.max(0f, Math.min(1f, v));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawColor(0xFF111111);
    if (bitmap == null || bitmap.isRecycled() || dst.isEmpty()) return;
    canvas.drawBitmap(bitmap, null, dst, bitmapPaint);

    RectF crop = selView();
    // dim the four regions around the selection (inside the photo only)
    canvas.drawRect(dst.left, dst.top, dst.right, crop.top, dimPaint);
    canvas.drawRect(dst.left, crop.bottom, dst.right, dst.bottom, dimPaint);
    // The side strips only span crop.top to crop.bottom, so they do not overlap the top and bottom
    // bands and dim those areas twice.
    canvas.drawRect(dst.left, crop.top, crop.left, crop.bottom, dimPaint);
    canvas.drawRect(crop.right, crop.top, dst.right, crop.bottom, dimPaint);

    // rule-of-thirds grid
    for (int i = 1; i <= 2; i++) {
      // i=1 and i=2 place lines at one third and two thirds of the crop.
      float gx = crop.left + crop.width() * i / 3f;
      float gy = crop.top + crop.height() * i / 3f;
      canvas.drawLine(gx, crop.top, gx, crop.bottom, gridPaint);
      canvas.drawLine(crop.left, gy, crop.right, gy, gridPaint);
    }
    canvas.drawRect(crop, borderPaint);

    // corner handles — L-shaped bars pointing toward the photo centre
    drawHandle(canvas, crop.left, crop.top);
    drawHandle(canvas, crop.right, crop.top);
    drawHandle(canvas, crop.left, crop.bottom);
    drawHandle(canvas, crop.right, crop.bottom);
  }

  private void drawHandle(Canvas canvas, float x, float y) {
    float L = 14f * density, T = 3f * density;
    // Each bar points toward the photo centre, so the handle stays over the selection. At density
    // 1, a corner at (100,50) left of and above centre gets a horizontal bar from (100,50) to
    // (114,53).
    float cxDir = x <= (dst.left + dst.right) / 2f ? 1f : -1f;
    float cyDir = y <= (dst.top + dst.bottom) / 2f ? 1f : -1f;
    // Min and max reorder the edges, because a negative direction puts x + cxDir*L to the left of
    // x.
    RectF r = new RectF(Math.min(x, x + cxDir * L), Math.min(y, y + cyDir * T),
        Math.max(x, x + cxDir * L), Math.max(y, y + cyDir * T));
    canvas.drawRect(r, handleFill);
    canvas.drawRect(r, handleEdge);
    r.set(Math.min(x, x + cxDir * T), Math.min(y, y + cyDir * L),
        Math.max(x, x + cxDir * T), Math.max(y, y + cyDir * L));
    canvas.drawRect(r, handleFill);
    canvas.drawRect(r, handleEdge);
  }

  // ── input ──────────────────────────────────────────────────────────────────

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Returning false leaves the gesture unconsumed while there is no photo to crop.
    if (bitmap == null || dst.isEmpty()) return false;
    // Pointer-confined: every coordinate is clamped to the photo frame.
    float x = Math.max(dst.left, Math.min(dst.right, ev.getX()));
    float y = Math.max(dst.top, Math.min(dst.bottom, ev.getY()));
    float grab = 28f * density;     // corner grab radius
    float minSize = 24f * density;

    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN: {
        RectF r = selView();
        startL = r.left; startT = r.top; startR = r.right; startB = r.bottom;
        downX = x; downY = y; moved = false;
        // Stops an enclosing scrolling parent from taking over the drag.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        // Corners are tested before the inside test, in TL, TR, BL, BR order. On a small selection
        // where grab circles overlap, the earlier corner wins, and a touch near a corner resizes
        // even when it lies inside the box.
        if (Math.hypot(x - r.left, y - r.top) <= grab) {
          mode = MODE_TL; anchorX = r.right; anchorY = r.bottom;
        } else if (Math.hypot(x - r.right, y - r.top) <= grab) {
          mode = MODE_TR; anchorX = r.left; anchorY = r.bottom;
        } else if (Math.hypot(x - r.left, y - r.bottom) <= grab) {
          mode = MODE_BL; anchorX = r.right; anchorY = r.top;
        } else if (Math.hypot(x - r.right, y - r.bottom) <= grab) {
          mode = MODE_BR; anchorX = r.left; anchorY = r.top;
        } else if (r.contains(x, y)) {
          mode = MODE_MOVE;
        } else {
          // A new box grows from the touch-down point itself.
          mode = MODE_NEW; anchorX = x; anchorY = y;
        }
        return true;
      }
      case MotionEvent.ACTION_MOVE: {
        if (mode == MODE_NONE) return true;
        moved = true;
        if (mode == MODE_MOVE) {
          float w = startR - startL, h = startB - startT;
          // The left edge is clamped to [dst.left, dst.right - w], so the box keeps its size at
          // the photo edge. With dst 0..1000 and w=300, a drag that would put it at 800 stops at
          // 700.
          float nl = Math.max(dst.left, Math.min(dst.right - w, startL + (x - downX)));
          float nt = Math.max(dst.top, Math.min(dst.bottom - h, startT + (y - downY)));
          setNormalized(new RectF(nl, nt, nl + w, nt + h));
        } else {
          // Corner and new-box drags share one path: build from the anchor, then shift or clamp
          // back inside the photo.
          float[] fit = CropMath.clampInside(
              dstArray(), CropMath.cornerRect(dstArray(), anchorX, anchorY, x, y,
                  aspectW, aspectH, minSize));
          setNormalized(new RectF(fit[0], fit[1], fit[2], fit[3]));
        }
        invalidate();
        return true;
      }
      case MotionEvent.ACTION_UP: {
        // The final rect is recomputed from the release point and applied only if both sides still
        // reach minSize after clamping.
        if (mode == MODE_NEW && moved) {
          float[] fit = CropMath.clampInside(
              dstArray(), CropMath.cornerRect(dstArray(), anchorX, anchorY, x, y,
                  aspectW, aspectH, minSize));
          if (fit[2] - fit[0] >= minSize && fit[3] - fit[1] >= minSize) {
            setNormalized(new RectF(fit[0], fit[1], fit[2], fit[3]));
          }
        }
        mode = MODE_NONE;
        invalidate();
        return true;
      }
      case MotionEvent.ACTION_CANCEL:
        // Cancel ends the drag and keeps whatever the last move set.
        mode = MODE_NONE;
        invalidate();
        return true;
      default:
        return true;
    }
  }

  // ── output ─────────────────────────────────────────────────────────────────

  /** The selection as integer bitmap pixels (bounded to the bitmap). */
  public Rect getCropRect() {
    // Returns null until a bitmap is shown and laid out.
    if (bitmap == null || bitmap.isRecycled() || dst.isEmpty()) return null;
    int[] r = CropMath.toBitmapRect(nx0, ny0, nx1, ny1, bitmap.getWidth(), bitmap.getHeight());
    return new Rect(r[0], r[1], r[2], r[3]);
  }

  /** The selection as normalized [0..1] fractions. */
  public RectF getSelectionNormalized() {
    tmp.set(nx0, ny0, nx1, ny1);
    // A copy is returned so that callers cannot change tmp.
    return new RectF(tmp);
  }
}
