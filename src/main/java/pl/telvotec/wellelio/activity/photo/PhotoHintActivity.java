/*
 * Shows an HTML hint for one step of the photo flow, then continues to that step. onCreate reads
 * the action name from HINT_ACTION, gets the hint text from the visualization data and loads it
 * into the WebView. onNextTapped resolves the same name to an action and launches it without the
 * hint, forwarding the NEXT_ACTION_EXTRAS bundle unchanged.
 */
package pl.telvotec.wellelio.activity.photo;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.google.inject.Inject;
import com.wellelio.smartbox.R;

import pl.telvotec.wellelio.activity.BarActivity;
import pl.telvotec.wellelio.data.DataManager;
import pl.telvotec.wellelio.utils.ViewsTranslator;

import roboguice.inject.InjectView;

public class PhotoHintActivity extends BarActivity {

    public static final String HINT_ACTION = "hint_action";
    public static final String NEXT_ACTION_EXTRAS = "next_action_extras";
    @Inject
    DataManager mDataManager;
    @Inject
    Navigator mNavigator;

    @InjectView(R.id.webview)
    WebView mWebView;

    @InjectView(R.id.next_btn)
    Button nextBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_webview);
        ViewsTranslator.translateTextViews(this);
        String action = getIntent().getStringExtra(HINT_ACTION);
        String hint = mDataManager.getVisualization().getHintFor(action);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Loads the hint as UTF-8 HTML with no base URL and no history URL.
        mWebView.loadDataWithBaseURL(null, hint, "text/html", "utf-8", null);
        // Set after translateTextViews, so this translation is the label that stays.
        nextBtn.setText(mDataManager.getTranslation("btn.next"));
    }

    public void onNextTapped(View v) {
        String action = getIntent().getStringExtra(HINT_ACTION);
        Bundle extras = getIntent().getBundleExtra(NEXT_ACTION_EXTRAS);
        mNavigator.launchPhotoActionWithoutHint(mNavigator.getActionForName(action), this, extras);
    }
}
