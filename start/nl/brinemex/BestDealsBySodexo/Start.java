/*
 * Opens the app as the launcher would and saves a picture of the first real screen. The package's
 * launch intent is built into an activity, and if that activity starts another, the second one is
 * built too and used instead. After one second of main-looper time, the decor view is drawn into a
 * bitmap and written as a PNG. NATIVE graphics mode makes the drawing real, and the qualifiers set
 * the size: 360×640 dp at xhdpi, 2 px per dp, gives a 720×1280 bitmap.
 */
package nl.brinemex.BestDealsBySodexo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: Robolectric (the host here) opens the app as the launcher does, follows
 * the activity that it starts, and writes what shows to target/start.png. The stub webservice
 * runs beside it. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = _launch(intent);

        // Only one hop is followed; an activity that the second one starts is not built.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) activity = _launch(next);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("started " + activity.getClass().getSimpleName() + ", screen written to target/start.png");
    }

    @SuppressWarnings("unchecked")
    private Activity _launch(Intent intent) throws Exception {
        // The intent must name its component; the class is loaded by that name and run through
        // setup(), which means create, start and resume.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
