/*
 * Launches the app, then keeps building each activity the current one asks to start, stopping when
 * none is pending. It lets pending work settle and prints the class of the last activity. It then
 * draws that activity's decor view into a bitmap of the view's size and writes it as a PNG to
 * target/screen.png.
 */
package pl.telvotec.wellelio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): launches the app with the update-server stand-in, follows the screens
 * it opens, prints the one showing and writes its picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = AppHost.launch();
        Intent next;
        while ((next = AppHost.nextStarted()) != null) {
            // The requested class is loaded by name, and asSubclass throws if it is not an
            // Activity.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        AppHost.settle();
        System.out.println("Showing: " + activity.getClass().getName());

        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view's width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
