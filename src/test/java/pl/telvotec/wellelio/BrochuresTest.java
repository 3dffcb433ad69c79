/*
 * Walks the product browser through AppHost from a set-up home screen: the category tree, the
 * product pager, a product's resource list and the screens its resources open. The tests check the
 * intents each tap starts and the HTML a page loads. They also check that a PDF resource is
 * fetched in the background and handed to a viewer as a byte-identical local file.
 */
package pl.telvotec.wellelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelio.smartbox.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.telvotec.wellelio.activity.BrowserListActivity;
import pl.telvotec.wellelio.activity.CalculatorActivity;
import pl.telvotec.wellelio.activity.ImageGalleryActivity;
import pl.telvotec.wellelio.activity.InspirationsActivity;
import pl.telvotec.wellelio.activity.ProductPagerActivity;
import pl.telvotec.wellelio.activity.ResourceBrowserActivity;
import pl.telvotec.wellelio.activity.VideoPlayerActivity;
import pl.telvotec.wellelio.activity.WebViewActivity;
import pl.telvotec.wellelio.fragment.ProductFragment;
import updateserver.UpdateServer;

/** Brochures and manuals. */
@RunWith(RobolectricTestRunner.class)
public class BrochuresTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Home → Panel radiators → Compact. */
    private static ProductPagerActivity openCompact() {
        // Row 0 at both levels leads to Panel radiators and then to the pager whose pages the
        // tests look up as p-compact.
        MainActivity home = AppHost.setUp(0, 0);
        home.browserBtnTapped(null);
        BrowserListActivity root = AppHost.start(BrowserListActivity.class);
        AppHost.tapRow(root, 0);
        BrowserListActivity panel = AppHost.start(BrowserListActivity.class);
        AppHost.tapRow(panel, 0);
        return AppHost.start(ProductPagerActivity.class);
    }

    /** The page of that product in the pager. */
    private static View page(ProductPagerActivity pager, String product) {
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            // Pages are matched by the product id in each fragment's arguments rather than by
            // position, since the pager also holds sibling pages.
            if (product.equals(f.getArguments().getString(ProductFragment.PRODUCT))) {
                return f.getView();
            }
        }
        throw new AssertionError("no page of " + product);
    }

    private static ListView resources(ProductPagerActivity pager) {
        return (ListView) page(pager, "p-compact").findViewById(android.R.id.list);
    }

    @Test
    public void categoryTreeShowsCountsAndOpensTheProductAmongItsSiblings() {
        MainActivity home = AppHost.setUp(0, 0);
        home.browserBtnTapped(null);
        BrowserListActivity root = AppHost.start(BrowserListActivity.class);
        ListView list = root.getListView();

        assertEquals("Panel radiators", text(list.getAdapter().getView(0, null, list), R.id.category_name));
        // The count column gives 2 for Panel radiators and 1 for the second category.
        assertEquals("2", text(list.getAdapter().getView(0, null, list), R.id.category_count));
        assertEquals("1", text(list.getAdapter().getView(1, null, list), R.id.category_count));

        AppHost.tapRow(root, 0);
        BrowserListActivity panel = AppHost.start(BrowserListActivity.class);
        AppHost.tapRow(panel, 1);
        // Row 1 of the panel list is p-ventil; the intent carries that id plus all sibling ids,
        // two here, so the pager can page between them.
        Intent product = AppHost.nextStarted();
        assertEquals("p-ventil", product.getStringExtra(ProductPagerActivity.PRODUCT));
        assertEquals(2, ((String[]) product.getSerializableExtra(ProductPagerActivity.PRODUCTS)).length);
    }

    @Test
    public void productPageShowsBodyCalculatorAndResources() {
        ProductPagerActivity pager = openCompact();

        View compact = page(pager, "p-compact");
        // The body is loaded as data with a base URL, so the last such call holds the page HTML.
        String body = shadowOf((WebView) compact.findViewById(R.id.product_webview))
                .getLastLoadDataWithBaseURL().data;
        assertTrue(body.contains("Panel radiator for every room."));
        View calculator = compact.findViewById(R.id.calculator_button);
        assertEquals(View.VISIBLE, calculator.getVisibility());
        // Seven adapter rows, of which the resource test taps rows 1 to 6.
        assertEquals(7, resources(pager).getCount());

        calculator.performClick();
        assertEquals("p-compact", AppHost.nextStarted().getStringExtra(CalculatorActivity.MODEL));

        // p-ventil hides the calculator button, so the button's visibility depends on the product.
        assertEquals(View.GONE, page(pager, "p-ventil").findViewById(R.id.calculator_button).getVisibility());
    }

    @Test
    public void eachResourceTypeOpensItsScreen() {
        ProductPagerActivity pager = openCompact();
        ListView list = resources(pager);
        // Expected screen for rows 1 to 6 in order; null marks the row that starts a plain
        // ACTION_VIEW on a video URI instead of an activity.
        Class<?>[] screens = {ResourceBrowserActivity.class, ImageGalleryActivity.class, WebViewActivity.class,
                VideoPlayerActivity.class, null, InspirationsActivity.class};

        // Row r is checked against screens[r - 1], so row 4 expects VideoPlayerActivity and row 5
        // the ACTION_VIEW intent.
        for (int row = 1; row <= screens.length; row++) {
            AppHost.tapRow(list, row);
            Intent intent = AppHost.nextStarted();
            if (screens[row - 1] == null) {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals("vnd.youtube:compact01", intent.getDataString());
            } else {
                assertEquals(screens[row - 1].getName(), intent.getComponent().getClassName());
            }
        }

        // Row 1 is a group: its own browser lists further resources, and row 2 there opens a web
        // view.
        AppHost.tapRow(list, 1);
        ResourceBrowserActivity group = AppHost.start(ResourceBrowserActivity.class);
        AppHost.tapRow(group, 2);
        assertEquals(WebViewActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void pdfIsDownloadedAndOfferedToAViewer() throws Exception {
        ProductPagerActivity pager = openCompact();
        AppHost.tapRow(resources(pager), 1);
        ResourceBrowserActivity group = AppHost.start(ResourceBrowserActivity.class);

        AppHost.tapRow(group, 1);

        // The download runs in the background, so the looper is run until an activity start
        // appears.
        AppHost.waitFor(() -> AppHost.peekStarted() != null);
        // The started intent wraps the viewer intent in EXTRA_INTENT, as a chooser does.
        Intent view = AppHost.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().getPath().endsWith(".pdf"));
        assertTrue(java.util.Arrays.equals(
                Files.readAllBytes(new File(UpdateServer.WWW, "data/doc/catalogue.pdf").toPath()),
                Files.readAllBytes(new File(view.getData().getPath()).toPath())));
    }

    @Test
    public void categoryUrlOpensTheWebPage() {
        // On market row 1 the browser button opens the category's URL in a web view rather than
        // the category list.
        MainActivity home = AppHost.setUp(1, 0);

        home.browserBtnTapped(null);

        WebViewActivity web = AppHost.start(WebViewActivity.class);
        assertEquals("http://updates.example/data/web/cn.html",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
