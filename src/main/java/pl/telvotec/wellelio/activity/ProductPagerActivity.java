/*
 * Pages through product details, one ProductFragment per product id. onCreate resolves a starting
 * id from a scanned QR tag or a plain product extra, takes the page ids from the products extra or
 * makes a one-item list of the starting id, and opens the pager on that id's position. The three
 * launch helpers assemble the extras onCreate reads, and each page receives its product id and the
 * calculator flag as fragment arguments.
 */
package pl.telvotec.wellelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.wellelio.smartbox.R;

import pl.telvotec.commons.Utils;
import pl.telvotec.wellelio.fragment.ProductFragment;

public class ProductPagerActivity extends BarFragmentActivity {

    public static final String PRODUCT = "product";

    public static final String PRODUCTS = "products";

    public static final String QR_TAG = "qrtag";

    public static final String CALC_ENABLE = "calc";

    private ViewPager mPager;

    private PagerAdapter mPagerAdapter;

    private String[] mProducts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_gallery);

        String productId = null;
        // A QR tag takes precedence over a product id; a tag with no matching product shows a
        // toast and closes the screen before the pager is set up.
        if (getIntent().hasExtra(QR_TAG)) {
            productId = getDataManager().getProductIdMatchingQRTag(
                    getIntent().getStringExtra(QR_TAG));
            if (productId == null) {
                Utils.toastOnUiThread(this, R.string.error_invalid_code);
                finish();
                return;
            }
        } else if (getIntent().hasExtra(PRODUCT)) {
            productId = getIntent().getStringExtra(PRODUCT);
        }

        // The products extra, when present, defines the pages even if the starting id is not among
        // them.
        if (getIntent().hasExtra(PRODUCTS)) {
            mProducts = (String[]) getIntent()
                    .getSerializableExtra(PRODUCTS);
        } else if (productId != null) {
            mProducts = new String[]{
                    productId
            };
        }

        // Finds the starting page: for products {"a","b","c"} and starting id "b" the pager opens
        // on index 1, and an id not in the list leaves it at 0.
        int initialIdx = 0;
        for (int i = 0; productId != null && i < mProducts.length; i++) {
            if (mProducts[i].equals(productId)) {
                initialIdx = i;
                break;
            }
        }

        mPager = (ViewPager) findViewById(R.id.pager);
        // FragmentStatePagerAdapter saves the state of pages that move off screen and rebuilds
        // their fragments through getItem when they return.
        mPagerAdapter = new ProductsPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(initialIdx);
    }

    /**
     * Single-product launch: onCreate turns this id into a one-page list.
     */
    public static void launch(Activity activity, String product,
                              boolean calculatorEnabled) {
        Intent i = new Intent(activity, ProductPagerActivity.class);

        i.putExtra(PRODUCT, product);
        i.putExtra(CALC_ENABLE, calculatorEnabled);
        activity.startActivity(i);
    }

    /**
     * List launches always enable the calculator.
     */
    public static void launch(Activity activity, String[] products,
                              String initialProductId) {
        Intent i = new Intent(activity, ProductPagerActivity.class);
        i.putExtra(PRODUCT, initialProductId);
        i.putExtra(PRODUCTS, products);
        i.putExtra(CALC_ENABLE, true);
        activity.startActivity(i);
    }

    /**
     * The tag is resolved to a product id in onCreate, not here.
     */
    public static void launchWithQRTag(Activity activity, String qrTag) {
        Intent i = new Intent(activity, ProductPagerActivity.class);
        i.putExtra(QR_TAG, qrTag);
        i.putExtra(CALC_ENABLE, true);
        activity.startActivity(i);
    }

    private class ProductsPagerAdapter extends FragmentStatePagerAdapter {
        public ProductsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            String product = mProducts[position];
            Bundle b = new Bundle();
            b.putSerializable(PRODUCT, product);
            // A missing calculator extra counts as enabled.
            b.putSerializable(CALC_ENABLE, getIntent().getBooleanExtra(
                    CALC_ENABLE, true));
            Fragment f = new ProductFragment();
            f.setArguments(b);
            return f;
        }

        @Override
        public int getCount() {
            // The page count follows the id list built in onCreate.
            return mProducts.length;
        }
    }

}
