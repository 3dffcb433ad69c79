/*
 * Shows one level of the category tree as a list, starting at the category passed in the intent or
 * at the root. Each row shows a subcategory's name and, for rows that are not products, its count.
 * Tapping a product opens a pager over all product rows of this level, starting at the tapped one.
 * Tapping any other row opens a new instance of this screen one level deeper. Two buttons lead to
 * the QR scanner and to product search.
 */
package pl.telvotec.wellelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import com.wellelio.smartbox.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.telvotec.wellelio.data.Category;

import roboguice.inject.InjectView;

public class BrowserListActivity extends BarListActivity
{
    /**
     * Intent extra key for the Serializable Category to display.
     */
    public static final String CATEGORY = "category";
    private Category mCategory;
    @InjectView(R.id.qrcode_btn)
    Button mQRScanBtn;
    @InjectView(R.id.search_btn)
    Button mSearchBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before the injected buttons are used, since RoboGuice fills the view fields
        // once the content view is set.
        setContentView(R.layout.product_list);

        if (getIntent().hasExtra(CATEGORY))
        {
            mCategory = (Category) getIntent().getSerializableExtra(CATEGORY);
        }
        else
        {
            mCategory = getDataManager().getRootCategory();
        }
        final List<Map<String, String>> data = new ArrayList<Map<String, String>>();

        for (Category category : mCategory.getSubcategories())
        {
            Map<String, String> record = new HashMap<String, String>();
            record.put("name", category.getName());

            // Product rows get a marker instead of a count. "product" is not among the adapter's
            // from keys, so it is not displayed, and the count view of a product row is left
            // empty.
            if (category.isProduct())
            {
                record.put("product", "YES");
            }
            else
            {
                record.put("count", Integer.toString(category.getCount()));
            }

            data.add(record);
        }

        String[] from = new String[] { "name", "count" };

        ListAdapter adapter = new SimpleAdapter(this, data, R.layout.category_row, from, new int[] { R.id.category_name, R.id.category_count });

        setListAdapter(adapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
            {
                // SimpleAdapter uses the row position as the item id, so id indexes the same
                // subcategory list that built the rows.
                Category category = mCategory.getSubcategories().get((int) id);

                if (category.isProduct())
                {
                    ArrayList<String> prods = new ArrayList<String>();

                    // Collects the ids of every product at this level in list order, so the pager
                    // can move between siblings; rows that are not products are left out.
                    for (Category subcat : mCategory.getSubcategories())
                    {
                        if (subcat.isProduct())
                        {
                            prods.add(subcat.getId());
                        }
                    }

                    ProductPagerActivity.launch(BrowserListActivity.this, prods.toArray(new String[0]), category.getId());
                }
                else
                {
                    launchBrowser(BrowserListActivity.this, category);
                }
            }
        });

        //QR Code scanner button.
        mQRScanBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ScannerActivity.launch(BrowserListActivity.this);
            }
        });
        mSearchBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                ListSearchActivity.launch(BrowserListActivity.this, ListSearchActivity.ListSearchActivityType.TYPE_PRODUCTS);
            }
        });
    }

    public static void launchBrowser(Activity activity, Category category)
    {
        Intent intent = new Intent(activity, BrowserListActivity.class);

        // Without a category, the new screen falls back to the root category.
        if (category != null)
        {
            intent.putExtra(BrowserListActivity.CATEGORY, category);
        }

        activity.startActivity(intent);
    }
}
