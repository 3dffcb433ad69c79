package pl.telvotec.wellelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import pl.telvotec.wellelio.activity.MarketSelectorActivity;
import pl.telvotec.wellelio.activity.UserSelectorActivity;
import updateserver.UpdateServer;

/**
 * Robolectric as the app's host: the update-server stand-in as the JVM's proxy, the main looper
 * run while background tasks finish, and activities started as Android would start them.
 */
public class AppHost {

    public static final UpdateServer SERVER;

    static {
        try {
            SERVER = UpdateServer.startAsProxy(UpdateServer.WWW);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Points the app at another server (after this host's own one has started). */
    public static void use(UpdateServer server) {
        server.useAsProxy();
    }

    /** A copy of the server's sample data, for a test to change. */
    public static Path copyOfSampleData() throws IOException {
        Path from = UpdateServer.WWW.toPath();
        Path root = Files.createTempDirectory("www");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = root.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(f, to);
                }
            }
        }
        return root;
    }

    /** Runs the main looper a while, for background work that leaves nothing to wait for. */
    public static void settle() {
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates and shows the activity the app started last, which must be of that class. */
    public static <T extends Activity> T start(Class<T> cls) {
        Intent intent = nextStarted();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static Intent peekStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** Row of the preference with that key in a preference screen's list, or -1. */
    public static int rowOf(PreferenceActivity activity, String key) {
        ListAdapter rows = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the button of a ButtonPreference row. */
    public static void tapButton(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        list.getAdapter().getView(rowOf(activity, key), null, list).performClick();
    }

    /** Taps row i of a list screen. */
    public static void tapRow(ListActivity activity, int i) {
        tapRow(activity.getListView(), i);
    }

    /** Taps row i (headers included) of a list. */
    public static void tapRow(ListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    /**
     * First-run setup through the app's screens: the market, then the user type, by row.
     * Returns the home screen it ends on.
     */
    public static MainActivity setUp(int market, int user) {
        launch();
        MarketSelectorActivity markets = start(MarketSelectorActivity.class);
        waitFor(() -> markets.getPreferenceScreen().getPreferenceCount() > 0);
        tapRow(markets, market);
        markets.onHomeTapped(null);
        waitFor(() -> peekStarted() != null);
        UserSelectorActivity users = start(UserSelectorActivity.class);
        tapRow(users, user);
        users.onHomeTapped(null);
        return start(MainActivity.class);
    }

    /**
     * Launches the app as its launcher icon does, on a host whose heap (dalvik.vm.heapsize) holds
     * the test JVM's: the photo steps size their bitmaps by it.
     */
    public static MainActivity launch() {
        ShadowSystemProperties.override("dalvik.vm.heapsize", "8192m");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
