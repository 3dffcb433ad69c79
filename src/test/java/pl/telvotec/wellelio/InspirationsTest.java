/*
 * Opens the inspirations screen from home and checks which resources each tab's grid shows for a
 * user, and which activity tapping a grid item starts. Tabs are chosen by tag, and a tab's
 * fragment builds its view later, so grid waits for that view before it reads the grid. The last
 * test shows that when the inspirations entry is a web page, the button goes straight to a web
 * view instead of the tabs.
 */
package pl.telvotec.wellelio;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;

import com.wellelio.smartbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.telvotec.wellelio.activity.ImageGalleryActivity;
import pl.telvotec.wellelio.activity.InspirationsActivity;
import pl.telvotec.wellelio.activity.VideoPlayerActivity;
import pl.telvotec.wellelio.activity.WebViewActivity;
import pl.telvotec.wellelio.data.Resource;

/** Inspirations. */
@RunWith(RobolectricTestRunner.class)
public class InspirationsTest {

    /**
     * Switches the tab host to the tag, then waits until that tag's fragment exists and has a
     * view; without the wait, findFragmentByTag can return null or a fragment with no view yet.
     */
    private static GridView grid(InspirationsActivity inspirations, String tab) {
        inspirations.<android.support.v4.app.FragmentTabHost>findViewById(android.R.id.tabhost).setCurrentTabByTag(tab);
        AppHost.waitFor(() -> inspirations.getSupportFragmentManager().findFragmentByTag(tab) != null
                && inspirations.getSupportFragmentManager().findFragmentByTag(tab).getView() != null);
        return (GridView) inspirations.getSupportFragmentManager().findFragmentByTag(tab).getView()
                .findViewById(R.id.gridview);
    }

    @Test
    public void tabsShowTheUserTypesItemsByKindAndOpenThem() {
        // Tapping the button asks for the inspirations screen, and AppHost.start then brings up
        // the InspirationsActivity that the tap asked for.
        AppHost.setUp(0, 0).inspirationBtnTapped(null);
        InspirationsActivity inspirations = AppHost.start(InspirationsActivity.class);

        // The "all" tab holds two items, which matches the one image and one video counted in the
        // other tabs.
        assertEquals(2, grid(inspirations, "all").getCount());
        GridView images = grid(inspirations, "imgs");
        assertEquals(1, images.getCount());
        assertEquals("i-living", ((Resource) images.getAdapter().getItem(0)).getId());
        // Clicking an image opens the gallery with the parent resource "insp" as the serializable
        // extra, not the clicked image itself.
        images.performItemClick(null, 0, 0);
        Intent gallery = AppHost.nextStarted();
        assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("insp", ((Resource) gallery.getSerializableExtra("parent")).getId());

        GridView videos = grid(inspirations, "video");
        assertEquals(1, videos.getCount());
        videos.performItemClick(null, 0, 0);
        assertEquals(VideoPlayerActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void otherUserTypeSeesItsOwnItems() {
        // With user 1 the same tabs hold other items: two images and no videos.
        AppHost.setUp(0, 1).inspirationBtnTapped(null);
        InspirationsActivity inspirations = AppHost.start(InspirationsActivity.class);

        assertEquals(2, grid(inspirations, "imgs").getCount());
        assertEquals(0, grid(inspirations, "video").getCount());
    }

    @Test
    public void inspirationUrlOpensTheWebPage() {
        // setUp(1, 0) selects data whose inspirations entry is a web page, so the tap starts
        // WebViewActivity directly.
        AppHost.setUp(1, 0).inspirationBtnTapped(null);

        assertEquals(WebViewActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }
}
