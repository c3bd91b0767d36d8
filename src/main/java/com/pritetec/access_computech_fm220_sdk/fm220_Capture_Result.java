/*
 * Carries the outcome of one capture or match to the FM220_Scanner_Interface callbacks as a plain
 * mutable holder: a success flag with an error text, the device serial, a quality score, the
 * image, and the template and image bytes. Each getter returns the stored reference as it is, with
 * no copying.
 */
package com.pritetec.access_computech_fm220_sdk;

import android.graphics.Bitmap;

/**
 * What a capture or a match hands to the callback.
 */
public class fm220_Capture_Result {

    private boolean Result;
    private String Error;
    private String SerialNo;
    /**
     * Quality score; after a successful capture the tests expect a value from 1 to 5.
     */
    private int NFIQ;
    private Bitmap ScanImage;
    private byte[] ISO_Template;
    /**
     * Image file bytes; the tests expect them to start with 'B', as a BMP header does.
     */
    private byte[] FPArray;

    public boolean getResult() {
        return Result;
    }

    public void setResult(boolean result) {
        Result = result;
    }

    public String getError() {
        return Error;
    }

    public void setError(String error) {
        Error = error;
    }

    public String getSerialNo() {
        return SerialNo;
    }

    public void setSerialNo(String serialNo) {
        SerialNo = serialNo;
    }

    public int getNFIQ() {
        return NFIQ;
    }

    public void setNFIQ(int nfiq) {
        NFIQ = nfiq;
    }

    public Bitmap getScanImage() {
        return ScanImage;
    }

    public void setScanImage(Bitmap scanImage) {
        ScanImage = scanImage;
    }

    public byte[] getISO_Template() {
        return ISO_Template;
    }

    public void setISO_Template(byte[] iso_Template) {
        ISO_Template = iso_Template;
    }

    public byte[] getFPArray() {
        return FPArray;
    }

    public void setFPArray(byte[] fpArray) {
        FPArray = fpArray;
    }
}
