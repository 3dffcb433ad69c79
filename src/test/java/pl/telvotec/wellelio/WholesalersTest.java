/*
 * Checks the wholesaler screens against the sample data. These are the map with its overlays and
 * balloon, the offline index grouped by city with search, and the details list whose rows dial,
 * mail, browse and navigate. The helpers read a TextView's text by id and take the Wholesaler
 * carried as the "wholesaler" extra of the next started intent. The last test shows a set URL
 * sending the wholesaler button to a web page instead.
 */
package pl.telvotec.wellelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.wellelio.smartbox.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.telvotec.commons.map.BalloonItemizedOverlay;
import pl.telvotec.wellelio.activity.ListSearchActivity;
import pl.telvotec.wellelio.activity.WebViewActivity;
import pl.telvotec.wellelio.activity.WholesalerDetailsActivity;
import pl.telvotec.wellelio.activity.WholesalerIndexActivity;
import pl.telvotec.wellelio.activity.WholesalerMapActivity;
import pl.telvotec.wellelio.data.Wholesaler;

/** Locate wholesalers on the map, in the offline index, and their details. */
@RunWith(RobolectricTestRunner.class)
public class WholesalersTest {

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Wholesaler opened() {
        // The cast of a missing extra gives null, so the id check that follows fails.
        return (Wholesaler) AppHost.nextStarted().getSerializableExtra("wholesaler");
    }

    @Test
    public void mapShowsTheUserTypesMarkersAndOpensDetailsFromTheBalloon() {
        AppHost.setUp(0, 0).wholesalerBtnTapped(null);
        WholesalerMapActivity map = AppHost.start(WholesalerMapActivity.class);
        MapView view = (MapView) map.findViewById(R.id.mapview);
        List<Overlay> overlays = view.getOverlays();

        // The map carries three overlays. The wholesalers come first with three items, a one-item
        // overlay second, and a balloon overlay third.
        assertEquals(3, overlays.size());
        ItemizedOverlay<?> wholesalers = (ItemizedOverlay<?>) overlays.get(0);
        assertEquals(3, wholesalers.size());
        assertEquals(1, ((ItemizedOverlay<?>) overlays.get(1)).size());

        OverlayItem warsaw = wholesalers.getItem(1);
        // onTap finds item 1 by point equality and returns true because the subclass handles that
        // item.
        assertTrue(wholesalers.onTap(warsaw.getPoint(), view));
        // The balloon is the map's first child view; the MapView stub lays every child out at its
        // centre.
        View balloon = view.getChildAt(0);
        assertEquals("Central Heating", text(balloon, R.id.balloon_title));
        assertEquals("Long Street 10", text(balloon, R.id.balloon_subtitle));
        balloon.performClick();
        assertEquals("w-warsaw", opened().getId());

        ((BalloonItemizedOverlay) overlays.get(2)).onTap(new com.google.android.maps.GeoPoint(0, 0), view);
        // Tapping a point with no item in the third overlay hides the open balloon.
        assertEquals(View.GONE, balloon.getVisibility());

        map.onWholesalerSalesBtnTapped(null);
        // The sales button opens o-warsaw, a different wholesaler from the balloon's w-warsaw.
        assertEquals("o-warsaw", opened().getId());
        map.onWholesalerListBtnTapped(null);
        assertEquals(WholesalerIndexActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        map.findViewById(R.id.search_text).performClick();
        Intent search = AppHost.nextStarted();
        // Clicking the search field opens ListSearchActivity for the wholesalers type.
        assertEquals(ListSearchActivity.ListSearchActivityType.TYPE_WHOLESALERS, search.getSerializableExtra("type"));
    }

    @Test
    public void offlineIndexIsSortedByCityWithHeadersAndOpensTheRowsWholesaler() {
        MainActivity home = AppHost.setUp(0, 0);
        // With no active network, the wholesaler button opens the offline index instead of the
        // map.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        home.wholesalerBtnTapped(null);
        WholesalerIndexActivity index = AppHost.start(WholesalerIndexActivity.class);
        ListView list = index.getListView();

        assertEquals(3, list.getCount());
        String[] rows = new String[3];
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row shows its header only when it begins a city, so rows read as "City: title" or
            // as just the title.
            rows[i] = (row.findViewById(R.id.header).getVisibility() == View.VISIBLE ? text(row, R.id.header) + ": " : "")
                    + text(row, R.id.title);
        }
        // Both Krakow rows share one header, and Warsaw starts a new one.
        assertEquals(Arrays.asList("Krakow: Alfa Heat", "Krakow Radiators", "Warsaw: Central Heating"), Arrays.asList(rows));
        SectionIndexer sections = (SectionIndexer) list.getAdapter();
        assertEquals(Arrays.asList("K", "W"), Arrays.asList(sections.getSections()));
        // The sections are city initials, and section 1, W, starts at row 2.
        assertEquals(2, sections.getPositionForSection(1));

        AppHost.tapRow(index, 2);
        assertEquals("w-warsaw", opened().getId());

        ((EditText) index.findViewById(R.id.search_text)).setText("Heat");
        // "Heat" leaves Alfa Heat and Central Heating. The second row still shows a header because
        // it starts a different city.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.header).getVisibility());
        ((EditText) index.findViewById(R.id.search_text)).setText("Radiators");
        // "Radiators" leaves one row, Krakow Radiators, whose id is w-krakow2.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 1);
        AppHost.tapRow(index, 0);
        assertEquals("w-krakow2", opened().getId());
    }

    @Test
    public void detailsShowTheWholesalerAndOpenItsRows() {
        AppHost.setUp(0, 0).wholesalerBtnTapped(null);
        WholesalerMapActivity map = AppHost.start(WholesalerMapActivity.class);
        map.onWholesalerListBtnTapped(null);
        WholesalerIndexActivity index = AppHost.start(WholesalerIndexActivity.class);
        // Row 0 in city order is Alfa Heat, whose details open.
        AppHost.tapRow(index, 0);
        WholesalerDetailsActivity details = AppHost.start(WholesalerDetailsActivity.class);
        ListView list = details.getListView();

        assertEquals("Alfa Heat", text(details.getListView(), R.id.wholesaler_name));
        assertEquals("Main Street 1", text(details.getListView(), R.id.wholesaler_address));

        // Rows 2, 3 and 4 hold the phone, email and web page. The phone row starts a dial rather
        // than a call.
        AppHost.tapRow(list, 2);
        Intent dial = AppHost.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+48123456789", dial.getDataString());
        AppHost.tapRow(list, 3);
        assertEquals("mailto:alfa@example.com", AppHost.nextStarted().getDataString());
        AppHost.tapRow(list, 4);
        assertEquals("http://updates.example/data/web/alfa.html", AppHost.nextStarted().getDataString());

        list.findViewById(R.id.directions_btn).performClick();
        // Directions start navigation to the wholesaler's coordinates, which begin 50.06 for Alfa
        // Heat.
        assertTrue(AppHost.nextStarted().getDataString().startsWith("google.navigation:q=50.06"));
    }

    @Test
    public void wholesalersUrlOpensTheWebPage() {
        AppHost.setUp(1, 0).wholesalerBtnTapped(null);

        // With setUp(1, 0), the wholesaler button opens WebViewActivity.
        assertEquals(WebViewActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }
}
