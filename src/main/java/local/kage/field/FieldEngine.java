/*
 * Turns a picture into a cut-out and writes the result to shared storage. decode or decodeAsset
 * first shrinks the source so its long edge is at most maxDim. autoCut then flood-fills from the
 * border over colors close to the dominant border colors, giving a mask where that paper is
 * transparent and the rest is opaque white; emptyMask and paintMask give a hand-edited mask
 * instead. placement and outputSize set the canvas geometry, and drawComposite layers frame,
 * backing, edge halo and masked photo onto that canvas. The export methods then write bytes or a
 * PNG through MediaStore.
 */
package local.kage.field;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** On-device pipeline: bounded decode -> color-island auto-cut -> composite -> PNG. */
public final class FieldEngine {
    /**
     * Same ARGB value drawComposite fills for a black backing.
     */
    public static final int BLACK = 0xFF0A0A0A;
    /**
     * Pixel cap for a long edge, in the same unit as the maxDim argument of decode and
     * decodeAsset.
     */
    public static final int MAX_DIM = 1440;
    /**
     * Same near-white value drawComposite uses for a white backing and edgeInk returns as light
     * ink.
     */
    public static final int WHITE = 0xFFFEFEFD;

    /**
     * Only static methods are offered, so no instances are made.
     */
    private FieldEngine() {}

    /** Bounded decode; working long edge capped at maxDim. */
    public static Bitmap decode(ContentResolver cr, Uri uri, int maxDim) throws IOException {
        // The first pass reads only the header size, with no pixel memory, so a stream that yields
        // no size fails here as "not an image".
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = cr.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("not an image");
        // Doubles the sample while the next halving still leaves the long edge at or above maxDim,
        // so it is always a power of two. With 4032x3024 and maxDim 1440, 4032/2=2016 passes and
        // 4032/4=1008 stops, so sample is 2.
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap raw;
        // A second stream is opened because the bounds pass has already read the first one.
        try (InputStream in = cr.openInputStream(uri)) {
            raw = BitmapFactory.decodeStream(in, null, opts);
        }
        if (raw == null) throw new IOException("decode failed");
        // Subsampling only reaches the nearest power of two, so an exact resize follows. In the
        // example, 2016x1512 is scaled by 1440/2016 to 1440x1080. A bitmap at or under the cap is
        // returned as decoded.
        int long0 = Math.max(raw.getWidth(), raw.getHeight());
        if (long0 > maxDim) {
            float s = (float) maxDim / long0;
            Bitmap scaled = Bitmap.createScaledBitmap(raw,
                    Math.round(raw.getWidth() * s), Math.round(raw.getHeight() * s), true);
            // The guard keeps the result alive if createScaledBitmap hands back the same object.
            if (scaled != raw) raw.recycle();
            raw = scaled;
        }
        return raw;
    }

    /** Bounded decode from bundled assets, same cap as decode(). */
    public static Bitmap decodeAsset(AssetManager assets, String name, int maxDim)
            throws IOException {
        // Same two-pass bounded decode as decode(), reading the named asset twice instead of a
        // content Uri.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = assets.open(name)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("not an image");
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap raw;
        try (InputStream in = assets.open(name)) {
            raw = BitmapFactory.decodeStream(in, null, opts);
        }
        if (raw == null) throw new IOException("decode failed");
        int long0 = Math.max(raw.getWidth(), raw.getHeight());
        if (long0 > maxDim) {
            float s = (float) maxDim / long0;
            Bitmap scaled = Bitmap.createScaledBitmap(raw,
                    Math.round(raw.getWidth() * s), Math.round(raw.getHeight() * s), true);
            if (scaled != raw) raw.recycle();
            raw = scaled;
        }
        return raw;
    }

