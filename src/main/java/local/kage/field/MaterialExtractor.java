/*
 * Cuts a textured patch out of a source bitmap in a single static call. It copies the pixels
 * inside the rounded selection, marks which of them fall inside the ellipse or rectangle, and may
 * remove background. When tolerance is positive, it averages the colour of the shape's border
 * pixels, flood-fills from border pixels close to that average through 4-connected neighbours that
 * are also close, and drops the reached pixels. The kept pixels form a new ARGB_8888 bitmap the
 * size of the selection, with all other pixels fully transparent.
 */
package local.kage.field;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * Cutout engine.
 *
 * <p>Given a source bitmap, a cut shape (ellipse/rect) and a colour TOLERANCE,
 * it extracts a texture bitmap:
 * <ol>
 *   <li>crops to the selection's bounding box,</li>
 *   <li>masks pixels outside the shape,</li>
 *   <li>if tolerance &gt; 0: samples the average colour along the shape's
 *       border as the likely background and flood-fills transparency inward
 *       from the border through pixels close to that colour,</li>
 *   <li>returns a new ARGB_8888 bitmap with the remaining pixels.</li>
 * </ol>
 */
public final class MaterialExtractor {

    private MaterialExtractor() {}

    /**
     * @param src        loaded source bitmap (will not be modified)
     * @param sel        selection rect in SOURCE pixel coords (need not be square)
     * @param ellipse    true = ellipse mask, false = rectangle mask
     * @param tolerance  background removal strength; 0 or less disables it. A
     *                   pixel connected to the border is removed when its RGB
     *                   Manhattan distance to the sampled border colour is at
     *                   most twice this value.
     * @return cutout bitmap, or null if the selection is degenerate.
     */
    public static Bitmap extract(Bitmap src, RectF sel, boolean ellipse, int tolerance) {
        if (src == null || src.isRecycled() || sel == null) return null;

        // Edges are rounded and clamped to the source, so a selection partly outside the image is
        // cut down to the overlap.
        int x0 = Math.max(0, Math.round(sel.left));
        int y0 = Math.max(0, Math.round(sel.top));
        int x1 = Math.min(src.getWidth(), Math.round(sel.right));
        int y1 = Math.min(src.getHeight(), Math.round(sel.bottom));
        int w = x1 - x0;
        int h = y1 - y0;
        // Returns null if the clamped area is under 4 pixels on either side, including selections
        // that lie wholly outside the source.
        if (w < 4 || h < 4) return null;

        int[] px = new int[w * h];
        // Reads the block into a row-major array with stride w, so pixel (x, y) is at y*w + x.
        src.getPixels(px, 0, w, x0, y0, w, h);

        // Shape mask: everything outside the shape is dropped.
        boolean[] keep = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean inside = true;
                if (ellipse) {
                    // Tests each pixel centre against an ellipse scaled to the box. For w = 10, x
                    // = 0 gives nx = (0.5 - 5) / 5 = -0.9.
                    double nx = ((x + 0.5) - w / 2.0) / (w / 2.0);
                    double ny = ((y + 0.5) - h / 2.0) / (h / 2.0);
                    inside = (nx * nx + ny * ny) <= 1.0;
                }
                keep[y * w + x] = inside;
            }
        }

        if (tolerance > 0) {
            // Sample background color = average of kept pixels along the border
            // of the shape mask.
            long sr = 0, sg = 0, sb = 0; int n = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = y * w + x;
                    if (!keep[i]) continue;
                    // ring: kept pixels that touch a dropped (outside) pixel or sit on
                    // the bitmap edge — i.e. the border of the shape.
                    boolean border = x == 0 || y == 0 || x == w - 1 || y == h - 1
                            || !keep[i - 1] || !keep[i + 1] || !keep[i - w] || !keep[i + w];
                    if (!border) continue;
                    int c = px[i];
                    sr += (c >> 16) & 0xFF;
                    sg += (c >> 8) & 0xFF;
                    sb += c & 0xFF;
                    n++;
                }
            }
            if (n > 0) {
                // Integer division truncates the average of each channel. Alpha is ignored here
                // and in the distance checks below.
                int ar = (int) (sr / n), ag = (int) (sg / n), ab = (int) (sb / n);

                // Flood-fill knockout from the border inward through "background-ish"
                // pixels (within the Manhattan budget of the border colour).
                int thr = tolerance * 2;
                boolean[] visited = new boolean[w * h];
                // A pixel is marked visited when it is pushed, so each index is pushed at most
                // once and w*h slots are always enough.
                int[] stack = new int[w * h];
                int sp = 0;

                // seed: every kept border pixel that is background-colored
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int i = y * w + x;
                        if (!keep[i] || visited[i]) continue;
                        boolean border = x == 0 || y == 0 || x == w - 1 || y == h - 1
                                || !keep[i - 1] || !keep[i + 1] || !keep[i - w] || !keep[i + w];
                        if (!border) continue;
                        int c = px[i];
                        int d = Math.abs(((c >> 16) & 0xFF) - ar) + Math.abs(((c >> 8) & 0xFF) - ag)
                                + Math.abs((c & 0xFF) - ab);
                        if (d <= thr) { visited[i] = true; stack[sp++] = i; }
                    }
                }

                int[] dxs = {-1, 1, 0, 0};
                int[] dys = {0, 0, -1, 1};
                while (sp > 0) {
                    int i = stack[--sp];
                    // Recovers coordinates from the row-major index.
                    int x = i % w, y = i / w;
                    for (int d = 0; d < 4; d++) {
                        int nxp = x + dxs[d], nyp = y + dys[d];
                        if (nxp < 0 || nyp < 0 || nxp >= w || nyp >= h) continue;
                        int ni = nyp * w + nxp;
                        // Pixels outside the shape act as walls, so the fill stays inside the
                        // mask.
                        if (!keep[ni] || visited[ni]) continue;
                        int c = px[ni];
                        int dd = Math.abs(((c >> 16) & 0xFF) - ar) + Math.abs(((c >> 8) & 0xFF) - ag)
                                + Math.abs((c & 0xFF) - ab);
                        if (dd <= thr) { visited[ni] = true; stack[sp++] = ni; }
                    }
                }
                // knock out visited (background) pixels
                for (int i = 0; i < visited.length; i++) if (visited[i]) keep[i] = false;
            }
        }

        // Build output: kept pixels only, everything else transparent.
        int[] out = new int[w * h];
        for (int i = 0; i < out.length; i++) {
            if (keep[i]) {
                int c = px[i];
                int a = (c >>> 24) & 0xFF;
                // Kept pixels that were fully transparent in the source become opaque, while
                // partly transparent pixels keep their alpha.
                if (a == 0) a = 0xFF; // fully transparent source pixels become opaque
                out[i] = (a << 24) | (c & 0xFFFFFF);
            }
        }
        // A newly created bitmap is returned, and src is only read from.
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }
}
