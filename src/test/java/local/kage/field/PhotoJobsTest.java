/*
 * Covers photo handling on MainActivity under Robolectric, starting from a 60x40 white PNG with a
 * red square. open() goes through the real picker path: pick starts an activity for a result, and
 * the test answers that same intent with the file's Uri. The tests then check the autoCut mask and
 * brushing, frame sizing and panning, crop, art styles, export, saving a project and reopening it
 * in a fresh activity, and the toasts for wrong input.
 */
package local.kage.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

    String status() { return a.status.getText().toString(); }

    /** A 60x40 photo: white paper with a red square from (20,10) to (40,30). */
    Uri photoFile() throws Exception {
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int y = 10; y < 30; y++) for (int x = 20; x < 40; x++) b.setPixel(x, y, Color.RED);
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return Uri.fromFile(f);
    }

    void open() throws Exception {
        a.pick(MainActivity.REQ_PHOTO, "image/*");
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        // Feeding back the intent that pick started with RESULT_OK makes the activity handle it as
        // if a user had chosen the file.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(photoFile()));
    }

    ByteArrayOutputStream mediaOut(Uri collection) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only row id 1 of the given collection writes into this stream.
        shadowOf(a.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(collection, 1), out);
        return out;
    }

    @Test
    public void photoOpensFromPicker() throws Exception {
        open();
        assertEquals("Photo 60x40", status());
        assertEquals(Color.RED, a.photo.getPixel(30, 20));
    }

    @Test
    public void autoCutAndBrushEditTheMask() throws Exception {
        open();
        a.autoCut();
        assertEquals("Base: cut", a.photoButtons[1].getText().toString());
        // The cut mask is transparent on the white paper at (2, 2) and opaque inside the red
        // square at (30, 20).
        assertEquals(0, Color.alpha(a.mask.getPixel(2, 2)));
        assertEquals(255, Color.alpha(a.mask.getPixel(30, 20)));
        a.st.backing = "transparent";
        // With a transparent backing, the erase brush (true) leaves the composite clear at (30,
        // 20), and the restore brush (false) at (5, 5) brings back the white paper.
        a.brushAt(30, 20, 3, true);
        assertEquals(0, Color.alpha(a.composite().getPixel(30, 20)));
        a.brushAt(5, 5, 3, false);
        assertEquals(Color.WHITE, a.composite().getPixel(5, 5));
        // After the first photo button is clicked and the photo opened again, restoring the square
        // keeps it opaque, and the base label still reads cut.
        a.photoButtons[0].performClick();
        open();
        a.brushAt(30, 20, 3, false);
        assertEquals(255, Color.alpha(a.mask.getPixel(30, 20)));
        assertEquals("Base: cut", a.photoButtons[1].getText().toString());
    }

    @Test
    public void frameBorderRatioAndPan() throws Exception {
        open();
        a.st.frameMode = "border";
        a.frameSize("10px");
        // A 10px border on the 60 px wide photo gives 10 + 60 + 10 = 80.
        assertEquals(80, a.composite().getWidth());
        a.st.frameMode = "ratio";
        a.frameSize("1:1");
        Bitmap box = a.composite();
        assertEquals(box.getWidth(), box.getHeight());
        // Text without a colon must leave the 1:1 ratio in place, so ratioW stays 1.
        a.frameSize("12");
        assertEquals(1, a.st.ratioW);
        a.st.zoomPct = 200;
        // At 200% zoom, one pan step must move the offset strictly between 0 and 1.
        a.panFrame(1, 0);
        assertTrue(a.st.ox > 0 && a.st.ox < 1);
        a.panFrame(0, 1);
        assertTrue(a.st.oy > 0 && a.st.oy < 1);
    }

    @Test
    public void cropDialogCropsToAspect() throws Exception {
        open();
        a.cropDialog();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing the neutral button and then the positive one is expected to leave a square
        // photo.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.photo.getWidth(), a.photo.getHeight());
    }

    @Test
    public void artStyleChangesPhoto() throws Exception {
        open();
        Bitmap before = a.photo;
        a.artStyle("mosaic");
        assertEquals("Art style: " + ArtStyles.name("mosaic"), status());
        assertTrue(!before.sameAs(a.photo));
        a.photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        a.photo.eraseColor(0xFF808080);
        a.artStyle("pencil");
        // A flat grey photo must come out of pencil still flat, with the centre equal to the
        // corner.
        assertEquals(a.photo.getPixel(20, 20), a.photo.getPixel(0, 0));
    }

    @Test
    public void exportsComposite() throws Exception {
        open();
        a.st.frameMode = "border";
        ByteArrayOutputStream out = mediaOut(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        a.exportComposite();
        assertTrue(status(), status().startsWith("Exported: content://"));
        assertEquals(a.composite().getWidth(), BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size()).getWidth());
    }

    @Test
    public void projectSavesAndOpensBack() throws Exception {
        open();
        a.autoCut();
        a.st.frameMode = "ratio";
        a.st.backing = "black";
        a.st.zoomPct = 150;
        a.st.layers.add(new FieldProject.Layer());
        // The project is written to the Downloads collection, and its bytes are copied to a file
        // so that projectPicked can read them through a file Uri.
        ByteArrayOutputStream out = mediaOut(MediaStore.Downloads.EXTERNAL_CONTENT_URI);
        a.saveProject();
        File f = tmp.newFile();
        Files.write(f.toPath(), out.toByteArray());
        // b keeps the first activity, so its photo can be compared with the one the fresh activity
        // loads.
        MainActivity b = a;
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.projectPicked(Uri.fromFile(f));
        // The status counts the one added layer, and buttons 1 to 3, the zoom bar and the mask
        // must all show the saved state.
        assertEquals("Project: 1 layers", status());
        assertEquals("ratio", a.st.frameMode);
        assertEquals("Frame: ratio", a.photoButtons[3].getText().toString());
        assertEquals("Backing: black", a.photoButtons[2].getText().toString());
        assertEquals("Base: cut", a.photoButtons[1].getText().toString());
        assertEquals(150, a.zoomBar.getProgress());
        assertTrue(b.photo.sameAs(a.photo));
        assertEquals(0, Color.alpha(a.mask.getPixel(2, 2)));
    }

    @Test
    public void mistakesGetMessages() throws Exception {
        a.autoCut();
        assertEquals("Open a photo first", ShadowToast.getTextOfLatestToast());
        // A PNG handed in as a project must be rejected, and so must an empty file handed in as a
        // photo.
        a.projectPicked(photoFile());
        assertEquals("Not a Kage Field project", ShadowToast.getTextOfLatestToast());
        a.photoPicked(Uri.fromFile(tmp.newFile()));
        assertEquals("Can't open photo: not an image", ShadowToast.getTextOfLatestToast());
        assertNotEquals(null, a.status);
    }
}
