/*
 * Checks first-run setup: choosing a market and user must save the market data file and the
 * choices and open home. It also checks that failures in loading the market list or the market's
 * data close or keep the selector, with a toast. The error tests point AppHost at a stopped or
 * altered UpdateServer, and the @After hook restores the shared one.
 * marketDataFailureKeepsTheSelector holds the steps common to both data failures, with a hook that
 * runs once the list has loaded.
 */
package pl.telvotec.wellelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.wellelio.smartbox.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.telvotec.wellelio.activity.MarketSelectorActivity;
import pl.telvotec.wellelio.data.DataManager;
import updateserver.UpdateServer;

/** First-run setup, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @After
    public void restoreServer() {
        AppHost.use(AppHost.SERVER);
    }

    @Test
    public void firstRunStoresMarketAndUserAndOpensHome() {
        // setUp(0, 0) ends with market Polska and user Installer, whose id is stored as
        // "installer".
        MainActivity home = AppHost.setUp(0, 0);

        assertFalse(home.isFinishing());
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "data.serial").exists());
        assertEquals("Polska", DataManager.getSelectedMarketName(home));
        assertEquals("Installer", DataManager.getSelectedUserName(home));
        assertEquals("installer", PreferenceManager.getDefaultSharedPreferences(home)
                .getString("wellelio-selected-id", null));
        assertNotNull(home.getDataManager().getProduct("p-compact"));
    }

    @Test
    public void unreachableMarketListClosesTheSelector() throws Exception {
        // A server that is created and stopped at once leaves an address that no longer answers.
        UpdateServer gone = new UpdateServer(UpdateServer.WWW);
        gone.stop();
        AppHost.use(gone);
        // Plain HTTP still answers: the list is taken over TLS alone.
        System.setProperty("http.proxyPort", String.valueOf(AppHost.SERVER.getPort()));
        AppHost.launch();
        MarketSelectorActivity markets = AppHost.start(MarketSelectorActivity.class);

        // With no list, the selector finishes itself and toasts the load error.
        AppHost.waitFor(markets::isFinishing);
        assertEquals(markets.getString(R.string.error_market_load), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableMarketDataKeepsTheSelector() throws Exception {
        UpdateServer server = new UpdateServer(UpdateServer.WWW);
        // The server is stopped only after the list has loaded, so only the market-data request
        // fails.
        marketDataFailureKeepsTheSelector(server, server::stop);
    }

    @Test
    public void emptyMarketDataKeepsTheSelector() throws Exception {
        Path root = AppHost.copyOfSampleData();
        // An empty pl.xml means the data arrives but cannot be used.
        Files.writeString(root.resolve("data/xml/pl.xml"), "");
        marketDataFailureKeepsTheSelector(new UpdateServer(root.toFile()), () -> { });
    }

    private static void marketDataFailureKeepsTheSelector(UpdateServer server, Runnable afterList) {
        AppHost.use(server);
        AppHost.launch();
        MarketSelectorActivity markets = AppHost.start(MarketSelectorActivity.class);
        // Waits for the two markets to load before tapping one.
        AppHost.waitFor(() -> markets.getPreferenceScreen().getPreferenceCount() == 2);
        afterList.run();

        // Row 0 is the market whose data fails, and the home button then tries to apply it.
        AppHost.tapRow(markets, 0);
        markets.onHomeTapped(null);

        // The toast appears only after the failed fetch, so the test waits for it. The market then
        // stays unselected and the selector stays open for another try.
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(markets.getString(R.string.error_market_set), ShadowToast.getTextOfLatestToast());
        assertFalse(DataManager.isMarketSelected(markets));
        assertFalse(markets.isFinishing());
    }
}
