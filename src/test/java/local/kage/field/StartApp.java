/*
 * Builds MainActivity through its full Robolectric lifecycle, optionally answers its photo request
 * with a file URI, then drains the main looper so posted work settles. The screenshot and the text
 * dump both read that settled view tree, so drawing must come after the idle step.
 */
package local.kage.field;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Start runner, not a test: starts the real MainActivity under Robolectric, answers its photo
 * picker with -Dphoto=FILE when given, saves the window as -Dshot=PNG (default target/start.png)
 * and prints the visible texts. Run: mvn -q -B test -Dtest=StartApp [-Dphoto=...] [-Dshot=...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String photo = System.getProperty("photo", "");
        if (!photo.isEmpty()) {
            // Calling pick first is what queues a started-for-result intent; without it
            // getNextStartedActivityForResult has nothing to return.
            a.pick(MainActivity.REQ_PHOTO, "image/*");
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(photo))));
        }
        // Runs queued main-thread tasks, so layout and any work triggered by the delivered result
        // finish before measuring and drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        // Size comes from the laid-out decor view; a zero width or height makes createBitmap
        // throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File(System.getProperty("shot", "target/start.png"));
        // The parent directory of the target must already exist, or FileOutputStream throws.
        try (FileOutputStream os = new FileOutputStream(out)) { shot.compress(Bitmap.CompressFormat.PNG, 100, os); }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        print(root);
    }

    /**
     * Pre-order, depth-first walk; isShown is false when this view or any ancestor is not visible,
     * so whole hidden subtrees are skipped and empty texts are not printed.
     */
    static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
