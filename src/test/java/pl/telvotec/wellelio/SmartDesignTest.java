/*
 * Walks the SmartDesign photo flow screen by screen under Robolectric, with the PictureCamera
 * shadow and native graphics. Each step starts the activity that the previous screen's Next asked
 * for and asserts what was passed on. The main test picks the first product and colour, an
 * orientation and a light, places the heater and sets the filters. It then checks that the final
 * step writes one JPEG with the heater merged in, and exercises sharing, mailing and the done
 * screen's buttons. The other tests cover the hint screen, skipping colours for a product without
 * them, the three-colour pager in landscape, and the web page opened instead of the flow.
 */
package pl.telvotec.wellelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.Surface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.CheckBox;
import android.widget.TextView;

import com.wellelio.smartbox.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;

import pl.telvotec.wellelio.activity.WebViewActivity;
import pl.telvotec.wellelio.activity.WholesalerMapForEmail;
import pl.telvotec.wellelio.activity.photo.PaintedBitmapDrawable;
import pl.telvotec.wellelio.activity.photo.PhotoActivity;
import pl.telvotec.wellelio.activity.photo.PhotoCategoryActivity;
import pl.telvotec.wellelio.activity.photo.PhotoColorActivity;
import pl.telvotec.wellelio.activity.photo.PhotoDoneActivity;
import pl.telvotec.wellelio.activity.photo.PhotoFilterActivity;
import pl.telvotec.wellelio.activity.photo.PhotoFinalActivity;
import pl.telvotec.wellelio.activity.photo.PhotoHintActivity;
import pl.telvotec.wellelio.activity.photo.PhotoLightActivity;
import pl.telvotec.wellelio.activity.photo.PhotoOrientationActivity;
import pl.telvotec.wellelio.activity.photo.PhotoSelectorActivity;
import pl.telvotec.wellelio.activity.photo.PhotoTitleScreenActivity;
import pl.telvotec.wellelio.activity.visualization.VisualizationBrowserActivity;
import pl.telvotec.wellelio.view.TouchView;

