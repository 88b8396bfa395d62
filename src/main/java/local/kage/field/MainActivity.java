/*
 * Runs the app's single screen, whose whole UI is built in code: a photo with an optional cut-out
 * mask and colour look is framed, covered with a stack of layers, shown in the frame view, and
 * exported with an optional signature. Most controls change st or one of the bitmaps and then call
 * refresh, which rebuilds the full-size composite from photo, looked, mask and st.layers. looked
 * is a cached copy of photo with the look applied, so lookChanged has to run whenever the photo or
 * the look changes. Picked documents come back through onActivityResult, sorted by request code.
 * LUT Lab work runs on background threads and posts its results to the UI thread, where the static
 * fitDone, matrixDone and recipeFitDone store them in the lab fields.
 */
package local.kage.field;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.ObjIntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Main screen: photo, cut-out, frame, layers, looks, materials, signatures and the LUT Lab. */
public class MainActivity extends Activity {
    /**
     * Request codes for pick(). onActivityResult sends each returned document to its handler by
     * the code it was started with, so every value must stay distinct.
     */
    static final int REQ_PHOTO = 1, REQ_PROJECT = 2, REQ_LAYER_IMAGE = 3, REQ_CUBE = 4, REQ_MATERIAL = 5,
            REQ_LOGO = 6, REQ_PROBE_PHOTO = 7;
    TextView status;
    FrameView frame;
    /** The whole project's settings and layers; photo and mask are encoded into it on save. */
    FieldProject.State st = new FieldProject.State();
    /** The photo as opened (after crop and art style), its look-applied copy (null = none) and mask. */
    Bitmap photo, looked, mask;

