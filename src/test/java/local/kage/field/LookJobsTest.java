/*
 * Tests looks, materials and signatures on MainActivity under Robolectric. A built-in or imported
 * cube is applied to a small synthetic picture and checked through a.looked, the project's stored
 * cube and the status text. The material test takes the library through save, rename and delete,
 * then checks that add refuses a malformed manifest or one it can't write, leaving the manifest
 * and folder as they were. The signature tests draw onto a plain page and sample the spot that
 * SignatureAssets.rect computes.
 */
package local.kage.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LookJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

    String status() { return a.status.getText().toString(); }

    /** A 40 x 30 picture: a grey frame round a red block. */
    Bitmap picture() {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF808080);
        for (int y = 8; y < 22; y++) for (int x = 10; x < 30; x++) b.setPixel(x, y, 0xFFC03020);
        return b;
    }

    Uri png(String name, Bitmap b) throws Exception {
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return Uri.fromFile(f);
    }

    @Test
    public void builtInLookAppliesWithDnaMatches() {
        a.photo = picture();
        LookCatalog.Lut lut = LookCatalog.load(a).byId("basic-warm");
        a.applyLook(lut);
        assertFalse(a.looked.sameAs(a.photo));
        assertEquals("Warm", a.st.lookName);
        // The project keeps the cube as unwrapped Base64, and decoding it must give back the
        // catalog's cube text.
        assertEquals(LookCatalog.cubeText(a, lut),
                new String(Base64.decode(a.st.lookCubeB64, Base64.NO_WRAP), StandardCharsets.UTF_8));
        // The applied look is expected to head the DNA matches with 0.00.
        assertTrue(status(), status().startsWith("Look: Warm\nDNA matches: Warm 0.00 \u00b7 "));
        // Empty arguments to useLook clear the look, leaving no looked bitmap.
        a.useLook("", "");
        assertNull(a.looked);
    }

    @Test
    public void cubeFileImports() throws Exception {
        a.photo = picture();
        File f = tmp.newFile("invert.cube");
        // Each corner of this size-2 cube maps to its opposite corner, so the cube inverts
        // colours.
        Files.write(f.toPath(), ("LUT_3D_SIZE 2\n1 1 1\n0 1 1\n1 0 1\n0 0 1\n1 1 0\n0 1 0\n1 0 0\n0 0 0\n")
                .getBytes(StandardCharsets.UTF_8));
        a.cubePicked(Uri.fromFile(f));
        assertEquals("invert", a.st.lookName);
        // Inverting the grey frame's 0x80 gives 255 - 128 = 127, which is 0x7F.
        assertEquals(0xFF7F7F7F, a.looked.getPixel(0, 0));
        assertTrue(status(), status().startsWith("Look: invert\nDNA matches: "));
    }

    @Test
    public void materialCropSavesRenamesDeletes() throws Exception {
        a.materialPicked(png("stone.png", picture()));
        // Idling lets the crop dialog appear before its save button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(status(), status().startsWith("Material saved: Material 1 40x30"));
        MaterialLibrary.Item item = MaterialLibrary.load(a).get(0);
        // The padded name checks that rename trims surrounding spaces.
        a.renameMaterial(item, " Stone ");
        assertEquals("Stone", MaterialLibrary.load(a).get(0).name);
        a.deleteMaterial(item);
        assertTrue(MaterialLibrary.load(a).isEmpty());
        File manifest = new File(a.getFilesDir(), "materials/manifest.json");
        String bad = "{\"items\":[{\"id\":\"mat-1\",\"name\":\"Kept\",\"file\":\"mat-1.png\"},7]}";
        Files.write(manifest.toPath(), bad.getBytes(StandardCharsets.UTF_8));
        // The manifest has 7 where an item object should be, so add must fail and leave the file
        // unchanged byte for byte.
        assertNull(MaterialLibrary.add(a, picture(), "New"));
        assertEquals(bad, new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
        // A manifest that can't be written: it links into a missing folder.
        Files.delete(manifest.toPath());
        // A manifest linked into a folder that doesn't exist makes the write fail, and afterwards
        // no PNG may remain in the materials folder.
        Files.createSymbolicLink(manifest.toPath(), new File(tmp.getRoot(), "gone/manifest.json").toPath());
        assertNull(MaterialLibrary.add(a, picture(), "New"));
        assertEquals(0, manifest.getParentFile().list((dir, n) -> n.endsWith(".png")).length);
    }

    @Test
    public void signatureDrawsAtPlacement() {
        a.chooseSignature("mark-flower-head");
        assertEquals("Signature: Flower Head", status());
        Bitmap page = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        a.drawSignature(new android.graphics.Canvas(page), 400, 300);
        SignatureAssets.Manifest m = SignatureAssets.load(a);
        RectF r = SignatureAssets.rect(m, "br", "m", "mark", 64, 64, 400, 300);
        // The page starts fully transparent, so a non-zero pixel at the placement's centre shows
        // the mark was drawn there, while (20, 20) stays untouched.
        assertNotEquals(0, page.getPixel((int) r.centerX(), (int) r.centerY()));
        assertEquals(0, page.getPixel(20, 20));
        a.sigStyle = "BLACK";
        page.eraseColor(0xFFFFFFFF);
        a.drawSignature(new android.graphics.Canvas(page), 400, 300);
        // With the BLACK style on a white page, the blue byte at the mark's centre must drop below
        // 64.
        assertTrue(Integer.toHexString(page.getPixel((int) r.centerX(), (int) r.centerY())),
                (page.getPixel((int) r.centerX(), (int) r.centerY()) & 0xFF) < 64);
    }

    @Test
    public void logoImportsAsSignature() throws Exception {
        a.logoPicked(png("brand.png", picture()));
        assertEquals("Signature: ACME BRAND", status());
        // The signature id is the picked file's name without its .png extension.
        assertEquals("brand", a.sigId);
    }
}
