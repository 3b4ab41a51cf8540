/*
 * Adds nothing to the barcode library's CaptureActivity; all behaviour is inherited.
 */
package com.fennolor.apps.avatarconnect;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {
}
