/*
 * Tests the radiator calculator screen by driving its preference rows and dialogs. The list
 * settings cascade from category to model to type and fill the size ranges, and the power is set
 * through two number pickers. A search's results sort, share as CSV through CacheFileProvider's
 * files authority and open a product. An empty search shows the empty view, and a product can open
 * the calculator preset to itself.
 */
package pl.telvotec.wellelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelio.smartbox.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.telvotec.wellelio.activity.CalculatorActivity;
import pl.telvotec.wellelio.activity.CalculatorResultsActivity;
import pl.telvotec.wellelio.activity.ProductPagerActivity;

/** Radiator calculator. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    private static CalculatorActivity open() {
        // Market 0 and user 0; the home calculator button starts the screen, which start then
        // builds and shows.
        AppHost.setUp(0, 0).calculatorBtnTapped(null);
        return AppHost.start(CalculatorActivity.class);
    }

    private static ListPreference list(CalculatorActivity calculator, String key) {
        return (ListPreference) calculator.findPreference(key);
    }

    /**
     * Opens a list setting and picks its entry at that index. The list's click posts its
     * dismissal to the dialog's window, which this host never runs, so the dismissal is done here.
     */
    private static void choose(CalculatorActivity calculator, String key, int index) {
        AppHost.tapRow(calculator, AppHost.rowOf(calculator, key));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        ShadowDialog.getLatestDialog().dismiss();
        // Idling lets anything the pick or the dismissal posted run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CalculatorResultsActivity search(CalculatorActivity calculator) {
        AppHost.tapButton(calculator, "calc_search_btn");
        return AppHost.start(CalculatorResultsActivity.class);
    }

    private static String cell(CalculatorResultsActivity results, int row, int id) {
        ListView list = results.getListView();
        // A fresh row view is built from the adapter on each call, so its text follows the current
        // sort.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void listsCascadeAndTakeRangesFromTheDeepestSubtypeWithSizes() {
        CalculatorActivity calculator = open();
        assertEquals("75 °C", calculator.findPreference("calc_temp_flow").getSummary());
        assertEquals("1000 W", calculator.findPreference("calc_power").getSummary());
        assertArrayEquals(new CharSequence[] {"Any", "Panel radiators", "Design radiators"},
                list(calculator, "calc_category").getEntries());
        // The model list starts disabled while the category is Any.
        assertFalse(list(calculator, "calc_model").isEnabled());

        choose(calculator, "calc_category", 1);
        // Index 0 of each list is Any, so index 1 picks the first real category, model and type.
        choose(calculator, "calc_model", 1);
        assertArrayEquals(new CharSequence[] {"Any", "Type 22", "Type 33"}, list(calculator, "calc_type").getEntries());
        choose(calculator, "calc_type", 1);

        // Choosing a type fills height bounds of 500 to 600 and a length maximum of 1000 from the
        // deepest subtype that has sizes.
        assertEquals("500", list(calculator, "calc_height_min").getValue());
        assertEquals("600", list(calculator, "calc_height_max").getValue());
        assertEquals("1000", list(calculator, "calc_length_max").getValue());

        choose(calculator, "calc_length_max", 2);
        choose(calculator, "calc_length_min", 6);
        // Picking the minimum leaves the maximum at 900, and a lower maximum then brings the
        // minimum down to 650, so changing one bound can move the other.
        assertEquals("900", list(calculator, "calc_length_max").getValue());
        choose(calculator, "calc_length_max", 1);
        assertEquals("650", list(calculator, "calc_length_min").getValue());
    }

    @Test
    public void powerPickerSetsThePowerOnlyOnOk() {
        CalculatorActivity calculator = open();
        AppHost.tapRow(calculator, AppHost.rowOf(calculator, "calc_power"));
        Dialog dialog = ShadowDialog.getLatestDialog();

        ((NumberPicker) dialog.findViewById(R.id.number_picker0)).setValue(1);
        ((NumberPicker) dialog.findViewById(R.id.number_picker1)).setValue(5);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // OK with the pickers at 1 and 5 commits 1250 W; below, a picker changed and then closed
        // with Cancel must leave that value.
        assertEquals("1250 W", calculator.findPreference("calc_power").getSummary());

        AppHost.tapRow(calculator, AppHost.rowOf(calculator, "calc_power"));
        dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.number_picker0)).setValue(3);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1250 W", calculator.findPreference("calc_power").getSummary());
    }

    @Test
    public void resultsAreSortedSharedAndOpenTheProduct() throws Exception {
        CalculatorResultsActivity results = search(open());
        // The default settings find two radiators, the first at 1120 W.
        assertEquals(2, results.getListView().getCount());
        assertEquals("1120 W", cell(results, 0, R.id.results_power));
        assertEquals("Compact Type 22", cell(results, 0, R.id.results_name));
        assertEquals(View.GONE, results.findViewById(R.id.empty_view).getVisibility());

        results.onSortTapped(null);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Two picks on the latest dialog choose a sort, after which the first row is 700 mm long.
        assertEquals("700 mm", cell(results, 0, R.id.results_length));

        results.onShareTapped(null);
        Intent share = AppHost.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri csv = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The CSV is served through the files authority, which CacheFileProvider maps to the app
        // cache dir, and the test reads it back through the content resolver.
        assertEquals("content://com.wellelio.smartbox.files/CalculatorData.csv", csv.toString());
        try (InputStream in = results.getContentResolver().openInputStream(csv)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text.contains("Compact Type 22;1050;500;700"));
            // Lines are semicolon separated; the 1050 line comes before the 1120 one, matching the
            // new order.
            assertTrue(text.indexOf(";1050;") < text.indexOf(";1120;"));
        }

        AppHost.tapRow(results, 0);
        Intent product = AppHost.nextStarted();
        assertEquals("p-compact", product.getStringExtra(ProductPagerActivity.PRODUCT));
        // The default of true means a missing extra fails: results must open the product with
        // CALC_ENABLE false.
        assertFalse(product.getBooleanExtra(ProductPagerActivity.CALC_ENABLE, true));
    }

    @Test
    public void nothingFittingShowsTheEmptyView() {
        CalculatorActivity calculator = open();
        // Category index 2 is Design radiators, which has nothing matching the default settings.
        choose(calculator, "calc_category", 2);

        CalculatorResultsActivity results = search(calculator);

        assertEquals(0, results.getListView().getCount());
        assertEquals(View.VISIBLE, results.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void productsCalculatorStartsAtItsSubtype() {
        AppHost.setUp(0, 0);
        // Launching with a product id presets the category, the model and a type of Any, with the
        // type list enabled.
        CalculatorActivity.launch(AppHost.launch(), "p-compact");
        CalculatorActivity calculator = AppHost.start(CalculatorActivity.class);

        assertEquals("cat-panel", list(calculator, "calc_category").getValue());
        assertEquals("p-compact", list(calculator, "calc_model").getValue());
        assertEquals("any", list(calculator, "calc_type").getValue());
        assertTrue(list(calculator, "calc_type").isEnabled());
    }
}