    /**
     * Color-island auto-cut: whatever connects to the photo edges with approximately
     * the background's color is paper -> transparent. Seeds come from measured colors.
     * Returns opaque-ink / transparent-background mask at the bitmap's size.
     */
    public static Bitmap autoCut(Bitmap src, int tol) {
        // Reads every pixel into one array. Alpha is ignored throughout, so only RGB decides what
        // is paper.
        int w = src.getWidth(), h = src.getHeight(), n = w * h;
        int[] px = new int[n];
        src.getPixels(px, 0, w, 0, 0, w, h);

        // 1. color histogram from the outer ring, 16x16x16 quantization
        int step = Math.max(1, (w + h) / 96);
        // 4096 bins hold the top 4 bits of each channel. The ring is sampled every step pixels,
        // e.g. (1440+1080)/96 = 26.
        int[] hist = new int[4096];
        // Marks pixels already counted, so corners reached by both the row loops and the column
        // loops add to the histogram only once.
        boolean[] sampled = new boolean[n];
        for (int x = 0; x < w; x += step) { sample(px, w, hist, sampled, x, 0); sample(px, w, hist, sampled, x, h - 1); }
        for (int y = 0; y < h; y += step) { sample(px, w, hist, sampled, 0, y); sample(px, w, hist, sampled, w - 1, y); }
        int ringTotal = 0;
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 4096; i++) if (hist[i] > 0) { order.add(i); ringTotal += hist[i]; }
        // Most frequent bins first, so seeds are taken in falling order of frequency.
        Collections.sort(order, (a, b) -> hist[b] - hist[a]);
        // A bin must hold at least 3% of the ring samples, and never fewer than 2, to become a
        // seed. With 200 samples the threshold is 6.
        int minCount = Math.max(2, Math.round(ringTotal * 0.03f));
        int[][] seeds = new int[4][];
        int seedCount = 0;
        for (int q : order) {
            if (hist[q] < minCount || seedCount == 4) break;
            // A seed is the centre of its bin: index nibble 15 gives 15*16+8 = 248 for that
            // channel.
            seeds[seedCount++] = new int[]{((q >> 8) & 15) * 16 + 8, ((q >> 4) & 15) * 16 + 8, (q & 15) * 16 + 8};
        }
        // If no bin reaches the threshold, the single most frequent bin becomes the only seed. An
        // empty order falls back to bin 0.
        if (seedCount == 0) {
            int q = order.isEmpty() ? 0 : order.get(0);
            seeds[0] = new int[]{((q >> 8) & 15) * 16 + 8, ((q >> 4) & 15) * 16 + 8, (q & 15) * 16 + 8};
            seedCount = 1;
        }

        // 2. seed-distance lookup, bucketed by 8 per channel
        int tol2 = (tol + 4) * (tol + 4);
        // 32x32x32 table indexed by the top 5 bits of each channel. A cell is 1 when its centre
        // lies within squared distance (tol+4)^2 of any seed, e.g. tol 20 allows a distance of 24.
        byte[] lut = new byte[32 * 32 * 32];
        for (int qr = 0; qr < 32; qr++)
            for (int qg = 0; qg < 32; qg++)
                for (int qb = 0; qb < 32; qb++) {
                    // Cell centre: bucket qr covers values qr*8 to qr*8+7, so qr*8+4 is its
                    // middle.
                    int r = qr * 8 + 4, g = qg * 8 + 4, b = qb * 8 + 4;
                    for (int s = 0; s < seedCount; s++) {
                        int dr = r - seeds[s][0], dg = g - seeds[s][1], db = b - seeds[s][2];
                        if (dr * dr + dg * dg + db * db <= tol2) { lut[(qr << 10) | (qg << 5) | qb] = 1; break; }
                    }
                }

