package com.pritetec.access_computech_fm220_sdk;

import android.graphics.Bitmap;

/**
 * The callback an app hands to acpl_FM220_SDK. The SDK calls it from its capture threads.
 */
public interface FM220_Scanner_Interface {

    void ScannerProgressFM220(boolean DisplayImage, Bitmap ScanImage, boolean DisplayText, String statusMessage);

    void ScanCompleteFM220(fm220_Capture_Result result);

    void ScanMatchFM220(fm220_Capture_Result result);
}
