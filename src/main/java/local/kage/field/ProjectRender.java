/*
 * Turns a project JSON document into a square 820-pixel render by gathering every pixel source the
 * native core needs and making one KageCore.renderDocument call. render walks the layer tree,
 * decoding image data URLs and drawing text layers into full-canvas bitmaps. It then appends an
 * optional signature mark as a layer with id 0 and resolves each referenced LUT id to the text of
 * a bundled asset. The document is edited in place along the way (text positions zeroed, library
 * signatures rewritten as explicit anchors) and is serialized for the core only afterwards, so
 * those edits must come before the toString call. The 16-bit result is narrowed to an 8-bit Bitmap
 * for preview, and selfCheck drives render end to end, reporting the first failing step through
 * lastError.
 */
package local.kage.field;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes a project-document JSON (with image layers hydrated as data URLs) and
 * renders the full project with the native core. Emits the working RGBA16 image
 * and a preview Bitmap.
 *
 *   • every image layer is decoded to RGBA and handed to the core,
 *   • every text layer is rasterized with the phone's font and handed to the
 *     core as its pixel buffer,
 *   • all LUTs the project references resolve from the shipped manifests.
 * Throws on failure; {@link #selfCheck} records its failure reason in
 * {@link #lastError}.
 */
public final class ProjectRender {

    /** Working resolution (square canvas side in pixels). */
    public static final int CANVAS = 820;

    /** Why the last self-check failed, for the on-phone status line. */
    public static String lastError = "";

    /** The rendered project: a preview Bitmap + the working RGBA16 buffer. */
    public static final class Rendered {
        /**
         * 8-bit ARGB view of rgba16, built by keeping only the high byte of each channel.
         */
        public final Bitmap bitmap;
        /**
         * Interleaved R, G, B, A shorts, CANVAS*CANVAS*4 long and row-major; read them with &
         * 0xFFFF, since values above 32767 are negative as a short.
         */
        public final short[] rgba16;
        Rendered(Bitmap bitmap, short[] rgba16) { this.bitmap = bitmap; this.rgba16 = rgba16; }
    }

    private ProjectRender() {}

    /**
     * Render a project document to a full-fidelity working image.
     * @param projectJson the project document (with hydrated image data URLs /
     *                    text layers).
     * @return the rendered project (bitmap + 16-bit buffer).
     * @throws IOException if a signature, image or LUT can't be resolved, or the
     *                     core render fails.
     */
    public static Rendered render(Context ctx, String projectJson) throws Exception {
        JSONObject doc = new JSONObject(projectJson);
        // A missing layers array is allowed: no layer buffers are gathered, though a signature may
        // still be added below.
        JSONArray layerArr = doc.optJSONArray("layers");

        // Decode every image/text layer (recursively) into an RGBA buffer the core
        // can composite.
        List<int[]> metas = new ArrayList<>();           // {layerId, w, h}
        // Kept index-aligned with metas: entry i holds the w*h*4 RGBA bytes for metas entry i, and
        // both are later unpacked by the same index into the core's parallel arrays.
        List<byte[]> rgbaList = new ArrayList<>();
        if (layerArr != null) {
            // walk may rewrite the x, y and rot of text layers inside doc, which matters because
            // doc is serialized for the core only after this loop.
            for (int i = 0; i < layerArr.length(); i++) walk(ctx, layerArr.getJSONObject(i), metas, rgbaList);
        }

        // Signature: the mark is handed to the core as a synthetic image layer with
        // id 0. Custom marks are decoded from global.signSrc.
        String signKind = "none";
        JSONObject global = doc.optJSONObject("global");
        if (global != null) signKind = global.optString("sign", "none");
        // An empty sign string is treated the same as none.
        if (!signKind.isEmpty() && !"none".equals(signKind)) {
            Bitmap mark = null;
            if ("cevtgrd".equals(signKind) || "white".equals(signKind)) {
                mark = signatureMark(signKind);                       // embedded built-ins
            } else if ("custom".equals(signKind)) {
                String signSrc = global.optString("signSrc", "");
                // An empty or undecodable signSrc leaves mark null, so the check after this branch
                // throws.
                if (!signSrc.isEmpty()) mark = decodeLooseDataUrl(signSrc);
            } else {
                // Shipped library mark: resolve from the manifest and resolve its
                // placement to a normalized anchor; global.signX/Y/Scale carry the
                // anchor to the core.
                SignatureAssets.Manifest sm = SignatureAssets.load(ctx);
                // A missing manifest or an unknown id leaves mark null, which leads to the unknown
                // signature exception.
                SignatureAssets.Asset a = sm != null ? sm.byId(signKind) : null;
                if (a != null) mark = SignatureAssets.image(ctx, a);
                if (mark != null && sm != null) {
                    String placementId = global.optString("signPlacement", "br");
                    String sizeId = global.optString("signSize", "m");
                    SignatureAssets.Size sz = sm.size(sizeId);
                    SignatureAssets.Placement pl = sm.placement(placementId);
                    // If the size or placement id is not in the manifest, the mark is still added
                    // as a layer, but global is left as it was and no explicit anchor is written.
                    if (sz != null && pl != null) {
                        boolean wordmark = "wordmark".equals(a.kind);
                        // Wordmarks are sized by width and other marks by height, both as
                        // fractions of the canvas side; e.g. markHeight 0.1 gives targetPx 82, and
                        // a 200x100 mark then gets scale 0.82.
                        float targetPx = (wordmark ? sz.wordWidth : sz.markHeight) * CANVAS;
                        float scale = targetPx / (wordmark ? mark.getWidth() : mark.getHeight());
                        // Mark size normalized to the canvas: with the example above, wN =
                        // 200*0.82/820 = 0.2 and hN = 0.1.
                        float wN = mark.getWidth() * scale / CANVAS, hN = mark.getHeight() * scale / CANVAS;
                        float m = sm.margin;
                        // Left edge of the mark. Any h other than left or center counts as right.
                        // With margin 0.05 and the example above, right gives 1-0.05-0.2 = 0.75
                        // and center gives 0.4.
                        float sx = "left".equals(pl.h) ? m : ("center".equals(pl.h) ? (1f - wN) * 0.5f : (1f - m - wN));
                        // Any v other than top counts as bottom; the example gives 1-0.05-0.1 =
                        // 0.85.
                        float sy = "top".equals(pl.v) ? m : (1f - m - hN);
                        // The library id is replaced in the document sent to the core, which then
                        // sees a custom mark placed by the signX, signY and signScale written
                        // next.
                        global.put("sign", "custom");                 // explicit anchor below
                        // Anchors are clamped to 0..1 and the scale is kept at 0.01 or above, so
                        // an oversized mark cannot yield an anchor outside the canvas or a zero
                        // scale.
                        global.put("signX", Math.max(0f, Math.min(1f, sx)));
                        global.put("signY", Math.max(0f, Math.min(1f, sy)));
                        global.put("signScale", Math.max(0.01f, scale));
                    }
                }
            }
            if (mark == null) throw new IOException("unknown signature \"" + signKind + "\"");
            // The signature is appended after every walked layer, so when present it is the last
            // buffer.
            metas.add(new int[]{0, mark.getWidth(), mark.getHeight()});
            rgbaList.add(bitmapToRgba(mark));
        }

        // The LUTs the project references, resolved from the bundled manifests.
        Map<String, String> manifest = lutManifest(ctx.getAssets());
        // The LinkedHashSet drops repeated ids so each LUT file is read once, and it keeps
        // first-seen order for the parallel ids and files lists.
        Set<String> needed = new LinkedHashSet<>();
        collectLutIds(doc, needed);
        List<byte[]> ids = new ArrayList<>();
        List<byte[]> files = new ArrayList<>();
        for (String id : needed) {
            String file = manifest.get(id);
            // A referenced id absent from both manifests aborts the render before the core is
            // called.
            if (file == null) throw new IOException("LUT not bundled: " + id);
            String text = readAsset(ctx.getAssets(), file);
            if (text == null) throw new IOException("LUT file missing: " + file);
            // ids and files stay index-aligned: ids entry i names the LUT whose text is files
            // entry i.
            ids.add(id.getBytes(StandardCharsets.UTF_8));
            files.add(text.getBytes(StandardCharsets.UTF_8));
        }

        int n = metas.size();
        int[] layerIds = new int[n], widths = new int[n], heights = new int[n];
        byte[][] rgba = new byte[n][];
        for (int i = 0; i < n; i++) {
            // Unpacks the {layerId, w, h} triples into the separate arrays the native call takes,
            // keeping each rgba entry with its dimensions.
            layerIds[i] = metas.get(i)[0]; widths[i] = metas.get(i)[1]; heights[i] = metas.get(i)[2]; rgba[i] = rgbaList.get(i);
        }

        // Room for four 16-bit channels per pixel: 820*820*4 = 2,689,600 shorts, filled by the
        // core.
        short[] out = new short[CANVAS * CANVAS * 4];
        // doc is serialized here, after walk and the signature block have finished editing it.
        int rc = KageCore.renderDocument(doc.toString().getBytes(StandardCharsets.UTF_8),
                CANVAS, CANVAS, layerIds, rgba, widths, heights, toArray(ids), toArray(files), out);
        if (rc != 0) {
            // Nonzero codes become IOException messages; unlisted codes keep the number, e.g. 7
            // gives core render failed (7).
            String why = switch (rc) {
                case 1 -> "invalid project or LUT text";
                case 2 -> "unsupported layer feature";
                case 3 -> "missing image or LUT";
                default -> "core render failed (" + rc + ")";
            };
            throw new IOException(why);
        }
        return new Rendered(bitmapFrom16(out, CANVAS, CANVAS), out);
    }

    /** Recursively collect image/text layer pixel data (text rasterized to pixels). */
    private static void walk(Context ctx, JSONObject layer, List<int[]> metas, List<byte[]> rgbaList)
            throws Exception {
        // A missing kind defaults to image, so only layers explicitly marked text take the
        // rasterizing path.
        String kind = layer.optString("kind", "image");
        int layerId = layer.optInt("id", 0);
        Bitmap bmp = null;
        String imgSrc = layer.optString("imgSrc", null);
        // A text layer that already carries imgSrc falls through to the image branch and is
        // decoded like any image.
        if ("text".equals(kind) && imgSrc == null) {
            // The text is rasterized at its position/rotation; the layer's x/y/rot
            // are then reset so the core doesn't move the glyphs a second time.
            bmp = textBitmap(layer);
            metas.add(new int[]{layerId, bmp.getWidth(), bmp.getHeight()});
            rgbaList.add(bitmapToRgba(bmp));
            // textBitmap has already applied x, y and rot, and the zeroed values are what the core
            // later reads from doc.
            layer.put("x", 0); layer.put("y", 0); layer.put("rot", 0);
        } else if (imgSrc != null) {
            bmp = decodeDataUrl(imgSrc);
            // A missing imgSrc only skips the layer, but one that is present and undecodable fails
            // the whole render.
            if (bmp == null) throw new IOException("layer " + layerId + ": image data URL could not be decoded");
            metas.add(new int[]{layerId, bmp.getWidth(), bmp.getHeight()});
            rgbaList.add(bitmapToRgba(bmp));
        }
        // Layers that are neither text nor carry imgSrc add no buffer, but their children are
        // still visited.
        JSONArray kids = layer.optJSONArray("children");
        // Pre-order traversal: a parent's buffer comes before those of its children.
        if (kids != null) for (int i = 0; i < kids.length(); i++) walk(ctx, kids.getJSONObject(i), metas, rgbaList);
    }

    private static Bitmap decodeDataUrl(String dataUrl) {
        int comma = dataUrl.indexOf(',');
        // Only base64 image data URLs such as data:image/png;base64,... pass; anything else
        // returns null, which walk turns into an exception.
        if (!dataUrl.startsWith("data:image/") || comma < 0 || !dataUrl.contains(";base64")) return null;
        try {
            byte[] bytes = android.util.Base64.decode(dataUrl.substring(comma + 1), android.util.Base64.DEFAULT);
            // Bad base64 raises IllegalArgumentException and yields null; BitmapFactory itself
            // returns null for bytes it cannot decode.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) { return null; }
    }

    /** Rasterize a text layer to a CANVAS bitmap with the layer's real font/size/color. */
    private static Bitmap textBitmap(JSONObject t) {
        Bitmap bmp = Bitmap.createBitmap(CANVAS, CANVAS, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        String style = t.optString("font", "sans-serif");
        String weight = t.optString("weight", "bold");
        // Any weight containing bold, such as semibold, selects bold; everything else is normal.
        p.setTypeface(Typeface.create(style, weight.toLowerCase().contains("bold") ? Typeface.BOLD : Typeface.NORMAL));
        p.setTextSize((float) t.optDouble("size", 72));
        p.setTextAlign(Paint.Align.CENTER);
        p.setColor(color(t.optString("color", "#ffffff")));
        // Place at the layer's normalized position within the canvas, honoring rotation.
        double nx = t.optDouble("x", 0), ny = t.optDouble("y", 0), rot = t.optDouble("rot", 0);
        // x and y map -1..1 onto 0..820, with 0 at the centre; e.g. x 0.5 gives px = 410 + 0.5*410
        // = 615.
        float px = (float) (CANVAS / 2.0 + nx * CANVAS / 2.0), py = (float) (CANVAS / 2.0 + ny * CANVAS / 2.0);
        cv.save();
        // Translating before rotating turns the text about its own anchor rather than the canvas
        // corner; Canvas.rotate takes degrees.
        cv.translate(px, py);
        cv.rotate((float) rot);
        // ascent is negative and descent positive, so this offset centres the glyph box vertically
        // on the anchor; e.g. ascent -60 and descent 15 give a baseline of 22.5.
        float baseline = -(p.ascent() + p.descent()) / 2f;
        cv.drawText(t.optString("text", ""), 0, baseline, p);
        cv.restore();
        return bmp;
    }

    /** Self-contained built-in marks for the on-phone render. */
    private static Bitmap signatureMark(String kind) {
        if ("cevtgrd".equals(kind)) {
            Bitmap bmp = Bitmap.createBitmap(110, 28, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bmp);
            // An opaque white plate behind the dark text.
            cv.drawRect(0, 0, 110, 28, new Paint() {{ setColor(0xffffffff); }});
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            p.setTextSize(16); p.setColor(0xff111111);
            cv.drawText("cevtgrd", 10, 20, p);
            return bmp;
        }
        if ("white".equals(kind)) {
            // Stroked swoosh as a transparent mark.
            Bitmap bmp = Bitmap.createBitmap(164, 104, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // An alpha of 0xe6 leaves the stroke slightly translucent.
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2f); p.setColor(0xe6ffffff);
            Path path = new Path();
            path.moveTo(0, 65.6f);
            path.cubicTo(65.6f, 0, 131.2f, 49.2f, 164f, 98.4f);
            cv.drawPath(path, p);
            return bmp;
        }
        // render calls this only with the two kinds handled above.
        return null;
    }

    private static Bitmap decodeLooseDataUrl(String dataUrl) {
        int comma = dataUrl.indexOf(',');
        // Looser than decodeDataUrl: any string with a comma is tried, and any exception, not just
        // bad base64, yields null.
        if (comma < 0) return null;
        try {
            byte[] b = android.util.Base64.decode(dataUrl.substring(comma + 1), android.util.Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (Exception e) { return null; }
    }

    /** LUT id → bundled asset path, read from the builtin and recipe manifests. */
    private static Map<String, String> lutManifest(AssetManager am) {
        Map<String, String> m = new HashMap<>();
        for (String asset : new String[]{"builtin/manifest.json", "recipes/manifest.json"}) {
            String json = readAsset(am, asset);
            // A missing manifest is skipped, so the map may hold entries from one file or from
            // none.
            if (json == null) continue;
            try {
                JSONArray arr = new JSONObject(json).optJSONArray("luts");
                if (arr == null) continue;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject e = arr.getJSONObject(i);
                    String f = e.optString("file", "");
                    // A looks/ prefix is stripped before the path is passed to readAsset.
                    if (f.startsWith("looks/")) f = f.substring("looks/".length());
                    // recipes/manifest.json is read second, so an id listed in both maps to its
                    // recipe entry.
                    m.put(e.optString("id"), f);
                }
            } catch (Exception ignored) {}
        }
        return m;
    }

    /** Collect every LUT id the project's layers (and their children) reference. */
    private static void collectLutIds(JSONObject doc, Set<String> out) {
        JSONArray layers = doc.optJSONArray("layers");
        if (layers == null) return;
        for (int i = 0; i < layers.length(); i++) collectNodeLuts(layers.optJSONObject(i), out);
    }

    private static void collectNodeLuts(JSONObject node, Set<String> out) {
        String l = node.optString("lut", "none");
        // none and the empty string both mean no LUT; the set ignores repeats.
        if (!l.isEmpty() && !"none".equals(l)) out.add(l);
        JSONArray kids = node.optJSONArray("children");
        if (kids != null) for (int i = 0; i < kids.length(); i++) collectNodeLuts(kids.optJSONObject(i), out);
    }

    private static String readAsset(AssetManager am, String path) {
        try (InputStream in = am.open(path)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Copies the stream in 8 KB chunks until read reports no more bytes.
            byte[] chunk = new byte[8192]; int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            // Decoded as UTF-8. A missing asset makes open throw IOException, so the method
            // returns null.
            return buf.toString("UTF-8");
        } catch (IOException e) { return null; }
    }

    /** ARGB_8888 bitmap → RGBA8 for the core. */
    private static byte[] bitmapToRgba(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        // getPixels yields packed ARGB ints, one per pixel, row-major with stride w.
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < px.length; i++) {
            // Each shift moves one channel into the low byte and the byte cast drops the rest;
            // e.g. 0x80FF4020 gives R 0xFF, G 0x40, B 0x20, A 0x80.
            int c = px[i];
            rgba[i * 4]     = (byte) (c >> 16);   // R
            rgba[i * 4 + 1] = (byte) (c >> 8);    // G
            rgba[i * 4 + 2] = (byte) c;           // B
            rgba[i * 4 + 3] = (byte) (c >>> 24);  // A
        }
        return rgba;
    }

    /** RGBA16 (0..65535) → 8-bit ARGB_8888 bitmap for preview/display. */
    private static Bitmap bitmapFrom16(short[] rgba16, int w, int h) {
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            // Keeping the high byte truncates rather than rounds: 0xFFFF gives 255 and 0x80FF
            // gives 128.
            int r = (rgba16[i * 4] & 0xFFFF) >>> 8;
            int g = (rgba16[i * 4 + 1] & 0xFFFF) >>> 8;
            int b = (rgba16[i * 4 + 2] & 0xFFFF) >>> 8;
            int a = (rgba16[i * 4 + 3] & 0xFFFF) >>> 8;
            px[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /** A tiny test PNG (for the self-check) — never used in the real render path. */
    private static byte[] tinyPng() {
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(200, 120, 80));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static int color(String css) {
        // Unparseable colours fall back to white rather than failing the render.
        try { return Color.parseColor(css); } catch (IllegalArgumentException e) { return Color.WHITE; }
    }

    private static byte[][] toArray(List<byte[]> l) {
        return l.toArray(new byte[0][]);
    }

    // ── Self-check ───────────────────────────────────────────────────────────
    //
    // Renders a text layer + a bundled LUT + a built-in signature, a shipped
    // library signature, and a shipped recipe, and checks the PNG-16 encoder and
    // the layer factories.

    /** Runs the on-device render checks; on failure sets {@link #lastError}. */
    public static boolean selfCheck(Context ctx) {
        // Cleared first so that a passing run leaves it empty.
        lastError = "";
        String json =
            "{\"version\":1,"
            + "\"global\":{\"bg\":\"#000000\",\"grain\":0,\"vignette\":0,\"sign\":\"cevtgrd\"},"
            + "\"layers\":[{\"id\":1,\"kind\":\"text\",\"text\":\"KAGE\",\"font\":\"sans-serif\","
            + "\"size\":180,\"color\":\"#ffffff\",\"weight\":\"bold\",\"lut\":\"sigma-bf-warm\","
            + "\"x\":0,\"y\":0}]}";
        try {
            // This first render exercises a text layer, a LUT id and the built-in mark together.
            Rendered r = render(ctx, json);
            Bitmap out = r.bitmap;

            // PNG-16 encode path returns valid bytes (bit depth 16 in the IHDR).
            byte[] png16 = KageCore.png16Encode(r.rgba16, CANVAS, CANVAS);
            // A PNG starts with an 8-byte signature, then the IHDR length and type (4 bytes each),
            // then width and height (4 each), so byte 24 is the bit depth; requiring at least 26
            // bytes guarantees it can be read.
            if (png16 == null || png16.length < 26 || (png16[24] & 0xFF) != 16) {
                lastError = "png16 encode"; return false;
            }

            // The vertical center band holds the text: count strongly red samples.
            int lit = 0;
            // Samples rows 273 to 545 and every fourth column: 69 rows by 205 columns, or 14,145
            // samples, of which more than 100 must have red above 200. White text passes because
            // its red channel is 255.
            for (int y = CANVAS * 2 / 6; y < CANVAS * 4 / 6; y += 4)
                for (int x = 0; x < CANVAS; x += 4)
                    if (Color.red(out.getPixel(x, y)) > 200) lit++;
            if (lit <= 100) { lastError = "lit pixels " + lit; return false; }

            // A shipped library mark must render with its placement resolved from
            // the manifest.
            SignatureAssets.Manifest sigTest = SignatureAssets.load(ctx);
            if (sigTest == null || sigTest.byId("mark-flower-head") == null) {
                lastError = "signature manifest"; return false;
            }
            String sigJson = "{\"version\":1,"
                + "\"global\":{\"bg\":\"#000000\",\"grain\":0,\"vignette\":0,\"sign\":\"mark-flower-head\"},"
                + "\"layers\":[{\"id\":1,\"kind\":\"text\",\"text\":\"KAGE\",\"font\":\"sans-serif\","
                + "\"size\":180,\"color\":\"#ffffff\",\"weight\":\"bold\",\"x\":0,\"y\":0}]}";
            // Only the width is checked; reaching this line already means the placement path in
            // render did not throw.
            Rendered sr = render(ctx, sigJson);
            if (sr.bitmap.getWidth() != CANVAS) { lastError = "signature render"; return false; }
            if (!SignatureAssets.styleSelfCheck()) { lastError = "signature style"; return false; }

            // ── recipes: the shipped library renders on the phone ──
            RecipeLibrary.Manifest rm = RecipeLibrary.load(ctx);
            // Fewer than 20 recipes counts as a broken manifest.
            if (rm == null || rm.recipes.size() < 20) { lastError = "recipe manifest"; return false; }
            RecipeLibrary.Recipe winterCold = rm.byId("winter-cold");
            // Falls back to the first recipe when winter-cold is absent.
            if (winterCold == null) winterCold = rm.recipes.get(0);
            // The generated 8x8 PNG is wrapped as a base64 data URL, the form that decodeDataUrl
            // accepts.
            String photo = "data:image/png;base64,"
                + android.util.Base64.encodeToString(tinyPng(), android.util.Base64.NO_WRAP);
            Rendered rr = render(ctx, RecipeLibrary.projectJson(winterCold, photo, 1f));
            if (rr.bitmap.getWidth() != CANVAS) { lastError = "recipe render"; return false; }
            // The layer factories must produce PNG data URLs.
            if (!ElementFactory.bokeh().startsWith("data:image/png")
                    || !ComponentFactory.highlights(rr.bitmap).startsWith("data:image/png")
                    || !ComponentFactory.edges(rr.bitmap).startsWith("data:image/png")) {
                lastError = "layer factories"; return false;
            }
            return true;
        } catch (Exception e) {
            // Any exception, including the IOExceptions from render, ends the check with its
            // message, or with its toString when the message is null.
            lastError = e.getMessage() == null ? e.toString() : e.getMessage();
            return false;
        }
    }
}
