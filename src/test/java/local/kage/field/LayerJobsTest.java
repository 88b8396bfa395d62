/*
 * Exercises MainActivity's layer stack under Robolectric by drawing the layers over a flat gray
 * 64x64 place and sampling its pixels. Image layers enter through layerImagePicked with a PNG
 * written to a temporary file, as a picked file would. The tests cover layer kinds, opacity,
 * blend, hiding and materials, dragging inside a border frame, a JSON round trip, and the eraser
 * brush, whose result is read back from the layer's stored PNG.
 */
package local.kage.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LayerJobsTest {
    /**
     * Gray is 0x80 in each colour channel, so blended results are easy to predict; blue has only
     * its low byte set.
     */
    static final int GRAY = 0xFF808080, BLUE = 0xFF0000FF;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** Adds an opaque blue image layer of size by size through the picker's path. */
    void addBlueLayer(int size) throws Exception {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(BLUE);
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        a.layerImagePicked(Uri.fromFile(f));
    }

    /** The layers drawn over a gray 64x64 photo place. */
    Bitmap drawn() {
        Bitmap out = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        out.eraseColor(GRAY);
        a.drawLayers(new Canvas(out), new RectF(0, 0, 64, 64));
        return out;
    }

    @Test
    public void elementComponentAndImageLayersDrawn() throws Exception {
        a.addElementLayer(0);
        // Shifting by 16 takes the red channel, which the element layer must raise above the
        // gray's 0x80.
        assertTrue(((drawn().getPixel(32, 32) >> 16) & 255) > 0x80);
        a.photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        a.photo.eraseColor(0xFFFFFFFF);
        a.addComponentLayer(false);
        assertEquals(0xFFFFFFFF, drawn().getPixel(32, 32));
        // Added third, the 16 by 16 blue image must be what the centre pixel shows.
        addBlueLayer(16);
        assertEquals(3, a.st.layers.size());
        assertEquals("Layer 3/3: Image, normal 100%", a.status.getText().toString());
        assertEquals(BLUE, drawn().getPixel(32, 32));
    }

    @Test
    public void layerSettingsChangeDrawing() throws Exception {
        addBlueLayer(16);
        FieldProject.Layer l = a.st.layers.get(0);
        l.opacity = 50;
        int half = drawn().getPixel(32, 32);
        // At 50% over gray the expected centre is about 0.5*255 + 0.5*128 = 191 (0xBF) blue and
        // 0.5*128 = 64 (0x40) red, hence the bounds 0xB0 and 0x50.
        assertTrue(Integer.toHexString(half), (half & 255) > 0xB0 && ((half >> 16) & 255) < 0x50);
        l.blend = "multiply";
        // Multiplying gray by blue leaves red at 128 * 0 / 255 = 0, checked within 4.
        assertEquals(0, (drawn().getPixel(32, 32) >> 16) & 255, 4);
        // The first layerAction(0) is expected to stop the layer drawing and the second to bring
        // it back.
        a.layerAction(0);
        assertEquals(GRAY, drawn().getPixel(32, 32));
        a.layerAction(0);
        l.blend = "normal";
        l.opacity = 100;
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFFF0000);
        MaterialLibrary.Item coat = MaterialLibrary.add(a, red, "Red");
        l.materialId = coat.id;
        // With the red material set on the blue layer, the centre is expected to be opaque black;
        // once the material is deleted, the layer draws plain blue again.
        assertEquals(0xFF000000, drawn().getPixel(32, 32));
        a.deleteMaterial(coat);
        assertEquals(BLUE, drawn().getPixel(32, 32));
    }

    @Test
    public void movedLayerFollowsFingerInBorderFrame() throws Exception {
        a.photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        a.st.frameMode = "border";
        a.st.borderPct = 25;
        addBlueLayer(16);
        a.layerDrag(0.1f, 0.2f);
        FieldProject.Layer l = a.st.layers.get(0);
        // The drag is given in fractions of the composite, while offsets are fractions of the
        // place; with a 25% border these sizes differ, so pixel distances are compared.
        assertEquals(0.1f * a.composite().getWidth(), l.offsetX * a.place().width(), 0.01f);
        assertEquals(0.2f * a.composite().getHeight(), l.offsetY * a.place().height(), 0.01f);
    }

    @Test
    public void layerSavedAndRestored() throws Exception {
        a.addElementLayer(3);
        FieldProject.Layer l = a.st.layers.get(0);
        l.offsetX = 0.2f;
        l.rotation = 30;
        l.blend = "overlay";
        l.hue = 90;
        Bitmap before = drawn();
        a.st = FieldProject.fromJson(FieldProject.toJson(a.st));
        assertEquals("Cobalt block", a.st.layers.get(0).name);
        // The redrawn bitmap must match pixel for pixel, so the round trip has to keep offset,
        // rotation, blend and hue.
        assertTrue(before.sameAs(drawn()));
    }

    @Test
    public void layerBrushErasesAtBrushedPlaceOnly() throws Exception {
        addBlueLayer(100);
        a.layerBrushDialog();
        LayerBrushView v = a.layerBrush;
        v.setRadiusDp(5);
        v.layout(0, 0, 100, 100);
        long t = SystemClock.uptimeMillis();
        // Down and up at one point make a single dab of 5 dp radius at (70, 70), in a view laid
        // out at the bitmap's own size.
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 70, 70, 0));
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 70, 70, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FieldProject.Layer l = a.st.layers.get(0);
        Bitmap b = FieldProject.decodeBitmap(l.sourcePng);
        // Alpha 0 at the touched point, while (0, 0) and (5, 5) stay blue, shows that only the
        // brushed place was erased.
        assertEquals(0, b.getPixel(70, 70) >>> 24);
        assertEquals(BLUE, b.getPixel(0, 0));
        assertEquals(BLUE, b.getPixel(5, 5));
        assertNotEquals("", l.originalPng);
        Bitmap wide = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        wide.eraseColor(BLUE);
        v.layout(0, 0, 100, 100);
        v.setLayers(wide, wide.copy(Bitmap.Config.ARGB_8888, true));
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 70, 70, 0));
        // The 100x50 bitmap in a 100x100 view is expected to sit 25 px down, so the touch at y 70
        // clears image row 45 while row 35 stays blue.
        assertEquals(0, v.getWorking().getPixel(70, 45) >>> 24);
        assertEquals(BLUE, v.getWorking().getPixel(70, 35));
    }
}
