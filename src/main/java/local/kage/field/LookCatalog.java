/*
 * Reads the bundled look catalog from app assets and turns each LUT into preview colors. load
 * parses builtin/manifest.json into a Manifest of Brand and Lut entries. assetPath and cubeText
 * then fetch a Lut's .cube text, and swatches hands that text to KageCore.lutSamplePoints with the
 * eight fixed inputs. Every asset read goes through read, which yields null on any failure, so
 * callers test for null instead of catching.
 */
package local.kage.field;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Built-in looks: a manifest of brands and LUTs bundled in the assets, with the .cube
 *  payloads alongside. Swatches are rendered by pushing a fixed 8-color grid through the
 *  parsed LUT in the native core. */
public final class LookCatalog {

    /** One brand grouping a list of look ids. */
    public static final class Brand {
        public final String id, name, description;
        /**
         * Look ids in manifest order; load does not check them against the luts array.
         */
        public final List<String> looks = new ArrayList<>();
        Brand(String id, String name, String description) {
            this.id = id; this.name = name; this.description = description;
        }
    }

    /** One built-in look: its id, display name, brand, asset file and description. */
    public static final class Lut {
        public final String id, name, brand, file, description;
        Lut(String id, String name, String brand, String file, String description) {
            this.id = id; this.name = name; this.brand = brand; this.file = file;
            this.description = description;
        }
    }

    public static final class Manifest {
        public final List<Brand> brands = new ArrayList<>();
        public final List<Lut> luts = new ArrayList<>();
        /**
         * Linear scan returning the first Lut whose id equals the argument, or null.
         */
        public Lut byId(String id) {
            for (Lut l : luts) if (l.id.equals(id)) return l;
            return null;
        }
    }

    /** The 8 fixed swatch inputs as RGB triples in [0,1]. */
    public static final int SWATCH_COUNT = 8;
    /**
     * Flat array of 24 values, three per swatch, read by the core as SWATCH_COUNT triples.
     */
    public static final double[] SWATCH_INPUTS = {
            0.04, 0.04, 0.04,  0.22, 0.16, 0.12,  0.78, 0.58, 0.46,  0.85, 0.25, 0.15,
            0.20, 0.50, 0.20,  0.35, 0.60, 0.85,  0.60, 0.60, 0.60,  0.95, 0.93, 0.88
    };

    /** Loads the bundled catalog; null when absent, malformed or without any LUTs. */
    public static Manifest load(Context ctx) {
        String json = read(ctx, "builtin/manifest.json");
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            Manifest m = new Manifest();
            JSONArray brands = o.optJSONArray("brands");
            // A missing brands array leaves the list empty, while a non-object entry throws and
            // fails the whole load.
            if (brands != null) for (int i = 0; i < brands.length(); i++) {
                JSONObject b = brands.getJSONObject(i);
                // optString fills an absent id or name with an empty string rather than null.
                Brand brand = new Brand(b.optString("id"), b.optString("name"),
                        b.optString("description", ""));
                JSONArray lk = b.optJSONArray("looks");
                if (lk != null) for (int j = 0; j < lk.length(); j++) brand.looks.add(lk.optString(j));
                m.brands.add(brand);
            }
            JSONArray luts = o.optJSONArray("luts");
            if (luts != null) for (int i = 0; i < luts.length(); i++) {
                JSONObject l = luts.getJSONObject(i);
                m.luts.add(new Lut(l.optString("id"), l.optString("name"), l.optString("brand"),
                        l.optString("file", ""), l.optString("description", "")));
            }
            // A catalog with brands but no LUTs counts as absent.
            return m.luts.isEmpty() ? null : m;
        } catch (Exception e) {
            return null;
        }
    }

    /** The asset path of a Lut's .cube payload: the manifest path without a leading
     *  "looks/" prefix. */
    public static String assetPath(Lut lut) {
        String f = lut.file;
        // For example, looks/a.cube becomes a.cube; any other path passes through unchanged.
        return f.startsWith("looks/") ? f.substring("looks/".length()) : f;
    }

    /** Raw .cube text of a built-in, or null when missing. */
    public static String cubeText(Context ctx, Lut lut) {
        return read(ctx, assetPath(lut));
    }

    /** Swatch colors: the fixed grid pushed through the parsed LUT. Returns 24 values
     *  (an RGB triple per SWATCH_INPUTS entry), or null when the core rejects the .cube. */
    public static double[] swatches(String cubeText) {
        if (cubeText == null) return null;
        double[] rgb = new double[SWATCH_COUNT * 3];
        // The core fills rgb with one output triple per input. rc 0 is success, and any other code
        // discards the buffer.
        int rc = local.kage.field.KageCore.lutSamplePoints(
                LutLab.utf8(cubeText), SWATCH_INPUTS, SWATCH_COUNT, rgb);
        return rc == 0 ? rgb : null;
    }

    private static String read(Context ctx, String path) {
        try (InputStream in = ctx.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // Decoded as UTF-8; a missing asset or a read error lands in the catch and yields
            // null.
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private LookCatalog() {}
}
