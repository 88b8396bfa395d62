/*
 * Computes frame geometry: a border margin and the padded plate size, a box with a given aspect
 * ratio, and limits on the pan offset. Each method first tries KageCore when KageCore.available()
 * is true and uses its result only when the call returns 0; otherwise it computes the same value
 * in plain Java. borderOutput is pure arithmetic with no native path.
 */
package local.kage.field;

/**
 * KAGE FIELD — frame pixel math: the border margin off the source's short
 * edge, centered plate geometry (out = border*2 + src), the ratio crop box
 * (longest side kept, other side rounded), and the center-crop offset clamp.
 * Uses the native core when available, otherwise the Java fallback.
 */
public final class FrameMath {
    private FrameMath() {}

    /** Border margin in output px: px mode is the literal px (at least 0); pct mode is
     *  round(pct/100 x min(w,h)), a fraction of the SHORT EDGE. */
    public static int borderMargin(int w, int h, int pct, int px, boolean usePx) {
        if (KageCore.available()) {
            int[] out = new int[3];
            // The native call fills a three-slot array, but only the first slot, the margin, is
            // read here.
            if (KageCore.frameBorder(w, h, pct, px, usePx, out) == 0) return out[0];
        }
        if (usePx) return Math.max(0, px);
        // For example, a 3000x2000 source at 6% gives round(0.06 x 2000) = 120; borderOutput then
        // gives a 3240x2240 plate.
        return (int) Math.round((pct / 100.0) * Math.min(w, h));
    }

    /** {out_w, out_h} plate canvas for margin m: (w+2m, h+2m), centered. */
    public static int[] borderOutput(int w, int h, int margin) {
        // The margin is added on both sides of each axis, so the source sits centered with an
        // equal border all round.
        return new int[]{w + 2 * margin, h + 2 * margin};
    }

    /**
     * Ratio export box: the source's LONGEST side is kept as the ratio's
     * longer side, the other side rounded (at least 1).
     */
    public static int[] ratioBox(int w, int h, int rw, int rh) {
        if (KageCore.available()) {
            int[] out = new int[2];
            if (KageCore.frameRatio(w, h, rw, rh, out) == 0) return out;
        }
        int longest = Math.max(w, h);
        if (rw >= rh) {
            // When the ratio is wide or square, the longest source side becomes the width; for
            // example, 3000x2000 with 5:4 gives {3000, 2400}.
            return new int[]{longest, Math.max(1, (int) Math.round((double) longest * rh / rw))};
        } else {
            // For example, 3000x2000 with 4:5 gives {round(3000 x 4 / 5) = 2400, 3000}, so the
            // longest side becomes the height.
            return new int[]{Math.max(1, (int) Math.round((double) longest * rw / rh)), longest};
        }
    }

    /**
     * Center-crop pan clamp: offsets are fractions of the box, limited so the
     * zoomed source still covers the box.
     */
    public static float[] clampOffset(float zoom, int boxW, int boxH, int srcW, int srcH,
                                      float ox, float oy) {
        if (KageCore.available()) {
            double[] out = new double[2];
            if (KageCore.frameClamp(zoom, boxW, boxH, srcW, srcH, ox, oy, out) == 0) {
                return new float[]{(float) out[0], (float) out[1]};
            }
        }
        // The fit scale is the smaller of the two box-to-source ratios, times zoom.
        double bs = Math.min((double) boxW / srcW, (double) boxH / srcH) * zoom;
        // The limit is half the overflow as a fraction of the box; for example, box 1000x1250,
        // source 2000x2000 and zoom 2 give bs = 1.0, so mx = 0.5 and my = 0.3.
        double mx = Math.max(0, (srcW * bs - boxW) / 2) / boxW;
        double my = Math.max(0, (srcH * bs - boxH) / 2) / boxH;
        // When the scaled source is no larger than the box, the limit is 0 and the offset is
        // pinned to 0.
        return new float[]{(float) Math.max(-mx, Math.min(mx, ox)),
                (float) Math.max(-my, Math.min(my, oy))};
    }
}
