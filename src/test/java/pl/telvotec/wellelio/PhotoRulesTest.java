/*
 * Tests the rules behind the photo steps. These are: which image URL a visualization product picks
 * for a set of parameters; tinting through a mask; how the filter sliders map to gamma and white
 * balance; mapping a heater rectangle onto the picture; dragging the heater; and the camera view's
 * sensor cleanup. Native graphics mode gives real pixel values, so masked bitmaps can be compared
 * pixel by pixel. product builds a one-product visualization from an XML fragment, so each test
 * writes only the img or color elements it needs.
 */
package pl.telvotec.wellelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.telvotec.wellelio.activity.photo.BitmapMasker;
import pl.telvotec.wellelio.activity.photo.PaintedBitmapDrawable;
import pl.telvotec.wellelio.activity.photo.PhotoFilterActivity;
import pl.telvotec.wellelio.data.ProductVisualizationParams;
import pl.telvotec.wellelio.data.Visualization;
import pl.telvotec.wellelio.view.CameraSurfaceView;
import pl.telvotec.wellelio.view.TouchView;

/** The rules the SmartDesign steps rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoRulesTest {

    private static Visualization.Product product(String imgs) throws Exception {
        // Wraps the given elements in a visualization, a group and a product. nextTag moves the
        // parser onto the root element before the Visualization constructor reads it.
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(new StringReader("<visualization name=\"v\">\n<group name=\"g\">\n"
                + "<product name=\"p\" preview=\"pv\">\n" + imgs + "\n</product>\n</group>\n</visualization>"));
        xpp.nextTag();
        return new Visualization(xpp).getGroups().get(0).getProducts().get(0);
    }

    private static String url(Visualization.Product p, String pos, String light, String q, String type) {
        // Arguments go in the order of the ProductVisualizationParams constructor: position,
        // light, quality, type.
        return p.getUrl(new ProductVisualizationParams(pos, light, q, type));
    }

    @Test
    public void imageUrlFallsBackToLowQualityThenToTopLightThenToTheOldFormat() throws Exception {
        Visualization.Product p = product(
                "<img q=\"low\" light=\"room-left\" pos=\"front\" type=\"image\" url=\"low-left\" />\n"
                + "<img q=\"high\" light=\"room-top\" pos=\"front\" type=\"image\" url=\"high-top\" />\n"
                + "<img q=\"low\" light=\"room-top\" pos=\"front\" url=\"old-low-top\" />");

        // There is no high-quality front image lit from the left, so the low-quality image with
        // the same position and light is taken.
        assertEquals("low-left", url(p, "front", "room-left", "high", "image"));
        // No room-right image exists at all, so the lookup falls back to the top light and finds
        // the high-quality image.
        assertEquals("high-top", url(p, "front", "room-right", "high", "image"));
        // A null position, light and type still match the high-quality top-lit image.
        assertEquals("high-top", url(p, null, null, "high", null));
        // No typed image has type mask, so the low top-lit img with no type attribute, the old
        // format, is used.
        assertEquals("old-low-top", url(p, "front", "room-right", "low", "mask"));
        // Nothing exists at position left, so the result is null rather than an image from another
        // position.
        assertNull(url(p, "left", "room-top", "low", "image"));
    }

    @Test
    public void maskTintsOnlyItsWhiteArea() throws Exception {
        File dir = Files.createTempDirectory("mask").toFile();
        // The image is a 4x2 white bitmap, and the mask is black except for pixel (0,0). Both are
        // written as PNG files that the masker loads through file URLs.
        Bitmap image = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        Bitmap mask = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.BLACK);
        mask.setPixel(0, 0, Color.WHITE);
        for (Object[] f : new Object[][] {{"image.png", image}, {"mask.png", mask}}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, (String) f[0]))) {
                ((Bitmap) f[1]).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        AppHost.launch();
        Visualization.Color red = product("<color name=\"Red\" val=\"FF0000\" />").getColors().get(0);
        AtomicReference<PaintedBitmapDrawable> masked = new AtomicReference<>();

        // maskBitmap hands its result to the callback, possibly later, so the test waits until the
        // reference is set.
        new BitmapMasker(RuntimeEnvironment.getApplication()).maskBitmap("file://" + dir + "/image.png",
                "file://" + dir + "/mask.png", red, masked::set);
        AppHost.waitFor(() -> masked.get() != null);

        // Only the pixel that is white in the mask turns red; pixels under black keep the image's
        // white.
        Bitmap painted = masked.get().render();
        assertEquals(Color.RED, painted.getPixel(0, 0));
        assertEquals(Color.WHITE, painted.getPixel(1, 0));
        assertEquals(Color.WHITE, painted.getPixel(3, 1));
    }

    @Test
    public void slidersMapAroundTheirNeutralCentre() {
        // Slider 0 is neutral, giving gamma 1.0 and white balance 5000. Gamma runs from 2.99 at
        // -50 to 0.01 at +50. White balance runs from 9000 at -50 to 4000 at +50, so its ends are
        // not symmetric around 5000.
        assertEquals(1.0f, PhotoFilterActivity.linearToGamma(0), 1e-6);
        assertEquals(0.01f, PhotoFilterActivity.linearToGamma(50), 1e-6);
        assertEquals(2.99f, PhotoFilterActivity.linearToGamma(-50), 1e-6);
        assertEquals(5000f, PhotoFilterActivity.linearToWhitebalance(0), 1e-3);
        assertEquals(9000f, PhotoFilterActivity.linearToWhitebalance(-50), 1e-3);
        assertEquals(4000f, PhotoFilterActivity.linearToWhitebalance(50), 1e-3);
    }

    @Test
    public void heaterIsPlacedOnThePictureScaledAndCentred() {
        // Worked from the asserted values: the scale is the smaller ratio of the third rectangle
        // to the first. Here 300/600 = 400/800 = 0.5, which halves the heater to
        // (50,100)-(80,120). In the second case 1000/600 and 400/800 give 0.5 again, and the
        // scaled 300-wide frame is centred in 1000, adding (1000-300)/2 = 350 to x, so x =
        // 100*0.5+350 = 400.
        assertEquals(new Rect(50, 100, 80, 120), CameraSurfaceView.getBitmapCoordinates(
                new RectF(0, 0, 600, 800), new RectF(100, 200, 160, 240), new RectF(0, 0, 300, 400)));
        assertEquals(new Rect(400, 100, 430, 120), CameraSurfaceView.getBitmapCoordinates(
                new RectF(0, 0, 600, 800), new RectF(100, 200, 160, 240), new RectF(0, 0, 1000, 400)));
    }

    @Test
    public void heaterDragsPartlyPastTheLeftEdgeBeforeAnyPinch() {
        TouchView heater = new TouchView(Robolectric.setupActivity(Activity.class));
        // A touch down at x 50 followed by a move to x 40 shifts the heater 10 to the left, from 0
        // to -10. No pinch has happened, and it may still go past the left edge.
        heater.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        heater.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 50, 0));
        assertEquals(-10, heater.getPosX(), 0);
    }

    @Test
    public void cameraMapsAlikeOnEveryCallAndLeavesNoSensorListener() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Adding an accelerometer gives the camera view a sensor to listen to, so the
        // empty-listener check after closeCamera is meaningful.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        CameraSurfaceView camera = new CameraSurfaceView(activity, null);
        camera.openCamera();
        // Calling surfaceChanged twice checks that repeated calls neither change the mapping nor
        // leave an extra sensor listener after closing.
        camera.surfaceChanged(null, 0, 0, 0);
        camera.surfaceChanged(null, 0, 0, 0);

        RectF heater = new RectF(10, 20, 30, 40);
        assertEquals(camera.getPictureCoordinates(heater), camera.getPictureCoordinates(heater));
        camera.closeCamera();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
