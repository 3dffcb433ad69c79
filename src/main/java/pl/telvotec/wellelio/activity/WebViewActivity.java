/*
 * Shows web content in a WebView, either from a URL passed directly or from a Resource. A URL
 * extra takes precedence. Otherwise the Resource's type decides between rendering its HTML body
 * and loading its URL. Each of the two launch overloads sets the one extra that its path reads.
 */
package pl.telvotec.wellelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellelio.smartbox.R;

import pl.telvotec.wellelio.data.Resource;

import roboguice.inject.InjectView;

public class WebViewActivity extends BarActivity {

    private static final String URL = "url";
    private static final String RESOURCE = "resource";

    @InjectView(R.id.webview)
  WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        mWebView.setWebViewClient(new Callback());

        // The URL extra is checked first; without it, the Resource extra must be present.
        if (getIntent().getSerializableExtra(URL) != null) {
            mWebView.loadUrl((String) getIntent().getSerializableExtra(URL));
        } else {
            Resource resource = (Resource) getIntent().getSerializableExtra(RESOURCE);
            // Only the HTML and WEB types load anything; any other type leaves the view blank.
            if (resource.getType() == Resource.ResourceType.HTML) {
                // The HTML body is loaded as UTF-8 with a null base URL, so relative links inside
                // it have no base to resolve against.
                mWebView.loadDataWithBaseURL(null, resource.getBody(), "text/html", "utf-8", null);
            } else if (resource.getType() == Resource.ResourceType.WEB) {
                mWebView.loadUrl(resource.getUrl());
            }
        }
    }

    // keeps link navigation inside the WebView
    private class Callback extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    public static void launch(Activity activity, Resource resource) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(RESOURCE, resource);
        activity.startActivity(intent);
    }

    public static void launch(Activity activity, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(URL, url);
        activity.startActivity(intent);
    }

}
