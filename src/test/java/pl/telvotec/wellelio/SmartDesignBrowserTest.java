/*
 * Drives the browser of saved SmartDesign pictures under Robolectric with native graphics, so the
 * JPEGs are real encoded files. browserWith writes one small JPEG per model name into the
 * SmartDesign album on external storage, then has the home screen open the browser. cell builds
 * one grid cell from the adapter. The first test selects both pictures, shares them, ticks a
 * wholesaler on the map and checks the mail that follows. The second opens the pager from a cell
 * and checks which file each share carries after paging.
 */
package pl.telvotec.wellelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.wellelio.smartbox.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import pl.telvotec.wellelio.activity.WholesalerMapForEmail;
import pl.telvotec.wellelio.activity.photo.PhotoFinalActivity;
import pl.telvotec.wellelio.activity.visualization.VisualizationBrowserActivity;
import pl.telvotec.wellelio.activity.visualization.VisualizationImageActivity;

/** The SmartDesign browser over the album's pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartDesignBrowserTest {

    /** Pictures saved earlier by the photo flow, under the names it gives them. */
    private static VisualizationBrowserActivity browserWith(String... models) throws Exception {
        // The home activity returned here is what opens the browser at the end, and the pictures
        // are written before that happens.
        MainActivity home = AppHost.setUp(0, 0);
        File album = new File(Environment.getExternalStorageDirectory(), "SmartDesign");
        // The result of mkdirs is ignored, so an album that already exists is fine.
        album.mkdirs();
        for (String model : models) {
            // Each file takes the name createFilenameForPhoto gives the model at the current time,
            // the same builder the photo flow uses. Try-with-resources closes the stream even when
            // compress throws.
            try (FileOutputStream out = new FileOutputStream(
                    new File(album, PhotoFinalActivity.createFilenameForPhoto(model, new Date())))) {
                // The tests only count and name these files, so a 40 by 30 picture at JPEG quality
                // 90 is enough.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The view argument is null because no real button is tapped.
        home.vbrowserBtnTapped(null);
        return AppHost.start(VisualizationBrowserActivity.class);
    }

    /**
     * Passing null as convertView makes the adapter inflate a new cell on each call, so the test
     * holds its own view for each picture.
     */
    private static View cell(VisualizationBrowserActivity browser, int i) {
        GridView grid = (GridView) browser.findViewById(R.id.gridview);
        return grid.getAdapter().getView(i, null, grid);
    }

    @Test
    public void selectedPicturesAreSharedAndMailedToTheTickedWholesalers() throws Exception {
        VisualizationBrowserActivity browser = browserWith("Compact", "Towel Plus");
        // Two models were written, so the grid holds exactly two cells.
        assertEquals(2, ((GridView) browser.findViewById(R.id.gridview)).getCount());

        // This switches the grid to selection. In the second test this is not pressed, and tapping
        // an image opens the pager instead.
        browser.findViewById(R.id.select_button).performClick();
        View first = cell(browser, 0);
        View second = cell(browser, 1);
        first.findViewById(R.id.image).performClick();
        second.findViewById(R.id.image).performClick();
        // Only the first box is checked here; the share below, carrying two streams, shows that
        // both taps counted.
        assertTrue(((CheckBox) first.findViewById(R.id.checkbox)).isChecked());

        browser.onShareTapped(null);
        // The started intent is a chooser, and the actual send intent rides in its EXTRA_INTENT.
        Intent share = AppHost.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        browser.onNextTapped(null);
        // Next starts the wholesaler map for a result. The map is then built from exactly the
        // intent the browser sent.
        ShadowActivity.IntentForResult pick = shadowOf(browser).getNextStartedActivityForResult();
        WholesalerMapForEmail map = Robolectric.buildActivity(WholesalerMapForEmail.class, pick.intent).setup().get();
        MapView view = (MapView) map.findViewById(R.id.mapview);
        ItemizedOverlay<?> wholesalers = (ItemizedOverlay<?>) view.getOverlays().get(0);
        OverlayItem alfa = wholesalers.getItem(0);
        // The ItemizedOverlay stub matches a tap to an item by GeoPoint equality, so tapping the
        // first item's own point opens its balloon.
        wholesalers.onTap(alfa.getPoint(), view);
        view.getChildAt(0).findViewById(R.id.balloon_title).performClick();
        // Clicking the balloon title ticks the wholesaler, which shows up here as its marker now
        // being built from green_marker.
        assertEquals(R.drawable.green_marker, shadowOf(alfa.getMarker(0)).getCreatedFromResId());
        map.onNextTapped(null);
        assertTrue(map.isFinishing());

        // The map's result is handed back to the browser as the answer to the earlier request,
        // under the same intent.
        shadowOf(browser).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        Intent mail = AppHost.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The recipient is the scheme-specific part of the SENDTO data, meaning the address after
        // the scheme.
        assertEquals("alfa@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("My SmartDesign", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("Models:\n"));
        // The body only has to contain each model on its own line; the order of the models is not
        // checked.
        assertTrue(body.contains("Compact\n") && body.contains("Towel Plus\n"));
    }

    @Test
    public void tappedPictureOpensThePagerThatPagesAndSharesTheShownOne() throws Exception {
        VisualizationBrowserActivity browser = browserWith("Compact", "Towel");
        // The test expects the pager to page through the pictures in the same order that listFiles
        // returns them here.
        File[] files = new File(Environment.getExternalStorageDirectory(), "SmartDesign")
                .listFiles((dir, name) -> name.endsWith(".jpg"));

        // Without selection mode, tapping the first cell's image opens the pager on that picture.
        cell(browser, 0).findViewById(R.id.image).performClick();
        VisualizationImageActivity pager = AppHost.start(VisualizationImageActivity.class);

        pager.onNextTapped(null);
        pager.onShareTapped(null);
        Intent share = AppHost.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // After Next the pager shows the second picture, so the single EXTRA_STREAM Uri ends in
        // the name files[1] has.
        assertEquals(files[1].getName(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        // Prev goes back, and the share that follows names files[0].
        pager.onPrevTapped(null);
        pager.onShareTapped(null);
        share = AppHost.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(files[0].getName(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }
}
