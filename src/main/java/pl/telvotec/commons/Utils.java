/*
 * Static helpers for activities: a long toast posted to the UI thread so background code can call
 * it, an ACTION_VIEW intent whose navigation URI is built from a location's coordinates, and the
 * default display's width in pixels.
 */
package pl.telvotec.commons;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.util.Locale;

public class Utils {

    public static void toastOnUiThread(final Activity activity, final int messageRes) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, messageRes, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Starts turn-by-turn navigation to the coordinates of that address.
     */
    public static Intent navigationIntent(String address, Location location) {
        // Locale.US keeps a dot as the decimal separator, and %f prints six decimals, so latitude
        // 52.5 and longitude 13.4 give q=52.500000,13.400000.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US,
                "google.navigation:q=%f,%f", location.getLatitude(), location.getLongitude())));
    }

    public static int getDisplayWidthPx(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
}
