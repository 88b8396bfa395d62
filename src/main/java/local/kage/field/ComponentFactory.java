/*
 * Builds component layers from a rendered photo as PNG data URLs (ElementFactory.encode):
 * highlights keeps the bright pixels with an alpha that ramps up with luma, edges draws the Sobel
 * gradient magnitude as white on transparency.
 */
package local.kage.field;

import android.graphics.Bitmap;

/** Component layers derived from a photo: its highlights and its edges. */
public final class ComponentFactory {

    /** Luma below this is dropped by highlights; alpha reaches 255 about 64 levels above it. */
    private static final int HIGHLIGHT = 160;

    private ComponentFactory() {}

    /** The photo's colours where luma exceeds HIGHLIGHT, transparent elsewhere. */
    public static String highlights(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int a = Math.min(255, Math.max(0, (luma(px[i]) - HIGHLIGHT) * 4));
            px[i] = (a << 24) | (px[i] & 0xFFFFFF);
        }
        return ElementFactory.encode(Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888));
    }

    /** White lines whose alpha is the Sobel gradient magnitude of luma; the 1-pixel rim stays clear. */
    public static String edges(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h], l = new int[w * h], out = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) l[i] = luma(px[i]);
        for (int y = 1; y < h - 1; y++)
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                int gx = l[i - w + 1] + 2 * l[i + 1] + l[i + w + 1] - l[i - w - 1] - 2 * l[i - 1] - l[i + w - 1];
                int gy = l[i + w - 1] + 2 * l[i + w] + l[i + w + 1] - l[i - w - 1] - 2 * l[i - w] - l[i - w + 1];
                int a = Math.min(255, (int) Math.sqrt(gx * gx + gy * gy));
                out[i] = (a << 24) | 0xFFFFFF;
            }
        return ElementFactory.encode(Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888));
    }

    /** Rec. 709 luma of an ARGB pixel, 0..255. */
    private static int luma(int c) {
        return (((c >> 16) & 255) * 54 + ((c >> 8) & 255) * 183 + (c & 255) * 19) >> 8;
    }
}
