package local.kage.field;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Main screen: runs the LUT Lab, project render and signature self-checks and shows the results. */
public class MainActivity extends Activity {
    TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        root.addView(title);
        Button check = new Button(this);
        check.setText("Self-check");
        check.setOnClickListener(v -> runSelfChecks());
        root.addView(check);
        status = new TextView(this);
        root.addView(status);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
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

    public static void $r8$lambda$THxMd4UIvygamxEJFv4HHD3t_sM(MainActivity a, AlertDialog dialog,
            MaterialCropView crop, String[] names, int[] rect, Bitmap photo, DialogInterface di) {
        a.status.setText("Material crop " + photo.getWidth() + "x" + photo.getHeight());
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
}
