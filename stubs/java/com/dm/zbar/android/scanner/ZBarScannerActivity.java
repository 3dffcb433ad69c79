/*
 * Stand-in for the ZBar camera barcode scanner, which no registry serves. It reads no camera:
 * the host hands its result (the SCAN_RESULT extra) back to the caller.
 */
package com.dm.zbar.android.scanner;

import android.app.Activity;

public class ZBarScannerActivity extends Activity {
}
