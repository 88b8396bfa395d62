/*
 * Stores user textures as PNG files in the app's internal materials folder, with a JSON manifest
 * that lists them in order. Every change follows the same pattern: load() reads the whole manifest
 * into a fresh list, the list is edited, and save() writes the whole manifest back. load, add,
 * rename and delete synchronize on the class, so their read-edit-write cycles cannot overlap
 * within one process. bytes() and image() only read an item's PNG.
 */
package local.kage.field;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistent textures library.
 *
 * <p>Layout on disk (internal storage, no permissions needed):
 * <pre>
 *   files/materials/manifest.json   // ordered list of {id,name,file,created}
 *   files/materials/&lt;id&gt;.png        // the stored bitmap (alpha kept)
 * </pre>
 */
public final class MaterialLibrary {
    private static final String DIR = "materials";
    /**
     * True when the last load() could not read the whole manifest; save then leaves the manifest
     * as it is.
     */
    private static boolean unreadable;

    /**
     * A record that is never changed after creation. Renaming builds a new Item instead of editing
     * this one.
     */
    public static final class Item {
        public final String id;
        public final String name;
        public final String file; // PNG filename inside materials/
        public final long created;
        Item(String id, String name, String file, long created) {
            this.id = id; this.name = name; this.file = file; this.created = created;
        }
    }

    private MaterialLibrary() {}

    /**
     * Creates the folder on first use. Every method builds its paths here, so manifest and PNG
     * files always share one directory.
     */
    private static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), DIR);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * A missing manifest gives an empty list. Each call returns a new list, so callers may change
     * it freely.
     */
    public static synchronized List<Item> load(Context ctx) {
        List<Item> out = new ArrayList<>();
        unreadable = false;
        File manifest = new File(dir(ctx), "manifest.json");
        if (!manifest.exists()) return out;
        try (InputStream in = new FileInputStream(manifest)) {
            // Sized from the file length and filled in a loop, because a single read() may return
            // fewer bytes than asked for.
            byte[] bytes = new byte[(int) manifest.length()];
            int read = 0;
            while (read < bytes.length) {
                int r = in.read(bytes, read, bytes.length - read);
                if (r <= 0) break;
                read += r;
            }
            JSONObject root = new JSONObject(new String(bytes, 0, read, "UTF-8"));
            JSONArray arr = root.optJSONArray("items");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    // optString and optLong fill in "" and 0 for missing keys, so a partial entry
                    // still turns into an Item.
                    JSONObject o = arr.getJSONObject(i);
                    out.add(new Item(o.optString("id"), o.optString("name"),
                            o.optString("file"), o.optLong("created", 0)));
                }
            }
        } catch (Exception e) { unreadable = true; /* list what was read; changes won't save over it */ }
        return out;
    }

    /**
     * Called only from synchronized methods, so it runs under the same class lock. It replaces the
     * manifest with the given list, and returns false on any write or JSON error, or without
     * writing when the last load() found the manifest unreadable.
     */
    private static boolean save(Context ctx, List<Item> items) {
        if (unreadable) return false;
        try {
            JSONArray arr = new JSONArray();
            for (Item it : items) {
                JSONObject o = new JSONObject();
                o.put("id", it.id); o.put("name", it.name);
                o.put("file", it.file); o.put("created", it.created);
                arr.put(o);
            }
            JSONObject root = new JSONObject();
            root.put("items", arr);
            File manifest = new File(dir(ctx), "manifest.json");
            try (FileOutputStream out = new FileOutputStream(manifest)) {
                out.write(root.toString().getBytes("UTF-8"));
            }
            return true;
        } catch (Exception e) { return false; }
    }

    /** Persist a bitmap as PNG (alpha preserved) and add it to the manifest. */
    public static synchronized Item add(Context ctx, Bitmap bmp, String name) {
        if (bmp == null) return null;
        // The id and file name come from the current time in milliseconds, and created records the
        // same instant.
        long now = System.currentTimeMillis();
        String id = "mat-" + now;
        String file = id + ".png";
        File out = new File(dir(ctx), file);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 has no effect, and the alpha channel is
            // kept.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) { return null; }
        List<Item> items = load(ctx);
        Item item = new Item(id, name, file, now);
        // Inserted at index 0, so the manifest lists the newest item first.
        items.add(0, item);
        // When the manifest can't be read or saved, the PNG is removed and null returned.
        if (!save(ctx, items)) { out.delete(); return null; }
        return item;
    }

    /**
     * Items are matched by id, not by object identity. The new name is trimmed, while file and
     * created are kept. If the id is not found, the manifest is unreadable or the save fails,
     * false is returned.
     */
    public static synchronized boolean rename(Context ctx, Item item, String newName) {
        if (item == null || newName == null || newName.trim().isEmpty()) return false;
        List<Item> items = load(ctx);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id.equals(item.id)) {
                items.set(i, new Item(item.id, newName.trim(), item.file, item.created));
                return save(ctx, items);
            }
        }
        return false;
    }

    public static synchronized boolean delete(Context ctx, Item item) {
        if (item == null) return false;
        List<Item> items = load(ctx);
        boolean removed = false;
        // Walking backwards lets items.remove(i) run without skipping the next entry, and every
        // entry with a matching id is removed.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).id.equals(item.id)) { items.remove(i); removed = true; }
        }
        // The manifest is saved and the file deleted even when no entry matched, and the return
        // value reports only whether the manifest changed. A failed save keeps the file and
        // returns false.
        if (!save(ctx, items)) return false;
        if (item.file != null && !item.file.isEmpty()) {
            File f = new File(dir(ctx), item.file);
            if (f.exists()) f.delete();
        }
        return removed;
    }

    /** Raw PNG bytes for a library item, or null. */
    public static byte[] bytes(Context ctx, Item item) {
        if (item == null || item.file == null) return null;
        File f = new File(dir(ctx), item.file);
        if (!f.exists()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] bytes = new byte[(int) f.length()];
            int read = 0;
            while (read < bytes.length) {
                int r = in.read(bytes, read, bytes.length - read);
                if (r <= 0) break;
                read += r;
            }
            // Trims the buffer to the bytes actually read, in case the file got shorter after
            // length() was taken.
            byte[] out = new byte[read];
            System.arraycopy(bytes, 0, out, 0, read);
            return out;
        } catch (Exception e) { return null; }
    }

    /** Load the bitmap for a library item, scaled down to maxDim if larger, or null. */
    public static Bitmap image(Context ctx, Item item, int maxDim) {
        if (item == null) return null;
        File f = new File(dir(ctx), item.file);
        if (!f.exists()) return null;
        Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
        if (bmp == null) return null;
        // Scales only when the larger side is above maxDim. A maxDim of 0 or less returns the
        // image at full size.
        if (maxDim > 0 && Math.max(bmp.getWidth(), bmp.getHeight()) > maxDim) {
            // Example: a 4000x3000 image with maxDim 1000 gives s = 0.25, which yields 1000x750.
            // Math.max(1, ...) keeps very thin images at least 1 pixel wide.
            double s = (double) maxDim / Math.max(bmp.getWidth(), bmp.getHeight());
            Bitmap scaled = Bitmap.createScaledBitmap(bmp,
                    Math.max(1, (int) Math.round(bmp.getWidth() * s)),
                    Math.max(1, (int) Math.round(bmp.getHeight() * s)), true);
            // createScaledBitmap can return the same object, so the original is recycled only when
            // a different bitmap came back.
            if (scaled != bmp) bmp.recycle();
            bmp = scaled;
        }
        return bmp;
    }
}
