/*
 * Drives the settings screen: the market and user choices, an immediate update, and the
 * offline-data option that downloads resource files to a cache and serves them afterwards. A
 * running download is tracked in the shared preference settings_offline_data_downloading, which
 * the helpers poll. Progress and retry rows appear or vanish depending on that flag and on failed
 * files. Some tests swap in a server with altered content, so the @After hook puts the shared
 * server back before the next test.
 */
package pl.telvotec.wellelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.wellelio.smartbox.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.telvotec.wellelio.activity.MarketSelectorActivity;
import pl.telvotec.wellelio.activity.ProductPagerActivity;
import pl.telvotec.wellelio.activity.SettingsActivity;
import pl.telvotec.wellelio.activity.UserSelectorActivity;
import pl.telvotec.wellelio.data.DataManager;
import pl.telvotec.wellelio.data.ResourceManager;
import roboguice.RoboGuice;
import updateserver.UpdateServer;

/** Settings, and the offline content they download. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void restoreServer() {
        AppHost.use(AppHost.SERVER);
    }

    private static SettingsActivity open() {
        MainActivity home = AppHost.setUp(0, 0);
        home.onSettingsTapped(null);
        return AppHost.start(SettingsActivity.class);
    }

    private static boolean downloading(SettingsActivity settings) {
        // True while an offline download runs; the value is false if the key was never written.
        return PreferenceManager.getDefaultSharedPreferences(settings)
                .getBoolean("settings_offline_data_downloading", false);
    }

    /** Ticks offline data and confirms; the download starts. */
    private static void turnOnOfflineData(SettingsActivity settings) {
        // rowOf finds the preference's list row by key. Tapping the row opens a confirmation
        // dialog instead of ticking the option at once. The positive button confirms, and the
        // helper returns only once the downloading flag is set.
        AppHost.tapRow(settings, AppHost.rowOf(settings, "settings_offline_data"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> downloading(settings));
    }

    @Test
    public void showsTheChoicesAndReturnsToSettingsAfterChoosingAgain() {
        SettingsActivity settings = open();
        assertEquals("Polska", settings.findPreference("settings_select_market").getSummary());
        assertEquals("Installer", settings.findPreference("settings_select_user").getSummary());

        AppHost.tapRow(settings, AppHost.rowOf(settings, "settings_select_market"));
        MarketSelectorActivity markets = AppHost.start(MarketSelectorActivity.class);
        // The market list loads asynchronously; two markets are expected.
        AppHost.waitFor(() -> markets.getPreferenceScreen().getPreferenceCount() == 2);
        assertTrue(markets.findViewById(R.id.main_home_btn).isEnabled());
        // Row 1 is the second market, China, as asserted below; home then moves on to user
        // selection.
        AppHost.tapRow(markets, 1);
        markets.onHomeTapped(null);
        // Waits until the next activity has been requested before starting it.
        AppHost.waitFor(() -> AppHost.peekStarted() != null);
        UserSelectorActivity users = AppHost.start(UserSelectorActivity.class);
        // Row 0 picks the user stored under the id "dealer".
        AppHost.tapRow(users, 0);
        users.onHomeTapped(null);

        // Because the choices were entered from settings, finishing them returns to
        // SettingsActivity, not to home.
        Intent back = AppHost.nextStarted();
        assertEquals(SettingsActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("China", DataManager.getSelectedMarketName(settings));
        assertEquals("dealer", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString("wellelio-selected-id", null));

        settings.onHomeTapped(null);
        assertEquals(MainActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void updateNowDownloadsTheMarketAgain() {
        SettingsActivity settings = open();
        File data = new File(settings.getFilesDir(), "data.serial");
        // Deleting data.serial first makes its reappearance the sign that the market was
        // downloaded again.
        data.delete();

        AppHost.tapButton(settings, "settings_update_now");

        AppHost.waitFor(data::exists);
    }

    @Test
    public void offlineDataDownloadsEveryResourceFileAfterConfirming() {
        SettingsActivity settings = open();

        turnOnOfflineData(settings);
        // The download counts as done only when the flag is cleared and the progress row has been
        // removed.
        AppHost.waitFor(() -> !downloading(settings)
                && AppHost.rowOf(settings, "settings_offline_data_progress") == -1);

        // The cache ends up with eight files for the sample data.
        assertEquals(8, ResourceManager.getCacheDir(settings).list().length);
        assertTrue(((CheckBoxPreference) settings.findPreference("settings_offline_data")).isChecked());
        assertEquals(-1, AppHost.rowOf(settings, "settings_offline_data_retry"));

        // Tapping the ticked option again unticks it.
        AppHost.tapRow(settings, AppHost.rowOf(settings, "settings_offline_data"));
        assertFalse(((CheckBoxPreference) settings.findPreference("settings_offline_data")).isChecked());
    }

    /** The offline copies are what images and product pages use. */
    @Test
    public void offlineCopiesServeImagesAndProductPages() throws Exception {
        SettingsActivity settings = open();
        turnOnOfflineData(settings);
        AppHost.waitFor(() -> !downloading(settings)
                && AppHost.rowOf(settings, "settings_offline_data_progress") == -1);
        ResourceManager resources = RoboGuice.getInjector(settings.getApplication()).getInstance(ResourceManager.class);

        // After the download, getBestPath maps the remote image URL to the offline content
        // provider, and the bytes read through it must equal the file the server serves.
        String photo = resources.getBestPath("http://updates.example/data/img/photo1.png");
        assertTrue(photo.startsWith("content://com.wellelio.smartbox.offline/"));
        try (InputStream in = settings.getContentResolver().openInputStream(Uri.parse(photo))) {
            assertArrayEquals(Files.readAllBytes(new File(UpdateServer.WWW, "data/img/photo1.png").toPath()),
                    in.readAllBytes());
        }

        // Product pages put the local file paths of cached images into the HTML they load.
        ProductPagerActivity.launch(settings, "p-compact", true);
        ProductPagerActivity pager = AppHost.start(ProductPagerActivity.class);
        WebView page = (WebView) pager.findViewById(R.id.product_webview);
        String local = resources.getLocalFileLocation("http://updates.example/data/img/compact.png").getAbsolutePath();
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("file://" + local));
    }

    @Test
    public void failedFileShowsRetryRow() throws Exception {
        SettingsActivity settings = open();
        // A copy of the sample data with photo2.png removed makes one file fail to download.
        Path root = AppHost.copyOfSampleData();
        Files.delete(root.resolve("data/img/photo2.png"));
        AppHost.use(new UpdateServer(root.toFile()));

        turnOnOfflineData(settings);

        // A failure shows the retry row and removes the progress row.
        AppHost.waitFor(() -> AppHost.rowOf(settings, "settings_offline_data_retry") >= 0);
        assertEquals(-1, AppHost.rowOf(settings, "settings_offline_data_progress"));
    }

    @Test
    public void interruptedDownloadShowsProgressRow() {
        SettingsActivity settings = open();
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(settings).edit();
        // Writes both flags as if the app had stopped mid-download. commit writes them
        // synchronously, before the new activity reads them.
        prefs.putBoolean("settings_offline_data", true).putBoolean("settings_offline_data_downloading", true).commit();

        // A fresh settings activity built from those flags shows the progress row, not the retry
        // row, and keeps the offline option.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertTrue(AppHost.rowOf(again, "settings_offline_data_progress") >= 0);
        assertEquals(-1, AppHost.rowOf(again, "settings_offline_data_retry"));
        assertNotNull(again.findPreference("settings_offline_data"));
    }
}
