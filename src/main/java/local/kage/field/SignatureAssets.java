/*
 * Maintains a library of transparent signature marks and renders them onto pages. load builds a
 * Manifest from a JSON file bundled in the app assets and then merges a second JSON file kept in
 * internal storage. image decodes a mark by its file leaf name from either location. importLogo
 * turns any picture from a content Uri into a white-on-transparent PNG and appends a manifest
 * entry for it. For drawing, rect turns the manifest's size fractions, margin and anchor into a
 * box, draw and drawAt paint the bitmap with an opacity, and style and weight can reshape the
 * mark's alpha beforehand. The outer class keeps no state between calls; the Manifest returned by
 * load is the shared input to rect and draw.
 */
package local.kage.field;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Signature / brand asset library, app-global (not per-project): transparent
 * PNGs bundled under assets/signatures plus user-imported logos
 * ({@link #importLogo}) stored under app filesDir/signatures with their own
 * manifest, a separate root from the read-only bundled pack.
 * "Remove background" is ink extraction only: logos that already carry
 * transparent art use their alpha channel directly, opaque logos use plain
 * luminance on a dark background and inverted luminance on a light one.
 * No edge flood-fill is used, so white negative space inside a logo that
 * touches the border is kept.
 */
public final class SignatureAssets {

    /**
     * One catalog entry. id is the key compared by byId, by load's duplicate check and by
     * importLogo's collision check; kind "wordmark" selects width-driven sizing in rect, and any
     * other value selects height-driven sizing.
     */
    public static final class Asset {
        public final String id;
        public final String name;
        public final String file;   // "assets/signatures/foo.png"
        public final String kind;   // mark | wordmark
        Asset(String id, String name, String file, String kind) {
            this.id = id; this.name = name; this.file = file; this.kind = kind;
        }
    }

    /**
     * Anchor for rect. h and v are compared with the literal words shown; any other h value lands
     * on the right edge and any other v value on the bottom edge.
     */
    public static final class Placement {
        public final String id;
        public final String name;
        public final String h;      // left center right
        public final String v;      // top middle bottom
        Placement(String id, String name, String h, String v) {
            this.id = id; this.name = name; this.h = h; this.v = v;
        }
    }

    /**
     * Size preset. Both fractions multiply the frame's shorter side in rect, and only the one that
     * matches the asset kind is used.
     */
    public static final class Size {
        public final String id;
        public final String name;
        public final float markHeight; // fraction of short side for mark
        public final float wordWidth;  // fraction of short side for wordmark
        Size(String id, String name, float mh, float ww) {
            this.id = id; this.name = name; this.markHeight = mh; this.wordWidth = ww;
        }
    }

    public static final class Manifest {
        /**
         * Inset from the frame edge, as a fraction of the shorter side. load overwrites it with
         * the manifest's "margin" value, which also defaults to 0.04.
         */
        public float margin = 0.04f;
        public final List<Asset> signatures = new ArrayList<>();
        public final List<Placement> placements = new ArrayList<>();
        public final List<Size> sizes = new ArrayList<>();

        /**
         * Exact id match only, returning null when nothing matches, unlike placement and size,
         * which fall back.
         */
        public Asset byId(String id) {
            for (Asset a : signatures) if (a.id.equals(id)) return a;
            return null;
        }
        /**
         * An unknown or null id falls back to the first placement, so the result is null only when
         * the manifest declared no placements.
         */
        public Placement placement(String id) {
            for (Placement p : placements) if (p.id.equals(id)) return p;
            return placements.isEmpty() ? null : placements.get(0);
        }
        /**
         * Same fallback as placement: the first preset for an unknown id, and null only when the
         * list is empty.
         */
        public Size size(String id) {
            for (Size s : sizes) if (s.id.equals(id)) return s;
            return sizes.isEmpty() ? null : sizes.get(0);
        }
    }

    private SignatureAssets() {}

    /**
     * Parse the bundled manifest and merge in user imports; null when the
     * bundled manifest is absent or unreadable, or when no signatures remain.
     */
    public static Manifest load(Context ctx) {
        // read returns null on any I/O failure, so a missing bundled manifest makes the whole
        // library unavailable even when user imports exist.
        String raw = read(ctx, "signatures/manifest.json");
        if (raw == null) return null;
        Manifest m = new Manifest();
        try {
            org.json.JSONObject root = new org.json.JSONObject(raw);
            m.margin = (float) root.optDouble("margin", 0.04);
            org.json.JSONArray sig = root.optJSONArray("signatures");
            if (sig != null) for (int i = 0; i < sig.length(); i++) {
                // getJSONObject throws when an element is not an object; the outer catch then
                // discards the whole manifest.
                org.json.JSONObject o = sig.getJSONObject(i);
                m.signatures.add(new Asset(o.optString("id"), o.optString("name"),
                        o.optString("file"), o.optString("kind", "mark")));
            }
            org.json.JSONArray pos = root.optJSONArray("placements");
            if (pos != null) for (int i = 0; i < pos.length(); i++) {
                org.json.JSONObject o = pos.getJSONObject(i);
                // Missing anchors default to right and bottom, the same corner rect uses for
                // unrecognized values.
                m.placements.add(new Placement(o.optString("id"), o.optString("name"),
                        o.optString("h", "right"), o.optString("v", "bottom")));
            }
            org.json.JSONArray sz = root.optJSONArray("sizes");
            if (sz != null) for (int i = 0; i < sz.length(); i++) {
                org.json.JSONObject o = sz.getJSONObject(i);
                // Missing fractions default to 0.13 of the short side for marks and 0.36 for
                // wordmarks.
                m.sizes.add(new Size(o.optString("id"), o.optString("name"),
                        (float) o.optDouble("markHeight", 0.13),
                        (float) o.optDouble("wordWidth", 0.36)));
            }
            // User imports sit in their own manifest under filesDir; entries
            // whose id is already present are skipped. Read errors are ignored.
            java.io.File userMf = new java.io.File(ctx.getFilesDir(), "signatures/manifest.json");
            // This inner try swallows its own failures, so a corrupt user manifest never hides the
            // bundled assets. User entries appended before a failing element stay in the list.
            if (userMf.exists()) try (java.io.InputStream in = new java.io.FileInputStream(userMf)) {
                java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int r;
                while ((r = in.read(buf)) > 0) b.write(buf, 0, r);
                org.json.JSONArray us = new org.json.JSONObject(b.toString("UTF-8"))
                        .optJSONArray("signatures");
                if (us != null) for (int i = 0; i < us.length(); i++) {
                    org.json.JSONObject o = us.getJSONObject(i);
                    String id = o.optString("id");
                    // byId searches the list as it grows, so repeated ids inside the user manifest
                    // are also dropped with the first one kept. A bundled entry always wins over
                    // an import with the same id.
                    if (m.byId(id) == null)
                        m.signatures.add(new Asset(id, o.optString("name"),
                                o.optString("file"), o.optString("kind", "mark")));
                }
            } catch (Exception ignored) {}
        } catch (Exception e) {
            return null;
        }
        // Also null when neither manifest produced an entry, so callers only need to check for
        // null.
        return m.signatures.isEmpty() ? null : m;
    }

    /**
     * Decode the transparent PNG for an asset: bundled pack first
     * (assets/signatures), then the user-imports root (filesDir/signatures).
     * Null when neither root has a decodable file.
     */
    public static Bitmap image(Context ctx, Asset a) {
        if (a == null) return null;
        // Only the leaf after the last slash is used, so "assets/signatures/x.png" and "x.png"
        // resolve the same way. This is what lets the imported entries' bundled-style path prefix
        // still find their files.
        String leaf = a.file;
        int slash = leaf.lastIndexOf('/');
        if (slash >= 0) leaf = leaf.substring(slash + 1);
        try (java.io.InputStream in = ctx.getAssets().open("signatures/" + leaf)) {
            // A null decode of a file that opened falls through to the imports root instead of
            // returning early.
            Bitmap bmp = BitmapFactory.decodeStream(in);
            if (bmp != null) return bmp;
        } catch (Exception ignored) {
            // leaf absent from APK — fall through to the imports root.
        }
        // When both roots hold the same leaf, the bundled copy is returned and the imported one is
        // never read.
        java.io.File imported = new java.io.File(ctx.getFilesDir(), "signatures/" + leaf);
        return imported.exists() ? BitmapFactory.decodeFile(imported.getAbsolutePath()) : null;
    }

    /**
     * Lower-cases the name and keeps ASCII letters and digits, collapsing each run of other
     * characters into one dash. Leading separators are skipped because a dash needs earlier
     * output, and trailing ones are trimmed. For example "  My Logo!! v2" gives "my-logo-v2", and
     * a name with no ASCII letters or digits gives an empty result.
     */
    private static String slug(String name) {
        StringBuilder s = new StringBuilder();
        String n = name.toLowerCase(java.util.Locale.US);
        boolean dash = false;
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                s.append(c);
                dash = false;
            } else if (s.length() > 0 && !dash) {
                s.append('-');
                dash = true;
            }
        }
        while (s.length() > 0 && s.charAt(s.length() - 1) == '-') s.setLength(s.length() - 1);
        return s.toString();
    }

    /**
     * Import a user logo: read from a content Uri, ink-extract to white with
     * alpha edges, trim, resample to a fixed width (wordmark) or height (mark),
     * append a manifest entry, and return the new {@link Asset}.
     */
    public static Asset importLogo(Context ctx, android.net.Uri uri, String displayName)
            throws Exception {
        Bitmap src;
        try (java.io.InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            // openInputStream can return null for some providers, which becomes the same
            // IOException path as a decode failure.
            if (in == null) throw new java.io.IOException("cannot open image");
            src = BitmapFactory.decodeStream(in);
        }
        if (src == null) throw new java.io.IOException("cannot decode image");

        // 1) Normalize to a working size: downsample only, to at most 1600 px
        // on the long side.
        int sw = src.getWidth(), sh = src.getHeight();
        // Example: a 3200×2000 image gives scale 0.5 and a 1600×1000 working copy. An 800×600
        // image keeps scale 1, so the decoded bitmap itself is reused with no copy.
        double scale = Math.min(1.0, 1600.0 / Math.max(sw, sh));
        int w = Math.max(1, (int) Math.round(sw * scale));
        int h = Math.max(1, (int) Math.round(sh * scale));
        Bitmap small = (w == sw && h == sh) ? src
                : Bitmap.createScaledBitmap(src, w, h, true);
        int[] px = new int[w * h];
        small.getPixels(px, 0, w, 0, 0, w, h);

        int minAlpha = 255, maxAlpha = 0;
        double lumaSum = 0.0;
        // One pass collects the alpha range and the summed Rec. 709 luma (0..1 per pixel) that
        // choose the mask mode below. Luma is taken from RGB regardless of alpha.
        for (int c : px) {
            int a = c >>> 24;
            if (a < minAlpha) minAlpha = a;
            if (a > maxAlpha) maxAlpha = a;
            lumaSum += (0.2126 * ((c >> 16) & 255) + 0.7152 * ((c >> 8) & 255)
                    + 0.0722 * (c & 255)) / 255.0;
        }
        // Alpha mode needs at least one pixel below 250 and one above 20. A fully opaque image
        // (minimum 255) or a fully transparent one (maximum 0) uses luminance instead.
        boolean useAlpha = minAlpha < 250 && maxAlpha > 20;
        double meanLuma = lumaSum / Math.max(1, w * h);

        // 2) Build the smooth ink mask at the working size. Alpha logos use
        // their real alpha; opaque logos use luminance contrast.
        int[] ink = new int[w * h];
        for (int i = 0; i < ink.length; i++) {
            int c = px[i];
            double luma = (0.2126 * ((c >> 16) & 255) + 0.7152 * ((c >> 8) & 255)
                    + 0.0722 * (c & 255)) / 255.0;
            double k;
            if (useAlpha) k = (c >>> 24) / 255.0;
            else k = meanLuma < 0.5 ? luma : (1.0 - luma);
            ink[i] = Math.max(0, Math.min(255, (int) Math.round(k * 255.0)));
        }

        // 3) Trim maximum ink bounds with a tiny proportional pad.
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        // Only ink above 5 of 255 counts toward the bounds, so faint noise does not stretch the
        // trim box.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) if (ink[y * w + x] > 5) {
            if (x < x0) x0 = x; if (x > x1) x1 = x;
            if (y < y0) y0 = y; if (y > y1) y1 = y;
        }
        // x1 stays at -1 when no pixel passes the threshold, which is the empty-image case.
        if (x1 < x0 || y1 < y0) throw new java.io.IOException("no visible ink in image");
        // The pad is 0.4% of the long side but at least 4 px: 1600 px gives 6, and 800 px gives 4.
        // The next lines clamp the padded box to the image.
        int pad = Math.max(4, (int) Math.round(Math.max(w, h) * 0.004));
        x0 = Math.max(0, x0 - pad); y0 = Math.max(0, y0 - pad);
        x1 = Math.min(w - 1, x1 + pad); y1 = Math.min(h - 1, y1 + pad);
        int cw = x1 - x0 + 1, ch = y1 - y0 + 1;
        int[] crop = new int[cw * ch];
        for (int y = 0; y < ch; y++) for (int x = 0; x < cw; x++)
            crop[y * cw + x] = ink[(y0 + y) * w + (x0 + x)];

        // 4) Resample that crop to a fixed canvas and preserve anti-aliased
        // edges. Channels stay full white; only alpha carries the mark.
        String base = displayName == null ? "logo" : displayName;
        int dot = base.lastIndexOf('.');
        if (dot > 0) base = base.substring(0, dot);
        String lower = base.toLowerCase(java.util.Locale.US);
        // Kind comes only from the display name: a base containing "word" or "lockup", in any
        // case, becomes a wordmark, and everything else becomes a mark.
        String kind = (lower.contains("word") || lower.contains("lockup")) ? "wordmark" : "mark";
        final int OUT_W = 1450, OUT_H = 600;
        int nw, nh;
        if ("wordmark".equals(kind)) {
            // Wide lockups: fixed width, height follows the trimmed ink shape.
            nw = OUT_W;
            // Example: an 800×200 crop becomes 1450 wide and round(200×1450/800)=round(362.5)=363
            // high.
            nh = Math.max(1, (int) Math.round(ch * (double) OUT_W / cw));
        } else {
            // Marks: fixed height, width follows the trimmed ink shape.
            nh = OUT_H;
            // Example: a 300×400 crop becomes 600 high and 450 wide. The max(1) keeps extreme
            // aspect ratios from rounding a side to zero.
            nw = Math.max(1, (int) Math.round(cw * (double) OUT_H / ch));
        }
        int[] out = new int[nw * nh];
        for (int y = 0; y < nh; y++) {
            // Bilinear resampling with pixel-centre alignment: each output centre maps back into
            // crop coordinates. The clamps keep both neighbours inside the crop, and at the
            // borders fy and fx clamp to 0..1, so edge rows and columns repeat instead of reading
            // out of bounds.
            double sy = ((y + 0.5) / nh) * ch - 0.5;
            int sy0 = Math.max(0, Math.min(ch - 1, (int) Math.floor(sy)));
            int sy1 = Math.min(ch - 1, sy0 + 1);
            double fy = Math.max(0.0, Math.min(1.0, sy - sy0));
            for (int x = 0; x < nw; x++) {
                double sx = ((x + 0.5) / nw) * cw - 0.5;
                int sx0 = Math.max(0, Math.min(cw - 1, (int) Math.floor(sx)));
                int sx1 = Math.min(cw - 1, sx0 + 1);
                double fx = Math.max(0.0, Math.min(1.0, sx - sx0));
                double top = crop[sy0 * cw + sx0] * (1.0 - fx) + crop[sy0 * cw + sx1] * fx;
                double bot = crop[sy1 * cw + sx0] * (1.0 - fx) + crop[sy1 * cw + sx1] * fx;
                double k = top * (1.0 - fy) + bot * fy;
                // Levels: faint noise below 2% falls out, slight gain saturates
                // the core ink, AA edges survive.
                double kf = Math.max(0.0, Math.min(1.0, (k / 255.0 - 0.02) / 0.96));
                int a = (int) Math.round(kf * 255.0);
                out[y * nw + x] = (a << 24) | 0x00FFFFFF;
            }
        }
        Bitmap result = Bitmap.createBitmap(out, nw, nh, Bitmap.Config.ARGB_8888);

        // 5) Store under filesDir/signatures and extend the user manifest.
        java.io.File root = new java.io.File(ctx.getFilesDir(), "signatures");
        if (!root.exists() && !root.mkdirs()) throw new java.io.IOException("cannot create signature folder");
        java.io.File mf = new java.io.File(root, "manifest.json");
        org.json.JSONArray sigs = new org.json.JSONArray();
        // Previously imported entries are carried forward. If the file cannot be parsed, sigs
        // stays empty and the rewrite below keeps only the new entry.
        if (mf.exists()) try (java.io.InputStream in = new java.io.FileInputStream(mf)) {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int r;
            while ((r = in.read(buf)) > 0) b.write(buf, 0, r);
            // Keep previously imported entries; unreadable files start fresh.
            org.json.JSONArray prior =
                    new org.json.JSONObject(b.toString("UTF-8")).optJSONArray("signatures");
            if (prior != null) sigs = prior;
        } catch (Exception ignored) {}
        String baseId = slug(base);
        if (baseId.isEmpty()) baseId = "custom-logo";
        java.util.Set<String> taken = new java.util.HashSet<>();
        // load returns null when there is no bundled manifest, so the raw user array is also
        // scanned below to collect taken ids in that case.
        Manifest existing = load(ctx);
        if (existing != null) for (Asset a : existing.signatures) taken.add(a.id);
        for (int i = 0; i < sigs.length(); i++)
            taken.add(sigs.optJSONObject(i).optString("id"));
        String id = baseId;
        // Suffixes start at 2: if "logo" is taken the id becomes "logo-2", then "logo-3", and so
        // on.
        for (int n = 2; taken.contains(id); n++) id = baseId + "-" + n;

        java.io.File png = new java.io.File(root, id + ".png");
        // The PNG is written before the manifest, and the quality argument is ignored by Android
        // for the lossless PNG format.
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(png)) {
            if (!result.compress(Bitmap.CompressFormat.PNG, 100, fos))
                throw new java.io.IOException("png write failed");
        }
        // Non-CJK names get the brand prefix in upper case; CJK names pass
        // through unchanged.
        boolean cjk = false;
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            // The range is the CJK Unified Ideographs block; a single such character keeps the
            // name exactly as typed.
            if (c >= 0x4E00 && c <= 0x9FFF) { cjk = true; break; }
        }
        String name = cjk ? base : "ACME " + base.toUpperCase(java.util.Locale.US);
        // The stored path carries the bundled-pack prefix even though the PNG lives under
        // filesDir; image keeps only the leaf, so lookup still finds it.
        String file = "assets/signatures/" + id + ".png";
        org.json.JSONObject entry = new org.json.JSONObject();
        entry.put("id", id);
        entry.put("name", name);
        entry.put("file", file);
        entry.put("kind", kind);
        sigs.put(entry);
        org.json.JSONObject manifestJson = new org.json.JSONObject();
        manifestJson.put("signatures", sigs);
        // The whole user manifest is rewritten, with earlier entries followed by the new one and
        // pretty-printed with indent 2.
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(mf)) {
            fos.write(manifestJson.toString(2).getBytes("UTF-8"));
        }
        return new Asset(id, name, file, kind);
    }

    /**
     * Outline padding in mark pixels: the outline width in canvas units scaled
     * to the mark's resolution (markW / dstW), clamped to 0..80.
     */
    public static int stylePad(int markW, float dstW, float outlinePt) {
        // Any non-positive input means no outline padding.
        if (markW <= 0 || dstW <= 0 || outlinePt <= 0) return 0;
        // assetPx is mark pixels per canvas unit. Example: a 600 px mark drawn 60 units wide is 10
        // px per unit, so a 2-unit outline gives pad 20, and a 10-unit outline gives 100, clamped
        // to 80.
        float assetPx = markW / dstW;
        return Math.max(0, Math.min(80, Math.round(outlinePt * assetPx)));
    }

    /**
     * Recolor a mark to mono ink with an outline ring in the opposite color,
     * padded on every side by {@link #stylePad}.
     *
     * <ul>
     *   <li>BLACK/WHITE: forced ink color;</li>
     *   <li>ADAPT: per pixel from the background sample under the draw box
     *       (light background → black ink);</li>
     *   <li>AUTO: once, from the average background under the mark
     *       (light → black ink).</li>
     * </ul>
     *
     * Without a background sample ADAPT and AUTO draw white ink. Null for a
     * null or empty mark; the caller recycles.
     */
    public static Bitmap style(Bitmap markBitmap, Bitmap background, RectF onPage,
                               String color, float outlinePt) {
        if (markBitmap == null) return null;
        // A null color means AUTO, and unrecognized strings also reach the AUTO default in the
        // switch below.
        String c = color == null ? "AUTO" : color.toUpperCase(java.util.Locale.US);
        int W = markBitmap.getWidth(), H = markBitmap.getHeight();
        if (W <= 0 || H <= 0) return null;
        int[] srcPx = new int[W * H];
        markBitmap.getPixels(srcPx, 0, W, 0, 0, W, H);
        int pad = 0;
        // Without a positive draw width the pad is 0, so the output keeps the mark's size and has
        // no ring outside the mark's own pixels.
        if (onPage != null && onPage.width() > 0)
            pad = stylePad(W, onPage.width(), outlinePt);
        int W2 = W + 2 * pad, H2 = H + 2 * pad;
        int n2 = W2 * H2;
        // Dilated coverage: max-alpha box dilation, separable (O(pixels×pad)).
        int[] alpha = new int[n2];
        // The mark's alpha is copied into the centre of a zero-filled padded array; its colour
        // channels are discarded.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                alpha[(y + pad) * W2 + (x + pad)] = srcPx[y * W + x] >>> 24;
        int[] dil = alpha;
        // The horizontal pass takes the max over 2·pad+1 columns, and the vertical pass takes the
        // max of that result over 2·pad+1 rows. Together they act as a square max filter, so with
        // pad 2 each covered pixel spreads 2 px in every direction, diagonals included.
        if (pad > 0) {
            int[] tmp = new int[n2];
            for (int y = 0; y < H2; y++) {
                int row = y * W2;
                for (int x = 0; x < W2; x++) {
                    int m = 0, x0 = Math.max(0, x - pad), x1 = Math.min(W2 - 1, x + pad);
                    for (int xx = x0; xx <= x1; xx++) if (alpha[row + xx] > m) m = alpha[row + xx];
                    tmp[row + x] = m;
                }
            }
            dil = new int[n2];
            for (int y = 0; y < H2; y++) {
                int y0 = Math.max(0, y - pad), y1 = Math.min(H2 - 1, y + pad);
                for (int x = 0; x < W2; x++) {
                    int m = 0;
                    for (int yy = y0; yy <= y1; yy++) {
                        int v = tmp[yy * W2 + x];
                        if (v > m) m = v;
                    }
                    dil[y * W2 + x] = m;
                }
            }
        }
        // Background sample under the padded draw box, scaled to the padded mark size.
        int[] bgPx = null;
        if (background != null && !background.isRecycled()
                && onPage != null && onPage.width() >= 1f && onPage.height() >= 1f) {
            // m converts the pad from mark pixels to canvas units, so the sampled region matches
            // the padded bitmap. The box is clamped to the background, and a clamped box is
            // stretched over the whole W2×H2 buffer.
            float scale = onPage.width() / W; // canvas units per mark px
            float m = pad * scale;
            Rect src = new Rect(Math.max(0, Math.round(onPage.left - m)),
                    Math.max(0, Math.round(onPage.top - m)),
                    Math.min(background.getWidth(), Math.round(onPage.right + m)),
                    Math.min(background.getHeight(), Math.round(onPage.bottom + m)));
            // A box lying entirely off the background leaves bgPx null, so ADAPT and AUTO fall
            // back to white ink.
            if (src.right > src.left && src.bottom > src.top) {
                Bitmap tmp = Bitmap.createBitmap(W2, H2, Bitmap.Config.ARGB_8888);
                new Canvas(tmp).drawBitmap(background, src, new Rect(0, 0, W2, H2),
                        new Paint(Paint.FILTER_BITMAP_FLAG));
                bgPx = new int[n2];
                tmp.getPixels(bgPx, 0, W2, 0, 0, W2, H2);
                tmp.recycle();
            }
        }
        double[] bgLum = null;
        boolean haveBg = bgPx != null;
        if (haveBg) {
            bgLum = new double[n2];
            for (int i = 0; i < n2; i++) {
                int c2 = bgPx[i];
                bgLum[i] = (0.2126 * ((c2 >> 16) & 255) + 0.7152 * ((c2 >> 8) & 255)
                        + 0.0722 * (c2 & 255)) / 255.0;
            }
        }
        boolean autoMono = false;
        if (haveBg && "AUTO".equals(c)) {
            double s = 0; int cnt = 0;
            // Only the mark's own strong coverage (alpha above 128) votes, so the ring area does
            // not affect the choice. A mean luma above 0.5 means a light background and therefore
            // black ink.
            for (int i = 0; i < n2; i++) if (alpha[i] > 128) { s += bgLum[i]; cnt++; }
            autoMono = cnt > 0 && (s / cnt) > 0.5;
        }
        int[] out = new int[n2];
        for (int i = 0; i < n2; i++) {
            double sa = alpha[i] / 255.0;
            double da = dil[i] / 255.0;
            // Pixels covered by neither the mark nor the ring stay 0, meaning fully transparent.
            if (sa <= 0.0 && da <= 0.0) continue;
            boolean blackInk;
            switch (c) {
                case "BLACK": blackInk = true; break;
                case "WHITE": blackInk = false; break;
                // ADAPT decides per output pixel, so a mark straddling a dark/light edge can get
                // white ink on one side and black ink on the other.
                case "ADAPT": blackInk = haveBg && bgLum[i] > 0.5; break;
                default: blackInk = haveBg && autoMono; break; // AUTO
            }
            double inkV = blackInk ? 0.0 : 255.0;
            double strokeV = blackInk ? 255.0 : 0.0;
            // ink over the dilated outline ("over" compositing)
            double oa = sa + (1.0 - sa) * da;
            if (oa <= 0.0) continue;
            // Examples: a pure ring pixel (sa=0, da=1) gives oa=1 and the stroke value; a core
            // pixel (sa=1) gives the ink value; an edge pixel (sa=0.5, da=1) gives oa=1 and 127.5,
            // which rounds to a 128 grey.
            double vFill = (inkV * sa + strokeV * da * (1.0 - sa)) / oa;
            int vC = (int) Math.round(Math.min(255, Math.max(0, vFill)));
            int aC = (int) Math.round(Math.min(255, Math.max(0, oa * 255.0)));
            // grayscale ARGB
            out[i] = (aC << 24) | (vC << 16) | (vC << 8) | vC;
        }
        return Bitmap.createBitmap(out, W2, H2, Bitmap.Config.ARGB_8888);
    }

    /**
     * Synthetic self-check of {@link #style}: ADAPT on a half-dark, half-white
     * background with a 2 px outline, and AUTO on white without outline.
     */
    public static boolean styleSelfCheck() {
        // The 16×16 mark is transparent except for two opaque pixels at (4,8) and (12,8), one over
        // each half of the test background.
        Bitmap mark = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        mark.setPixel(4, 8, 0xFFFFFFFF); mark.setPixel(12, 8, 0xFFFFFFFF); // white eyes
        Bitmap dark = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        Bitmap light = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            dark.setPixel(x, y, x < 8 ? 0xFF000000 : 0xFFFFFFFF);
            light.setPixel(x, y, 0xFFFFFFFF);
        }
        // A 16-unit box over a 16 px mark is one unit per pixel, so the 2-unit outline becomes pad
        // 2 and a 20×20 result.
        RectF onPage = new RectF(0, 0, 16, 16); // scale 1
        Bitmap ad = style(mark, dark, onPage, "ADAPT", 2f);
        Bitmap au = style(mark, light, onPage, "AUTO", 0f);
        if (ad == null || au == null) return false;
        boolean ok = true;
        int pad = stylePad(16, 16, 2f); // 2 px at scale 1
        if (pad != 2 || ad.getWidth() != 20 || ad.getHeight() != 20) ok = false;
        // ADAPT on the dark half: white ink
        int inkDark = ad.getPixel(pad + 4, pad + 8);
        if (((inkDark >> 16) & 255) <= 150) ok = false;
        // ADAPT on the white half: black ink
        int inkLight = ad.getPixel(pad + 12, pad + 8);
        if (((inkLight >> 16) & 255) >= 100) ok = false;
        // AUTO on white: black ink
        if (((au.getPixel(4, 8) >> 16) & 255) >= 100) ok = false;
        // dark half MUST carry a visible black ring beside the eye
        int ringDarkX = pad + 2, qy = pad + 8;
        if ((ad.getPixel(ringDarkX, qy) >>> 24) <= 100
                || ((ad.getPixel(ringDarkX, qy) >> 16) & 255) >= 100) ok = false;
        // …and the white half a visible white ring
        int ringLightX = pad + 14;
        if ((ad.getPixel(ringLightX, qy) >>> 24) <= 100
                || ((ad.getPixel(ringLightX, qy) >> 16) & 255) <= 150) ok = false;
        ad.recycle();
        au.recycle();
        // A mismatch only clears the flag; every probe runs and no exception is thrown.
        return ok;
    }

    /** Stroke-weight adjust by morphological alpha dilate (+) / erode (−). */
    public static Bitmap weight(Bitmap src, float amount) {
        if (src == null) return null;
        // Each unit of amount is a 4 px radius: 0.5 gives 2, and 0.1 gives round(0.4)=0.
        int r = Math.round(Math.abs(amount) * 4f);
        // Radius 0 returns src itself rather than a copy; any other radius returns a new bitmap.
        if (r <= 0) return src;
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        int[] a = new int[w * h];
        for (int i = 0; i < a.length; i++) a[i] = px[i] >>> 24;
        boolean dilate = amount > 0f;
        int[] out = new int[w * h];
        // Neighbours are limited to a disc (dx²+dy² ≤ r²), so dilated corners round off instead of
        // squaring.
        int rr = r * r;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int v = a[y * w + x];
                for (int dy = -r; dy <= r; dy++) {
                    int yy = y + dy;
                    if (yy < 0 || yy >= h) continue;
                    for (int dx = -r; dx <= r; dx++) {
                        int xx = x + dx;
                        if (xx < 0 || xx >= w || dx * dx + dy * dy > rr) continue;
                        int na = a[yy * w + xx];
                        // A positive amount keeps the maximum alpha, thickening strokes; a
                        // negative one keeps the minimum, thinning them. Out-of-image neighbours
                        // are skipped, so erosion does not eat in from the image border.
                        v = dilate ? Math.max(v, na) : Math.min(v, na);
                    }
                }
                out[y * w + x] = (v << 24) | 0x00FFFFFF; // white with alpha
            }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Draw rect for the chosen asset/placement/size in the given frame (pt or px). */
    public static RectF rect(Manifest m, String placement, String size, String kind,
                             int markW, int markH, float frameW, float frameH) {
        if (m == null || markW <= 0 || markH <= 0) return null;
        Size sz = m.size(size);
        Placement pl = m.placement(placement);
        if (sz == null || pl == null) return null;
        // Size and margin both scale with the shorter frame side, so a mark keeps the same
        // relative size in portrait and landscape.
        float short_ = Math.min(frameW, frameH);
        float targetExtent = ("wordmark".equals(kind)
                ? sz.wordWidth * short_ : sz.markHeight * short_);
        // Example: a 1000×800 frame with markHeight 0.13 targets 104 high, so a 450×600 mark
        // scales by about 0.173 to 78×104. With margin 32 and a right/bottom anchor the box starts
        // at x=890, y=664.
        float scale = targetExtent / ("wordmark".equals(kind) ? markW : markH);
        float w = markW * scale, h = markH * scale;
        float mg = m.margin * short_;
        float x, y;
        if ("left".equals(pl.h)) x = mg;
        else if ("center".equals(pl.h)) x = (frameW - w) * 0.5f;
        else x = frameW - mg - w;
        if ("top".equals(pl.v)) y = mg;
        else if ("middle".equals(pl.v)) y = (frameH - h) * 0.5f;
        else y = frameH - mg - h;
        // The clamps keep the box inside the frame. A mark larger than the frame is pinned to 0
        // and overflows right or bottom.
        x = Math.max(0, Math.min(x, Math.max(0, frameW - w)));
        y = Math.max(0, Math.min(y, Math.max(0, frameH - h)));
        return new RectF(x, y, x + w, y + h);
    }

    /**
     * Draw the selected asset onto {@code canvas} at the chosen placement and
     * size, into the given frame (in the canvas's coordinate space). Returns
     * the draw rect, or null when nothing is drawn (no canvas or mark,
     * non-positive opacity, or no manifest/placement/size).
     *
     * @param frameW  width of the area the placement is measured against
     * @param frameH  height of the area the placement is measured against
     * @param opacity 0..1
     */
    public static RectF draw(Canvas canvas, Bitmap mark, Manifest m, String placement,
                             String size, String kind, float opacity,
                             float frameW, float frameH) {
        if (canvas == null || mark == null || opacity <= 0f) return null;
        RectF dst = rect(m, placement, size, kind,
                mark.getWidth(), mark.getHeight(), frameW, frameH);
        if (dst == null) return null;
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // Example: opacity 0.5 gives round(127.5)=128; values above 1 clamp to 255.
        p.setAlpha(Math.round(Math.max(0, Math.min(1, opacity)) * 255));
        // The null source rect draws the whole mark into dst; rect scales both sides by one
        // factor, so the aspect ratio is kept.
        canvas.drawBitmap(mark, null, dst, p);
        return dst;
    }

    /** Same as {@link #draw} but into an explicit draw rect. */
    public static RectF drawAt(Canvas canvas, Bitmap mark, RectF dst, float opacity) {
        // dst is used as given, so a box whose shape differs from the mark's stretches it.
        if (canvas == null || mark == null || dst == null || opacity <= 0f) return null;
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        p.setAlpha(Math.round(Math.max(0, Math.min(1, opacity)) * 255));
        canvas.drawBitmap(mark, null, dst, p);
        return dst;
    }

    /**
     * Any failure, including a missing asset, yields null, which load treats as "no library".
     */
    private static String read(Context ctx, String assetPath) {
        try (java.io.InputStream in = ctx.getAssets().open(assetPath)) {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return b.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
