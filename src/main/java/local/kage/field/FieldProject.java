/*
 * Converts a project's editing state to and from one JSON document and moves bitmaps in and out of
 * that document as base64 PNG text. State holds the scene settings, the photo, the mask and the
 * material, plus an ordered list of Layer records, and every image in them stays a base64 string.
 * toJson writes a format marker, version and timestamp, then the images and material, a nested
 * "state" object and a "layers" array. fromJson checks the marker and reads each key back with a
 * default, so a missing key takes the same value as a new State or Layer. encodeBitmap and
 * decodeBitmap turn those strings into Bitmaps and back.
 */
package local.kage.field;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * KAGE FIELD — open-format project save/load. Serializes the photo + mask, the
 * scene settings, the 3D material (.cube base64 + name), and every layer as
 * base64 PNG in a single JSON document.
 */
public final class FieldProject {

    /** Spec marker so the file is recognizable and versioned. */
    public static final String FORMAT = "kage-field-project";
    /**
     * toJson writes this under "version" in each save, but fromJson checks only the format marker
     * and never reads the version.
     */
    public static final int VERSION = 1;

    private FieldProject() {}

    /** A full project's state. */
    public static final class State {
        /**
         * These defaults match the fallbacks in fromJson, so a project saved without a "state"
         * object loads with these values.
         */
        public String baseMode = "raw";
        public String backing = "white";
        public int edgePx = 1;
        public String frameMode = "none";
        public String frameColor = "white";
        public int borderPct = 6;
        public int borderPx = 100;
        public boolean borderUsePx = false;
        public int ratioW = 4, ratioH = 5;
        public int zoomPct = 100;
        /**
         * Saved as JSON numbers and read back with optDouble, then cast to float.
         */
        public float ox = 0f, oy = 0f;

        /**
         * The image fields hold encoded text, not Bitmaps; decodeBitmap turns them into Bitmaps
         * when they are needed.
         */
        public String photoPng = "";    // base64 PNG of the photo
        public String maskPng = "";     // base64 PNG of the mask
        public String lookName = "";    // 3D material display name, "" = none
        public String lookCubeB64 = ""; // base64 of the .cube text, "" = none

        /**
         * The list is final and never replaced: fromJson appends to it, and toJson writes the
         * layers in list order.
         */
        public final List<Layer> layers = new ArrayList<>();
    }

    /**
     * One layer's settings and images, written as one object in the "layers" array; fromJson uses
     * these defaults for any missing key.
     */
    public static final class Layer {
        public String name = "";
        public String blend = "screen";
        public int opacity = 100;
        public double scale = 1.0;
        public String fx = "none";
        public int fxAmount = 100;
        public boolean visible = true;
        public float offsetX = 0f, offsetY = 0f, rotation = 0f;
        public boolean flipH = false, flipV = false;
        public int bright = 0, contrast = 0, saturation = 0, hue = 0;
        public int warmth = 0, tint = 0, sepia = 0, blur = 0;
        public boolean locked = false;

        // Per-layer drop shadow.
        public boolean shadowOn = false;
        public int shadowDx = 6, shadowDy = 8, shadowBlur = 8;
        public int shadowOpacity = 45;  // percent
        /**
         * Stored as a signed int, so 0xFF000000 is written as -16777216 and optInt reads back the
         * same bits.
         */
        public int shadowColor = 0xFF000000; // ARGB

        // Per-layer smooth (0 off .. 100 strongest).
        public int smooth = 0;

        // Per-layer colorize (0-100) + tint colour (ARGB).
        public int colorize = 0;
        public int colorizeColor = 0xFFFF3B7A;

        // Optional material swatch id ("" = no coat).
        public String materialId = "";

        public String sourcePng = "";   // base64 PNG of the layer
        /**
         * toJson leaves out the "original" key when this is null or empty, and fromJson reads a
         * missing key back as "".
         */
        public String originalPng = ""; // base64 PNG of the unmodified original, "" = none
    }

    // --- bitmap codecs --------------------------------------------------------