        // 3. BFS from the full perimeter
        boolean[] visited = new boolean[n];
        // Sized n because a pixel is marked visited when it is queued, so it enters at most once.
        // qt is the tail and qh the head.
        int[] queue = new int[n];
        int qt = 0, qh = 0;
        // Only border pixels that pass the table start the fill. Paper that touches no border and
        // has no matching path to one stays opaque.
        for (int x = 0; x < w; x++) { qt = push(px, w, lut, visited, queue, qt, x, 0); qt = push(px, w, lut, visited, queue, qt, x, h - 1); }
        for (int y = 0; y < h; y++) { qt = push(px, w, lut, visited, queue, qt, 0, y); qt = push(px, w, lut, visited, queue, qt, w - 1, y); }
        // Four-neighbour breadth-first fill. Each bounds check stops i-1 or i+1 from wrapping onto
        // the next row.
        while (qh < qt) {
            int i = queue[qh++];
            int x = i % w, y = i / w;
            // tryPush writes at queue[qt] but leaves the tail alone, so the caller advances qt
            // only when it returns true.
            if (x > 0 && tryPush(px, w, lut, visited, queue, qt, i - 1)) qt++;
            if (x < w - 1 && tryPush(px, w, lut, visited, queue, qt, i + 1)) qt++;
            if (y > 0 && tryPush(px, w, lut, visited, queue, qt, i - w)) qt++;
            if (y < h - 1 && tryPush(px, w, lut, visited, queue, qt, i + w)) qt++;
        }

