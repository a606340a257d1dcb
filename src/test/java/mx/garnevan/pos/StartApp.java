package mx.garnevan.pos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): does the host's part (AppFlow). It launches the manifest's launcher activity
 * under Robolectric, follows each activity that the app starts, and writes a PNG of the screen it
 * ends on to target/start.png. A person's taps and typing can be given in -Dsteps, comma-separated:
 * type:VIEW_ID=TEXT, pick:VIEW_ID=POSITION (a spinner), tap:VIEW_ID, restart (start the app again from its launcher, same data).
 * Run only by the start command: surefire skips it unless -Dtest names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestServer.start(false);
        Activity current = AppFlow.start();
        String steps = System.getProperty("steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            if (step.equals("restart")) {
                current = AppFlow.start();
            } else if (step.startsWith("type:")) {
                String[] idText = step.substring(5).split("=", 2);
                AppFlow.type(current, idText[0], idText[1]);
            } else if (step.startsWith("pick:")) {
                String[] idPosition = step.substring(5).split("=", 2);
                AppFlow.pick(current, idPosition[0], Integer.parseInt(idPosition[1]));
            } else if (step.startsWith("tap:")) {
                current = AppFlow.tap(current, step.substring(4));
            }
            System.out.println("StartApp: " + step + " -> " + current.getClass().getSimpleName());
        }
        System.out.println("StartApp: ends on " + current.getClass().getName());
        screenshot(current, new File("target/start.png"));
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: screen written to " + file.getPath());
    }
}
