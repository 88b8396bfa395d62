/*
 * Lists the built-in passports from assets passports/manifest.json ({"passports":[{id, name,
 * file}]}, file relative to passports/) and reads a passport's JSON text for PassportEngine.
 */
package local.kage.field;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Built-in passports bundled in the assets. */
public final class PassportCatalog {

    public static final class Item {
        public final String id, name, file;
        Item(String id, String name, String file) { this.id = id; this.name = name; this.file = file; }
    }

    private PassportCatalog() {}

    /** The listed passports in manifest order; null when the manifest is absent or malformed. */
    public static List<Item> load(Context ctx) {
        String json = read(ctx, "passports/manifest.json");
        if (json == null) return null;
        try {
            JSONArray arr = new JSONObject(json).getJSONArray("passports");
            List<Item> out = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new Item(o.getString("id"), o.optString("name"), o.getString("file")));
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /** The passport's JSON text, or null when its file is missing. */
    public static String text(Context ctx, Item item) {
        return read(ctx, "passports/" + item.file);
    }

    private static String read(Context ctx, String path) {
        try (InputStream in = ctx.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
