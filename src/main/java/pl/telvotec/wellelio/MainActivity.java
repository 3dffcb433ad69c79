/*
 * Runs the home screen. onCreate first sends the user to market or user selection when either is
 * missing. It then sets up a sliding panel holding an ad web view, which opens itself on the first
 * launch, and may start a background update. It also resumes the resource manager and forwards any
 * photo passed in the intent. Each tile handler logs an analytics event with the stored user id
 * and market name. It then opens the tile's URL in WebViewActivity when DataManager has one, or a
 * built-in screen otherwise.
 */
package pl.telvotec.wellelio;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.wellelio.smartbox.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import pl.telvotec.wellelio.activity.BarActivity;
import pl.telvotec.wellelio.activity.BrowserListActivity;
import pl.telvotec.wellelio.activity.CalculatorActivity;
import pl.telvotec.wellelio.activity.InspirationsActivity;
import pl.telvotec.wellelio.activity.MarketSelectorActivity;
import pl.telvotec.wellelio.activity.SettingsActivity;
import pl.telvotec.wellelio.activity.UserSelectorActivity;
import pl.telvotec.wellelio.activity.WebViewActivity;
import pl.telvotec.wellelio.activity.WholesalerIndexActivity;
import pl.telvotec.wellelio.activity.WholesalerMapActivity;
import pl.telvotec.wellelio.activity.photo.Navigator;
import pl.telvotec.wellelio.activity.photo.PhotoDoneActivity;
import pl.telvotec.wellelio.activity.photo.PhotoTitleScreenActivity;
import pl.telvotec.wellelio.activity.visualization.VisualizationBrowserActivity;
import pl.telvotec.wellelio.data.Const;
import pl.telvotec.wellelio.data.DataManager;
import pl.telvotec.wellelio.data.Resource;
import pl.telvotec.wellelio.data.ResourceManager;
import pl.telvotec.wellelio.view.AdView;

import roboguice.inject.InjectView;

public class MainActivity extends BarActivity {

    /**
     * Intent extra key holding the serializable parameters passed on to PhotoDoneActivity with
     * SHOW_PHOTO.
     */
    public static final String PHOTO_PARAMS = "photoParams";
    /**
     * Intent extra key for a photo string; when it is present, onCreate opens PhotoDoneActivity.
     */
    public static final String SHOW_PHOTO = "showPhoto";
    /**
     * Preference key set to true once the ad panel has been opened automatically, so that happens
     * only once.
     */
    public static final String WAS_ALREADY_LAUNCHED = "wasAlreadyLaunched";

    @InjectView(R.id.main_adview_layout)
    private RelativeLayout adviewLayout;

    @InjectView(R.id.main_web_view)
    private AdView adView;

    @InjectView(R.id.ad_progress_bar)
    private ProgressBar progressBar;

