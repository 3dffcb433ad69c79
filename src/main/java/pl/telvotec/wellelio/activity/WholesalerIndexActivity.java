/*
 * Lists the wholesalers tied to the user type stored in default shared preferences, sorted by
 * city, with a search field and fast-scroll letter sections. onCreate loads the wholesalers from
 * the data manager, sorts them, and drops offices and non-matching ones. It hands the rest to
 * WholesalerIndexAdapter, which turns each into a row map and builds its section tables in that
 * same order. Typing in the search field filters the adapter's rows, and tapping a row finds the
 * wholesaler by the row's id in mWholesalers and opens its details.
 */
package pl.telvotec.wellelio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;

import com.wellelio.smartbox.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.telvotec.wellelio.data.Wholesaler;

import roboguice.inject.InjectView;

public class WholesalerIndexActivity extends BarListActivity {

    /**
     * Preference key holding the selected user type. The map activity reads the same key, and a
     * wholesaler is listed only when one of its user types has this text.
     */
    private static final String SELECTED_USER_ID = "wellelio-selected-id";
    WholesalerIndexAdapter adapter;

    @InjectView(R.id.search_text)
    EditText mEditText;

    Wholesaler[] mWholesalers;
    /**
     * Orders by city with null cities last: null against "Bonn" gives 1, so the null one sorts
     * after it, and two nulls compare equal. String.compareTo is case-sensitive, so lowercase city
     * names sort after all uppercase ones.
     */
    Comparator<Wholesaler> mWholesalerComparator = new Comparator<Wholesaler>() {

        @Override
        public int compare(Wholesaler lhs, Wholesaler rhs) {
            return lhs.getCity() == null ? (rhs.getCity() == null ? 0 : 1) : rhs.getCity() == null ? -1 : lhs.getCity().compareTo(rhs.getCity());
        }
    };

    android.widget.AdapterView.OnItemClickListener mOnItemClickListener = new android.widget.AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {

            // The row's own map names its wholesaler, so a filtered list opens the right one too.
            String wId = ((Map<String, String>) adapter.getItemAtPosition(pos)).get("id");
            for (Wholesaler w : mWholesalers)
                if (w.getId().equals(wId))
                    onWholesalerClicked(w);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wholesaler_index);

        List<Wholesaler> wholesalers = getDataManager().getWholesalers();
        Collections.sort(wholesalers, mWholesalerComparator);
        Iterator<Wholesaler> iterator = wholesalers.iterator();
        // With no stored value selectedId is null, equals(null) is false for every user type, and
        // the list ends up empty.
        String selectedId = PreferenceManager.getDefaultSharedPreferences(this).getString(SELECTED_USER_ID, null);
        // Offices are dropped from the index; only the map activities show them. So are the
        // wholesalers of other user types, which get no row: headers and sections follow the rows.
        while (iterator.hasNext()) {
            Wholesaler w = iterator.next();
            boolean forUser = false;
            for (Wholesaler.WholesalerUsertype ut : w.getUsertypes())
                forUser |= ut.getText().equals(selectedId);
            if (w.isOffice() || !forUser)
                iterator.remove();
        }

        // mEditText comes from the layout, so the listener can be attached only after
        // setContentView above.
        mEditText.addTextChangedListener(mTextWatcher);

        // The array keeps the sorted, reduced order; the adapter's rows, its section tables and
        // the click lookup all depend on it.
        mWholesalers = wholesalers.toArray(new Wholesaler[0]);
        adapter = new WholesalerIndexAdapter(this, mWholesalers);

