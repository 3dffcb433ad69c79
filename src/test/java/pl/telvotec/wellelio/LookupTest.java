/*
 * Exercises the two lookups on the brochures screen: scanning a QR code and typing a product
 * search. scan opens the scanner from the brochures button, checks that it asked
 * ZBarScannerActivity for a result, and feeds back a code in the SCAN_RESULT extra, so the
 * scanner's result handling runs with no camera app. The product pager then shows the matching
 * product or finishes with an error toast. NoCamera models a device with no back camera by making
 * Camera.open return null.
 */
package pl.telvotec.wellelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.wellelio.smartbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import pl.telvotec.wellelio.activity.BrowserListActivity;
import pl.telvotec.wellelio.activity.ListSearchActivity;
import pl.telvotec.wellelio.activity.ProductPagerActivity;
import pl.telvotec.wellelio.activity.ScannerActivity;

/** QR code lookup and product search, from the brochures screen. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {

    /**
     * Each call runs the first-run setup again and opens a fresh brochures list.
     */
    private static BrowserListActivity brochures() {
        AppHost.setUp(0, 0).browserBtnTapped(null);
        return AppHost.start(BrowserListActivity.class);
    }

    /** The scanner reads the code and hands it back, as the scanner app does. */
    private static ScannerActivity scan(String code) {
        brochures().findViewById(R.id.qrcode_btn).performClick();
        ScannerActivity scanner = AppHost.start(ScannerActivity.class);
        // The scanner starts ZBarScannerActivity for a result, and the next intent started for a
        // result is that request.
        Intent scan = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(ZBarScannerActivity.class.getName(), scan.getComponent().getClassName());
        // The reply is RESULT_OK with the code under SCAN_RESULT, the same shape a real scan
        // returns.
        shadowOf(scanner).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        return scanner;
    }

    @Test
    public void knownCodeOpensItsProduct() {
        ScannerActivity scanner = scan("QR-VENTIL");

        ProductPagerActivity product = AppHost.start(ProductPagerActivity.class);
        // A recognised code hands off to the product pager, and the scanner finishes itself.
        assertTrue(scanner.isFinishing());
        // Exactly one fragment is shown, and its PRODUCT argument is the product that the code
        // maps to.
        assertEquals(1, product.getSupportFragmentManager().getFragments().size());
        assertEquals("p-ventil", product.getSupportFragmentManager().getFragments().get(0)
                .getArguments().getString(ProductPagerActivity.PRODUCT));
    }

    @Test
    public void unknownCodeShowsError() {
        scan("NO-SUCH-CODE");

        ProductPagerActivity product = AppHost.start(ProductPagerActivity.class);
        // An unknown code still opens the pager, which finishes at once and toasts the
        // invalid-code message.
        assertTrue(product.isFinishing());
        assertEquals(product.getString(R.string.error_invalid_code), ShadowToast.getTextOfLatestToast());
    }

    /** A device without a back camera: opening it gives null. */
    @Implements(Camera.class)
    public static class NoCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            return null;
        }
    }

    @Test
    @Config(shadows = NoCamera.class)
    public void withoutCameraTheScannerClosesWithError() {
        // The button is clicked directly here, with no scan result, so the test sees only what the
        // scanner does when no camera opens.
        brochures().findViewById(R.id.qrcode_btn).performClick();
        ScannerActivity scanner = AppHost.start(ScannerActivity.class);

        assertTrue(scanner.isFinishing());
        assertEquals(scanner.getString(R.string.error_no_camera), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typingFiltersProductsAndARowOpensIt() {
        brochures().findViewById(R.id.search_btn).performClick();
        ListSearchActivity search = AppHost.start(ListSearchActivity.class);
        // Three products are listed before any text is typed.
        assertEquals(3, search.getListView().getCount());

        ((EditText) search.findViewById(R.id.search_text)).setText("Tow");
        // Filtering runs after the text change rather than at once, so the test waits until only
        // the "Tow" match remains.
        AppHost.waitFor(() -> search.getListView().getAdapter().getCount() == 1);
        AppHost.tapRow(search, 0);

        Intent product = AppHost.nextStarted();
        assertEquals("p-towel", product.getStringExtra(ProductPagerActivity.PRODUCT));
        // A product opened from search carries CALC_ENABLE set to true.
        assertTrue(product.getBooleanExtra(ProductPagerActivity.CALC_ENABLE, false));
    }
}
