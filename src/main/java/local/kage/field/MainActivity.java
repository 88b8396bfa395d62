package local.kage.field;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Main screen: photo, cut-out, frame, layers, looks, materials, signatures and the LUT Lab. */
public class MainActivity extends Activity {
    static final int REQ_PHOTO = 1, REQ_PROJECT = 2, REQ_LAYER_IMAGE = 3, REQ_CUBE = 4, REQ_MATERIAL = 5,
            REQ_LOGO = 6, REQ_PROBE_PHOTO = 7;
    TextView status;
    FrameView frame;
    /** The whole project's settings and layers; photo and mask are encoded into it on save. */
    FieldProject.State st = new FieldProject.State();
    /** The photo as opened (after crop and art style), its look-applied copy (null = none) and mask. */
    Bitmap photo, looked, mask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        root.addView(title);
        status = new TextView(this);
        root.addView(status);
        frame = new FrameView(this);
        frame.setTheme(0xFF111111, 0xFFFFC940);
        frame.setListener(new FrameView.Listener() {
            @Override public void onBrush(float x, float y, float radius, boolean erase) { brushAt(x, y, radius, erase); }
            @Override public void onStrokeStart() {}
            @Override public void onStrokeEnd() { refresh(); }
            @Override public void onMove(float dxNorm, float dyNorm) { panFrame(dxNorm, dyNorm); }
            @Override public void onLayerDrag(float dxNorm, float dyNorm) { layerDrag(dxNorm, dyNorm); }
            @Override public void onLayerTransform(float scale, float rotDeg) { layerTransform(scale, rotDeg); }
            @Override public void onLayerGestureEnd() { refresh(); }
        });
        root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (320 * getResources().getDisplayMetrics().density)));
        addPhotoControls(root);
        addLayerControls(root);
        addLookControls(root);
        addLabControls(root);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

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
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime);
        startActivityForResult(i, request);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Uri uri = data == null ? null : data.getData();
        if (result != RESULT_OK || uri == null) return;
        if (request == REQ_PHOTO) photoPicked(uri);
        else if (request == REQ_PROJECT) projectPicked(uri);
        else if (request == REQ_LAYER_IMAGE) layerImagePicked(uri);
        else if (request == REQ_CUBE) cubePicked(uri);
        else if (request == REQ_MATERIAL) materialPicked(uri);
        else if (request == REQ_LOGO) logoPicked(uri);
        else if (request == REQ_PROBE_PHOTO) probePicked(uri);
    }

    // ===== Part 1: photo, cut-out, mask brush, frame, crop, art styles, export, project files =====

    void addPhotoControls(LinearLayout root) {
    }

    void photoPicked(Uri uri) {
    }

    void projectPicked(Uri uri) {
    }

    void brushAt(float x, float y, float radius, boolean erase) {
    }

    void panFrame(float dxNorm, float dyNorm) {
    }

    /** Redraws the composite into the frame view. */
    void refresh() {
    }

    // ===== end of part 1 =====

    // ===== Part 2a: layers and layer brush =====

    void addLayerControls(LinearLayout root) {
    }

    void layerImagePicked(Uri uri) {
    }

    void layerDrag(float dxNorm, float dyNorm) {
    }

    void layerTransform(float scale, float rotDeg) {
    }

    /** Draws the visible layers of st.layers over the photo placed at place. */
    void drawLayers(Canvas c, RectF place) {
    }

    // ===== end of part 2a =====

    // ===== Part 2b: looks, materials, signatures =====

    void addLookControls(LinearLayout root) {
    }

    void cubePicked(Uri uri) {
    }

    void materialPicked(Uri uri) {
    }

    void logoPicked(Uri uri) {
    }

    /** Recomputes looked from photo and st.lookCubeB64 (null when there is no look). */
    void lookChanged() {
    }

    /** Draws the chosen signature on the export canvas of w by h. */
    void drawSignature(Canvas c, int w, int h) {
    }

    public static void $r8$lambda$THxMd4UIvygamxEJFv4HHD3t_sM(MainActivity a, AlertDialog dialog,
            MaterialCropView crop, String[] names, int[] rect, Bitmap photo, DialogInterface di) {
        a.status.setText("Material crop " + photo.getWidth() + "x" + photo.getHeight());
    }

    // ===== end of part 2b =====

    // ===== Part 3: LUT Lab, project render, passports, self-checks =====

    void addLabControls(LinearLayout root) {
        button(root, "Self-check", this::runSelfChecks);
    }

    void probePicked(Uri uri) {
    }

    void runSelfChecks() {
        boolean lab = LutLab.selfCheck(this);
        boolean render = ProjectRender.selfCheck(this);
        boolean style = SignatureAssets.styleSelfCheck();
        status.setText("LUT Lab: " + (lab ? "ok" : "failed " + LutLab.lastError)
                + "\nProject render: " + (render ? "ok" : "failed " + ProjectRender.lastError)
                + "\nSignature styles: " + (style ? "ok" : "failed"));
    }

    void showReport(String what, String cube, LutLab.Report report) {
        if (cube == null) { status.setText(what + ": failed " + LutLab.lastError); return; }
        status.setText(what + ": LUT " + LutLab.cubeSize(cube) + (report == null ? ""
                : String.format(java.util.Locale.US, ", mean dE2000 %.2f, max %.2f, %d pairs",
                        report.meanDE2000, report.maxDE2000, report.pairs)));
    }

    public static void $r8$lambda$d57k9dXcx3zFrIr4FGmFfHFbmMk(MainActivity a, int pairs, double[] inputs,
            double[] targets, String cube, LutLab.Report report, String name, String error, int size) {
        a.showReport(name == null ? "Probe fit" : name, cube, report);
    }

    public static void $r8$lambda$dfStXpFQVmWm628ENX6qGXOuFQE(MainActivity a, String cube, double[] matrix,
            double[] master, double[] red, double[] green, int preset, int size, double[] blue, double gamma,
            double[] inputs, double[] targets, int pairs, int mode) {
        a.showReport("Matrix and curves", cube, null);
    }

    public static void $r8$lambda$ECVdYCis6fM_OHULOfn8kCZdkq8(MainActivity a, int pairs, double[] inputs,
            double[] targets, String cube, LutLab.Report report, RecipeLibrary.Recipe recipe, int size) {
        a.showReport("Recipe", cube, report);
    }

    // ===== end of part 3 =====
}
