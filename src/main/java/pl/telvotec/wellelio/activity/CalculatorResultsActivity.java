/*
 * Shows the product search results for one SearchData as a sortable list, and can export the query
 * plus its results as a semicolon-separated CSV for sharing. onCreate fetches the results from the
 * data manager and hands them to setData, which every later re-sort also goes through; setData
 * sorts mSearchResults and rebuilds the adapter, so list positions always follow that list's
 * order. onSortTapped chains two dialogs to pick a comparator. onShareTapped writes the CSV into
 * the cache directory and offers it to a share chooser as a content URI. Other screens start it
 * through launch, which stores the SearchData under DATA.
 */
package pl.telvotec.wellelio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.wellelio.smartbox.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.telvotec.wellelio.WellelioApplication;
import pl.telvotec.wellelio.data.Const;
import pl.telvotec.wellelio.data.DataManager.SearchData;
import pl.telvotec.wellelio.data.DataManager.SearchResult;
import pl.telvotec.wellelio.data.Subtype;

import roboguice.util.Ln;

public class CalculatorResultsActivity extends BarListActivity {

    /**
     * Extra key under which launch stores the SearchData and onCreate reads it back.
     */
    public static final String DATA = "data";
    public static final String AUTHORITY = "com.wellelio.smartbox.files";
    /**
     * Query from the intent; it also supplies the header rows of the CSV export.
     */
    private SearchData mSearchData;
    /**
     * Results in their current display order; the click handler and the CSV export both read them
     * in this order.
     */
    private List<SearchResult> mSearchResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calculator_list);

        mSearchData = (SearchData) getIntent().getSerializableExtra(DATA);
        mSearchResults = getDataManager().getSearchResults(mSearchData);

        // The first order is by power, descending (false means not ascending), so the highest
        // output comes first.
        setData(mSearchData, mSearchResults, new PowerComparator(false));

        getListView().setOnItemClickListener(mOnItemClickListener);
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The row id serves as the index; SimpleAdapter reports the position as the id, so it
            // points into the sorted mSearchResults.
            SearchResult option = mSearchResults.get((int) l);
            ProductPagerActivity.launch(CalculatorResultsActivity.this, option.product.getId(), false);
        }
    };

    /**
     * Sorts searchResults in place, keeps it as mSearchResults and builds one string map per
     * result for a new SimpleAdapter, so row positions match the list's indices. searchData is not
     * read here.
     */
    private void setData(SearchData searchData, List<SearchResult> searchResults, Comparator<SearchResult> comparator) {
        Collections.sort(searchResults, comparator);

        mSearchResults = searchResults;

        List<Map<String, String>> results = new ArrayList<Map<String, String>>();

        for (SearchResult option : searchResults) {
            HashMap<String, String> entry = new HashMap<String, String>();

            entry.put("name", option.product.getName() + " " + option.type.getName());
            // %.0f rounds to whole numbers in US format, e.g. a height of 599.6 is shown as "600
            // mm".
            entry.put("height", String.format(Locale.US, "%.0f mm", option.dimension.getHeight()));
            entry.put("length", String.format(Locale.US, "%.0f mm", option.dimension.getLength()));
            entry.put("power", String.format(Locale.US, "%.0f W", option.power));

            results.add(entry);
        }

        // Keys and view ids pair up by position: "name" fills results_name, "height" fills
        // results_height, and so on. Reordering one array without the other swaps the columns.
        String[] from = new String[] { "name", "height", "length", "power" };
        int[] to = new int[] { R.id.results_name, R.id.results_height, R.id.results_length,
                R.id.results_power };

        View noResultsView = findViewById(R.id.empty_view);
        // The empty view is visible only when there are no results.
        noResultsView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);

        SimpleAdapter adapter = new SimpleAdapter(this, results, R.layout.calculator_results_row,
                from, to);
        setListAdapter(adapter);
    }

    /**
     * Two dialogs in a row: the first picks the field index sortType, and the second, shown from
     * its click handler, picks the order and applies the sort.
     */
    public void onSortTapped(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sort_dialog_title).setItems(R.array.sort_by,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, final int sortType) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                CalculatorResultsActivity.this);
                        builder.setTitle(R.string.sort_dialog2_title).setItems(R.array.sort_order,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface,
                                            int sortMode) {
                                        // Only the first order option (index 0) means ascending;
                                        // any other choice sorts descending.
                                        boolean asc = sortMode == 0;

                                        // Power is used for index 0 and for any index above 3 of
                                        // the sort_by array.
                                        SuperComparator comp = new PowerComparator(asc);

                                        switch (sortType) {
                                            case 1:
                                                comp = new NameComparator(asc);
                                                break;
                                            case 2:
                                                comp = new HeightComparator(asc);
                                                break;
                                            case 3:
                                                comp = new LengthComparator(asc);
                                                break;
                                            default:
                                                break;
                                        }

                                        // Passing mSearchResults re-sorts the same list in place
                                        // and refreshes the adapter.
                                        setData(mSearchData, mSearchResults, comp);
                                    }
                                });
                        builder.show();
                    }
                });
        builder.show();

    }

    /**
     * Base for the four sort keys. Subclasses give the ascending comparison in comp, and compare
     * negates it for descending order. E.g. powers 500 and 800 give comp -1, so ascending puts 500
     * first, while descending returns 1 and puts 800 first.
     */
    private static abstract class SuperComparator implements Comparator<SearchResult> {
        private boolean mComparatorAsc;

        public SuperComparator(boolean comparatorAsc) {
            mComparatorAsc = comparatorAsc;
        }

        /**
         * Returns only -1, 0 or 1, so the negation in compare can never overflow the way negating
         * Integer.MIN_VALUE would.
         */
        public int compDouble(double a, double b) {
            return a < b ? -1 : b < a ? 1 : 0;
        }

        @Override
        public final int compare(SearchResult lhs, SearchResult rhs) {
            return mComparatorAsc ? comp(lhs, rhs) : -comp(lhs, rhs);
        }

        public abstract int comp(SearchResult lhs, SearchResult rhs);

    }

    private static class NameComparator extends SuperComparator {

        public NameComparator(boolean comparatorAsc) {
            super(comparatorAsc);
        }

        @Override
        public int comp(SearchResult lhs, SearchResult rhs) {
            // Compares product names with String.compareTo, which is case-sensitive. Results with
            // equal names keep their previous relative order because Collections.sort is stable.
            return lhs.product.getName().compareTo(rhs.product.getName());
        }

    }

    private static class HeightComparator extends SuperComparator {

        public HeightComparator(boolean comparatorAsc) {
            super(comparatorAsc);
        }

        @Override
        public int comp(SearchResult lhs, SearchResult rhs) {
            return compDouble(lhs.dimension.getHeight(), rhs.dimension.getHeight());
        }

    }

    private static class LengthComparator extends SuperComparator {

        public LengthComparator(boolean comparatorAsc) {
            super(comparatorAsc);
        }

        @Override
        public int comp(SearchResult lhs, SearchResult rhs) {
            return compDouble(lhs.dimension.getLength(), rhs.dimension.getLength());
        }

    }

    private static class PowerComparator extends SuperComparator {

        public PowerComparator(boolean comparatorAsc) {
            super(comparatorAsc);
        }

        @Override
        public int comp(SearchResult lhs, SearchResult rhs) {
            return compDouble(lhs.power, rhs.power);
        }

    }

    /**
     * Writes ten label;value rows describing the query (category, model, type, under- and
     * overheating, height and length ranges, and the three temperatures). A column header and one
     * row per result follow, in the current sort order. All numbers are rounded by %.0f.
     */
    private void populateCsvData(BufferedWriter writer) throws IOException {
        List<Subtype> path = getDataManager().subtypePath(mSearchData.type);

        // Indices 1, 2 and 3 of the subtype path supply category, model and type, and element 0 is
        // not used. Missing levels fall back to the calc_model_any text, e.g. a path of size 3
        // gives a category and a model, while the type falls back.
        String category = path.size() > 1 ? path.get(1).getName() : getString(R.string.calc_model_any);
        String model = path.size() > 2 ? path.get(2).getName() : getString(R.string.calc_model_any);
        String type = path.size() > 3 ? path.get(3).getName() : getString(R.string.calc_model_any);
        writer.write(String.format(Locale.US, "%s;%s", getString(R.string.calc_category), category));
        writer.newLine();
        writer.write(String.format(Locale.US, "%s;%s", getString(R.string.calc_model), model));
        writer.newLine();
        writer.write(String.format(Locale.US, "%s;%s", getString(R.string.calc_type), type));
        writer.newLine();
        // %% writes a literal percent sign, so an underheating of 10 becomes "label;10%".
        writer.write(String.format(Locale.US, "%s;%.0f%%", getString(R.string.calc_underheating),
                mSearchData.underheating));
        writer.newLine();
        writer.write(String.format(Locale.US, "%s;%.0f%%", getString(R.string.calc_overheating),
                mSearchData.overheating));
        writer.newLine();
        // Range rows carry the minimum and the maximum as two separate fields.
        writer.write(String.format(Locale.US, "%s;%.0f;%.0f", getString(R.string.calc_height_section),
                mSearchData.minHeight, mSearchData.maxHeight));
        writer.newLine();
        writer.write(String.format(Locale.US, "%s;%.0f;%.0f", getString(R.string.calc_length_section),
                mSearchData.minLength, mSearchData.maxLength));
        writer.newLine();
        writer.write(String.format(Locale.US, "%s;%.0f", getString(R.string.calc_flow_temp), mSearchData.flowTemp));
        writer.newLine();
        writer.write(String.format(Locale.US, "%s;%.0f", getString(R.string.calc_return_temp), mSearchData.returnTemp));
        writer.newLine();
        writer.write(String.format(Locale.US, "%s;%.0f", getString(R.string.calc_room_temp), mSearchData.roomTemp));
        writer.newLine();

        writer.write(String.format(Locale.US, "%s;%s;%s;%s", getString(R.string.column_name), getString(R.string.column_power),
                getString(R.string.column_height), getString(R.string.column_length)));
        writer.newLine();
        for (SearchResult entry : mSearchResults) {
            // The column order here is name, power, height, length, which matches the header row
            // above rather than the on-screen order.
            writer.write(String.format(Locale.US, "%s %s;%.0f;%.0f;%.0f", entry.product.getName(),
                    entry.type.getName(), entry.power, entry.dimension.getHeight(), entry.dimension.getLength()));
            writer.newLine();
        }
    }

    /**
     * Overwrites CalculatorData.csv in the cache directory on each tap. The writer is closed
     * before the share intent is built, so the buffered text is on disk. On IOException the error
     * is only logged, and no chooser is shown and no event is tracked.
     */
    public void onShareTapped(View v) {
        try {
            File outputDir = getCacheDir();
            File outputFile = new File(outputDir, "CalculatorData.csv");
            BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));
            populateCsvData(writer);
            writer.close();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            // The URI names the file only by its name under AUTHORITY, not by its cache-directory
            // path.
            Uri outputUri = Uri.parse("content://" + AUTHORITY + "/" + outputFile.getName());
            shareIntent.putExtra(Intent.EXTRA_STREAM, outputUri);
            shareIntent.setType("text/csv");
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_btn)));
            WellelioApplication.getInstance().trackEvent(Const.GACategoryShare, Const.GAShareCalculator, "");
        } catch (IOException e) {
            Ln.e(e, "Unable to share results");
        }
    }

    /**
     * Starts this screen with searchData under DATA. onCreate reads it back with
     * getSerializableExtra, so it travels in its serialized form.
     */
    public static void launch(Activity activity, SearchData searchData) {
        Intent intent = new Intent(activity, CalculatorResultsActivity.class);
        intent.putExtra(DATA, searchData);
        activity.startActivity(intent);
    }

}
