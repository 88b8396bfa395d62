/*
 * Wraps two KageCore calls for previewing a look: lutApply recolors a copy of the source pixels,
 * and dnaMatchCube ranks a DNA library against the same cube bytes. apply reads the bitmap into an
 * int array, lets the core rewrite it, and builds a new ARGB_8888 bitmap from it, leaving src as
 * it was. Errors come back inside Result as text from lutError rather than as exceptions.
 */
package local.kage.field;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native glue: applies a .cube through the core and, given a DNA library, asks the core
 *  to rank the library rows against the same LUT. */
public final class LookEngine {

    private LookEngine() {}

    /** Applied preview result. bitmap is null when the core rejects the LUT, with error
     *  holding a readable message. matches is a short line ("name 0.12 · name 0.34") for
     *  the ranked rows. */
    public static final class Result {
        public final Bitmap bitmap;
        /**
         * The value the core wrote into its one-element size array during lutApply.
         */
        public final int size;
        public final String matches;
        public final String error;
        Result(Bitmap bitmap, int size, String matches, String error) {
            this.bitmap = bitmap; this.size = size; this.matches = matches; this.error = error;
        }
    }

    /** Applies cubeBytes to src and (when dnaLibrary is non-null) ranks the library
     *  against the same LUT. Runs on the caller's thread. */
    public static Result apply(Bitmap src, byte[] cubeBytes, byte[] dnaLibrary, int topK) {
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        int[] size = new int[1];
        // The core writes its result back into px and reports a size through size[0]; the output
        // bitmap is built from px afterward.
        int rc = local.kage.field.KageCore.lutApply(cubeBytes, px, size);
        if (rc != 0) {
            // On failure no matching runs, even when a library was given.
            return new Result(null, 0, null, lutError(rc));
        }
        Bitmap out = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        String matches = null;
        if (dnaLibrary != null) {
            // topK passes straight to the core, which decides how many rows come back.
            matches = summarize(local.kage.field.KageCore.dnaMatchCube(cubeBytes, dnaLibrary, topK));
        }
        return new Result(out, size[0], matches, null);
    }

    private static String lutError(int rc) {
        switch (rc) {
            case 1: return "LUT rejected (.cube/.vlt parse failed)";
            case 2: return "LUT text unreadable";
            case -3: return "core unavailable";
            // Unknown codes keep their number: 7 gives "LUT failed (7)".
            default: return "LUT failed (" + rc + ")";
        }
    }

    /** "name d1 · name d2" for the ranked rows the core wrote as a JSON array. */
    private static String summarize(String json) {
        if (json == null) return null;
        try {
            JSONArray arr = new JSONArray(json);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Rows are joined by a middle dot, each showing the name and its distance to two
                // decimals, or 0.00 when distance is absent.
                if (sb.length() > 0) sb.append(" \u00b7 ");
                sb.append(o.optString("name")).append(' ')
                        .append(String.format("%.2f", o.optDouble("distance", 0.0)));
            }
            // An empty array or unparsable text gives null, the same as having no library.
            return sb.length() > 0 ? sb.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
