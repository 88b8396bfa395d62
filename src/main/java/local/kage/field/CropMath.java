/*
 * Crop geometry on plain float arrays in [left, top, right, bottom] order, with no Android types.
 * The crop view passes each corner or new-box drag through cornerRect and then clampInside, and
 * refits the selection through fitAspect, which itself ends in clampInside. toBitmapRect is the
 * last step, turning the normalized selection into pixel bounds.
 */
package local.kage.field;

/**
 * Pure crop geometry with no Android types. The interactive crop view only maps
 * between view and normalized space and defers every aspect/clamp decision here.
 */
public final class CropMath {

  private CropMath() {}

  /**
   * Keep a rect fully inside bounds, preserving size; if it is larger than the
   * bounds on an axis, clamp to the bounds span on that axis.
   * {@code bounds}/{@code rect} are {@code [left, top, right, bottom]}.
   */
  public static float[] clampInside(float[] b, float[] rc) {
    float bl = b[0], bt = b[1], br = b[2], bb = b[3];
    float l = rc[0], t = rc[1], r = rc[2], btm = rc[3];
    float w = r - l, h = btm - t;
    float bw = br - bl, bh = bb - bt;
    float nl, nt, nr, nb;
    // An axis at least as wide as the bounds collapses to the bounds span; otherwise the rect is
    // shifted without resizing. For example, bounds [0,0,100,100] and x-span 90..120 (width 30)
    // become 70..100.
    if (w >= bw) { nl = bl; nr = br; } else { nl = l; nr = r;
      if (nl < bl) { nr += bl - nl; nl = bl; }
      if (nr > br) { nl -= nr - br; nr = br; }
    }
    if (h >= bh) { nt = bt; nb = bb; } else { nt = t; nb = btm;
      if (nt < bt) { nb += bt - nt; nt = bt; }
      if (nb > bb) { nt -= nb - bb; nb = bb; }
    }
    return new float[] {nl, nt, nr, nb};
  }

  /**
   * Build the selection rect for a drag from {@code (ax,ay)} (opposite corner) to
   * {@code (cx,cy)}, snapped to the aspect ratio {@code aw:ah} when one is set and
   * limited by the bounds on the drag side. Enforces a minimum size of
   * {@code minSize} on the resulting rect.
   */
  public static float[] cornerRect(
      float[] b, float ax, float ay, float cx, float cy,
      int aw, int ah, float minSize) {
    float bl = b[0], bt = b[1], br = b[2], bb = b[3];
    // A zero delta counts as positive, so the box grows right or down from the anchor.
    float dx = cx - ax, dy = cy - ay;
    float sx = dx < 0 ? -1f : 1f, sy = dy < 0 ? -1f : 1f;
    // In free mode this is the only limit on size: the rect is not capped by the bounds here, so
    // callers clamp afterwards.
    float w = Math.max(minSize, Math.abs(dx));
    float h = Math.max(minSize, Math.abs(dy));
    if (aw > 0 && ah > 0) {
      float ratio = (float) aw / ah;
      // The dimension that is too short for the ratio is grown. With anchor (10,10), drag to
      // (50,30) and ratio 1:1, w=40 and h=20, so h becomes 40, giving [10,10,50,50].
      if (w / h > ratio) { h = w / ratio; } else { w = h * ratio; }
      float maxW = sx > 0 ? (br - ax) : (ax - bl);
      float maxH = sy > 0 ? (bb - ay) : (ay - bt);
      // These caps use the room between the anchor and the bounds on the drag side. The
      // minimum-size step runs last, so it is applied even after these caps.
      if (w > maxW) { w = maxW; h = w / ratio; }
      if (h > maxH) { h = maxH; w = h * ratio; }
      if (w < minSize) { w = minSize; h = w / ratio; }
    }
    float nl = sx > 0 ? ax : (ax - w);
    float nt = sy > 0 ? ay : (ay - h);
    return new float[] {nl, nt, nl + w, nt + h};
  }

  /**
   * Fit an aspect ratio into a max size, centred on {@code (cx,cy)}, kept inside
   * the bounds. Pure: no View or Canvas dependencies. Returns {@code null} for
   * {@code aw<=0 || ah<=0}.
   */
  public static float[] fitAspect(
      float[] b, float cx, float cy, float maxW, float maxH,
      int aw, int ah, float minSize) {
    if (aw <= 0 || ah <= 0) return null;
    float ratio = (float) aw / ah;
    float imgW = b[2] - b[0], imgH = b[3] - b[1];
    // The starting box is capped by the image span. For an image 200x100 with max 150x100 at 1:1,
    // w=150 and h=100; the ratio 1.5 exceeds 1, so w becomes 100.
    float w = Math.min(maxW, imgW), h = Math.min(maxH, imgH);
    if (w / h > ratio) {
      w = h * ratio;
    } else {
      h = w / ratio;
    }
    if (w < minSize) {
      w = minSize;
      h = w / ratio;
    }
    float l = cx - w / 2f, t = cy - h / 2f;
    float r = cx + w / 2f, btm = cy + h / 2f;
    return clampInside(b, new float[] {l, t, r, btm});
  }

  /** Convert a normalized crop to integer bitmap pixels, clamped to the image. */
  public static int[] toBitmapRect(float nx0, float ny0, float nx1, float ny1, int w, int h) {
    int l = Math.round(nx0 * w), t = Math.round(ny0 * h);
    int r = Math.round(nx1 * w), b = Math.round(ny1 * h);
    // l stays in [0, w-1] and r is at least l+1, so the rect is never empty. With nx0=0.25,
    // nx1=0.75 and w=400, l=100 and r=300; with nx0=nx1=1, l=399 and r=400.
    l = Math.max(0, Math.min(w - 1, l));
    t = Math.max(0, Math.min(h - 1, t));
    r = Math.max(l + 1, Math.min(w, r));
    b = Math.max(t + 1, Math.min(h, b));
    return new int[] {l, t, r, b};
  }
}
