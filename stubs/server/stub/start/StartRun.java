// Runs the launcher activity in Robolectric for AppStart (not a test): each screen the app reaches
// is printed and saved as a PNG under target/start/.
package stub.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.obmemex.qkcar.activity.BeforeLoginActivity;
import com.obmemex.qkcar.activity.QkApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stub.scooter.Scooter;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void launch() throws Exception {
        Class<? extends Activity> launcher = BeforeLoginActivity.class;
        if ("scooter".equals(System.getProperty("qkcar.start"))) {
            // the scooter's own launcher entry, with the scooter in range of the phone
            launcher = QkApp.class;
            Session.hostServices();
            Scooter.install();
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), launcher);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        for (int n = 1; screen != null; n++) {
            save(screen, n);
            screen = next(screen);
        }
    }

    /** The screen the app opens next by itself, or null when it waits for the user (ten seconds). */
    private static Activity next(Activity from) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                return Robolectric.buildActivity(type, intent).setup().get();
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void save(Activity screen, int n) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start", n + "-" + screen.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + n + ": " + screen.getClass().getName() + " -> " + file);
    }
}