/** The SmartDesign photo flow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartDesignTest {

    @Test
    public void photoFlowSavesTheMergedPicture() throws Exception {
        // With setUp(0, 0) this button starts the local flow. The last test shows setUp(1, 0)
        // sending the same button to WebViewActivity.
        AppHost.setUp(0, 0).visualizationsBtnTapped(null);
        PhotoTitleScreenActivity title = AppHost.start(PhotoTitleScreenActivity.class);
        ((CheckBox) title.findViewById(R.id.show_hints)).setChecked(false);
        // Hints were switched off just before this, so Next goes straight to the category screen
        // instead of PhotoHintActivity as in the second test.
        title.onNextTapped(null);

        PhotoCategoryActivity groups = AppHost.start(PhotoCategoryActivity.class);
        groups.onNextTapped(null);
        PhotoSelectorActivity selector = AppHost.start(PhotoSelectorActivity.class);
        // The selector starts on Compact, and that name later begins the saved file's name.
        assertEquals("Compact", ((TextView) selector.findViewById(R.id.label)).getText().toString());
        selector.onNextTapped(null);

        PhotoColorActivity colors = AppHost.start(PhotoColorActivity.class);
        colors.nextColor(null);
        colors.onNextTapped(null);

        PhotoOrientationActivity orientation = AppHost.start(PhotoOrientationActivity.class);
        // The front orientation is found by its tag inside views_parent.
        orientation.orientationClicked(orientation.findViewById(R.id.views_parent).findViewWithTag("front"));
        orientation.onNextTapped(null);

        PhotoLightActivity light = AppHost.start(PhotoLightActivity.class);
        light.lightClicked(light.findViewById(R.id.image_view_top));
        light.onNextTapped(null);

        PhotoActivity photo = AppHost.start(PhotoActivity.class);
        TouchView heater = (TouchView) photo.findViewById(R.id.touch_view);
        // Next is tapped only after the touch view's icon has become a PaintedBitmapDrawable, so
        // the heater is in place before leaving the photo step.
        AppHost.waitFor(() -> heater.getIcon() instanceof PaintedBitmapDrawable);
        photo.onNextTapped(null);

        PhotoFilterActivity brightness = AppHost.start(PhotoFilterActivity.class);
        assertEquals("Brightness", ((TextView) brightness.findViewById(R.id.filter_name)).getText().toString());
        AppHost.waitFor(() -> ((TouchView) brightness.findViewById(R.id.heater)).getIcon() != null);
        ((SeekBar) brightness.findViewById(R.id.seek_bar)).setProgress(70);
        // The bar was set to progress 70, which the assertions below expect to arrive as a
        // brightness of 20. White balance is left untouched and arrives as 0.
        brightness.onNextTapped(null);

        PhotoFilterActivity whiteBalance = AppHost.start(PhotoFilterActivity.class);
        assertEquals("White balance", ((TextView) whiteBalance.findViewById(R.id.filter_name)).getText().toString());
        AppHost.waitFor(() -> ((TouchView) whiteBalance.findViewById(R.id.heater)).getIcon() != null);
        whiteBalance.onNextTapped(null);
        // The filter values are read from the intent the last filter screen started, before
        // PhotoFinalActivity is built from it.
        Bundle filters = AppHost.peekStarted().getBundleExtra(PhotoFinalActivity.EXTRA_PHOTO_FILTER_VALUES);
        assertEquals(20f, filters.getFloat(PhotoFilterActivity.PARAM_BRIGHTNESS), 0);
        assertEquals(0f, filters.getFloat(PhotoFilterActivity.PARAM_WHITEBALANCE), 0);

        PhotoFinalActivity last = AppHost.start(PhotoFinalActivity.class);
        TouchView merged = (TouchView) last.findViewById(R.id.heater);
        Drawable placeholder = merged.getIcon();
        // The final screen first shows a placeholder. The wait compares identity with that first
        // icon until the merged picture replaces it.
        AppHost.waitFor(() -> merged.getIcon() != placeholder);
        last.onNextTapped(null);
        // The album is read only after Next has led to a started activity.
        AppHost.waitFor(() -> AppHost.peekStarted() != null);

        AppHost.start(MainActivity.class);
        PhotoDoneActivity done = AppHost.start(PhotoDoneActivity.class);
        File album = new File(Environment.getExternalStorageDirectory(), "SmartDesign");
        File[] saved = album.listFiles();
        assertEquals(1, saved.length);
        // Exactly one file is expected, named from the chosen product followed by a space.
        assertTrue(saved[0].getName().startsWith("Compact "));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile only reads the header, which is enough to learn the
        // MIME type without decoding pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), size);
        assertEquals("image/jpeg", size.outMimeType);
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        int heaterPixels = 0;
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                // This counts pixels whose red channel lies more than 40 away from the red of
                // Color.GRAY.
                heaterPixels += Math.abs(Color.red(picture.getPixel(x, y)) - Color.red(Color.GRAY)) > 40 ? 1 : 0;
            }
        }
        // More than 100 such pixels is taken as evidence that the heater was merged into the
        // picture.
        assertTrue(heaterPixels > 100);

        assertNotNull(((ImageView) done.findViewById(R.id.photo)).getDrawable());

        done.onShareTapped(null);
        Intent share = AppHost.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // From the done screen the share is a single ACTION_SEND, whose stream names the saved
        // file.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(saved[0].getName(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        done.onNextTapped(null);
        ShadowActivity.IntentForResult map = shadowOf(done).getNextStartedActivityForResult();
        assertEquals(WholesalerMapForEmail.class.getName(), map.intent.getComponent().getClassName());
        // The test answers the map request directly with an email array instead of driving
        // WholesalerMapForEmail.
        shadowOf(done).receiveResult(map.intent, Activity.RESULT_OK,
                new Intent().putExtra("email", new String[] {"alfa@example.com"}));
        Intent mail = AppHost.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("alfa@example.com", mail.getData().getSchemeSpecificPart());
        // With one model the body is exactly the heading plus that model, each line ending in a
        // newline.
        assertEquals("Models:\nCompact\n", mail.getStringExtra(Intent.EXTRA_TEXT));
        done.onSelectMoreTapped(null);
        // "Select more" leads to the browser of saved pictures.
        assertEquals(VisualizationBrowserActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        done.onBackTapped(null);
        // Back restarts the flow at the title screen.
        assertEquals(PhotoTitleScreenActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void hintsComeFirstWhenOnAndProductsWithoutColoursSkipTheColourStep() {
        AppHost.setUp(0, 0).visualizationsBtnTapped(null);
        PhotoTitleScreenActivity title = AppHost.start(PhotoTitleScreenActivity.class);
        // The hints box starts checked.
        assertTrue(((CheckBox) title.findViewById(R.id.show_hints)).isChecked());
        title.onNextTapped(null);

        PhotoHintActivity hint = AppHost.start(PhotoHintActivity.class);
        // The hint text is loaded into the WebView as data with a base URL, and the shadow keeps
        // the last such load.
        assertTrue(shadowOf((WebView) hint.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data
                .contains("Choose the groups"));
        assertEquals("Next", ((TextView) hint.findViewById(R.id.next_btn)).getText().toString());
        hint.onNextTapped(null);

        PhotoCategoryActivity groups = AppHost.start(PhotoCategoryActivity.class);
        groups.onNextTapped(null);
        PhotoSelectorActivity selector = AppHost.start(PhotoSelectorActivity.class);
        selector.nextProduct(null);
        // One step forward from Compact reaches Ventil, a product with no colours.
        assertEquals("Ventil", ((TextView) selector.findViewById(R.id.label)).getText().toString());
        selector.onNextTapped(null);

        Intent orientation = AppHost.nextStarted();
        assertEquals(PhotoOrientationActivity.class.getName(), orientation.getComponent().getClassName());
        // The colour step is skipped and colorIndex arrives as -1. Because getIntExtra defaults to
        // 0, a missing extra would fail this check.
        assertEquals(-1, orientation.getIntExtra("colorIndex", 0));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeAtTheNaturalRotationShowsThreeColoursAtOnce() {
        // The land qualifier combined with ROTATION_0 makes landscape the display's natural
        // orientation.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        AppHost.setUp(0, 0).visualizationsBtnTapped(null);
        PhotoTitleScreenActivity title = AppHost.start(PhotoTitleScreenActivity.class);
        ((CheckBox) title.findViewById(R.id.show_hints)).setChecked(false);
        title.onNextTapped(null);
        AppHost.start(PhotoCategoryActivity.class).onNextTapped(null);
        AppHost.start(PhotoSelectorActivity.class).onNextTapped(null);

        PhotoColorActivity colors = AppHost.start(PhotoColorActivity.class);
        // A page width of one third fits three colour pages on screen at once. The delta of 1e-6
        // absorbs float rounding.
        assertEquals(1 / 3f, ((ViewPager) colors.findViewById(R.id.pager_color)).getAdapter().getPageWidth(0), 1e-6);
    }

    @Test
    public void smartDesignUrlOpensTheWebPage() {
        AppHost.setUp(1, 0).visualizationsBtnTapped(null);

        // With setUp(1, 0), the SmartDesign button opens WebViewActivity instead of the title
        // screen.
        assertEquals(WebViewActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }
}