    /**
     * Bound to the main looper, so posted work runs on the UI thread after the work already queued
     * there, including the rest of onCreate.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @InjectView(R.id.main_back_btn) Button mBackButton;
    @InjectView(R.id.main_home_btn) Button mHomeButton;
    @InjectView(R.id.main_settings_btn)
    ImageButton mSettingsButton;

    @Inject
    DataManager mDataManager;

    @Inject
    ResourceManager mResourceManager;

    @Inject
    Navigator mNavigator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Back and home are not needed on the home screen, so only settings is shown.
        mBackButton.setVisibility(View.GONE);
        mHomeButton.setVisibility(View.GONE);
        mSettingsButton.setVisibility(View.VISIBLE);

        // finish() does not stop onCreate, so the code below still runs. The later checks on user
        // and market selection and on isFinishing keep the ad load and the auto-update from
        // starting during a redirect.
        if (!DataManager.isMarketSelected(this)) {
            MarketSelectorActivity.launch(this, true);
            finish();
        } else if (!DataManager.isUserSelected(this)) {
            UserSelectorActivity.launch(this, true);
            finish();
        }

        SlidingUpPanelLayout slidingPanel = (SlidingUpPanelLayout) this.findViewById(R.id.sliding_panel);
        final ImageView button = (ImageView) this.findViewById(R.id.drag_button);
        // With no initial website URL, the whole ad area is hidden.
        if (mDataManager.getInitialWebsiteUrl(this) == null) {
            adviewLayout.setVisibility(View.GONE);
        }

        slidingPanel.setDragView(button);
        slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {
                // The ad is shown as soon as the panel starts to open, offset above 0, so its
                // content is visible while sliding.
                if (v > 0) {
                    MainActivity.this.adView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPanelCollapsed(View view) {
                // A collapsed panel hides the ad and turns the drag button back into an up arrow.
                MainActivity.this.adView.setVisibility(View.GONE);
                button.setImageResource(R.drawable.arrowup_orange_btn);
            }

            @Override
            public void onPanelExpanded(View view) {
                button.setImageResource(R.drawable.x_orange_btn);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getApplicationContext());
                String userID = prefs.getString(Const.SELECTED_USER_ID, null);
                String selectedMarketName = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getApplicationContext()).getString(Const.SELECTED_MARKET_NAME, null);

                WellelioApplication.getInstance().trackEvent("Screen used by " + userID,
                        Const.GAButtonAd,
                        selectedMarketName);

                // Loads the initial URL only when the ad view reports it needs a refresh, so
                // reopening the panel does not always reload the page.
                if(MainActivity.this.adView.needsRefresh()) {
                    String url = MainActivity.this.mDataManager.getInitialWebsiteUrl(MainActivity.this);
                    MainActivity.this.adView.loadUrl(url);
                }
            }
        });

        // The ad view gets the progress bar before any loadUrl call, including the first-launch
        // load just below.
        adView.init(progressBar);
        // All four checks must pass. Both selections must be stored, the launch flag must not be
        // set yet, and an initial URL must exist, so the auto-open happens at most once.
        if (DataManager.isUserSelected(this) && DataManager.isMarketSelected(this) && firstLaunch() && mDataManager.getInitialWebsiteUrl(this) != null) {
            adView.setVisibility(View.VISIBLE);
            adView.loadUrl(mDataManager.getInitialWebsiteUrl(this));
            button.setImageResource(R.drawable.x_orange_btn);
            // Expanding is posted to run after onCreate instead of happening inside it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            });
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // commit writes the flag at once, so firstLaunch returns false from here on.
            prefs.edit().putBoolean(WAS_ALREADY_LAUNCHED, true).commit();
        }

        if (!isFinishing()) {
            // A missing setting counts as true, so auto-update is on until the user turns it off.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("settings_auto_update", true)) {
                MarketSelectorActivity.updateInBackground(this, false, false);
            }
        }
        // Called on every creation, whether or not a redirect to a selection screen happened
        // above.
        mResourceManager.resume();

        // getSerializableExtra may give null when no PHOTO_PARAMS was sent; it is passed along as
        // it is.
        if (getIntent().getStringExtra(SHOW_PHOTO) != null) {
            PhotoDoneActivity.launch(this,
                    getIntent().getStringExtra(SHOW_PHOTO),
                    getIntent().getSerializableExtra(PHOTO_PARAMS));
        }

    }

    /**
     * True while WAS_ALREADY_LAUNCHED is missing or false; a fresh install has no key and so
     * counts as a first launch.
     */
    private boolean firstLaunch() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        return !prefs.getBoolean(WAS_ALREADY_LAUNCHED, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    /**
     * With no category URL, the built-in browser list opens with a null argument.
     */
    public void browserBtnTapped(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String userID = prefs.getString(Const.SELECTED_USER_ID, null);
        String selectedMarketName = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString(Const.SELECTED_MARKET_NAME, null);
        WellelioApplication.getInstance().trackEvent("Screen used by " + userID,
                Const.GAButtonBaM,
                selectedMarketName
                );
        // launch browser activity

        if (getDataManager().getUrlCategory() != null) {
            WebViewActivity.launch(this, getDataManager().getUrlCategory());
        } else {
            BrowserListActivity.launchBrowser(this, null);
        }
    }

    /**
     * With no calculator URL, the built-in CalculatorActivity opens with a null argument.
     */
    public void calculatorBtnTapped(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String userID = prefs.getString(Const.SELECTED_USER_ID, null);
        String selectedMarketName = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString(Const.SELECTED_MARKET_NAME, null);
        WellelioApplication.getInstance().trackEvent("Screen used by " + userID, Const.GAButtonCalculator,
                selectedMarketName);

        if (getDataManager().getUrlCalculator() != null) {
            WebViewActivity.launch(this, getDataManager().getUrlCalculator());
        } else {
            CalculatorActivity.launch(this, null);
        }
    }

    /**
     * The network is checked first, so offline users always get the wholesaler index, even when a
     * wholesalers URL is set. Online users get the URL in a web view, or the map when there is no
     * URL.
     */
    public void wholesalerBtnTapped(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String userID = prefs.getString(Const.SELECTED_USER_ID, null);
        String selectedMarketName = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString(Const.SELECTED_MARKET_NAME, null);
        WellelioApplication.getInstance().trackEvent("Screen used by " + userID, Const.GAButtonMap,
                selectedMarketName
                );
        if (!isNetworkAvailable()) {
            WholesalerIndexActivity.launch(this);
        } else {
            if (getDataManager().getUrlWholesalers() != null) {
                WebViewActivity.launch(this, getDataManager().getUrlWholesalers());
            } else {
                WholesalerMapActivity.launch(this);
            }
        }
    }

    /**
     * When there is neither an inspiration URL nor an inspiration resource, only the analytics
     * event is sent and no screen opens.
     */
    public void inspirationBtnTapped(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String userID = prefs.getString(Const.SELECTED_USER_ID, null);
        String selectedMarketName = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString(Const.SELECTED_MARKET_NAME, null);
        WellelioApplication.getInstance().trackEvent("Screen used by " + userID, Const.GAButtonInspiration,
                selectedMarketName
                );

        if (getDataManager().getUrlInspiration() != null) {
            WebViewActivity.launch(this, getDataManager().getUrlInspiration());
        } else {
            Resource inspiration = getDataManager().getInspirationResource();
            if (inspiration != null) {
                InspirationsActivity.launch(this, inspiration);
            }
        }
    }

    /**
     * With no smart-design URL, the photo title screen opens instead.
     */
    public void visualizationsBtnTapped(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String userID = prefs.getString(Const.SELECTED_USER_ID, null);
        String selectedMarketName = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString(Const.SELECTED_MARKET_NAME, null);
        WellelioApplication.getInstance().trackEvent("Screen used by " + userID, Const.GAButtonSD,
                selectedMarketName);

        if (getDataManager().getUrlSmartDesign() != null) {
            WebViewActivity.launch(this, getDataManager().getUrlSmartDesign());
        } else {
            PhotoTitleScreenActivity.launch(this);
        }
    }

    /**
     * Always opens the visualization browser; there is no URL choice for this tile.
     */
    public void vbrowserBtnTapped(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String userID = prefs.getString(Const.SELECTED_USER_ID, null);
        String selectedMarketName = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString(Const.SELECTED_MARKET_NAME, null);
        WellelioApplication.getInstance().trackEvent("Screen used by " + userID, Const.GAButtonSDB,
                selectedMarketName
        );
        VisualizationBrowserActivity.launch(this);
    }

    /**
     * Does nothing, since the back button is hidden on this screen.
     */
    @Override
    public void onBackTapped(View view) {
    }

    public void onSettingsTapped(View view) {
        SettingsActivity.launch(this);
    }

    /**
     * getActiveNetworkInfo gives null when no network is active, which counts as offline, as does
     * a network that is present but not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
