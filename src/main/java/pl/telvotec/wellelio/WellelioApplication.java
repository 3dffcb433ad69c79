/*
 * Application subclass that stores itself in a static field during onCreate and initialises the
 * shared image loader with default settings. It logs analytics events under the action name, with
 * category and label passed as the event's parameters.
 */
package pl.telvotec.wellelio;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * Application of the manifest: sets up image loading and hands usage events to the analytics.
 */
public class WellelioApplication extends Application {

    private static WellelioApplication sInstance;

    public static WellelioApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until onCreate has reached this line.
        sInstance = this;

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public void trackEvent(String category, String action, String label) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("category", category);
        params.put("label", label);
        FlurryAgent.logEvent(action, params);
    }
}
