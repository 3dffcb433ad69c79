package pl.telvotec.wellelio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Web view of the advert panel. It loads the user's page again only when nothing was loaded yet
 * or the page was marked as changed.
 */
public class AdView extends WebView {

    private static final String NEEDS_REFRESH = "adview-needs-refresh";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the progress bar while a page loads.
     */
    public void init(final ProgressBar progressBar) {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public static void setNeedsRefresh(Context context, boolean needsRefresh) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(NEEDS_REFRESH, needsRefresh).commit();
    }

    public boolean needsRefresh() {
        return getUrl() == null
                || PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(NEEDS_REFRESH, false);
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        setNeedsRefresh(getContext(), false);
    }
}
