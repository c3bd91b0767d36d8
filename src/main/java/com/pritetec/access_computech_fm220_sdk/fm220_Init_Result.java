/*
 * Holds what InitScannerFM220 reports as mutable fields: whether it succeeded, an error text such
 * as "101 :- Usb Manager not configured.", and the device serial, which the tests expect on
 * success.
 */
package com.pritetec.access_computech_fm220_sdk;

/**
 * What InitScannerFM220 returns.
 */
public class fm220_Init_Result {

    private boolean Result;
    private String Error;
    private String SerialNo;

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
}
