/*
 * Checks that tapping a home-screen button and stopping the activity leave analytics records, read
 * back from the log lines Robolectric captures under the FlurryAgent tag. The test sets up the
 * app, taps the calculator button and stops the home activity before reading the log.
 */
package pl.telvotec.wellelio;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Usage events and sessions reach the analytics. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Keeps only the message text of each captured entry for that tag, in logging order, so
     * assertions can match on prefixes and substrings.
     */
    private static List<String> analytics() {
        return ShadowLog.getLogsForTag("FlurryAgent").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void buttonEventsAndBarScreenSessionsAreLogged() {
        AppHost.setUp(0, 0);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();

        home.get().calculatorBtnTapped(null);
        // Stopping the activity produces the end-session entry asserted below; reading the log
        // before this step would miss it.
        home.stop();

        List<String> log = analytics();
        assertTrue(log.stream().anyMatch(l -> l.startsWith("event Polska ") && l.contains("category=market")));
        assertTrue(log.stream().anyMatch(l -> l.startsWith("event Calculator Button ")
                && l.contains("category=Screen used by installer") && l.contains("label=Polska")));
        assertTrue(log.contains("start session MainActivity"));
        assertTrue(log.contains("end session MainActivity"));
    }
}
