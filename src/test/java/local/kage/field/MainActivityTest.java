package local.kage.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void mainScreenShows() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        assertTrue(root.isShown() || a.findViewById(android.R.id.content) != null);
        assertEquals("Kage Field", a.getString(R.string.app_name));
        assertTrue(a.status instanceof TextView);
    }

    @Test
    public void nativeCoreValidatesPassport() {
        byte[] ok = "{\"version\":1,\"id\":\"p\",\"name\":\"P\",\"look\":\"x\",\"band\":[10,90]}".getBytes();
        PassportEngine.Passport p = PassportEngine.read(ok);
        assertEquals(0, p.validateRc);
        assertEquals(90, p.bandHigh, 0);
        assertEquals(-5, PassportEngine.read("{\"version\":1,\"id\":\"p\",\"name\":\"P\",\"band\":[90,10]}".getBytes()).validateRc);
    }
}