    /**
     * Stacks the status line, the frame view and four control groups in one vertical column. The
     * frame view's listener sends brush dabs, pans and layer gestures back to this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        root.addView(status);
        frame = new FrameView(this);
        frame.setTheme(0xFF111111, 0xFFFFC940);
        frame.setListener(new FrameView.Listener() {
            // A dab only paints into mask. The composite is rebuilt once, in onStrokeEnd, rather
            // than after every dab.
            @Override public void onBrush(float x, float y, float radius, boolean erase) { brushAt(x, y, radius, erase); }
            @Override public void onStrokeStart() {}
            @Override public void onStrokeEnd() { refresh(); }
            @Override public void onMove(float dxNorm, float dyNorm) { panFrame(dxNorm, dyNorm); }
            @Override public void onLayerDrag(float dxNorm, float dyNorm) { layerDrag(dxNorm, dyNorm); }
            @Override public void onLayerTransform(float scale, float rotDeg) { layerTransform(scale, rotDeg); }
            @Override public void onLayerGestureEnd() { refresh(); }
        });
        // The frame view is a fixed 320 dp tall, converted to pixels by display density; at
        // density 2 it is 640 px.
        root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (320 * getResources().getDisplayMetrics().density)));
        addPhotoControls(root);
        addLayerControls(root);
        addLookControls(root);
        addLabControls(root);
        // The control column is much taller than the screen, so the whole column scrolls.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    /**
     * Returns the button so callers can keep it and change its label later.
     */
    Button button(LinearLayout parent, String text, Runnable onClick) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(v -> onClick.run());
        parent.addView(b);
        return b;
    }

    void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /** Asks the system picker for a document of the given type; the answer comes to onActivityResult. */
    void pick(int request, String mime) {
        // CATEGORY_OPENABLE limits the picker to documents whose content can be opened as a
        // stream, which the handlers then read through the content resolver.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime);
        startActivityForResult(i, request);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Uri uri = data == null ? null : data.getData();
        // A cancelled pick, or a result with no URI, returns here and leaves all state unchanged.
        if (result != RESULT_OK || uri == null) return;
        // Each request code goes to one handler. A code not listed here is ignored.
        if (request == REQ_PHOTO) photoPicked(uri);
        else if (request == REQ_PROJECT) projectPicked(uri);
        else if (request == REQ_LAYER_IMAGE) layerImagePicked(uri);
        else if (request == REQ_CUBE) cubePicked(uri);
        else if (request == REQ_MATERIAL) materialPicked(uri);
        else if (request == REQ_LOGO) logoPicked(uri);
        else if (request == REQ_PROBE_PHOTO) probePicked(uri);
    }

    /** Auto-cut tolerance, and the brush state: 0 off, 1 keep, 2 erase. */
    int cutTol = 28, brush;
    /**
     * next() cycles through these lists, and st holds the current value as a plain string.
     */
    static final String[] BACKINGS = {"white", "black", "transparent"}, FRAMES = {"none", "border", "ratio"};
    /**
     * Read as width, height pairs at even indexes. The 0:0 pair at index 0 stands for a crop with
     * no fixed aspect.
     */
    static final int[] ASPECTS = {0, 0, 1, 1, 4, 5, 3, 2, 16, 9};
    /** The brush, base, backing and frame buttons, and the edge and zoom sliders. */
    final Button[] photoButtons = new Button[4];
    /**
     * Kept so showPhotoState can put loaded values back on the sliders.
     */
    SeekBar edgeBar, zoomBar;

    /**
     * Controls appear in the column in the order they are added here.
     */
    void addPhotoControls(LinearLayout root) {
        button(root, "Open photo", () -> pick(REQ_PHOTO, "image/*"));
        button(root, "Open project", () -> pick(REQ_PROJECT, "*/*"));
        // The slider only stores the value; autoCut reads it when it runs.
        seek(root, "Cut tolerance", 0, 100, cutTol, v -> cutTol = v);
        button(root, "Auto cut", this::autoCut);
        photoButtons[0] = button(root, "Brush: off", () -> {
            if (needPhoto()) return;
            // Cycles 0 off, then 1 keep, then 2 erase, then back to 0.
            brush = (brush + 1) % 3;
            // An empty mask is created the first time the brush is used, so brushAt has a bitmap
            // to paint into. Turning the brush on also switches the base to cut, so strokes are
            // visible.
            if (mask == null) mask = FieldEngine.emptyMask(photo.getWidth(), photo.getHeight());
            if (brush > 0) st.baseMode = "cut";
            frame.setBrushMode(brush > 0);
            frame.setErase(brush == 2);
            photoButtons[0].setText("Brush: " + new String[]{"off", "keep", "erase"}[brush]);
            showPhotoState();
            refresh();
        });
        // The radius goes straight to the frame view, which passes it back in onBrush.
        seek(root, "Brush size", 1, 200, 46, v -> frame.setBrushRadius(v));
        photoButtons[1] = button(root, "Base: raw", () -> {
            // raw becomes cut, and any other value becomes raw.
            st.baseMode = "raw".equals(st.baseMode) ? "cut" : "raw";
            showPhotoState();
            refresh();
        });
        photoButtons[2] = button(root, "Backing: white", () -> {
            st.backing = next(BACKINGS, st.backing);
            showPhotoState();
            refresh();
        });
        // Each change of edge width redraws immediately.
        edgeBar = seek(root, "Edge px", 0, 20, st.edgePx, v -> { st.edgePx = v; refresh(); });
        photoButtons[3] = button(root, "Frame: none", () -> {
            st.frameMode = next(FRAMES, st.frameMode);
            showPhotoState();
            refresh();
        });
        button(root, "Frame size", this::frameSizeDialog);
        button(root, "Frame colour", () -> {
            // white becomes black, and any other value becomes white.
            st.frameColor = "white".equals(st.frameColor) ? "black" : "white";
            refresh();
        });
        // A zoom change goes through panFrame(0, 0), so the current offset is clamped again for
        // the new zoom before the redraw.
        zoomBar = seek(root, "Zoom", 100, 400, st.zoomPct, v -> { st.zoomPct = v; panFrame(0, 0); });
        button(root, "Crop", this::cropDialog);
        button(root, "Art style", () -> {
            if (needPhoto()) return;
            new AlertDialog.Builder(this).setTitle("Art style")
                    .setItems(ArtStyles.NAMES, (d, which) -> artStyle(ArtStyles.IDS[which])).show();
        });
        button(root, "Export PNG", this::exportComposite);
        button(root, "Save project", this::saveProject);
    }

    /** Shows the base, backing, frame, edge and zoom that st holds on their controls. */
    void showPhotoState() {
        photoButtons[1].setText("Base: " + st.baseMode);
        photoButtons[2].setText("Backing: " + st.backing);
        photoButtons[3].setText("Frame: " + st.frameMode);
        // setProgress also fires the slider listeners when the value changes, so these two lines
        // write the values back into st and trigger a redraw.
        edgeBar.setProgress(st.edgePx);
        zoomBar.setProgress(st.zoomPct);
    }

    static String next(String[] values, String value) {
        // An unknown value has index -1, so it wraps to the first entry. For example,
        // next(BACKINGS, "white") gives "black", and "transparent" gives "white".
        return values[(Arrays.asList(values).indexOf(value) + 1) % values.length];
    }

    boolean needPhoto() {
        if (photo == null) toast("Open a photo first");
        return photo == null;
    }

    void photoPicked(Uri uri) {
        Bitmap picked = decodePicked(uri, "photo");
        if (picked == null) return;
        photo = picked;
        // The old mask is dropped because it belongs to the previous image. A fresh empty mask is
        // made only while the brush is on; otherwise the base is raw.
        mask = brush > 0 ? FieldEngine.emptyMask(photo.getWidth(), photo.getHeight()) : null;
        st.baseMode = brush > 0 ? "cut" : "raw";
        // lookChanged runs before refresh so the look is applied to the new photo and the old
        // looked copy is not drawn.
        lookChanged();
        showPhotoState();
        refresh();
        status.setText("Photo " + photo.getWidth() + "x" + photo.getHeight());
    }

    /** The picked image, decoded bounded; null after a toast naming what it was for. */
    Bitmap decodePicked(Uri uri, String what) {
        try {
            // Decoding is bounded by MAX_DIM; an IOException turns into the toast and a null
            // return.
            return FieldEngine.decode(getContentResolver(), uri, FieldEngine.MAX_DIM);
        } catch (IOException e) {
            toast("Can't open " + what + ": " + e.getMessage());
            return null;
        }
    }

    void projectPicked(Uri uri) {
        try {
            String json = readText(uri);
            // The format check runs before fromJson, and st is replaced only when parsing
            // succeeds, so a bad file leaves the open project as it was.
            if (!FieldProject.isFieldProject(json)) { toast("Not a Kage Field project"); return; }
            st = FieldProject.fromJson(json);
        } catch (Exception e) {
            toast("Can't open project: " + e.getMessage());
            return;
        }
        // If the photo fails to decode to a bitmap, photo is null and refresh returns without
        // drawing.
        photo = FieldProject.decodeBitmap(st.photoPng);
        mask = FieldProject.decodeBitmap(st.maskPng);
        // The mask is turned into a mutable ARGB_8888 copy, so the brush can paint into it as it
        // does into masks made here.
        if (mask != null) mask = mask.copy(Bitmap.Config.ARGB_8888, true);
        lookChanged();
        showPhotoState();
        refresh();
        status.setText("Project: " + st.layers.size() + " layers" + (st.lookName.isEmpty() ? "" : ", look " + st.lookName));
    }

    String readText(Uri uri) throws IOException {
        // try-with-resources closes the stream even when reading fails. The whole document is read
        // into memory and decoded as UTF-8.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // openInputStream can return null. That case is turned into an IOException so callers'
            // catch blocks handle it like any other read failure.
            if (in == null) throw new IOException("cannot open");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The file name of a picked document without its extension. */
    static String baseName(Uri uri, String fallback) {
        // With no last path segment, the fallback is used. Otherwise everything up to the last '/'
        // is dropped, and then only the final extension: "Looks/Teal.v2.cube" gives "Teal.v2".
        String name = uri.getLastPathSegment() == null ? fallback : uri.getLastPathSegment();
        return name.substring(name.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");
    }

    void autoCut() {
        if (needPhoto()) return;
        // The computed mask replaces any brushed mask completely.
        mask = FieldEngine.autoCut(photo, cutTol);
        st.baseMode = "cut";
        showPhotoState();
        refresh();
        status.setText("Cut with tolerance " + cutTol);
    }

    void brushAt(float x, float y, float radius, boolean erase) {
        // Strokes made before any mask exists are dropped.
        if (mask != null) FieldEngine.paintMask(mask, x, y, radius, erase);
    }

    void panFrame(float dxNorm, float dyNorm) {
        // Only the ratio frame has a movable window. In other modes this just redraws, which is
        // also what the zoom slider needs there.
        if (photo == null || !"ratio".equals(st.frameMode)) { refresh(); return; }
        // box is the ratio window within the photo. clampOffset limits the proposed offset (old
        // offset plus drag) for that window, zoom and photo size, and both components are replaced
        // with its result.
        int[] box = FrameMath.ratioBox(photo.getWidth(), photo.getHeight(), st.ratioW, st.ratioH);
        float[] o = FrameMath.clampOffset(st.zoomPct / 100f, box[0], box[1], photo.getWidth(), photo.getHeight(),
                st.ox + dxNorm, st.oy + dyNorm);
        st.ox = o[0];
        st.oy = o[1];
        refresh();
    }

    /** Frame size as "6%", "100px" or a ratio "4:5". */
    void frameSizeDialog() {
        EditText size = new EditText(this);
        size.setHint("6%, 100px or 4:5");
        new AlertDialog.Builder(this).setTitle("Frame size").setView(size)
                .setPositiveButton("OK", (d, w) -> frameSize(size.getText().toString().trim())).show();
    }

    /**
     * A trailing "%" sets the percentage border, and a trailing "px" sets the pixel border. Each
     * also chooses which of the two is used. Any other text is read as a W:H ratio.
     */
    void frameSize(String text) {
        try {
            if (text.endsWith("%")) {
                st.borderPct = Integer.parseInt(text.substring(0, text.length() - 1).trim());
                st.borderUsePx = false;
            } else if (text.endsWith("px")) {
                st.borderPx = Integer.parseInt(text.substring(0, text.length() - 2).trim());
                st.borderUsePx = true;
            } else {
                // ratioH is parsed into a local before either field is written. If either number
                // fails to parse, both ratio fields stay as they were.
                String[] r = text.split(":");
                int ratioH = Integer.parseInt(r[1].trim());
                st.ratioW = Integer.parseInt(r[0].trim());
                st.ratioH = ratioH;
            }
        } catch (RuntimeException e) {
            toast("Use 6%, 100px or 4:5");
        }
        refresh();
    }

    void cropDialog() {
        if (needPhoto()) return;
        CropView crop = new CropView(this);
        crop.setBitmap(photo);
        // The lambda needs a value it can change, so the current pair index lives in a one-element
        // array.
        int[] aspect = {0};
        // The neutral button gets no listener here. Its listener is set after show(), so pressing
        // it does not dismiss the dialog.
        AlertDialog d = new AlertDialog.Builder(this).setTitle("Crop").setView(crop)
                .setPositiveButton("Crop", (di, w) -> cropTo(crop.getCropRect()))
                .setNeutralButton("Aspect", null).setNegativeButton("Cancel", null).show();
        // The aspect button cycles free, 1:1, 4:5, 3:2 and 16:9 and keeps the dialog open.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            // Steps two indexes per press. From 16:9 at index 8, (8 + 2) % 10 wraps back to the
            // free crop.
            aspect[0] = (aspect[0] + 2) % ASPECTS.length;
            crop.setAspect(ASPECTS[aspect[0]], ASPECTS[aspect[0] + 1]);
            d.setTitle(aspect[0] == 0 ? "Crop" : "Crop " + ASPECTS[aspect[0]] + ":" + ASPECTS[aspect[0] + 1]);
        });
    }

    void cropTo(Rect r) {
        // A cancelled or zero-area selection changes nothing.
        if (r == null || r.isEmpty()) return;
        // The crop is taken from the unlooked photo; lookChanged below rebuilds looked from it.
        photo = Bitmap.createBitmap(photo, r.left, r.top, r.width(), r.height());
        // The mask is cut to the same rectangle so it stays aligned with the photo. A bitmap cut
        // from another is immutable, so a mutable copy is kept for the brush.
        if (mask != null) mask = Bitmap.createBitmap(mask, r.left, r.top, r.width(), r.height()).copy(Bitmap.Config.ARGB_8888, true);
        lookChanged();
        refresh();
        status.setText("Cropped to " + r.width() + "x" + r.height());
    }

    void artStyle(String id) {
        photo = ArtStyles.apply(photo, id);
        // The style may change the photo's dimensions, so the mask is rescaled to match.
        if (mask != null) mask = Bitmap.createScaledBitmap(mask, photo.getWidth(), photo.getHeight(), true);
        lookChanged();
        refresh();
        status.setText("Art style: " + ArtStyles.name(id));
    }

    /** The photo's placement in the composite. */
    RectF place() {
        return FieldEngine.placement(photo.getWidth(), photo.getHeight(), st.frameMode, st.borderPct, st.borderPx,
                st.borderUsePx, st.ratioW, st.ratioH, st.zoomPct / 100f, st.ox, st.oy);
    }

    /** The composite's size: the photo with its frame. */
    int[] outputSize() {
        return FieldEngine.outputSize(photo.getWidth(), photo.getHeight(), st.frameMode, st.borderPct, st.borderPx,
                st.borderUsePx, st.ratioW, st.ratioH);
    }

    /** Frame, backing, edge, the (looked) photo under its mask, then the layers, at full size. */
    Bitmap composite() {
        // w and h are the photo's own size; the output size adds the frame around it.
        int w = photo.getWidth(), h = photo.getHeight();
        int[] size = outputSize();
        Bitmap out = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        // The looked copy is drawn in place of the photo when a look is on. The base is raw when
        // there is no mask or the mode is raw. The frame colour is black only for "black"; any
        // other value gives white.
        FieldEngine.drawComposite(c, looked != null ? looked : photo, mask, Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888), mask == null || "raw".equals(st.baseMode), st.edgePx,
                FieldEngine.edgeInk(st.backing, st.frameMode, st.frameColor), st.backing, st.frameMode,
                "black".equals(st.frameColor) ? FieldEngine.BLACK : FieldEngine.WHITE, st.borderPct, st.borderPx,
                st.borderUsePx, st.ratioW, st.ratioH, st.zoomPct / 100f, st.ox, st.oy);
        // Layers use the same placement rectangle that refresh passes to the frame view.
        drawLayers(c, place());
        return out;
    }

    void exportComposite() {
        if (needPhoto()) return;
        Bitmap out = composite();
        // The signature is drawn only on export. refresh shows the composite without it.
        drawSignature(new Canvas(out), out.getWidth(), out.getHeight());
        try {
            status.setText("Exported: " + FieldEngine.exportPng(this, out, "kage-field.png"));
        } catch (IOException e) {
            toast("Export failed: " + e.getMessage());
        }
    }

    void saveProject() {
        if (needPhoto()) return;
        // Photo and mask are encoded into st first, because toJson serialises st alone.
        st.photoPng = FieldProject.encodeBitmap(photo);
        st.maskPng = FieldProject.encodeBitmap(mask);
        try {
            status.setText("Project: " + FieldEngine.exportDownload(this,
                    FieldProject.toJson(st).getBytes(StandardCharsets.UTF_8),
                    "kage-field.json", "application/json"));
        } catch (Exception e) {
            toast("Save failed: " + e.getMessage());
        }
    }

    /** Redraws the composite into the frame view. */
    void refresh() {
        // Without a photo, nothing is drawn and the frame view keeps its last bitmap.
        if (photo == null) return;
        // The composite is rebuilt at full output size on every call. The view also gets the
        // photo's placement and size, matching the bitmap just set.
        frame.setBitmap(composite());
        frame.setGeometry(place(), photo.getWidth(), photo.getHeight());
    }

    /** The selected layer's index in st.layers (-1 none), and whether frame drags move it. */
    int layerSel = -1;
    /**
     * Mirrors the frame view's layer gesture mode. While on, drags move the selected layer.
     */
    boolean layerMove;
    /** Layer bitmaps with style, blur, smooth, colorize and material done, by source and settings. */
    final Map<String, Bitmap> layerCache = new HashMap<>();
    /** The brush view of the open layer brush dialog. */
    LayerBrushView layerBrush;
    /**
     * LAYER_ELEMENTS and LAYER_ELEMENT_NAMES share indexes. LAYER_BLENDS[0], "normal", is the one
     * blend drawn without a transfer mode.
     */
    static final String[] LAYER_ELEMENTS = {"bokeh", "leak", "haze", "cobalt", "paper"},
            LAYER_ELEMENT_NAMES = {"Bokeh", "Light leak", "Haze", "Cobalt block", "Torn paper"},
            LAYER_BLENDS = {"normal", "screen", "multiply", "overlay", "darken", "lighten", "add"},
            LAYER_ACTIONS = {"Show / hide", "Lock / unlock", "Move up", "Move down", "Flip horizontal",
                    "Flip vertical", "Shadow on / off", "Delete"},
            LAYER_KNOBS = {"Opacity", "Scale %", "Rotation", "Bright", "Contrast", "Saturation", "Hue", "Warmth",
                    "Tint", "Sepia", "Blur", "Smooth", "Colorize", "Colorize hue", "Style amount", "Shadow opacity",
                    "Shadow blur", "Shadow x", "Shadow y"};
    /**
     * Slider ranges for LAYER_KNOBS, index by index. layerSettings reads and writes its v array in
     * the same order, so all four must keep one order. Scale runs 5 to 400 percent, and colorize
     * hue 0 to 360 degrees.
     */
    static final int[] LAYER_KNOB_MIN = {0, 5, -180, -100, -100, -100, -180, -100, -100, 0, 0, 0, 0, 0, 0, 0, 0,
            -50, -50}, LAYER_KNOB_MAX = {100, 400, 180, 100, 100, 100, 180, 100, 100, 100, 100, 100, 100, 360, 100,
            100, 50, 50, 50};

    void addLayerControls(LinearLayout root) {
        button(root, "Add image layer", () -> pick(REQ_LAYER_IMAGE, "image/*"));
        button(root, "Add element layer", () -> new AlertDialog.Builder(this).setTitle("Element")
                .setItems(LAYER_ELEMENT_NAMES, (d, i) -> addElementLayer(i)).show());
        button(root, "Add component layer", () -> new AlertDialog.Builder(this).setTitle("Component")
                .setItems(new String[]{"Highlights", "Edges"}, (d, i) -> addComponentLayer(i == 1)).show());
        button(root, "Layers", this::chooseLayer);
        button(root, "Layer actions", () -> new AlertDialog.Builder(this).setTitle("Layer")
                .setItems(LAYER_ACTIONS, (d, i) -> layerAction(i)).show());
        // The chosen index picks the name from the same list, so the stored blend is always one of
        // LAYER_BLENDS.
        button(root, "Layer blend", () -> layerChoice("Blend", LAYER_BLENDS, (l, i) -> l.blend = LAYER_BLENDS[i]));
        button(root, "Layer settings", this::layerSettings);
        // "None" goes at index 0, which shifts every style down one. The setter undoes the shift
        // with IDS[i - 1].
        String[] styles = new String[ArtStyles.NAMES.length + 1];
        styles[0] = "None";
        System.arraycopy(ArtStyles.NAMES, 0, styles, 1, ArtStyles.NAMES.length);
        button(root, "Layer style", () -> layerChoice("Style", styles,
                (l, i) -> l.fx = i == 0 ? "none" : ArtStyles.IDS[i - 1]));
        button(root, "Layer material", () -> {
            // The library is reloaded on every press. Index 0 stores an empty id, which
            // layerBitmap reads as no material.
            List<MaterialLibrary.Item> items = MaterialLibrary.load(this);
            String[] names = new String[items.size() + 1];
            names[0] = "None";
            for (int i = 0; i < items.size(); i++) names[i + 1] = items.get(i).name;
            layerChoice("Material", names, (l, i) -> l.materialId = i == 0 ? "" : items.get(i - 1).id);
        });
        button(root, "Layer brush", this::layerBrushDialog);
        // A one-element holder lets the click handler relabel its own button.
        Button[] move = new Button[1];
        move[0] = button(root, "Move layer: off", () -> {
            layerMove = !layerMove;
            frame.setLayerGestureMode(layerMove);
            move[0].setText("Move layer: " + (layerMove ? "on" : "off"));
        });
    }

    /**
     * The new layer is appended, so it draws last (on top) and becomes the selection.
     */
    void addLayer(String name, String png, String blend) {
        FieldProject.Layer l = new FieldProject.Layer();
        l.name = name;
        l.sourcePng = png;
        l.blend = blend;
        st.layers.add(l);
        layerSel = st.layers.size() - 1;
        layerChanged();
    }

    void addElementLayer(int i) {
        String url = ElementFactory.byKind(LAYER_ELEMENTS[i]);
        // The factory returns a data URL. Only the base64 text after the first comma is kept, the
        // same form encodeBitmap gives image layers.
        addLayer(LAYER_ELEMENT_NAMES[i], url.substring(url.indexOf(',') + 1), "screen");
    }

    void addComponentLayer(boolean edges) {
        if (needPhoto()) return;
        // Component layers are computed once from the current photo. Later crops or styles don't
        // update them.
        String url = edges ? ComponentFactory.edges(photo) : ComponentFactory.highlights(photo);
        addLayer(edges ? "Edges" : "Highlights", url.substring(url.indexOf(',') + 1), "screen");
    }

    void layerImagePicked(Uri uri) {
        Bitmap img = decodePicked(uri, "image");
        // Picked images blend normal; element and component layers start on screen.
        if (img != null) addLayer("Image", FieldProject.encodeBitmap(img), "normal");
    }

    /** The selected layer if it may be changed, else null (with a toast unless quiet). */
    FieldProject.Layer editableLayer(boolean quiet) {
        // Clamps a selection left past the end after deletions, so an empty list gives -1.
        if (layerSel >= st.layers.size()) layerSel = st.layers.size() - 1;
        FieldProject.Layer l = layerSel < 0 ? null : st.layers.get(layerSel);
        if (!quiet && l == null) toast("No layer");
        if (!quiet && l != null && l.locked) toast("Layer locked");
        // A locked layer is reported as null, the same as no layer, so callers treat it as not
        // editable.
        return l == null || l.locked ? null : l;
    }

    void layerChanged() {
        refresh();
        // Unlike editableLayer, this shows locked layers too.
        FieldProject.Layer l = layerSel < 0 || layerSel >= st.layers.size() ? null : st.layers.get(layerSel);
        status.setText(l == null ? "Layers: " + st.layers.size() : "Layer " + (layerSel + 1) + "/" + st.layers.size()
                + ": " + l.name + ", " + l.blend + " " + l.opacity + "%" + (l.visible ? "" : ", hidden")
                + (l.locked ? ", locked" : ""));
    }

    void chooseLayer() {
        String[] names = new String[st.layers.size()];
        for (int i = 0; i < names.length; i++) {
            FieldProject.Layer l = st.layers.get(i);
            // Numbered from 1 for display; the choice index i is used unchanged as layerSel.
            names[i] = (i + 1) + ". " + l.name + (l.visible ? "" : " (hidden)") + (l.locked ? " (locked)" : "");
        }
        new AlertDialog.Builder(this).setTitle("Layers").setItems(names, (d, i) -> {
            layerSel = i;
            layerChanged();
        }).show();
    }

    /** A list dialog for the selected layer; the choice is set on it and the composite redrawn. */
    void layerChoice(String title, String[] items, ObjIntConsumer<FieldProject.Layer> set) {
        // The layer is captured when the dialog opens; the choice is applied to that object even
        // if the selection changes meanwhile.
        FieldProject.Layer l = editableLayer(false);
        if (l == null) return;
        new AlertDialog.Builder(this).setTitle(title).setItems(items, (d, i) -> {
            set.accept(l, i);
            layerChanged();
        }).show();
    }

    /** Show/hide, lock and reorder work on locked layers too; flip, shadow and delete don't. */
    void layerAction(int action) {
        // Actions 0 to 3 call editableLayer only to clamp the selection, without toasts. The next
        // line then takes the layer directly, locked or not.
        FieldProject.Layer l = editableLayer(action < 4);
        if (action < 4 && layerSel >= 0) l = st.layers.get(layerSel);
        if (l == null) return;
        if (action == 0) l.visible = !l.visible;
        else if (action == 1) l.locked = !l.locked;
        else if (action < 4) {
            // Up means the next index, drawn later and so above. At either end of the list it
            // returns without a redraw.
            int to = layerSel + (action == 2 ? 1 : -1);
            if (to < 0 || to >= st.layers.size()) return;
            Collections.swap(st.layers, layerSel, to);
            layerSel = to;
        } else if (action == 4) l.flipH = !l.flipH;
        else if (action == 5) l.flipV = !l.flipV;
        else if (action == 6) l.shadowOn = !l.shadowOn;
        else {
            // The selection index stays the same, so it moves to the layer that followed. Deleting
            // the last of three selects the new last, index 1. Deleting the only layer gives -1.
            st.layers.remove(layerSel);
            layerSel = Math.min(layerSel, st.layers.size() - 1);
        }
        layerChanged();
    }

    void layerSettings() {
        FieldProject.Layer l = editableLayer(false);
        if (l == null) return;
        // Only the hue of the colorize colour is editable; its saturation and value are kept in
        // hsv and reused on Apply.
        float[] hsv = new float[3];
        Color.colorToHSV(l.colorizeColor, hsv);
        // Scale is shown as a rounded percentage: 1.25 becomes 125.
        int[] v = {l.opacity, (int) Math.round(l.scale * 100), Math.round(l.rotation), l.bright, l.contrast,
                l.saturation, l.hue, l.warmth, l.tint, l.sepia, l.blur, l.smooth, l.colorize, Math.round(hsv[0]),
                l.fxAmount, l.shadowOpacity, l.shadowBlur, l.shadowDx, l.shadowDy};
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        for (int k = 0; k < v.length; k++) {
            // A per-iteration copy of k, since the lambda needs an effectively final index.
            int i = k;
            seek(box, LAYER_KNOBS[i], LAYER_KNOB_MIN[i], LAYER_KNOB_MAX[i], v[i], p -> v[i] = p);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        // Sliders only change v. The layer is written on Apply, so Cancel leaves it untouched.
        new AlertDialog.Builder(this).setTitle(l.name).setView(scroll).setPositiveButton("Apply", (d, w) -> {
            l.opacity = v[0]; l.scale = v[1] / 100.0; l.rotation = v[2]; l.bright = v[3]; l.contrast = v[4];
            l.saturation = v[5]; l.hue = v[6]; l.warmth = v[7]; l.tint = v[8]; l.sepia = v[9]; l.blur = v[10];
            l.smooth = v[11]; l.colorize = v[12]; hsv[0] = v[13];
            l.colorizeColor = Color.HSVToColor(hsv);
            l.fxAmount = v[14]; l.shadowOpacity = v[15]; l.shadowBlur = v[16]; l.shadowDx = v[17]; l.shadowDy = v[18];
            layerChanged();
        }).setNegativeButton("Cancel", null).show();
    }

    /** A labelled SeekBar from min to max; each change goes to set. */
    SeekBar seek(LinearLayout box, String name, int min, int max, int value, IntConsumer set) {
        TextView label = new TextView(this);
        label.setText(name + ": " + value);
        SeekBar bar = new SeekBar(this);
        bar.setMax(max);
        bar.setMin(min);
        bar.setProgress(value);
        // The listener is attached after the initial setProgress, so building the bar doesn't call
        // set. Later changes, including programmatic setProgress, do call it.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                label.setText(name + ": " + p);
                set.accept(p);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        box.addView(label);
        box.addView(bar);
        return bar;
    }

    void layerDrag(float dxNorm, float dyNorm) {
        FieldProject.Layer l = editableLayer(true);
        if (l == null || photo == null) return;
        // The drag comes in fractions of the whole composite; offsets are fractions of the photo's place.
        int[] size = outputSize();
        RectF place = place();
        // For example, a 1200 px wide composite with a 1000 px wide place and dxNorm 0.1 moves the
        // layer by 0.1 * 1200 / 1000 = 0.12 of the place's width.
        l.offsetX += dxNorm * size[0] / place.width();
        l.offsetY += dyNorm * size[1] / place.height();
        refresh();
    }

    void layerTransform(float scale, float rotDeg) {
        FieldProject.Layer l = editableLayer(true);
        if (l == null) return;
        // Pinch scale is multiplied in and clamped to 0.05..4, the same range as the Scale %
        // slider's 5..400.
        l.scale = Math.max(0.05, Math.min(4, l.scale * scale));
        l.rotation += rotDeg;
        refresh();
    }

    /** Erase / reveal / magic on the selected layer; Apply writes it back (the first edit keeps the original). */
    void layerBrushDialog() {
        FieldProject.Layer l = editableLayer(false);
        if (l == null) return;
        Bitmap working = FieldProject.decodeBitmap(l.sourcePng);
        // Reveal needs the untouched image. That is originalPng once the layer has been brushed,
        // and until then the current source.
        Bitmap original = FieldProject.decodeBitmap(l.originalPng.isEmpty() ? l.sourcePng : l.originalPng);
        if (working == null || original == null) { toast("Layer has no image"); return; }
        LayerBrushView view = layerBrush = new LayerBrushView(this);
        // The view gets the original plus a mutable copy of the source to paint on; the decoded
        // source itself isn't drawn on.
        view.setLayers(original, working.copy(Bitmap.Config.ARGB_8888, true));
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        String[] modes = {"erase", "reveal", "magic"};
        // The index is kept in a one-element array so the button's lambda can change it.
        int[] mode = {0};
        Button[] modeButton = new Button[1];
        modeButton[0] = button(box, "Mode: erase", () -> {
            mode[0] = (mode[0] + 1) % 3;
            view.setBrushMode(mode[0]);
            modeButton[0].setText("Mode: " + modes[mode[0]]);
        });
        button(box, "Auto magic", view::autoMagic);
        seek(box, "Magic tolerance", 0, 100, 40, view::setMagicTolerance);
        box.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (320 * getResources().getDisplayMetrics().density)));
        new AlertDialog.Builder(this).setTitle("Layer brush: " + l.name).setView(box)
                .setPositiveButton("Apply", (d, w) -> {
                    // originalPng is set only on the first Apply, so later brushing can still
                    // reveal the first image.
                    if (l.originalPng.isEmpty()) l.originalPng = l.sourcePng;
                    // The layer cache key includes sourcePng's length and hash, so the edited
                    // image is rebuilt on the next draw.
                    l.sourcePng = FieldProject.encodeBitmap(view.getWorking());
                    layerChanged();
                }).setNegativeButton("Cancel", null).show();
    }

    /** Draws the visible layers of st.layers over the photo placed at place. */
    void drawLayers(Canvas c, RectF place) {
        int save = c.save();
        // Layers are clipped to the photo's placement and can't spill onto the frame or backing.
        c.clipRect(place);
        for (FieldProject.Layer l : st.layers) {
            // Hidden layers, and layers whose image doesn't decode, are skipped.
            Bitmap b = l.visible ? layerBitmap(l) : null;
            if (b == null) continue;
            // Fitted into place, then scaled, flipped and rotated about its centre, offset in fractions of place.
            float s = (float) (Math.min(place.width() / b.getWidth(), place.height() / b.getHeight()) * l.scale);
            Matrix m = new Matrix();
            // Matrix steps run in order: move the bitmap's centre to the origin, scale (negative
            // for a flip), rotate, then move to place's centre plus the offset.
            m.setTranslate(-b.getWidth() / 2f, -b.getHeight() / 2f);
            m.postScale(l.flipH ? -s : s, l.flipV ? -s : s);
            m.postRotate(l.rotation);
            m.postTranslate(place.centerX() + l.offsetX * place.width(), place.centerY() + l.offsetY * place.height());
            if (l.shadowOn) {
                int[] off = new int[2];
                // extractAlpha with a blur returns a larger bitmap, and off gets its top-left
                // offset relative to the layer, usually negative.
                Bitmap shadow = layerSoftAlpha(b, l.shadowBlur, off);
                Paint sp = new Paint(Paint.FILTER_BITMAP_FLAG);
                sp.setColor(l.shadowColor);
                // Percent to alpha with integer division: 50 gives 50 * 255 / 100 = 127.
                sp.setAlpha(l.shadowOpacity * 255 / 100);
                Matrix sm = new Matrix(m);
                // Bitmap-space adjustments go before m, so the blurred alpha lines up with the
                // layer under the same transform. The shadow offset goes after m, in unscaled,
                // unrotated canvas pixels.
                sm.preTranslate(off[0], off[1]);
                sm.postTranslate(l.shadowDx, l.shadowDy);
                c.drawBitmap(shadow, sm, sp);
            }
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            p.setAlpha(l.opacity * 255 / 100);
            p.setColorFilter(new ColorMatrixColorFilter(layerAdjust(l)));
            // Index 0 ("normal") and unknown names (-1) keep the default mode. Any other blend
            // maps to the PorterDuff mode of the same name in upper case, for example "screen" to
            // SCREEN.
            if (Arrays.asList(LAYER_BLENDS).indexOf(l.blend) > 0)
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.valueOf(l.blend.toUpperCase(Locale.ROOT))));
            c.drawBitmap(b, m, p);
        }
        // Restores the canvas state saved above, removing the clip.
        c.restoreToCount(save);
    }

    /** Bright, contrast, warmth and tint offsets, saturation, hue rotation and sepia as one colour matrix. */
    static ColorMatrix layerAdjust(FieldProject.Layer l) {
        ColorMatrix m = new ColorMatrix(), t = new ColorMatrix();
        // Contrast scales each channel around 128. Contrast 50 gives k = 1.5 and o = 128 * (1 -
        // 1.5) = -64, so 128 stays 128; bright 10 adds a further 12.8.
        float k = 1 + l.contrast / 100f, o = 128 * (1 - k) + l.bright * 1.28f, w = l.warmth * 0.3f;
        // Warmth adds 0.3 per unit to red and subtracts it from blue. Tint subtracts 0.3 per unit
        // from green. Alpha passes unchanged.
        m.set(new float[]{k, 0, 0, 0, o + w, 0, k, 0, 0, o - l.tint * 0.3f, 0, 0, k, 0, o - w, 0, 0, 0, 1, 0});
        t.setSaturation(1 + l.saturation / 100f);
        // postConcat applies t after m, so the steps run offsets, saturation, hue, then sepia.
        m.postConcat(t);
        float cos = (float) Math.cos(Math.toRadians(l.hue)), sin = (float) Math.sin(Math.toRadians(l.hue));
        // A hue rotation by l.hue degrees, built from cos and sin around the luminance weights
        // 0.213, 0.715 and 0.072. At 0 degrees it is the identity.
        t.set(new float[]{0.213f + cos * 0.787f - sin * 0.213f, 0.715f - cos * 0.715f - sin * 0.715f,
                0.072f - cos * 0.072f + sin * 0.928f, 0, 0, 0.213f - cos * 0.213f + sin * 0.143f,
                0.715f + cos * 0.285f + sin * 0.140f, 0.072f - cos * 0.072f - sin * 0.283f, 0, 0,
                0.213f - cos * 0.213f - sin * 0.787f, 0.715f - cos * 0.715f + sin * 0.715f,
                0.072f + cos * 0.928f + sin * 0.072f, 0, 0, 0, 0, 0, 1, 0});
        m.postConcat(t);
        // Sepia 0 gives the identity and 100 gives the full sepia matrix. Values between mix
        // linearly.
        float q = l.sepia / 100f, r = 1 - q;
        t.set(new float[]{r + 0.393f * q, 0.769f * q, 0.189f * q, 0, 0, 0.349f * q, r + 0.686f * q, 0.168f * q, 0, 0,
                0.272f * q, 0.534f * q, r + 0.131f * q, 0, 0, 0, 0, 0, 1, 0});
        m.postConcat(t);
        return m;
    }

    /** The layer's alpha blurred by radius (0 = as is) as an ALPHA_8 bitmap; off gets its offset. */
    static Bitmap layerSoftAlpha(Bitmap b, float radius, int[] off) {
        Paint p = new Paint();
        // With radius 0, no mask filter is set and the alpha is extracted unblurred.
        if (radius > 0) p.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        return b.extractAlpha(p, off);
    }

    /** The layer's image with its art style (mixed by fxAmount), blur, smooth edges, colorize and material coat. */
    Bitmap layerBitmap(FieldProject.Layer l) {
        // Everything that shapes the cached bitmap is in the key. Opacity, blend, placement and
        // colour adjustments are applied at draw time, so changing them reuses the cache.
        String key = l.sourcePng.length() + ":" + l.sourcePng.hashCode() + l.fx + l.fxAmount + "/" + l.blur + "/"
                + l.smooth + "/" + l.colorize + "/" + l.colorizeColor + l.materialId;
        Bitmap b = layerCache.get(key);
        if (b != null) return b;
        b = FieldProject.decodeBitmap(l.sourcePng);
        if (b == null) return null;
        // Blur scales down by f = 1 + blur / 5 and back up. Blur 10 gives f = 3, so a 900 px wide
        // layer passes through 300 px; below blur 5, f is 1 and nothing is scaled.
        int w = b.getWidth(), h = b.getHeight(), f = 1 + l.blur / 5;
        if (f > 1) b = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(b, Math.max(1, w / f), Math.max(1, h / f),
                true), w, h, true);
        // A mutable copy is needed for the Canvas below; the decoded or scaled bitmap isn't drawn
        // on.
        b = b.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        // SRC_ATOP keeps the layer's own alpha, so style and colorize land only where the layer
        // has pixels.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        if (!"none".equals(l.fx)) {
            // fxAmount is the opacity of the styled copy drawn over the layer: 100 replaces it,
            // and 0 leaves it as it was.
            p.setAlpha(l.fxAmount * 255 / 100);
            c.drawBitmap(ArtStyles.apply(b, l.fx), 0, 0, p);
        }
        if (l.colorize > 0) {
            p.setColor(l.colorizeColor);
            p.setAlpha(l.colorize * 255 / 100);
            // drawPaint floods the whole bitmap with the colour, limited by SRC_ATOP to the
            // layer's shape.
            c.drawPaint(p);
        }
        if (l.smooth > 0) {
            int[] off = new int[2];
            // The blurred alpha, drawn with DST_IN, softens the layer's edges. smooth 50 gives a 5
            // px blur radius, and off puts the larger blurred bitmap back in line.
            Bitmap a = layerSoftAlpha(b, l.smooth / 10f, off).copy(Bitmap.Config.ARGB_8888, false);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            p.setAlpha(255);
            c.drawBitmap(a, off[0], off[1], p);
        }
        Bitmap t = null;
        // The library is loaded again on each rebuild; if several items share the id, the last
        // match wins.
        if (!l.materialId.isEmpty())
            for (MaterialLibrary.Item item : MaterialLibrary.load(this))
                if (item.id.equals(l.materialId)) t = MaterialLibrary.image(this, item, FieldEngine.MAX_DIM);
        if (t != null) {
            Paint coat = new Paint();
            coat.setShader(new BitmapShader(t, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            // MULTIPLY gives alpha Sa * Da, so the tiled texture darkens the layer's colours while
            // its transparent areas stay transparent.
            coat.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            c.drawPaint(coat);
        }
        // When the cache passes 32 entries, all of it is dropped rather than just the oldest
        // entry.
        if (layerCache.size() > 32) layerCache.clear();
        layerCache.put(key, b);
        return b;
    }

    /** The built-in look catalogue and the DNA library built from it (JSON rows of name and cube), read once. */
    LookCatalog.Manifest lookCatalog;
    /**
     * Built once from the catalogue and reused; null while the catalogue can't be loaded.
     */
    byte[] dnaLibrary;
    /** The DNA matches line and the error of the last look applied (null = none). */
    String lookMatches, lookError;
    /** The chosen signature (id null = none) with its placement, size, opacity, style ("" = plain) and weight. */
    String sigId, sigPlacement = "br", sigSize = "m", sigStyle = "";
    float sigOpacity = 1f, sigWeight = 0f;
    /**
     * Index k matches the item lists in signatureDialog: style "" is Plain, and SIG_OPACITIES and
     * SIG_WEIGHTS follow the 100..25% and Thin..Heavy lists.
     */
    static final String[] SIG_STYLES = {"", "AUTO", "ADAPT", "BLACK", "WHITE"};
    static final float[] SIG_OPACITIES = {1f, 0.75f, 0.5f, 0.25f}, SIG_WEIGHTS = {-0.5f, 0f, 0.5f, 1f};

    void addLookControls(LinearLayout root) {
        button(root, "Looks", this::chooseBrand);
        button(root, "No look", () -> useLook("", ""));
        button(root, "Import .cube", () -> pick(REQ_CUBE, "*/*"));
        button(root, "Material from image", () -> pick(REQ_MATERIAL, "image/*"));
        button(root, "Materials", this::showMaterials);
        button(root, "Signature", this::signatureDialog);
        button(root, "Import logo", () -> pick(REQ_LOGO, "image/*"));
    }

    LookCatalog.Manifest looks() {
        // Loaded on first use. A null result isn't cached, so the next call tries again.
        if (lookCatalog == null) lookCatalog = LookCatalog.load(this);
        return lookCatalog;
    }

    /** Picks a brand, then lists its looks, each with its swatch strip. */
    void chooseBrand() {
        LookCatalog.Manifest m = looks();
        if (m == null) { toast("No looks"); return; }
        String[] names = new String[m.brands.size()];
        for (int i = 0; i < names.length; i++) names[i] = m.brands.get(i).name;
        new AlertDialog.Builder(this).setTitle("Looks")
                .setItems(names, (d, which) -> chooseLook(m.brands.get(which))).show();
    }

    void chooseLook(LookCatalog.Brand brand) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        AlertDialog[] dialog = new AlertDialog[1];
        // Ids missing from the catalogue are skipped, so a brand may show fewer looks than it
        // lists.
        for (String id : brand.looks) {
            LookCatalog.Lut lut = looks().byId(id);
            if (lut == null) continue;
            // The list dialog is dismissed before the look is applied, since applying a look
            // redraws the full composite.
            button(box, lut.name, () -> { dialog[0].dismiss(); applyLook(lut); });
            LookSwatchView swatch = new LookSwatchView(this);
            // Each look's cube text is read when the dialog opens, just to draw its swatch strip.
            swatch.setSwatches(LookCatalog.swatches(LookCatalog.cubeText(this, lut)));
            box.addView(swatch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (16 * getResources().getDisplayMetrics().density)));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        dialog[0] = new AlertDialog.Builder(this).setTitle(brand.name).setView(scroll)
                .setNegativeButton("Cancel", null).show();
    }

    void applyLook(LookCatalog.Lut lut) {
        String cube = LookCatalog.cubeText(this, lut);
        // A catalogue entry whose cube can't be read changes nothing.
        if (cube == null) { toast("Look missing: " + lut.name); return; }
        useLook(lut.name, cube);
    }

    /** Keeps the look in the project (name "" = none), recomputes looked and shows the DNA matches. */
    void useLook(String name, String cube) {
        st.lookName = name;
        // The cube is stored in the project as base64 of its UTF-8 text. An empty cube stores "",
        // which lookChanged treats as no look.
        st.lookCubeB64 = cube.isEmpty() ? "" : Base64.encodeToString(LutLab.utf8(cube), Base64.NO_WRAP);
        // looked must be recomputed before refresh, or the old look would be drawn.
        lookChanged();
        refresh();
        if (name.isEmpty()) status.setText("No look");
        else status.setText("Look: " + name + (lookError != null ? "\n" + lookError : "")
                + (lookMatches != null ? "\nDNA matches: " + lookMatches : ""));
    }

    /** The built-in looks as the DNA library rows [{"name","cube"}]. */
    byte[] dnaLibrary() {
        // Returns the cached bytes when built, and null without a catalogue.
        if (dnaLibrary != null || looks() == null) return dnaLibrary;
        JSONArray rows = new JSONArray();
        try {
            for (LookCatalog.Lut lut : looks().luts) {
                String cube = LookCatalog.cubeText(this, lut);
                if (cube != null) rows.put(new JSONObject().put("name", lut.name).put("cube", cube));
            }
        } catch (JSONException e) {
            // A JSON error returns null without caching, so the next call builds again from the
            // start.
            return null;
        }
        return dnaLibrary = LutLab.utf8(rows.toString());
    }

    void cubePicked(Uri uri) {
        String cube;
        try {
            cube = readText(uri);
        } catch (IOException e) {
            toast("Can't open .cube: " + e.getMessage());
            return;
        }
        // A text that yields no swatches is taken as not being a cube LUT.
        if (LookCatalog.swatches(cube) == null) { toast("Not a .cube LUT"); return; }
        // The look is named after the file, without its extension.
        useLook(baseName(uri, "cube"), cube);
    }

    /** Opens the crop dialog: drag a selection (none = whole image), shape, background removal and name. */
    void materialPicked(Uri uri) {
        Bitmap img = decodePicked(uri, "image");
        if (img == null) return;
        // Default name numbers the new material one past the library's current count.
        String def = "Material " + (MaterialLibrary.load(this).size() + 1);
        String[] names = {def};
        int[] rect = {0, 0}; // rectangle (1) or ellipse (0), tolerance
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        MaterialCropView crop = new MaterialCropView(this);
        crop.setBitmap(img);
        box.addView(crop, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (280 * getResources().getDisplayMetrics().density)));
        Button[] shape = new Button[1];
        shape[0] = button(box, "Shape: ellipse", () -> {
            // Flips between 0 (ellipse) and 1 (rectangle).
            rect[0] = 1 - rect[0];
            crop.setEllipse(rect[0] == 0);
            shape[0].setText(rect[0] == 0 ? "Shape: ellipse" : "Shape: rectangle");
        });
        seek(box, "Background removal", 0, 100, 0, v -> rect[1] = v);
        EditText name = new EditText(this);
        name.setHint(def);
        name.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // A blank or whitespace-only name falls back to the default.
                names[0] = s.toString().trim().isEmpty() ? def : s.toString().trim();
            }
        });
        box.addView(name);
        // Save has no listener here. It gets one when the dialog is shown, which keeps the dialog
        // open when saving fails.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Material").setView(box)
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(new MaterialDialogShowListener(this, dialog, crop, names, rect, img));
        dialog.show();
    }

    void showMaterials() {
        List<MaterialLibrary.Item> items = MaterialLibrary.load(this);
        // An empty library shows on the status line and opens no dialog.
        if (items.isEmpty()) { status.setText("Materials: none"); return; }
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) names[i] = items.get(i).name;
        new AlertDialog.Builder(this).setTitle("Materials").setItems(names, (d, which) -> {
            MaterialLibrary.Item item = items.get(which);
            new AlertDialog.Builder(this).setTitle(item.name).setItems(new String[]{"Rename", "Delete"},
                    (d2, what) -> { if (what == 0) renameDialog(item); else deleteMaterial(item); }).show();
        }).show();
    }

    void renameDialog(MaterialLibrary.Item item) {
        EditText name = new EditText(this);
        name.setText(item.name);
        new AlertDialog.Builder(this).setTitle("Rename").setView(name)
                .setPositiveButton("Rename", (d, w) -> renameMaterial(item, name.getText().toString()))
                .setNegativeButton("Cancel", null).show();
    }

    void renameMaterial(MaterialLibrary.Item item, String name) {
        // The name is trimmed for the status message, matching what the library is given.
        status.setText(MaterialLibrary.rename(this, item, name) ? "Material renamed: " + name.trim()
                : "Rename failed");
    }

    void deleteMaterial(MaterialLibrary.Item item) {
        status.setText(MaterialLibrary.delete(this, item) ? "Material deleted: " + item.name : "Delete failed");
        // Cached layer bitmaps may have the deleted material's coat baked in, so the cache is
        // emptied and the composite redrawn.
        layerCache.clear();
        refresh();
    }

    void logoPicked(Uri uri) {
        try {
            SignatureAssets.Asset logo = SignatureAssets.importLogo(this, uri, baseName(uri, "logo"));
            // The imported logo becomes the chosen signature straight away.
            chooseSignature(logo.id);
        } catch (Exception e) {
            toast("Can't import logo: " + e.getMessage());
        }
    }

    /** Recomputes looked from photo and st.lookCubeB64 (null when there is no look). */
    void lookChanged() {
        looked = null;
        // All three results are reset first, so no stale look survives when there is no photo or
        // no cube.
        lookMatches = lookError = null;
        if (photo == null || st.lookCubeB64 == null || st.lookCubeB64.isEmpty()) return;
        // The cube bytes go to the engine together with the DNA library of built-in looks, to fill
        // matches and error as well as the bitmap.
        LookEngine.Result r = LookEngine.apply(photo, Base64.decode(st.lookCubeB64, Base64.NO_WRAP), dnaLibrary(), 3);
        looked = r.bitmap;
        lookMatches = r.matches;
        lookError = r.error;
    }

    /** The signature settings: each line opens its choices. */
    void signatureDialog() {
        SignatureAssets.Manifest m = SignatureAssets.load(this);
        if (m == null) { toast("No signatures"); return; }
        SignatureAssets.Asset mark = sigId == null ? null : m.byId(sigId);
        // Each line shows the current value. Its index (which) decides which list of choices
        // opens.
        String[] lines = {"Mark: " + (mark == null ? "none" : mark.name),
                "Placement: " + m.placement(sigPlacement).name, "Size: " + m.size(sigSize).name,
                "Opacity: " + Math.round(sigOpacity * 100) + "%",
                "Style: " + (sigStyle.isEmpty() ? "plain" : sigStyle), "Weight: " + sigWeight};
        new AlertDialog.Builder(this).setTitle("Signature").setItems(lines, (d, which) -> {
            String[] items;
            if (which == 0) {
                items = new String[m.signatures.size() + 1];
                items[0] = "None";
                for (int i = 0; i < m.signatures.size(); i++) items[i + 1] = m.signatures.get(i).name;
            } else if (which == 1) {
                items = new String[m.placements.size()];
                for (int i = 0; i < items.length; i++) items[i] = m.placements.get(i).name;
            } else if (which == 2) {
                items = new String[m.sizes.size()];
                for (int i = 0; i < items.length; i++) items[i] = m.sizes.get(i).name;
            } else if (which == 3) items = new String[]{"100%", "75%", "50%", "25%"};
            else if (which == 4) items = new String[]{"Plain", "Auto", "Adapt", "Black", "White"};
            else items = new String[]{"Thin", "Regular", "Bold", "Heavy"};
            new AlertDialog.Builder(this).setTitle(lines[which]).setItems(items, (d2, k) -> {
                // Choice 0 is "None", which clears the signature; the others shift down one into
                // m.signatures.
                if (which == 0) chooseSignature(k == 0 ? null : m.signatures.get(k - 1).id);
                else {
                    if (which == 1) sigPlacement = m.placements.get(k).id;
                    else if (which == 2) sigSize = m.sizes.get(k).id;
                    else if (which == 3) sigOpacity = SIG_OPACITIES[k];
                    else if (which == 4) sigStyle = SIG_STYLES[k];
                    else sigWeight = SIG_WEIGHTS[k];
                    // The label is the line's text before the colon, in lower case: choosing 75%
                    // on "Opacity: 100%" shows "Signature opacity: 75%".
                    status.setText("Signature " + lines[which].substring(0, lines[which].indexOf(':'))
                            .toLowerCase(Locale.US) + ": " + items[k]);
                }
            }).show();
        }).show();
    }

    void chooseSignature(String id) {
        // Stored even when the manifest doesn't know the id; the status then says "none".
        sigId = id;
        SignatureAssets.Manifest m = SignatureAssets.load(this);
        SignatureAssets.Asset mark = id == null || m == null ? null : m.byId(id);
        status.setText("Signature: " + (mark == null ? "none" : mark.name));
    }

    /** Draws the chosen signature on the export canvas of w by h. */
    void drawSignature(Canvas c, int w, int h) {
        SignatureAssets.Manifest m = sigId == null ? null : SignatureAssets.load(this);
        SignatureAssets.Asset asset = m == null ? null : m.byId(sigId);
        Bitmap mark = SignatureAssets.weight(SignatureAssets.image(this, asset), sigWeight);
        // No chosen or loadable mark means nothing is drawn.
        if (mark == null) return;
        // A plain style is drawn directly at the manifest's placement and size.
        if (sigStyle.isEmpty()) {
            SignatureAssets.draw(c, mark, m, sigPlacement, sigSize, asset.kind, sigOpacity, w, h);
            return;
        }
        RectF dst = SignatureAssets.rect(m, sigPlacement, sigSize, asset.kind, mark.getWidth(), mark.getHeight(), w, h);
        if (dst == null) return;
        // The (looked) photo scaled to the export stands in for the page under the mark.
        Bitmap page = looked != null ? looked : photo;
        Bitmap bg = page == null ? null : Bitmap.createScaledBitmap(page, w, h, true);
        // The outline grows with the export: 2000x1600 gives 1600 / 400 = 4 px.
        float outline = Math.min(w, h) / 400f;
        Bitmap styled = SignatureAssets.style(mark, bg, dst, sigStyle, outline);
        // The styled bitmap is padded for its outline. The padding is converted from mark pixels
        // to canvas units, and dst is enlarged by it so the mark keeps its size.
        float pad = SignatureAssets.stylePad(mark.getWidth(), dst.width(), outline) * dst.width() / mark.getWidth();
        dst.inset(-pad, -pad);
        SignatureAssets.drawAt(c, styled, dst, sigOpacity);
    }

    /** The crop dialog's Save: cuts the selection (the whole image when none) and adds it to the library. */
    public static void materialDialogShown(MainActivity a, AlertDialog dialog,
            MaterialCropView crop, String[] names, int[] rect, Bitmap photo, DialogInterface di) {
        // Setting the listener on the shown dialog's button replaces the default one that
        // dismisses it, so the dialog closes only via di.dismiss below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            RectF sel = crop.getSelectionInBitmap();
            // No selection means the whole image.
            if (sel == null) sel = new RectF(0, 0, photo.getWidth(), photo.getHeight());
            Bitmap cut = MaterialExtractor.extract(photo, sel, rect[0] == 0, rect[1]);
            // Failures toast and return, leaving the dialog open for another try.
            if (cut == null) { a.toast("Selection too small"); return; }
            MaterialLibrary.Item item = MaterialLibrary.add(a, cut, names[0]);
            if (item == null) { a.toast("Can't save material"); return; }
            a.status.setText("Material saved: " + item.name + " " + cut.getWidth() + "x" + cut.getHeight());
            di.dismiss();
        });
    }

    /** Background work of the LUT Lab (fits, recipe renders, matrix and curves); the last one started. */
    Thread labThread;
    /** The lab's current cube, and the fit it was composed from (base for matrix and curves). */
    String labCube, labBase;
    /** The probe pairs of the current fit. */
    double[] labInputs, labTargets;
    /**
     * labSize is the cube size for new fits; it starts at 17 and keepFit sets it from each fit.
     */
    int labPairs, labSize = 17;
    /** The last applied matrix preset, matrix (CUSTOM reuses it), gamma and curves. */
    int labPreset;
    /**
     * Gamma 1 is the starting value the matrix dialog shows.
     */
    double labGamma = 1;
    double[] labMatrix, labMaster, labRed, labGreen, labBlue;

    void addLabControls(LinearLayout root) {
        button(root, "Export probe sheet", this::exportProbe);
        button(root, "Fit from probe photo", () -> pick(REQ_PROBE_PHOTO, "image/*"));
        button(root, "Recipe to cube", () -> chooseRecipe(this::recipeCube));
        button(root, "Matrix and curves", this::matrixDialog);
        button(root, "Export .cube", this::exportCube);
        button(root, "Use as 3D material", this::useCube);
        button(root, "Render 16-bit PNG", () -> chooseRecipe(this::renderProject));
        button(root, "Passports", this::showPassports);
        button(root, "Self-check", this::runSelfChecks);
    }

    void exportProbe() {
        try {
            status.setText("Probe sheet: " + FieldEngine.exportPng(this, LutLab.probeBitmap(), "kage-probe.png"));
        } catch (Exception e) {
            toast("Export failed: " + e.getMessage());
        }
    }

    void probePicked(Uri uri) {
        Bitmap img = decodePicked(uri, "probe photo");
        if (img == null) return;
        // Copied before the thread starts, so the fit uses the size current at the pick.
        int size = labSize;
        status.setText("Fitting probe...");
        // The fit runs off the UI thread. labThread only records the latest thread; earlier ones
        // are not stopped.
        labThread = new Thread(() -> {
            double[] inputs = LutLab.probeInputs();
            // The photo is the probe sheet: one sample per cell of its 41 x 41 grid, cells in probe order.
            double[] targets = LutLab.sampleGridBitmap(img, LutLab.COLS);
            // The probe inputs and the sampled colours form 1024 pairs, fitted into a cube of the
            // snapshotted size.
            String cube = LutLab.fit(inputs, targets, 1024, size, 0.05, 0.001);
            LutLab.Report report = LutLab.report(cube, inputs, targets, 1024, size, 0.05, true);
            // The result goes back to the UI thread. Name null makes fitDone call it "Probe fit",
            // and "fit failed" is shown only when cube is null.
            runOnUiThread(new FitResultRunnable(this, 1024, inputs, targets, cube, report,
                    null, "fit failed", size));
        });
        labThread.start();
    }

    void chooseRecipe(Consumer<RecipeLibrary.Recipe> then) {
        RecipeLibrary.Manifest m = RecipeLibrary.load(this);
        // Without a recipe manifest, only a toast.
        if (m == null) { toast("No recipes"); return; }
        String[] names = new String[m.recipes.size()];
        for (int i = 0; i < names.length; i++) names[i] = m.recipes.get(i).name;
        new AlertDialog.Builder(this).setTitle("Recipe")
                .setItems(names, (d, which) -> then.accept(m.recipes.get(which))).show();
    }

    /** Renders the probe sheet through the recipe's look and fits a cube to it. */
    void recipeCube(RecipeLibrary.Recipe recipe) {
        int size = labSize;
        status.setText("Fitting " + recipe.name + "...");
        labThread = new Thread(() -> {
            try {
                ProjectRender.Rendered r = ProjectRender.render(this,
                        RecipeLibrary.projectJson(recipe, LutLab.probeDataUrl(), 1f, true));
                double[] inputs = LutLab.probeInputs();
                // Targets are sampled from the render's 16-bit RGBA data, paired one to one with
                // the probe inputs.
                double[] targets = LutLab.sampleTargets(r.rgba16, LutLab.CANVAS);
                String cube = LutLab.fit(inputs, targets, 1024, size, 0.05, 0.001);
                LutLab.Report report = LutLab.report(cube, inputs, targets, 1024, size, 0.05, true);
                // A success is posted to the UI thread with the recipe, so its name labels the
                // report.
                runOnUiThread(new RecipeFitRunnable(this, 1024, inputs, targets, cube, report,
                        recipe, size));
            } catch (Exception e) {
                // A failure takes the shared fit path: a null cube with the recipe name and
                // exception message shows "name: failed message".
                runOnUiThread(new FitResultRunnable(this, 0, null, null, null, null,
                        recipe.name, e.getMessage(), size));
            }
        });
        labThread.start();
    }

    void matrixDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // The dialog edits a copy of the preset. labPreset changes only when the result arrives.
        int[] preset = {labPreset};
        Button[] presetButton = new Button[1];
        presetButton[0] = button(box, "Matrix: " + LutLab.presetName(preset[0]), () -> {
            // Cycles through every preset and wraps to 0 after the last.
            preset[0] = (preset[0] + 1) % LutLab.MATRIX_NAMES.length;
            presetButton[0].setText("Matrix: " + LutLab.presetName(preset[0]));
        });
        EditText gamma = new EditText(this);
        gamma.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        gamma.setHint("Gamma");
        gamma.setText(String.valueOf(labGamma));
        box.addView(gamma);
        // Holds the current curves. Each curve view replaces its entry when edited, and Apply
        // passes the four entries on.
        double[][] curves = {labMaster, labRed, labGreen, labBlue};
        for (int ch = 0; ch < 4; ch++) {
            int k = ch;
            LabCurveView curve = new LabCurveView(this);
            curve.setChannel(ch);
            curve.setPoints(curves[ch]);
            curve.setListener((points, committed) -> curves[k] = points);
            box.addView(curve, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (160 * getResources().getDisplayMetrics().density)));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        new AlertDialog.Builder(this).setTitle("Matrix and curves").setView(scroll)
                .setPositiveButton("Apply", (d, w) -> {
                    double g;
                    try { g = Double.parseDouble(gamma.getText().toString()); }
                    catch (NumberFormatException e) { g = 1; }
                    composeCube(preset[0], g, curves[0], curves[1], curves[2], curves[3]);
                })
                .setNegativeButton("Cancel", null).show();
    }

    /** Composes the matrix preset with gamma, then the curves, onto the fitted cube (identity when there is no fit). */
    void composeCube(int preset, double gamma, double[] master, double[] red, double[] green, double[] blue) {
        // The lab fields are copied before the thread starts, so the thread doesn't read them
        // while other work changes them.
        String base = labBase;
        double[] inputs = labInputs, targets = labTargets;
        int pairs = labPairs, size = labSize;
        // The preset's matrix is computed on the UI thread, with labMatrix given for reuse.
        double[] matrix = LutLab.matrixValues(preset, labMatrix);
        labThread = new Thread(() -> {
            double[] probe = LutLab.probeInputs();
            // The matrix is applied to labBase, the last fit, not to labCube, so applying again
            // replaces the earlier matrix rather than stacking on it. With no fit, a cube fitted
            // from the probe to itself is used.
            String cube = LutLab.matrixCube(base != null ? base : LutLab.fit(probe, probe, 1024, size, 0.05, 0.001),
                    matrix, gamma);
            // Curves are applied only when at least one channel isn't an identity curve. The flag
            // also tells the result label to add "and curves".
            boolean curved = !(LutLab.isIdentityCurve(master) && LutLab.isIdentityCurve(red)
                    && LutLab.isIdentityCurve(green) && LutLab.isIdentityCurve(blue));
            if (curved) cube = LutLab.curveCube(cube, master, red, green, blue);
            // The cube and its settings are posted back to the UI thread, together with the fit's
            // pairs for the error report.
            runOnUiThread(new MatrixResultRunnable(this, cube, matrix, master, red, green, preset,
                    size, blue, gamma, inputs, targets, pairs, curved ? 1 : 0));
        });
        labThread.start();
    }

    void exportCube() {
        // Without a lab cube, only a toast.
        if (labCube == null) { toast("No LUT yet"); return; }
        try {
            status.setText("Cube: " + FieldEngine.exportDownload(this, LutLab.utf8(labCube), "kage-lab.cube", "text/plain"));
        } catch (IOException e) {
            toast("Export failed: " + e.getMessage());
        }
    }

    void useCube() {
        if (labCube == null) { toast("No LUT yet"); return; }
        st.lookName = "LUT Lab";
        // The lab cube becomes the project's look, encoded as in useLook, so it is saved with the
        // project.
        st.lookCubeB64 = Base64.encodeToString(LutLab.utf8(labCube), Base64.NO_WRAP);
        lookChanged();
        refresh();
        status.setText("3D material: LUT Lab cube");
    }

    /** The recipe on the current photo (the probe sheet when none is open), exported as a 16-bit PNG. */
    void renderProject(RecipeLibrary.Recipe recipe) {
        try {
            // With no photo open, the recipe is rendered on the probe sheet. Otherwise the photo
            // is re-encoded as a PNG data URL.
            String url = photo == null ? LutLab.probeDataUrl()
                    : "data:image/png;base64," + FieldProject.encodeBitmap(photo);
            ProjectRender.Rendered r = ProjectRender.render(this, RecipeLibrary.projectJson(recipe, url, 1f));
            // The render's 16-bit RGBA data is encoded as a CANVAS by CANVAS PNG; the work runs on
            // the UI thread.
            byte[] png = KageCore.png16Encode(r.rgba16, ProjectRender.CANVAS, ProjectRender.CANVAS);
            status.setText("16-bit PNG: " + FieldEngine.exportPngBytes(this, png, "kage-" + recipe.id + "-16.png"));
        } catch (Exception e) {
            toast("Render failed: " + e.getMessage());
        }
    }

    void showPassports() {
        List<PassportCatalog.Item> items = PassportCatalog.load(this);
        // A missing catalog shows on the status line.
        if (items == null) { status.setText("Passports: no catalog"); return; }
        StringBuilder text = new StringBuilder("Passports");
        for (PassportCatalog.Item item : items) {
            // Each passport's text is parsed, and its rc and band range are listed one per line.
            PassportEngine.Passport p = PassportEngine.read(PassportCatalog.text(this, item).getBytes());
            text.append('\n').append(item.name).append(": rc ").append(p.validateRc)
                    .append(String.format(Locale.US, ", band %.0f-%.0f", p.bandLow, p.bandHigh));
        }
        status.setText(text);
    }

    void runSelfChecks() {
        // All three checks run before the status line is written; a failure adds that part's last
        // error where one is kept.
        boolean lab = LutLab.selfCheck(this);
        boolean render = ProjectRender.selfCheck(this);
        boolean style = SignatureAssets.styleSelfCheck();
        status.setText("LUT Lab: " + (lab ? "ok" : "failed " + LutLab.lastError)
                + "\nProject render: " + (render ? "ok" : "failed " + ProjectRender.lastError)
                + "\nSignature styles: " + (style ? "ok" : "failed")
                + "\nCore: " + KageCore.version());
    }

    void showReport(String what, String cube, LutLab.Report report) {
        // A null cube is reported as a failure, with no report.
        if (cube == null) { status.setText(what + ": failed"); return; }
        // The cube size is shown; error statistics are added only when there is a report.
        StringBuilder text = new StringBuilder(what + ": LUT " + LutLab.cubeSize(cube) + (report == null ? ""
                : String.format(Locale.US, ", mean dE2000 %.2f, max %.2f, %d pairs",
                        report.meanDE2000, report.maxDE2000, report.pairs)));
        if (report != null)
            for (LutLab.Patch p : report.patches)
                text.append(String.format(Locale.US, "\n%s %s -> %s dE %.2f", p.name, LutLab.hex(p.target),
                        LutLab.hex(p.fitted), p.de2000));
        status.setText(text);
    }

    /** Keeps a fit as the lab's current cube and as the base for matrix and curves. */
    void keepFit(String cube, double[] inputs, double[] targets, int pairs, int size) {
        // The fit is both the current cube and the base for matrix and curves, so a new fit drops
        // any earlier matrix result.
        labCube = labBase = cube;
        labInputs = inputs;
        labTargets = targets;
        labPairs = pairs;
        labSize = size;
    }

    /** A fit posted from a background thread: the probe fit (name null), or a failure with its error. */
    public static void fitDone(MainActivity a, int pairs, double[] inputs,
            double[] targets, String cube, LutLab.Report report, String name, String error, int size) {
        // A probe fit has no name. Recipe failures arrive here with the recipe's name.
        String what = name == null ? "Probe fit" : name;
        // A failed fit keeps the earlier lab cube and base as they were.
        if (cube == null) { a.status.setText(what + ": failed " + error); return; }
        a.keepFit(cube, inputs, targets, pairs, size);
        a.showReport(what, cube, report);
    }

    /** Matrix and curves result: kept as the current cube (the fit stays the base), with its settings. */
    public static void matrixDone(MainActivity a, String cube, double[] matrix,
            double[] master, double[] red, double[] green, int preset, int size, double[] blue, double gamma,
            double[] inputs, double[] targets, int pairs, int curved) {
        // The label is the preset's name, plus " and curves" when curves were applied.
        String what = LutLab.presetName(preset) + (curved == 1 ? " and curves" : "");
        // A failure changes no lab fields and only reports.
        if (cube == null) { a.showReport(what, null, null); return; }
        a.labCube = cube;
        a.labPreset = preset;
        a.labMatrix = matrix;
        a.labGamma = gamma;
        a.labMaster = master;
        a.labRed = red;
        a.labGreen = green;
        a.labBlue = blue;
        // When a fit exists (pairs > 0), the new cube is measured against that fit's probe pairs;
        // otherwise it is shown without a report.
        a.showReport(what, cube, pairs > 0 ? LutLab.report(cube, inputs, targets, pairs, size, 0.05, true) : null);
    }

    /** A recipe fit. */
    public static void recipeFitDone(MainActivity a, int pairs, double[] inputs,
            double[] targets, String cube, LutLab.Report report, RecipeLibrary.Recipe recipe, int size) {
        // Only a successful recipe fit is kept. A null cube is reported as failed.
        if (cube != null) a.keepFit(cube, inputs, targets, pairs, size);
        a.showReport(recipe.name, cube, report);
    }
}