        setListAdapter(adapter);
        // Fast scroll takes its letters and jump targets from the adapter's SectionIndexer
        // methods.
        getListView().setFastScrollEnabled(true);
        getListView().setOnItemClickListener(mOnItemClickListener);
    }

    private void onWholesalerClicked(Wholesaler w) {

        WholesalerDetailsActivity.launch(this, w);
    }


    public static void launch(Activity activity) {

        Intent intent = new Intent(activity, WholesalerIndexActivity.class);
        activity.startActivity(intent);
    }

    // Does not support sectioning in filtered lists
    private static class WholesalerIndexAdapter extends SimpleAdapter implements SectionIndexer {

        /**
         * Upper-cased first character of each section's city, or "#" for a null city, one entry
         * per section.
         */
        private String[] mSections;
        /**
         * Row position where each section starts, parallel to mSections.
         */
        private int[] mIndexes;
        /**
         * Section number for each row position of the unfiltered list, one entry per wholesaler
         * passed in.
         */
        private int[] mReverse;

        /**
         * Adds one map per matching user type of each wholesaler, keyed by the names the row
         * layout binds plus "id" for the click lookup; wholesalers without user types get no row.
         */
        static List<Map<String, String>> data(Wholesaler[] objects, Context context) {
            ArrayList<Map<String, String>> res = new ArrayList<Map<String, String>>();

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String selectedId = sharedPreferences.getString(SELECTED_USER_ID, null);
            for (Wholesaler wholesaler : objects) {
                if (wholesaler.getUsertypes() == null)
                    continue;
                for (Wholesaler.WholesalerUsertype wholesalerUsertype : wholesaler.getUsertypes()) {
                    if (wholesalerUsertype.getText().equals(selectedId)) {
                        HashMap<String, String> row = new HashMap<String, String>();

                        row.put("header", wholesaler.getCity());
                        row.put("title", wholesaler.getName());
                        row.put("subtitle", wholesaler.getAddress());
                        row.put("id", wholesaler.getId());

                        res.add(row);
                    }
                }
            }

            return res;
        }

        public WholesalerIndexAdapter(Context context, Wholesaler[] objects) {

            super(context, data(objects, context), R.layout.wholesaler_row, new String[]{"header", "title", "subtitle"},
                    new int[]{R.id.header, R.id.title, R.id.subtitle});

            ArrayList<String> secnames = new ArrayList<String>();
            ArrayList<Integer> sections = new ArrayList<Integer>();
            ArrayList<Integer> reverse = new ArrayList<Integer>();
            // prev starts at 0, so the first wholesaler always opens a section.
            char prev = 0;

            int idx = 0;

            // Example: Berlin, Bonn, Dresden give sections B at 0 and D at 2, reverse [0, 0, 1].
            for (Wholesaler w : objects) {
                char c;
                if (w.getCity() == null)
                    c = '#';
                else
                    c = w.getCity().charAt(0);
                // A new section starts only when the first character changes. The test is
                // case-sensitive even though the stored name is upper-cased, and sorting by city
                // keeps equal first characters together.
                if (prev != c) {
                    sections.add(idx);
                    secnames.add(("" + c).toUpperCase(Locale.US));
                    prev = c;
                }
                reverse.add(sections.size() - 1);
                ++idx;
            }

            mIndexes = new int[sections.size()];
            mReverse = new int[reverse.size()];

            idx = 0;

            for (Integer integer : sections) {
                mIndexes[idx++] = integer;
            }

            idx = 0;

            for (Integer integer : reverse) {
                mReverse[idx++] = integer;
            }

            mSections = secnames.toArray(new String[0]);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // SimpleAdapter binds the header text on every row; only its visibility is decided
            // here.
            View v = super.getView(position, convertView, parent);
            // Set in both directions because recycled views keep their last visibility. A filter
            // changes the rows, so a row shows a header where its city differs from the row above.
            boolean header = position == 0 || !TextUtils.equals(((Map<String, String>) getItem(position)).get("header"),
                    ((Map<String, String>) getItem(position - 1)).get("header"));
            v.findViewById(R.id.header).setVisibility(header ? View.VISIBLE : View.GONE);
            return v;
        }

        @Override
        public int getPositionForSection(int section) {

            // Fast scroll calls this to jump to the first row of the chosen section.
            return mIndexes[section];
        }

        @Override
        public int getSectionForPosition(int position) {

            // position must be below the number of wholesalers given to the constructor, as
            // mReverse has exactly that many entries.
            return mReverse[position];
        }

        @Override
        public Object[] getSections() {

            return mSections;
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // SimpleAdapter's filter matches the typed text against the bound header, title and
            // subtitle values off the UI thread and then refreshes the list; an empty text brings
            // back every row.
            adapter.getFilter().filter(s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
