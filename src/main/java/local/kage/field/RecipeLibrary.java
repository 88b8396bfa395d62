/*
 * Reads the shipped recipes from assets recipes/manifest.json and turns one recipe plus a photo
 * into the project document that ProjectRender.render takes. A recipe names a LUT id (a built-in
 * look, or a recipe cube listed in the same manifest's "luts" array, which ProjectRender resolves)
 * and the finishing that goes with it: LUT amount, grain, vignette and an optional library
 * signature.
 */
package local.kage.field;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Shipped recipes: a look with its finishing, rendered onto a photo as a project document. */
public final class RecipeLibrary {

    /** One recipe. Amounts are 0..1; sign is a signature id from signatures/manifest.json or "none". */
    public static final class Recipe {
        public final String id, name, lut, sign;
        public final double lutAmount, grain, vignette;
        Recipe(String id, String name, String lut, double lutAmount, double grain, double vignette, String sign) {
            this.id = id; this.name = name; this.lut = lut; this.lutAmount = lutAmount;
            this.grain = grain; this.vignette = vignette; this.sign = sign;
        }
    }

    public static final class Manifest {
        public final List<Recipe> recipes = new ArrayList<>();
        /** First recipe with this id, or null. */
        public Recipe byId(String id) {
            for (Recipe r : recipes) if (r.id.equals(id)) return r;
            return null;
        }
    }

    private RecipeLibrary() {}

    /** The shipped recipes; null when the manifest is absent, malformed or empty. */
    public static Manifest load(Context ctx) {
        try (InputStream in = ctx.getAssets().open("recipes/manifest.json")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192]; int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            JSONArray arr = new JSONObject(buf.toString("UTF-8")).getJSONArray("recipes");
            Manifest m = new Manifest();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String id = o.getString("id");
                m.recipes.add(new Recipe(id, o.optString("name", id), o.optString("lut", "none"),
                        o.optDouble("lutAmount", 1), o.optDouble("grain", 0), o.optDouble("vignette", 0),
                        o.optString("sign", "none")));
            }
            return m.recipes.isEmpty() ? null : m;
        } catch (Exception e) {
            return null;
        }
    }

    /** The recipe at the given strength on a photo, with its grain, vignette and signature. */
    public static String projectJson(Recipe recipe, String photoDataUrl, float strength) {
        return projectJson(recipe, photoDataUrl, strength, false);
    }

    /**
     * The project document: one full-canvas image layer (id 1, cover fit) graded by the recipe's
     * LUT at lutAmount * strength. With probe set only the LUT is applied, without grain, vignette
     * or signature, so every probe cell renders its colour alone and in place. Null when a value
     * can't be written (a non-finite strength or recipe amount).
     */
    public static String projectJson(Recipe recipe, String photoDataUrl, float strength, boolean probe) {
        double s = Math.max(0, Math.min(1, strength));
        try {
            JSONObject global = new JSONObject().put("bg", "#000000")
                    .put("grain", probe ? 0 : recipe.grain * s)
                    .put("vignette", probe ? 0 : recipe.vignette * s)
                    .put("sign", probe ? "none" : recipe.sign);
            JSONObject photo = new JSONObject().put("id", 1).put("kind", "image").put("imgSrc", photoDataUrl)
                    .put("lut", recipe.lut).put("lutAmount", recipe.lutAmount * s);
            return new JSONObject().put("version", 1).put("global", global)
                    .put("layers", new JSONArray().put(photo)).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
