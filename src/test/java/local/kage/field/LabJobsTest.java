/*
 * Drives MainActivity's lab features under Robolectric and checks them mostly through the status
 * text: probe sheet export, probe-photo and recipe fits, matrix-and-curve cubes, delta-E reports,
 * 16-bit PNG rendering, passports and self checks. Fits run on a.labThread, so tests that start
 * one call finish() before reading any result. Exports are caught by a byte stream registered on a
 * MediaStore URI, and the assertions decode those bytes.
 */
package local.kage.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LabJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a fresh test instance for each test method, so every test gets its own created,
     * started and resumed activity.
     */
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

    String status() { return a.status.getText().toString(); }

    void finish() throws InterruptedException {
        // Joining first means everything the lab thread queued is already on the main looper when
        // it is idled; reversed, later posts would not run before the assertions.
        a.labThread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MediaStore writes land in this stream (Robolectric has no media provider). */
    ByteArrayOutputStream mediaOut() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream backs only row id 1 of the images collection, so a test reading it relies on
        // the export landing in that row.
        shadowOf(a.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), out);
        return out;
    }

    @Test
    public void probeSheetExports() {
        ByteArrayOutputStream out = mediaOut();
        a.exportProbe();
        assertTrue(status(), status().startsWith("Probe sheet: content://"));
        Bitmap sheet = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        assertEquals(LutLab.CANVAS, sheet.getWidth());
    }

    @Test
    public void probePhotoFitShowsReport() throws Exception {
        File f = tmp.newFile("probe.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            LutLab.probeBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The probe image is written as lossless PNG, so the fit reads back exactly the patch
        // colours that probeBitmap produced.
        a.probePicked(Uri.fromFile(f));
        finish();
        assertTrue(status(), status().startsWith("Probe fit: LUT 17, mean dE2000 "));
        assertTrue(status(), status().contains("\ndark skin #"));
    }

    @Test
    public void recipeFitsCube() throws Exception {
        RecipeLibrary.Recipe recipe = RecipeLibrary.load(a).byId("winter-cold");
        a.recipeCube(recipe);
        finish();
        assertTrue(status(), status().startsWith(recipe.name + ": LUT 17, mean dE2000 "));
        // After a recipe fit, the working cube and the base cube are expected to be equal.
        assertEquals(a.labCube, a.labBase);
    }

    @Test
    public void matrixAndCurvesMoveIdentity() throws Exception {
        a.composeCube(1, 1.2, new double[]{0, 0, 0.5, 0.62, 1, 1}, null, null, null);
        finish();
        assertTrue(status(), status().startsWith("WARM and curves: LUT 17"));
        double[] in = {0.3, 0.45, 0.6}, out = new double[3];
        // lutSamplePoints must return 0, and a summed per-channel shift above 0.01 shows the
        // composed cube no longer maps (0.3, 0.45, 0.6) to itself.
        assertEquals(0, KageCore.lutSamplePoints(LutLab.utf8(a.labCube), in, 1, out));
        assertTrue(Math.abs(out[0] - in[0]) + Math.abs(out[1] - in[1]) + Math.abs(out[2] - in[2]) > 0.01);
    }

    @Test
    public void reportPatchDeltaEIsCiede2000OfItsColours() {
        String identity = "LUT_3D_SIZE 2\n0 0 0\n1 0 0\n0 1 0\n1 1 0\n0 0 1\n1 0 1\n0 1 1\n1 1 1\n";
        // Targets start as a copy of the inputs, so under the identity cube every patch fits
        // exactly except index 14, whose input and target are replaced below; that patch alone
        // carries the report's maximum of 11.23.
        double[] inputs = LutLab.probeInputs(), targets = inputs.clone();
        double[] fitted = {0x52 / 255.0, 0x37 / 255.0, 0x23 / 255.0}, target = {0x61 / 255.0, 0x54 / 255.0, 0x47 / 255.0};
        System.arraycopy(fitted, 0, inputs, 14 * 3, 3);
        System.arraycopy(target, 0, targets, 14 * 3, 3);
        LutLab.Report r = LutLab.report(identity, inputs, targets, 1024, 2, 0.05, true);
        LutLab.Patch red = r.patches.get(14);
        assertEquals("red", red.name);
        assertEquals(11.23, red.de2000, 0.01);
        assertEquals(r.maxDE2000, red.de2000, 1e-6);
    }

    @Test
    public void renders16BitPng() {
        ByteArrayOutputStream out = mediaOut();
        a.renderProject(RecipeLibrary.load(a).recipes.get(0));
        assertTrue(status(), status().startsWith("16-bit PNG: content://"));
        // Byte 24 of a PNG is the IHDR bit depth: 8 signature bytes, 8 for chunk length and type,
        // then 4 each for width and height.
        assertEquals(16, out.toByteArray()[24]);
    }

    @Test
    public void passportsListed() {
        a.showPassports();
        assertTrue(status(), status().startsWith("Passports\n"));
        assertTrue(status(), status().contains(": rc 0, band "));
        assertFalse(status(), status().contains("rc -"));
        // A band of [90, 10] has lo above hi, which the validator reports as -5.
        assertEquals(-5, PassportEngine.read("{\"version\":1,\"id\":\"p\",\"name\":\"P\",\"band\":[90,10]}"
                .getBytes()).validateRc);
    }

    @Test
    public void selfChecksShowOkAndVersion() {
        a.runSelfChecks();
        assertTrue(status(), status().startsWith("LUT Lab: ok\nProject render: ok\nSignature styles: ok\n"));
        assertTrue(status(), status().endsWith("\nCore: " + KageCore.version()));
    }
}
