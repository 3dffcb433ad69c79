/*
 * Checks that a camera can be opened, then hands off to the ZBar scanner and turns its result into
 * a product lookup by QR tag. The camera is released right after the check so the scanner can open
 * it, and this screen finishes once a result, a cancel or a failure comes back.
 */
package pl.telvotec.wellelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.wellelio.smartbox.R;

import pl.telvotec.commons.Utils;

import roboguice.util.Ln;

public class ScannerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Camera c = null;

        // open the camera only to check that it is available
        try {
            // Camera.open returns null when there is no back-facing camera and throws a
            // RuntimeException when the camera cannot be opened; both paths end in the same toast
            // and finish.
            c = Camera.open();
            if (c == null) {
                throw new RuntimeException("Camera not available");
            }

            Intent i = new Intent(this, ZBarScannerActivity.class);
            startActivityForResult(i, 1);
        } catch (RuntimeException ex) {
            Ln.v(ex, "Unable to launch scanner activity");

            Utils.toastOnUiThread(this, R.string.error_no_camera);
            finish();
        } finally {
            // Released on every path, including after starting the scanner, so the camera is free
            // when the scanner opens it.
            if (c != null) {
                c.release();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a result intent the screen closes quietly, with no toast.
        if (data == null) {
            finish();
            return;
        }

        String result = data.getStringExtra("SCAN_RESULT");
        // Both a success code and a non-null text are needed; anything else counts as an invalid
        // code.
        if (resultCode == RESULT_OK && result != null) {
            Ln.v("Scanner result: " + result);
            ProductPagerActivity.launchWithQRTag(this, result);
        } else {
            Utils.toastOnUiThread(this, R.string.error_invalid_code);
        }

        finish();
    }

    public static void launch(Activity activity) {
        Intent i = new Intent(activity, ScannerActivity.class);
        activity.startActivity(i);
    }
}
