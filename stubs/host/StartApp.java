/*
 * The start command's host (see README): starts the cloud-server stand-in, launches the app's
 * launcher activity under Robolectric the way a device would, carries out what the app asks of
 * the device at start, and writes the main screen to target/screen-main.png and what the screen
 * shows once the start is done to target/screen.png.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lansato.bleadmin.ui.AdminFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import server.CloudServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        CloudServer.start("stubs/server/groups.json");
        Activity top = Host.launch(AdminFragmentActivity.class);
        shot(top, new File("target/screen-main.png"));
        for (Activity next = Host.next(top); next != null; next = Host.next(top)) {
            top = next;
        }
        shadowOf(Looper.getMainLooper()).idle();
        shot(top, new File("target/screen.png"));
    }

    private static void shot(Activity activity, File file) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " screen: " + file.getAbsolutePath());
    }
}