    /** PNG-encode a bitmap to base64 (no newlines). Empty string on failure. */
    public static String encodeBitmap(Bitmap b) {
        // A null or recycled bitmap gives "" right away, the same value used for "no image".
        if (b == null || b.isRecycled()) return "";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect; a false return from
            // compress also gives "".
            if (!b.compress(Bitmap.CompressFormat.PNG, 100, bos)) return "";
            // NO_WRAP keeps the output on one line with no newlines, so it can sit in a JSON
            // string as it is.
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /** Decode a base64 PNG back to a bitmap. Null on failure. */
    public static Bitmap decodeBitmap(String b64) {
        // An empty string stands for "no image" in State and Layer, so it gives null without
        // trying to decode.
        if (b64 == null || b64.isEmpty()) return null;
        try {
            byte[] data = Base64.decode(b64, Base64.DEFAULT);
            // BitmapFactory returns null when the bytes are not an image it can read, so callers
            // must handle null both here and from the catch.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** True if {@code json} is a KAGE FIELD project (has the format marker). */
    public static boolean isFieldProject(String json) {
        if (json == null) return false;
        try {
            // optString returns "" when "format" is missing, so such a document gives false;
            // malformed JSON throws and the catch also gives false.
            return FORMAT.equals(new JSONObject(json).optString("format"));
        } catch (Exception e) {
            return false;
        }
    }

    // --- whole-project (de)serialization --------------------------------------

    /** Serialize state to the project JSON. */
    public static String toJson(State s) throws Exception {
        JSONObject root = new JSONObject();
        root.put("format", FORMAT);
        root.put("version", VERSION);
        // Save time in epoch milliseconds; fromJson does not read it back.
        root.put("created", System.currentTimeMillis());

        root.put("photo", s.photoPng);
        root.put("mask", s.maskPng);

        // The material name and cube text are written as "" when null, so a project with no
        // material still has both keys.
        root.put("lookName", s.lookName == null ? "" : s.lookName);
        root.put("lookCube", s.lookCubeB64 == null ? "" : s.lookCubeB64);

        JSONObject st = new JSONObject();
        st.put("baseMode", s.baseMode);
        st.put("backing", s.backing);
        st.put("edgePx", s.edgePx);
        st.put("frameMode", s.frameMode);
        st.put("frameColor", s.frameColor);
        st.put("borderPct", s.borderPct);
        st.put("borderPx", s.borderPx);
        st.put("borderUsePx", s.borderUsePx);
        st.put("ratioW", s.ratioW);
        st.put("ratioH", s.ratioH);
        st.put("zoomPct", s.zoomPct);
        st.put("ox", s.ox);
        st.put("oy", s.oy);
        // Scene settings go in a nested object, while the images and material sit at the top
        // level.
        root.put("state", st);

        JSONArray arr = new JSONArray();
        // The array keeps the list's order, and fromJson rebuilds the layers in that same order.
        for (Layer l : s.layers) {
            JSONObject o = new JSONObject();
            o.put("name", l.name);
            o.put("blend", l.blend);
            o.put("opacity", l.opacity);
            o.put("scale", l.scale);
            o.put("fx", l.fx);
            o.put("fxAmount", l.fxAmount);
            o.put("visible", l.visible);
            o.put("offsetX", l.offsetX);
            o.put("offsetY", l.offsetY);
            o.put("rotation", l.rotation);
            o.put("flipH", l.flipH);
            o.put("flipV", l.flipV);
            o.put("bright", l.bright);
            o.put("contrast", l.contrast);
            o.put("saturation", l.saturation);
            o.put("hue", l.hue);
            o.put("warmth", l.warmth);
            o.put("tint", l.tint);
            o.put("sepia", l.sepia);
            o.put("blur", l.blur);
            o.put("locked", l.locked);
            o.put("shadowOn", l.shadowOn);
            o.put("shadowDx", l.shadowDx);
            o.put("shadowDy", l.shadowDy);
            o.put("shadowBlur", l.shadowBlur);
            o.put("shadowOpacity", l.shadowOpacity);
            o.put("shadowColor", l.shadowColor);
            o.put("smooth", l.smooth);
            o.put("colorize", l.colorize);
            o.put("colorizeColor", l.colorizeColor);
            o.put("materialId", l.materialId == null ? "" : l.materialId);
            o.put("image", l.sourcePng);
            // Only written when an unmodified copy exists, which keeps files without one smaller.
            if (l.originalPng != null && !l.originalPng.isEmpty()) o.put("original", l.originalPng);
            arr.put(o);
        }
        root.put("layers", arr);
        // The JSON is built in full in memory, base64 images included, before it is returned as
        // one string.
        return root.toString();
    }

    /**
     * Parse project JSON into state; the images stay as base64 strings.
     * Throws on malformed input or a missing format marker.
     */
    public static State fromJson(String json) throws Exception {
        // Malformed JSON throws here, before the format check.
        JSONObject root = new JSONObject(json);
        // A document without the marker is rejected as a whole, with no partial State returned.
        if (!FORMAT.equals(root.optString("format"))) {
            throw new Exception("not a KAGE FIELD project");
        }
        State s = new State();
        s.photoPng = root.optString("photo", "");
        s.maskPng = root.optString("mask", "");
        s.lookName = root.optString("lookName", "");
        s.lookCubeB64 = root.optString("lookCube", "");

        // When "state" is missing, the block is skipped and all scene settings keep their State
        // defaults.
        JSONObject st = root.optJSONObject("state");
        if (st != null) {
            s.baseMode = st.optString("baseMode", "raw");
            s.backing = st.optString("backing", "white");
            s.edgePx = st.optInt("edgePx", 1);
            s.frameMode = st.optString("frameMode", "none");
            s.frameColor = st.optString("frameColor", "white");
            s.borderPct = st.optInt("borderPct", 6);
            s.borderPx = st.optInt("borderPx", 100);
            s.borderUsePx = st.optBoolean("borderUsePx", false);
            s.ratioW = st.optInt("ratioW", 4);
            s.ratioH = st.optInt("ratioH", 5);
            s.zoomPct = st.optInt("zoomPct", 100);
            s.ox = (float) st.optDouble("ox", 0);
            s.oy = (float) st.optDouble("oy", 0);
        }

        // When "layers" is missing, the project loads with an empty layer list.
        JSONArray arr = root.optJSONArray("layers");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // If any element is not an object, getJSONObject throws and the whole load fails,
                // even if earlier layers were fine.
                JSONObject o = arr.getJSONObject(i);
                Layer l = new Layer();
                // A missing name becomes "Layer" here, while a new Layer starts with an empty
                // name.
                l.name = o.optString("name", "Layer");
                l.blend = o.optString("blend", "screen");
                l.opacity = o.optInt("opacity", 100);
                l.scale = o.optDouble("scale", 1);
                l.fx = o.optString("fx", "none");
                l.fxAmount = o.optInt("fxAmount", 100);
                l.visible = o.optBoolean("visible", true);
                l.offsetX = (float) o.optDouble("offsetX", 0);
                l.offsetY = (float) o.optDouble("offsetY", 0);
                l.rotation = (float) o.optDouble("rotation", 0);
                l.flipH = o.optBoolean("flipH", false);
                l.flipV = o.optBoolean("flipV", false);
                l.bright = o.optInt("bright", 0);
                l.contrast = o.optInt("contrast", 0);
                l.saturation = o.optInt("saturation", 0);
                l.hue = o.optInt("hue", 0);
                l.warmth = o.optInt("warmth", 0);
                l.tint = o.optInt("tint", 0);
                l.sepia = o.optInt("sepia", 0);
                l.blur = o.optInt("blur", 0);
                l.locked = o.optBoolean("locked", false);
                l.shadowOn = o.optBoolean("shadowOn", false);
                l.shadowDx = o.optInt("shadowDx", 6);
                l.shadowDy = o.optInt("shadowDy", 8);
                l.shadowBlur = o.optInt("shadowBlur", 8);
                l.shadowOpacity = o.optInt("shadowOpacity", 45);
                l.shadowColor = o.optInt("shadowColor", 0xFF000000);
                l.smooth = o.optInt("smooth", 0);
                l.colorize = o.optInt("colorize", 0);
                l.colorizeColor = o.optInt("colorizeColor", 0xFFFF3B7A);
                l.materialId = o.optString("materialId", "");
                l.sourcePng = o.optString("image", "");
                // A missing key gives "", which matches toJson leaving the key out when there is
                // no original.
                l.originalPng = o.optString("original", "");
                s.layers.add(l);
            }
        }
        return s;
    }
}
