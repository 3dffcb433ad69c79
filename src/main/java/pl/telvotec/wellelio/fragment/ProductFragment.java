/*
 * Shows one product as a list. A header holds an optional calculator button and a WebView with the
 * product's HTML body, and the rows below it are the product's resources, provided by
 * ResourcesListAdapter. In onActivityCreated, the product id and calculator flag are read from the
 * arguments under PRODUCT and CALC_ENABLE, and the product is looked up through DataManager.
 */
package pl.telvotec.wellelio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.google.inject.Inject;
import com.wellelio.smartbox.R;

import pl.telvotec.wellelio.activity.CalculatorActivity;
import pl.telvotec.wellelio.data.DataManager;
import pl.telvotec.wellelio.data.Product;
import pl.telvotec.wellelio.data.ResourceManager;

import roboguice.fragment.RoboListFragment;
import roboguice.util.Ln;

public class ProductFragment extends RoboListFragment {

    public static final String PRODUCT = "product";
    public static final String CALC_ENABLE = "calc";

    private Button mCalculatorButton;
    private WebView mWebView;
    private Product mProduct;

    @Inject
    DataManager mDataManager;
    @Inject
    ResourceManager mResourceManager;

    public ProductFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView lv = getListView();

        // The list is passed as the parent so the header gets list layout params, but the header
        // is not attached here; addHeaderView attaches it.
        View header = getLayoutInflater(savedInstanceState).inflate(R.layout.product_header, lv, false);

        mCalculatorButton = (Button) header.findViewById(R.id.calculator_button);
        mWebView = (WebView) header.findViewById(R.id.product_webview);

        // The header is added before setListAdapter at the end, because older ListView versions
        // reject headers added after an adapter is set. Passing false makes the header
        // unselectable.
        lv.addHeaderView(header, null, false);
        lv.setDivider(null);
        lv.setBackgroundResource(R.drawable.list_bg_repeat);

        String productId = getArguments().getString(PRODUCT);
        mProduct = mDataManager.getProduct(productId);

        // The button shows only when the argument allows it and the product has a calculator. The
        // argument defaults to true when absent, so a product without a calculator hides the
        // button whatever the argument says.
        boolean calc = getArguments().getBoolean(CALC_ENABLE, true);
        if (!mProduct.hasCalculator()) calc = false;
        
        if (!calc) {
            mCalculatorButton.setVisibility(View.GONE);
        } else {
            mCalculatorButton.setOnClickListener(mOnCalculatorClickListener);
        }

        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        
        // The body's resource URLs are rewritten to local ones before loading. The base URL is
        // null, so the rewritten HTML is loaded with no base URL.
        String body = mResourceManager.convertHtmlUsingLocalUrls(mProduct.getBody());
        Ln.v("Body: " + body);
        
        mWebView.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
        ResourcesListAdapter adapter = new ResourcesListAdapter(getActivity(), mProduct, getListView(), mResourceManager);

        setListAdapter(adapter);
    }

    /**
     * Opens the calculator for the product loaded above. It is attached only when the button is
     * shown.
     */
    View.OnClickListener mOnCalculatorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CalculatorActivity.launch(getActivity(), mProduct.getId());
        }
    };
}