        // Reached pixels become fully transparent paper and every other pixel opaque white ink, so
        // the mask matches the source size.
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = visited[i] ? 0x00000000 : 0xFFFFFFFF;
        Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mask.setPixels(out, 0, w, 0, 0, w, h);
        return mask;
    }

    /**
     * Counts one ring pixel into its 4-bit-per-channel bin, skipping any pixel already counted.
     */
    private static void sample(int[] px, int w, int[] hist, boolean[] sampled, int x, int y) {
        int i = y * w + x;
        if (sampled[i]) return;
        sampled[i] = true;
        int p = px[i];
        int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
        hist[((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4)]++;
    }

    /**
     * Looks up a pixel in the 5-bit-per-channel table that autoCut built from its seeds.
     */
    private static boolean nearSeed(int[] px, int w, byte[] lut, int i) {
        int p = px[i];
        int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
        return lut[((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3)] == 1;
    }

    /**
     * Queues a border pixel if it is unvisited and matches, and returns the possibly advanced
     * tail.
     */
    private static int push(int[] px, int w, byte[] lut, boolean[] visited, int[] queue, int qt, int x, int y) {
        int i = y * w + x;
        if (!visited[i] && nearSeed(px, w, lut, i)) { visited[i] = true; queue[qt++] = i; }
        return qt;
    }

    /**
     * Queues a neighbour under the same rule and reports whether it did, for the caller to bump
     * the tail.
     */
    private static boolean tryPush(int[] px, int w, byte[] lut, boolean[] visited, int[] queue, int qt, int i) {
        if (!visited[i] && nearSeed(px, w, lut, i)) { visited[i] = true; queue[qt] = i; return true; }
        return false;
    }

    /** Fresh transparent mask for manual cutting: paint opaque = keep, erase = cut away. */
    public static Bitmap emptyMask(int w, int h) {
        // A newly created ARGB_8888 bitmap is all transparent, so nothing is kept until painted.
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    /** Paint (keep) or erase (cut away) one round stamp onto an editable opaque-ink mask. */
    public static void paintMask(Bitmap mask, float x, float y, float radius, boolean erase) {
        // CLEAR wipes the circle to transparent, while SRC_OVER lays opaque white over it.
        // Anti-aliasing leaves partial alpha on the rim, and the radius is held to at least 1
        // pixel.
        android.graphics.Canvas c = new android.graphics.Canvas(mask);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF);
        p.setXfermode(new PorterDuffXfermode(erase ? PorterDuff.Mode.CLEAR : PorterDuff.Mode.SRC_OVER));
        c.drawCircle(x, y, Math.max(1f, radius), p);
    }

    /** Ink (edge ring) tone: light on a black backing or a black frame around a transparent
     *  backing, else dark. */
    public static int edgeInk(String backing, String frameMode, String frameColor) {
        // Light ink when the area behind the cut is dark. For backing "transparent", frameMode
        // "border" and frameColor "black" this gives light; with frameMode "none" it gives dark
        // 0xFF111111.
        boolean dark = "black".equals(backing)
                || ("transparent".equals(backing) && !"none".equals(frameMode) && "black".equals(frameColor));
        return dark ? WHITE : 0xFF111111;
    }

    // -- canvas model (geometry single-sourced in FrameMath) --

    /** PNG output size for a config. */
    public static int[] outputSize(int w, int h, String frameMode, int borderPct, int borderPx, boolean borderUsePx,
                                   int ratioW, int ratioH) {
        // Border and ratio sizes come from FrameMath; any other mode keeps the source size.
        if ("border".equals(frameMode)) {
            int margin = FrameMath.borderMargin(w, h, borderPct, borderPx, borderUsePx);
            return FrameMath.borderOutput(w, h, margin);
        }
        if ("ratio".equals(frameMode)) return FrameMath.ratioBox(w, h, ratioW, ratioH);
        return new int[]{w, h};
    }

    /** Where the cut photo sits INSIDE the output canvas (frame mode). Border: inset by the
     *  margin; ratio: letterboxed into the ratio box with the zoom applied and pan
     *  clamped to the overflow. */
    public static RectF placement(int w, int h, String frameMode, int borderPct, int borderPx, boolean borderUsePx,
                                  int ratioW, int ratioH, float zoom, float ox, float oy) {
        // The border mode keeps the photo at its own size, offset by the margin on the top and
        // left.
        if ("border".equals(frameMode)) {
            int margin = FrameMath.borderMargin(w, h, borderPct, borderPx, borderUsePx);
            return new RectF(margin, margin, margin + w, margin + h);
        }
        if ("ratio".equals(frameMode)) {
            // Fits the photo inside the box, multiplies by zoom, and reads ox and oy as fractions
            // of the box size. Pan is clamped to half the overflow, so a photo no larger than the
            // box stays centred. With a 1000x500 photo in a 1000x1000 box and zoom 2: disp 2, sw
            // 2000, maxOx 500, maxOy 0; ox 0.3 gives 300 and left -200.
            int[] box = FrameMath.ratioBox(w, h, ratioW, ratioH);
            float base = Math.min((float) box[0] / w, (float) box[1] / h);
            float disp = base * zoom;
            float sw = w * disp, sh = h * disp;
            float maxOx = Math.max(0, (sw - box[0]) / 2f), maxOy = Math.max(0, (sh - box[1]) / 2f);
            float eox = Math.max(-maxOx, Math.min(maxOx, ox * box[0]));
            float eoy = Math.max(-maxOy, Math.min(maxOy, oy * box[1]));
            float left = (box[0] - sw) / 2f + eox, top = (box[1] - sh) / 2f + eoy;
            return new RectF(left, top, left + sw, top + sh);
        }
        return new RectF(0, 0, w, h);
    }

    /** Composite at full resolution into a transparent canvas, layered:
     *  frame color -> backing color -> print edge (8-direction mask halo) ->
     *  photo under the alpha mask. With raw, the unmasked photo is drawn instead. */
    public static void drawComposite(Canvas c, Bitmap src, Bitmap mask, Bitmap scratch, boolean raw,
                                     int edgePx, int edgeColor,
                                     String backing, String frameMode, int frameColor, int borderPct, int borderPx,
                                     boolean borderUsePx, int ratioW, int ratioH, float zoom, float ox, float oy) {
        int w = src.getWidth(), h = src.getHeight();
        RectF place = placement(w, h, frameMode, borderPct, borderPx, borderUsePx, ratioW, ratioH, zoom, ox, oy);
        // Clears the whole canvas first, so no earlier frame survives into this one.
        c.drawColor(0, PorterDuff.Mode.CLEAR);
        // The frame color fills the whole canvas; later layers are clipped to place, so the frame
        // stays visible outside it.
        if (!"none".equals(frameMode)) c.drawColor(frameColor);          // the frame's thickness/edge
        int save = c.save();
        c.clipRect(place);
        // Any other backing fills nothing, so inside place the frame color, or transparency when
        // frameMode is none, lies under the photo.
        if ("white".equals(backing)) c.drawColor(WHITE);
        else if ("black".equals(backing)) c.drawColor(BLACK);
        // Raw mode scales the unmasked source into place with no halo.
        if (raw) {
            c.drawBitmap(src, null, place, null);
            c.restoreToCount(save);
            return;
        }
        // 1 in border mode; in ratio mode it is the fit-times-zoom factor, so edgePx is measured
        // in source pixels.
        float scale = place.width() / w;                 // output px per source px
        // print edge: mask tinted via SRC_IN, drawn at 8 offsets around the photo.
        if (edgePx > 0) {
            Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // SRC_IN keeps only the mask's alpha and paints it in edgeColor.
            edge.setColorFilter(new PorterDuffColorFilter(edgeColor, PorterDuff.Mode.SRC_IN));
            RectF off = new RectF();
            // Eight copies at 45-degree steps, each shifted edgePx source pixels, form the
            // outline. The photo drawn later covers its inner part, and the clip trims it at
            // place.
            for (int a = 0; a < 8; a++) {
                double ang = a * Math.PI / 4;
                float dx = (float) (scale * (edgePx * Math.cos(ang))), dy = (float) (scale * (edgePx * Math.sin(ang)));
                off.set(place.left + dx, place.top + dy, place.right + dx, place.bottom + dy);
                c.drawBitmap(mask, null, off, edge);
            }
        }
        // the photo: source pixels under the alpha mask
        android.graphics.Canvas sc = new android.graphics.Canvas(scratch);
        sc.drawColor(0, PorterDuff.Mode.CLEAR);
        sc.drawBitmap(src, 0, 0, null);
        Paint dstIn = new Paint();
        // DST_IN keeps the photo's pixels only where the mask has alpha, so cut areas become
        // transparent.
        dstIn.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        sc.drawBitmap(mask, 0, 0, dstIn);
        Paint photo = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Only this final draw is scaled into place, with filtering.
        c.drawBitmap(scratch, null, place, photo);
        c.restoreToCount(save);
    }

    /** Already-encoded PNG bytes to Pictures/KAGE via MediaStore. */
    public static Uri exportPngBytes(Context context, byte[] png, String name) throws IOException {
        // RELATIVE_PATH is a MediaStore column from API level 29 onward.
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/KAGE");
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A null insert result becomes an IOException rather than a null Uri.
        if (uri == null) throw new IOException("MediaStore insert failed");
        try (OutputStream os = cr.openOutputStream(uri)) {
            // openOutputStream may return null, which is reported as an error before any write.
            if (os == null) throw new IOException("openOutputStream failed");
            os.write(png);
        }
        return uri;
    }

    /** Bytes of the given MIME type via MediaStore under Download/KAGE. */
    public static Uri exportDownload(Context context, byte[] data, String name, String mime) throws IOException {
        // Same insert-then-write steps as exportPngBytes, but into the Downloads collection with a
        // caller-given MIME type.
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/KAGE");
        Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException("MediaStore insert failed");
        try (OutputStream os = cr.openOutputStream(uri)) {
            if (os == null) throw new IOException("openOutputStream failed");
            os.write(data);
        }
        return uri;
    }

    /** Lossless PNG of the bitmap to Pictures/KAGE via MediaStore. */
    public static Uri exportPng(Context context, Bitmap bitmap, String name) throws IOException {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/KAGE");
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException("MediaStore insert failed");
        try (OutputStream os = cr.openOutputStream(uri)) {
            // The PNG encoder ignores the quality value. A false return from compress is raised as
            // an IOException.
            if (os == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                throw new IOException("PNG compress failed");
            }
        }
        return uri;
    }
}
