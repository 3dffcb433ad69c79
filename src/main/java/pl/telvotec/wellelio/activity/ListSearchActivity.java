/*
 * Shows a filterable list of either products or wholesalers, chosen by the serializable "type"
 * extra that launch puts on the intent. onCreate builds one string map per row, wraps the rows in
 * a SimpleAdapter, and a text watcher on the search box feeds each edit to that adapter's filter.
 * Tapping a row reads its "id" back from the adapter, then opens the product pager or the
 * wholesaler details for that id and finishes this screen. The adapter field is set in onCreate
 * before any text change or tap can reach it.
 */
package pl.telvotec.wellelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;

import com.wellelio.smartbox.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.telvotec.wellelio.MainActivity;
import pl.telvotec.wellelio.data.Product;
import pl.telvotec.wellelio.data.Wholesaler;

import roboguice.inject.InjectView;

public class ListSearchActivity extends BarListActivity {

    /**
     * Selects which data set onCreate lists; any value other than TYPE_PRODUCTS takes the
     * wholesaler branch, including a missing extra, which reads back as null.
     */
    public static enum ListSearchActivityType {
        TYPE_PRODUCTS,
        TYPE_WHOLESALERS
    }

    @InjectView(R.id.search_text)
    EditText mEditText;
    @InjectView(R.id.main_cancel_btn)
    Button mCancelButton;

    SimpleAdapter mAdapter;

    private static final String SELECTED_USER_ID = "wellelio-selected-id";

    private TextWatcher mTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Each edit refilters by the whole search text so far, not just the changed
            // characters.
            mAdapter.getFilter().filter(s);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchlist);

        final ListSearchActivityType type = (ListSearchActivityType) getIntent()
                .getSerializableExtra("type");

        mCancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                MainActivity.handleOnBackTapped(ListSearchActivity.this);
            }
        });

        mEditText.addTextChangedListener(mTextWatcher);
        mEditText.requestFocus();

        if (type == ListSearchActivityType.TYPE_PRODUCTS) {
            // Product rows hold a display "name" and the "id" that the click handler passes on;
            // only the name is bound to the row view.
            ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
            for (Product p : getDataManager().getProducts()) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", p.getName());
                map.put("id", p.getId());
                list.add(map);
            }

            String[] from = new String[]{"name"};
            int[] to = new int[]{R.id.category_name};

            mAdapter = new SimpleAdapter(this, list, R.layout.category_row, from, to);
        } else {
            ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();

            // check the selected id
            String selectedId = PreferenceManager.getDefaultSharedPreferences(
                    this).getString(SELECTED_USER_ID, null);
            // A wholesaler is added once per user type whose text equals the stored selection, so
            // two matching user types give two rows. With nothing stored, equals is called with
            // null, nothing matches and the list stays empty.
            for (Wholesaler w : getDataManager().getWholesalers()) {
                if (w.getUsertypes() == null)
                    continue;
                for (Wholesaler.WholesalerUsertype ut : w.getUsertypes())
                    if (ut.getText().equals(selectedId)) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("title", w.getName());
                        map.put("subtitle", w.getAddress());
                        map.put("id", w.getId());
                        list.add(map);
                    }
            }

            String[] from = new String[]{"title", "subtitle"};
            int[] to = new int[]{R.id.title, R.id.subtitle};

            mAdapter = new SimpleAdapter(this, list, R.layout.wholesaler_row, from, to);

        }

        setListAdapter(mAdapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (type != ListSearchActivityType.TYPE_PRODUCTS) {

                    // The position indexes the adapter's current, possibly filtered, rows, so the
                    // id is taken from the row map rather than from the source lists.
                    String wId = ((HashMap<String, String>) mAdapter.getItem(position)).get("id");
                    // The wholesaler is looked up again by id in the data manager's list; if none
                    // matches, nothing is launched and this screen stays open.
                    for (Wholesaler w : getDataManager().getWholesalers()) {
                        if (w.getId().equals(wId)) {
                            WholesalerDetailsActivity.launch(ListSearchActivity.this, w);
                            ListSearchActivity.this.finish();
                            break;
                        }
                    }

                } else {
                    String pId = ((HashMap<String, String>) mAdapter.getItem(position)).get("id");
                    ProductPagerActivity.launch(ListSearchActivity.this, pId, true);
                    ListSearchActivity.this.finish();
                }
            }
        });
    }

    /**
     * The enum is serializable, which is how the chosen type travels as an intent extra.
     */
    public static void launch(Activity activity, ListSearchActivityType type) {
        Intent i = new Intent(activity, ListSearchActivity.class);
        i.putExtra("type", type);
        activity.startActivity(i);
    }
}
