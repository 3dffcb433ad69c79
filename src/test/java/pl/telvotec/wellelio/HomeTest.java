/*
 * Drives the home screen under Robolectric to check the logo, the advert web view and the sliding
 * panel that holds it. The panel's slide only advances as frames are drawn, so expand alternates
 * looper idling with drawing the decor view. One test follows a first launch, a relaunch that
 * opens the panel by hand, and a change of the advert page. The other sets up a user whose advert
 * panel is hidden.
 */
package pl.telvotec.wellelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.wellelio.smartbox.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.telvotec.wellelio.data.DataManager;
import pl.telvotec.wellelio.view.AdView;

/** Home screen and advert panel. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static final String AD = "http://updates.example/data/ad/installer.html?market=pl&user=installer";

    private static SlidingUpPanelLayout panel(MainActivity home) {
        return (SlidingUpPanelLayout) home.findViewById(R.id.sliding_panel);
    }

    /** Opens the panel; its slide advances as frames are drawn. */
    private static void expand(MainActivity home) {
        panel(home).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        // A 1x1 bitmap is enough here: the draw calls only need a target canvas, not visible
        // output.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Runs at most 100 rounds of 20 ms, about two seconds of looper time, and stops early once
        // the panel reports EXPANDED; if it never does, the caller's assertions fail.
        for (int i = 0; i < 100 && panel(home).getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            home.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void advertOpensOnFirstLaunchAndReloadsOnlyWhenItsPageChanged() {
        MainActivity home = AppHost.setUp(0, 0);
        AdView ad = (AdView) home.findViewById(R.id.main_web_view);
        // Advances the main looper two seconds so work posted by the home screen runs before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(R.drawable.logo, shadowOf(((ImageView) home.findViewById(R.id.main_logo))
                .getDrawable()).getCreatedFromResId());
        assertEquals(AD, ad.getUrl());
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel(home).getPanelState());
        assertFalse(ad.needsRefresh());

        // On a second launch the panel stays collapsed and the advert is not loaded until the
        // panel is opened, so getUrl is still null.
        MainActivity again = AppHost.launch();
        AdView ad2 = (AdView) again.findViewById(R.id.main_web_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ad2.getUrl());
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel(again).getPanelState());

        expand(again);
        assertEquals(AD, ad2.getUrl());
        assertFalse(ad2.needsRefresh());

        // Storing a new initial URL for the first user makes the advert that is already loaded
        // report that it needs a refresh.
        DataManager.setInitialUrlForUser(again, again.getDataManager().getUsers().get(0));
        assertTrue(ad2.needsRefresh());
    }

    @Test
    public void userWithoutAdvertHasNoPanel() {
        // setUp(0, 1) gives a user with no advert, so the whole advert layout is GONE and the web
        // view never loads a page.
        MainActivity home = AppHost.setUp(0, 1);

        assertEquals(View.GONE, home.findViewById(R.id.main_adview_layout).getVisibility());
        assertNull(((AdView) home.findViewById(R.id.main_web_view)).getUrl());
    }
}
