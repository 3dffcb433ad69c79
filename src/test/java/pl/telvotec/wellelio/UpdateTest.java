/*
 * Checks when the app downloads market data: at launch with auto update on and off, and through
 * MarketSelectorActivity.updateInBackground, forced and unforced. serveVersion5ListedAs copies the
 * sample data, makes the market file version 5 while update.xml lists the given version, and
 * points the app at an UpdateServer over the copy. restoreServer puts AppHost.SERVER back after
 * each test so later tests see the sample data.
 */
package pl.telvotec.wellelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.telvotec.wellelio.activity.MarketSelectorActivity;
import pl.telvotec.wellelio.data.DataManager;
import updateserver.UpdateServer;

/** Background update, at start (auto update) and forced. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @After
    public void restoreServer() {
        AppHost.use(AppHost.SERVER);
    }

    /** Serves market data of version 5, listed under the given version. */
    private static void serveVersion5ListedAs(int listed) throws Exception {
        Path root = AppHost.copyOfSampleData();
        Path list = root.resolve("data/xml/update.xml");
        // Only version="3" is replaced in the list. So listing 3 leaves update.xml unchanged while
        // pl.xml itself becomes version 5.
        Files.writeString(list, Files.readString(list).replace("version=\"3\"", "version=\"" + listed + "\""));
        Path data = root.resolve("data/xml/pl.xml");
        Files.writeString(data, Files.readString(data).replace("<data version=\"3\">", "<data version=\"5\">"));
        AppHost.use(new UpdateServer(root.toFile()));
    }

    @Test
    public void startDownloadsAChangedVersion() throws Exception {
        DataManager data = AppHost.setUp(0, 0).getDataManager();
        serveVersion5ListedAs(5);

        AppHost.launch();

        // The test waits because the new version appears only after the download has finished.
        AppHost.waitFor(() -> data.getVersion() == 5);
    }

    @Test
    public void startKeepsDataWhenAutoUpdateIsOff() throws Exception {
        MainActivity home = AppHost.setUp(0, 0);
        serveVersion5ListedAs(5);
        // commit writes the preference synchronously, before launch runs.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("settings_auto_update", false).commit();

        AppHost.launch();
        AppHost.settle();

        // Version 3 is the sample data's own version, so the data is kept.
        assertEquals(3, home.getDataManager().getVersion());
    }

    @Test
    public void sameVersionIsDownloadedOnlyWhenForced() throws Exception {
        MainActivity home = AppHost.setUp(0, 0);
        serveVersion5ListedAs(3);
        File stored = new File(home.getFilesDir(), "data.serial");
        // The stored data file is deleted first, so that its reappearance shows a download
        // happened.
        stored.delete();

        // Unforced, with the listed version equal to the current 3, nothing is downloaded and no
        // file is written.
        MarketSelectorActivity.updateInBackground(home, false, false);
        AppHost.settle();
        assertFalse(stored.exists());

        MarketSelectorActivity.updateInBackground(home, true, false);
        // Forced, the same listing fetches the file anyway, which brings version 5 and writes
        // data.serial again.
        AppHost.waitFor(() -> home.getDataManager().getVersion() == 5 && stored.exists());
    }
}
