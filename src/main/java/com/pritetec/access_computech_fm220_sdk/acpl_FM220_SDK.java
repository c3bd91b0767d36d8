/*
 * Drives a USB fingerprint scanner through the native FP library and Android's USB host API, and
 * matches ISO minutiae templates. Construction points the library at the app's lib folder and
 * starts it. InitScannerFM220 must then succeed: it opens and claims the USB interface, connects
 * the capture driver, checks the device key on the telecom path, and reads the serial. Capture and
 * match each run on a new thread and report through the FM220_Scanner_Interface callbacks. They
 * share initSuccess, stopCapture, CaptureProgress, bMapArray and NFIQ with the caller's thread,
 * and unInitFM220 waits for a running loop to clear CaptureProgress before it disconnects.
 */
package com.pritetec.access_computech_fm220_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.startek.fingerprint.library.FP;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every FP call is static, so all objects of this class drive the same native library state,
 * whether they come from getInstance or from a constructor.
 */
public class acpl_FM220_SDK {

    // Instance of USB device that is to be set up.
    private UsbDevice USBDEV;
    /**
     * Set by InitScannerFM220 and closed there on re-init or on a failed connect, and again in
     * unInitFM220; it is null until the first init reaches openDevice.
     */
    private UsbDeviceConnection  usbConn;
    /**
     * Interface 0 of the device, claimed with force on each connect and handed to
     * DisconnectCaptureDriver together with usbConn.
     */
    private UsbInterface  usbIf;
    // Instance of this class.
    private static acpl_FM220_SDK mInstance = null;

    /**
     * These flags are written both by the capture thread and by callers on other threads, so they
     * are volatile; claimCapture tests and sets CaptureProgress under this object's lock.
     */
    private volatile boolean initSuccess = false;
    private volatile boolean stopCapture = false;
    /**
     * Serial read by the last successful init; it is emptied when init starts and in unInitFM220,
     * and results carry it only while initSuccess is still true.
     */
    private String DeviceSerialNo="";
    private volatile boolean CaptureProgress = false;

    /**
     * Shared by preview frames and the final image; the success result gets a copy.
     */
    private byte[] bMapArray = new byte[ 308278 ];
    /**
     * Last quality value from FP.GetNFIQ, written by the capture and match threads. A capture
     * counts as good when it is non-zero and no greater than the caller's setNFIQ.
     */
    private int NFIQ;
    private FM220_Scanner_Interface FM220_Interface;
    /**
     * Chooses the init path that checks the device key. A null here makes InitScannerFM220 return
     * an Exception result when the value is unboxed.
     */
    private Boolean TelecomDevice;
    /**
     * Counted in polling rounds, not seconds; Settimeout stores twice its argument, so this
     * default of 40 reads back as 20 through Gettimeout.
     */
    private int  TimeOut_value = 40;

    /**
     * Any exception here, including the null-callback one, is replaced by a generic native-library
     * exception whose stack trace is printed, and the object is still built. With a null callback,
     * FM220_Interface stays null.
     */
    public acpl_FM220_SDK(final Context m_Context, final FM220_Scanner_Interface fm220CallBack,Boolean Telecom){
        try {
            if(fm220CallBack == null)
                throw new Exception("FM220 SDK init failed: Can not find handler!");

            TelecomDevice = Telecom;

            FM220_Interface = fm220CallBack;
            // The path is the parent of the app's files directory plus "/lib/". For example, "<app
            // dir>/files" gives "<app dir>/lib/".
            FP.SetFPLibraryPath(m_Context.getFilesDir().getParentFile().getPath() + "/lib/");
            FP.InitialSDK();
        }
        catch (Exception ex){
            try {
                throw new Exception("Error initializing Native Libs. PL check SO files.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as the three-argument constructor, with the key-checking telecom path always on.
     */
    public acpl_FM220_SDK(final Context m_Context, final FM220_Scanner_Interface fm220CallBack){
        try {
            if(fm220CallBack == null)
                throw new Exception("FM220 SDK init failed: Can not find handler!");

            TelecomDevice = true;

            FM220_Interface = fm220CallBack;
            FP.SetFPLibraryPath(m_Context.getFilesDir().getParentFile().getPath() + "/lib/");
            FP.InitialSDK();
        }
        catch (Exception ex){
            try {
                throw new Exception("Error initializing Native Libs. PL check SO files.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Only the first call builds the object; later calls return it and ignore their context,
     * callback and telecom flag. The method is synchronized so two first calls made at once cannot
     * build two objects.
     */
    public static synchronized acpl_FM220_SDK getInstance(final Context m_Context, final FM220_Scanner_Interface callback, Boolean Telecom) throws Exception {

        if (mInstance == null) {
            mInstance = new acpl_FM220_SDK(m_Context,callback,Telecom);
        }
        return mInstance;
    }


    /**
     * Never throws: each failure returns a result with a numbered error text, and exceptions come
     * back as "Exception:-" plus their message. On success it sets initSuccess and stores the
     * serial, which the capture and match threads need before they will run.
     */
    public fm220_Init_Result InitScannerFM220(final UsbManager  manager, UsbDevice usb_Dev, String DeviceKey) {
        fm220_Init_Result res = new fm220_Init_Result();
        // Eight-byte buffer for the pre-allocated key. The fallback-serial step later reuses the
        // variable for a 16-byte buffer.
        byte[] pak = new byte[8];

        USBDEV = usb_Dev;

        try
        {
            res.setSerialNo("");
            DeviceSerialNo = "";
            // Cleared before any check, so a failed init leaves the object uninitialised and later
            // captures get error 501.
            initSuccess = false;

            if(usb_Dev==null){
                res.setResult(false);
                res.setError("100 :- Usb Device connection not completed.");
                return res;
            }

            if(manager==null){
                res.setResult(false);
                res.setError("101 :- Usb Manager not configured.");
                return res;
            }
            if(!manager.hasPermission(usb_Dev)){
                res.setResult(false);
                res.setError("102 :- Usb permission not granted.");
                return res;
            }

            if (usb_Dev.getInterfaceCount() <= 0) {
                res.setResult(false);
                res.setError("201 :- USB Interface failed.");
                return res;
            }

            // Refused while a capture thread runs, because the connection it is using is about to
            // be replaced.
            if(CaptureProgress){
                res.setResult(false);
                res.setError("103 :- Capturing in progress. This should not be called.");
                return res;
            }

            int FM220_Connect_Status = 1;

            // Drops any driver link and connection from an earlier init before the connection
            // fields are replaced.
            FP.DisconnectCaptureDriver(usbConn, usbIf);
            if(usbConn!=null) usbConn.close();
            usbConn=null;

            // Interface 0 exists because the interface count was checked above.
            usbIf = usb_Dev.getInterface(0);
            usbConn = manager.openDevice(usb_Dev);

            // A descriptor of -1 means the connection cannot be used, and the result is 202.
            if(usbConn.getFileDescriptor()==-1){

                res.setResult(false);
                res.setError("202 :- USB Connection Failed.");
                return res;
            }

            // Releasing and then claiming with force=true lets the interface be taken even when a
            // kernel driver holds it.
            usbConn.releaseInterface(usbIf);
            usbConn.claimInterface(usbIf, true);

            String SrNoStr;

            // Telecom path: connect, read and check the key, read the serial, and, if the key
            // stays unreadable or the serial fails its test, reconnect the driver from a new
            // connection.
            if(TelecomDevice) {
                FM220_Connect_Status = FP.ConnectCaptureDriver(usbConn, USBDEV, TelecomDevice);
                if (FM220_Connect_Status < 0) {
                    FP.DisconnectCaptureDriver(usbConn, usbIf);
                    usbConn.close();

                    res.setResult(false);
                    res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                    return res;
                }

                // The key is decoded from all eight bytes as UTF-8 without trimming.
                FP.GetPreAllocatedKey(pak);
                String KeyStr = new String(pak, "UTF-8");
                boolean validKey = true;

                boolean validSr = true;

                // A key that fails the character pattern is read once more after 100 ms.
                if (!(KeyStr.matches("^*[a-zA-Z0-9\\x20\\$\\!-_|{}`~]+$*"))) {
                    Thread.sleep(100);
                    FP.GetPreAllocatedKey(pak);
                    KeyStr = new String(pak, "UTF-8");
                }


                // A readable key must equal one entry of DeviceKey, a comma-separated list with
                // spaces around the commas dropped. For example, "AB12, CD34" gives AB12 and CD34.
                // A readable key that matches no entry ends init with 104, and a null DeviceKey
                // ends it with an Exception result.
                if (KeyStr.matches("^*[a-zA-Z0-9\\x20\\$\\!-_|{}`~]+$*")) {
                    List<String> keys = Arrays.asList(DeviceKey.split("\\s*,\\s*"));
                    boolean keyMatch = false;
                    for (String DevKey : keys) {
                        if (DevKey.trim().equals(KeyStr)) {
                            keyMatch = true;
                            break;
                        }
                    }
                    if (!keyMatch) {
                        FP.DisconnectCaptureDriver(usbConn, usbIf);
                        usbConn.close();
                        res.setResult(false);
                        res.setError("104 :- DeviceKey does not match!!");
                        return res;
                    }
                } else {
                    // An unreadable key does not fail init; it only sends the flow through the
                    // reconnect block below.
                    validKey = false;
                }

                // The serial is read a second time when the first read comes back empty.
                SrNoStr = GetDeviceSerialNumber();

                if (SrNoStr.equals(""))
                    SrNoStr = GetDeviceSerialNumber();

                // A serial of three characters or fewer, or one matching the alphanumeric pattern,
                // passes. Anything else is replaced by a fallback serial.
                if (SrNoStr.length() <= 3 || SrNoStr.matches("^*[a-zA-Z0-9]*")) {

                } else
                    validSr = false;

                if (!validKey || !validSr) {
                    if (!validSr) {
                        // The fallback serial is "BK" followed by month, day and hour as two
                        // digits each. These eight ASCII bytes fill the first half of a 16-byte
                        // buffer, the rest is zeroed, and the buffer is written with
                        // FP.SetSerialNumber. The same string becomes the returned serial.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHH", Locale.UK);
                        Date date = new Date();
                        SrNoStr = "BK" + dateFormat.format(date);
                        byte[] srno = SrNoStr.getBytes("UTF-8");
                        pak = new byte[16];
                        for (int i1 = 0; i1 < srno.length && i1 < 8; i1++)
                            pak[i1] = srno[i1];

                        for (int i1 = 8; i1 < 16; i1++)
                            pak[i1] = 0;
                        FP.SetSerialNumber(pak);
                    }

                    // The driver is dropped, the connection closed, and after 100 ms the device is
                    // reopened, claimed and connected again with the same steps as the first
                    // connect. Any failure here gives 203.
                    FP.DisconnectCaptureDriver(usbConn, usbIf);
                    usbConn.close();
                    Thread.sleep(100);

                    usbConn=null;

                    usbIf = usb_Dev.getInterface(0);
                    usbConn = manager.openDevice(usb_Dev);

                    if(usbConn.getFileDescriptor()==-1){

                        res.setResult(false);
                        res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                        return res;
                    }

                    usbConn.releaseInterface(usbIf);
                    usbConn.claimInterface(usbIf, true);

                    FP.DisconnectCaptureDriver(usbConn, usbIf);

                    FM220_Connect_Status = FP.ConnectCaptureDriver(usbConn,USBDEV,TelecomDevice);

                    if(FM220_Connect_Status < 0 ) {
                        FP.DisconnectCaptureDriver(usbConn, usbIf);
                        usbConn.close();

                        res.setResult(false);
                        res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                        return res;
                    }
                }
            }
            else {

                // Non-telecom path: there is no key check, and whatever serial is read, even an
                // empty one, is accepted.
                FM220_Connect_Status = FP.ConnectCaptureDriver(usbConn, USBDEV, TelecomDevice);
                if (FM220_Connect_Status < 0) {
                    FP.DisconnectCaptureDriver(usbConn, usbIf);
                    usbConn.close();

                    res.setResult(false);
                    res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                    return res;
                }

                SrNoStr = GetDeviceSerialNumber();

                if (SrNoStr.equals(""))
                    SrNoStr = GetDeviceSerialNumber();
            }
            // The state is set only after every step has passed, so a capture cannot start on a
            // half-connected device.
            initSuccess = true;
            CaptureProgress = false;
            stopCapture = false;
            DeviceSerialNo = SrNoStr;
            res.setSerialNo(SrNoStr);
            res.setResult(true);
            res.setError("");

            return res;
        }
        catch (Exception ex)
        {
            // Covers, among others, the UTF-8 decode, the sleeps, and a null DeviceKey; the
            // connection opened so far is left as it is.
            res.setResult(false);
            res.setError("Exception:-"+ex.getMessage());
            return res;
        }
    }


    /**
     * The three registration calls pass the offset straight to the library and return its answer
     * unchanged.
     */
    public int SetRegistration(int offset){
        return FP.SetRegistration(offset);
    }

    public boolean GetRegistration(int offset){
        return FP.GetRegistration(offset);
    }

    public int ResetRegistration(int offset){
        return FP.ResetRegistration(offset);
    }

    /**
     * Reads 16 serial bytes with 20 ms pauses between reads. If any of the first four bytes is
     * still zero, it reads once more. A final read must then equal the kept bytes exactly, or the
     * result is empty. The kept bytes are then cut from the end and decoded.
     */
    private String GetDeviceSerialNumber() throws UnsupportedEncodingException {
        byte[] srno = new byte[16];

        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        FP.GetSerialNumber(srno);


        // The first seven bytes all zero means no serial is set, so no further reads are made.
        if (srno[0] == 0 && srno[1] == 0 && srno[2] == 0 && srno[3] == 0 && srno[4] == 0 && srno[5] == 0  && srno[6] == 0)
            return "";


        // Read again once if one of the first four bytes is still empty
        for (int j = 0; j < 4; j++) {
            if (srno[j] == 0) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                FP.GetSerialNumber(srno);
                break;
            }
        }

        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] dsrno = new byte[16];
        FP.GetSerialNumber(dsrno);

        // The comparison covers all 16 bytes; any difference, such as a read caught mid-update,
        // gives an empty serial.
        if (Arrays.equals(srno, dsrno) && srno.length == dsrno.length) {

            // Scans from index 15 down. Bytes of zero or below, which covers bytes with the high
            // bit set, become 0. Any positive byte above index 8 becomes 0. At index 8 a digit is
            // kept and anything else becomes 0. The scan stops at the first positive byte it
            // keeps. For example, "AB123456" plus 'X' at 8 and 'Q' at 12 gives "AB123456", while
            // '7' at 8 gives "AB1234567".
            for (int pos = 15; pos >= 0; pos--) {

                if (srno[pos] <= 0) {
                    srno[pos] = 0;
                    continue;
                }
                if (pos > 8) {
                    srno[pos] = 0;
                    continue;
                }
                if (pos != 8 || (srno[pos] >= '0' && srno[pos] <= '9')) {
                    break;
                }

                srno[pos] = 0;
            }

            // trim also drops the zero bytes, because they sort below the space character.
            String str = new String(srno, "UTF-8").trim();

            if (str.length() == 0)
                return "";

            if (str.length() >= 7 && str.matches("^*[A-Z0-9]*") && !str.substring(0, 2).equals("BK"))
                return str;

            return str;
        } else
            return "";
    }


    /**
     * Sets the flag only. A running loop ends within one round, and its result reads "Capture fail
     * or Timeout." because the device is still initialised. A capture or match thread clears the
     * flag again when it starts, so the flag only affects a loop that is already running.
     */
    public void stopCaptureFM220() {
        stopCapture = true;
    }

    public boolean FM220Initialized() {
        return initSuccess;
    }

    public boolean FM220isTelecom() {
        return TelecomDevice;
    }


    /**
     * Blocks the caller: it raises stop, clears init, and waits 150 ms. It then polls every 50 ms
     * until CaptureProgress is false, waits 150 ms more, and disconnects. It must not be called
     * from ScannerProgressFM220, which runs on the capture thread while CaptureProgress is still
     * true, so the wait would never end.
     */
    public void unInitFM220() {

        try {
            stopCapture = true;
            DeviceSerialNo = "";
            initSuccess = false;
            Thread.sleep(150);
            while (CaptureProgress) {
                Thread.sleep(50);
            }
            Thread.sleep(150);
            FP.DisconnectCaptureDriver(usbConn,usbIf);
        }
        catch (Exception ex){
        }
        // A separate try, so the close still runs when the disconnect threw. Errors, including a
        // null usbConn, are dropped.
        try {
            usbConn.close();
        }
        catch (Exception e){
        }
    }

    /**
     * Marks a capture as running, or answers false when one already runs. Capture and match share
     * it, so of two calls made at once only one goes on.
     */
    private synchronized boolean claimCapture() {
        if (CaptureProgress)
            return false;
        CaptureProgress = true;
        return true;
    }

    /**
     * No progress callbacks: without text or preview, only ScanCompleteFM220 is called.
     */
    public void CaptureFM220(int setNFIQ) {

        CaptureFM220(setNFIQ,false,false);

    }

    /**
     * Returns at once and does the work on a new thread, which ends with one ScanCompleteFM220
     * call. On success the result holds the ISO template, the image, a copy of the raw buffer,
     * NFIQ and the serial.
     */
    public void CaptureFM220(int setNFIQ,boolean textMessage,boolean preview) {

        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();

                // Non-preview captures get half again as many polling rounds; for example, 40
                // becomes 60. TimeOut_value itself stays as set.
                final int TimeOut_rounds = preview ? TimeOut_value : (int)(TimeOut_value*1.5);

                fm220_Capture_Result res = new fm220_Capture_Result();
                res.setResult(false);
                res.setSerialNo("");

                String CaptureResult;
                byte[] ISO_code;
                Bitmap scanImage;

                try {
                    // The 501 and 502 refusals return before the loop and leave CaptureProgress as
                    // another caller set it.
                    if(!initSuccess){
                        res.setError("501 :- FM220 not initialised!");
                        FM220_Interface.ScanCompleteFM220(res);
                        return;
                    }

                    if( !claimCapture() ) {
                        res.setError("502 :- Capturing Finger. This call is ignored!");
                        FM220_Interface.ScanCompleteFM220(res);
                        return;
                    }

                    CaptureResult  = "Place Finger.";

                    if(preview || textMessage)
                        FM220_Interface.ScannerProgressFM220(preview,null,textMessage,CaptureResult);

                    stopCapture = false;

                    int TimeOut_Counter = 0;
                    int rtn = -1;
                    int CaptureOk = 0;

                    System.gc();
                    Thread.sleep( 50 );

                    // Each round runs one FP.Capture. The loop ends on a good capture, on device
                    // loss (-2), on stop or uninit, or when the round limit is passed.
                    while (initSuccess && !stopCapture) {

                        rtn=FP.Capture();

                        // The flags are checked again because another thread may have changed them
                        // during the blocking FP.Capture call.
                        if (initSuccess && !stopCapture && rtn == 0){

                            NFIQ = FP.GetNFIQ();

                            // Stops on a non-zero NFIQ at or below setNFIQ, or on any non-zero
                            // NFIQ once two poorer captures have passed. For example, with setNFIQ
                            // 2 and NFIQ 4, 4, 3, CaptureOk reaches 2 and the third capture is
                            // taken with NFIQ 3. An NFIQ of 0 never ends the loop.
                            if (NFIQ != 0 && (NFIQ <= setNFIQ || CaptureOk>=2)){
                                break;
                            }

                            CaptureResult  = "Improving quality..";
                            CaptureOk++;

                        }

                        // -2 is treated as a lost device. Clearing initSuccess makes the result
                        // read "Pl check device", and every later capture or match gets 501 until
                        // InitScannerFM220 succeeds again.
                        if (rtn == -2 || !initSuccess){
                            initSuccess = false;
                            break;
                        }

                        // The counter is tested before it is incremented, so with TimeOut_rounds 40
                        // the loop stops on the 42nd capture. If that last capture returned 0, the
                        // code after the loop still treats it as a success.
                        if (TimeOut_Counter > TimeOut_rounds){
                            break;
                        }

                        TimeOut_Counter++;

                        // Only failed captures replace the text with a placement hint; a good but
                        // low-quality capture keeps "Improving quality..".
                        if(rtn != 0)
                            CaptureResult = decodeCaptureResult(rtn);

                        // With preview, each round copies the current image into the shared
                        // bMapArray and decodes it for the progress callback. Without preview, the
                        // callback gets a null bitmap.
                        if (initSuccess && !stopCapture && preview) {
                            FP.GetImageBuffer(bMapArray);
                            scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                            if (scanImage == null)
                                CaptureResult = CaptureResult + "Bitmap not create";
                            else
                                CaptureResult = CaptureResult + "";

                        }
                        else{
                            Thread.sleep(10);
                            scanImage = null;
                            CaptureResult = CaptureResult + "Bitmap can't create";
                        }

                        if(preview || textMessage)
                            FM220_Interface.ScannerProgressFM220(preview, scanImage,textMessage,CaptureResult);

                        Thread.sleep(20);

                        // Forcing rtn to -2 keeps the code after the loop from treating the last
                        // capture as a success once stop or uninit has been seen.
                        if(!initSuccess || stopCapture){
                            rtn=-2;
                            break;
                        }

                    } //while

                    // While still initialised and not stopped, the last image is fetched even
                    // after a timeout, so failure results still carry it.
                    if (initSuccess && !stopCapture) {

                        FP.GetImageBuffer(bMapArray);
                        scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                    }
                    else{
                        scanImage = null;
                    }

                    if (initSuccess && !stopCapture && rtn == 0) {
                        CaptureResult = "Success";

                        if(preview || textMessage)
                            FM220_Interface.ScannerProgressFM220(preview, scanImage,textMessage,CaptureResult);

                        // The template is read into 512 bytes, and its length is taken big-endian
                        // from bytes 10 and 11. For example, 0x01 and 0x2C give 300, and 300 bytes
                        // are copied. A length above 512 makes arraycopy throw, which ends in the
                        // Exception result.
                        final byte[] minu_code = new byte[512];
                        FP.GetTemplate(minu_code);
                        int un = minu_code[10];
                        int ln = minu_code[11];
                        if (ln < 0) ln += 256;
                        if (un < 0) ln += 256;
                        int sz = un * 256 + ln;
                        ISO_code = new byte[sz];
                        System.arraycopy(minu_code, 0, ISO_code, 0, sz);

                    } else {

                        // The failure text is "Capture fail or Timeout." while initialised,
                        // "Aborted.." when init was cleared together with a stop, and "Pl check
                        // device" after a lost device.
                        if(initSuccess)
                            CaptureResult = "Capture fail or Timeout.";
                        else
                        if(stopCapture)
                            CaptureResult  = "Aborted..";
                        else
                            CaptureResult  = "Pl check device";

                        ISO_code = null;
                    }

                    if(preview || textMessage)
                        FM220_Interface.ScannerProgressFM220(preview, scanImage,textMessage,CaptureResult);


                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Cleared after a 20 ms pause and before ScanCompleteFM220, so the callback
                    // may start the next capture straight away.
                    CaptureProgress = false;

                    if(initSuccess)
                        res.setSerialNo(DeviceSerialNo);
                    else
                        res.setSerialNo("");

                    if(ISO_code == null){
                        res.setNFIQ(0);
                        res.setScanImage(scanImage);
                        res.setISO_Template(null);
                        res.setResult(false);
                        res.setError("500 :- "+CaptureResult);
                        FM220_Interface.ScanCompleteFM220(res);
                        return;
                    }

                    // A copy, so the next capture or preview does not overwrite what the callback
                    // receives.
                    byte[] sendfp = bMapArray.clone();

                    // NFIQ is the last value read, which can be above setNFIQ when the loop
                    // stopped after two poorer captures.
                    res.setNFIQ(NFIQ);
                    res.setScanImage(scanImage);
                    res.setISO_Template(ISO_code);
                    res.setResult(true);
                    res.setFPArray(sendfp);
                    res.setError("");
                    FM220_Interface.ScanCompleteFM220(res);

                }catch (Exception ex){
                    // Clearing CaptureProgress here keeps later calls from being refused with 502
                    // after an error.
                    CaptureProgress = false;
                    res.setSerialNo("");
                    res.setNFIQ(0);
                    res.setScanImage(null);
                    res.setISO_Template(null);
                    res.setResult(false);
                    res.setError("Exception :- "+ex.getMessage());
                    FM220_Interface.ScanCompleteFM220(res);
                }
                finally {
                    System.gc();
                }
            }
        };
        thread.start();
    }


    /**
     * Captures a finger on a new thread with its own stop rule and a fixed limit of 40 rounds that
     * Settimeout does not change. It then compares the new template with temp and reports once
     * through ScanMatchFM220. A result of zero or above counts as a match.
     */
    public void MatchFM220(int setNFIQ,boolean textMessage,boolean preview,final byte[] temp) {
        try {

            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();

                    fm220_Capture_Result res = new fm220_Capture_Result();
                    res.setResult(false);
                    res.setSerialNo("");

                    String CaptureResult;
                   byte[] ISO_code;
                    Bitmap scanImage = null;

                        try {

                        if(!initSuccess){
                            res.setError("501 :- FM220 not initialised!");
                            FM220_Interface.ScanMatchFM220(res);
                            return;
                        }

                        if( !claimCapture() ) {
                            res.setError("502 :- Capturing Finger. This call is ignored!");
                            FM220_Interface.ScanMatchFM220(res);
                            return;
                        }

                        CaptureResult  = "Place Finger.";

                        if(preview || textMessage)
                            FM220_Interface.ScannerProgressFM220(preview,null,textMessage,CaptureResult);

                        stopCapture = false;

                        int TimeOut_Counter = 0;
                        int rtn = -1;
                        int CaptureOk = 0;

                        System.gc();
                        Thread.sleep( 50 );

                        while (initSuccess && !stopCapture) {

                            rtn=FP.Capture();

                            // Good rounds, which need not be consecutive, are counted further
                            // down. Once two have been counted, the next successful capture ends
                            // the loop before its quality is read. That capture is taken whatever
                            // its quality, and NFIQ keeps the value from the last counted round.
                            if (rtn == 0 && (CaptureOk>=2)){
                                break;
                            }

                            if (rtn == -2 || !initSuccess){
                                initSuccess = false;
                                break;
                            }

                            // The counter is tested before it is incremented, so the loop stops on
                            // the 42nd round if nothing else ends it first.
                            if (TimeOut_Counter > 40){
                                break;
                            }

                            TimeOut_Counter++;

                            if (initSuccess && !stopCapture && preview) {
                                FP.GetImageBuffer(bMapArray);
                                scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                            }
                            else{
                                Thread.sleep(10);
                                scanImage = null;

                            }

                            CaptureResult = decodeCaptureResult(rtn);

                            // A capture with good quality only raises the count and keeps the
                            // decoded text; one with poor quality shows "Improving quality..".
                            if (initSuccess && !stopCapture && rtn == 0){
                                NFIQ = FP.GetNFIQ();
                                if(NFIQ!= 0 && NFIQ<=setNFIQ)
                                    CaptureOk++;
                                else
                                    CaptureResult  = "Improving quality..";
                            }

                            if(preview || textMessage)
                                FM220_Interface.ScannerProgressFM220(preview, scanImage,textMessage,CaptureResult);

                            Thread.sleep(20);

                            if(!initSuccess || stopCapture){
                                rtn=-2;
                                break;
                            }

                        } //while

                        if (initSuccess && !stopCapture) {
                            FP.GetImageBuffer(bMapArray);
                            scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                        }
                        else{
                            scanImage = null;
                        }

                            byte[] minu_code = new byte[512];

                            if (initSuccess && !stopCapture && rtn == 0) {
                                CaptureResult = "Success";


                                if(preview || textMessage)
                                    FM220_Interface.ScannerProgressFM220(preview, scanImage,textMessage,CaptureResult);

                                // The template length is derived from bytes 10 and 11 the same way
                                // as in CaptureFM220.
                                FP.GetTemplate(minu_code);
                                int un = minu_code[10];
                                int ln = minu_code[11];
                                if (ln < 0) ln += 256;
                                if (un < 0) ln += 256;
                                int sz = un * 256 + ln;
                                ISO_code = new byte[sz];
                                System.arraycopy(minu_code, 0, ISO_code, 0, sz);

                            } else {

                                if(initSuccess)
                                    CaptureResult = "Capture fail or Timeout.";
                                else
                                if(stopCapture)
                                    CaptureResult  = "Aborted..";
                                else
                                    CaptureResult  = "Pl check device";

                                ISO_code = null;
                            }

                            if(preview || textMessage)
                                FM220_Interface.ScannerProgressFM220(preview, scanImage,textMessage,CaptureResult);


                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Cleared before the match callback, so ScanMatchFM220 may start
                            // another capture.
                            CaptureProgress = false;

                            if(initSuccess)
                                res.setSerialNo(DeviceSerialNo);
                            else
                                res.setSerialNo("");

                            // Match results carry the image and NFIQ but not the captured
                            // template.
                            if(ISO_code != null){

                                int Result = FP.ISOminutiaMatch360Ex(temp, ISO_code);
                                if(Result>=0){
                                    res.setNFIQ(NFIQ);
                                    res.setScanImage(scanImage);
                                    res.setResult(true);
                                    res.setError("");
                                    FM220_Interface.ScanMatchFM220(res);
                                }
                                else{
                                    CaptureResult = "Please put right finger";
                                    res.setNFIQ(0);
                                    res.setScanImage(scanImage);
                                    res.setResult(false);
                                    res.setError(CaptureResult);
                                    FM220_Interface.ScanMatchFM220(res);
                                }


                            }
                            else {
                                // Capture failures use the same 502 prefix as the busy refusal;
                                // the text after it tells the two apart.
                                res.setNFIQ(0);
                                res.setScanImage(scanImage);
                                res.setISO_Template(null);
                                res.setResult(false);
                                res.setError("502 :- " + CaptureResult);
                                FM220_Interface.ScanMatchFM220(res);
                            }


                    }catch (Exception e){
                        CaptureProgress = false;
                        res.setSerialNo("");
                        res.setNFIQ(0);
                        res.setScanImage(null);
                        res.setISO_Template(null);
                        res.setResult(false);
                        res.setError("Exception :- "+e.getMessage());
                        FM220_Interface.ScanMatchFM220(res);
                    }
                    finally {
                        System.gc();
                    }
                }
            };
            thread.start();

        }catch (Exception e){
            // Catches only errors from creating or starting the thread; errors inside the thread
            // go to ScanMatchFM220.
            e.printStackTrace();
        }

    }

    /**
     * A null on either side, or any exception, gives false; a library result of zero or above
     * gives true.
     */
    public boolean MatchFM220(byte[] ftemp, byte[] stemp) {

        try{

            if(ftemp ==null || stemp==null)
                return false;

            int rtn = FP.ISOminutiaMatch360Ex(ftemp,stemp);
            if (rtn >= 0) {
                return true;
            } else {
                return false;
            }

        }
        catch (Exception ex){
            return false;
        }
        finally {
            System.gc();
        }

    }


    /**
     * FP.Score is read right after the match call, with no argument, so it reports on that
     * comparison. The match's own return value is ignored. A null input or an exception gives 0.
     */
    public int MatchFM220Score(byte[] ftemp, byte[] stemp) {

        try{

            if(ftemp ==null || stemp==null)
                return 0;

            FP.ISOminutiaMatch360Ex(ftemp,stemp);
            return FP.Score();

        }
        catch (Exception ex){
            return 0;
        }
        finally {
            System.gc();
        }

    }

    public boolean MatchFM220String(String Ftemp, String Stemp) {

        try{

            // Both strings are decoded with DEFAULT flags. Malformed Base64 or a null string
            // throws, and the catch turns that into false.
            byte[] onetemp = Base64.decode(Ftemp, Base64.DEFAULT);
            byte[] sedtemp = Base64.decode(Stemp, Base64.DEFAULT);
            if(onetemp ==null || sedtemp==null)
                return false;

            int rtn = FP.ISOminutiaMatch360Ex(onetemp,sedtemp);
            if (rtn >= 0) {
                return true;
            } else {
                return false;
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * Values under 10 are raised to 10 and stored doubled. For example, 30 is stored as 60, which
     * gives 60 rounds for a preview capture and 90 for a capture without preview. Only
     * CaptureFM220 uses this value.
     */
    public void Settimeout(int val){
        try{
            if(val < 10)
                val = 10;
            TimeOut_value = val*2;
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Halving undoes the doubling in Settimeout, so the default of 40 reads back as 20.
     */
    public int Gettimeout(){
        return TimeOut_value/2;
    }


    /**
     * Builds a hint from two independent bit fields of a non-zero capture code: a position field
     * masked with 0x2f00 and a density field masked with 0xe0. For example, 0x0520 gives "Move
     * finger to Top-Left" followed by the press-lightly line.
     */
    private String decodeCaptureResult(int result) {
        final int U_POSITION_CHECK_MASK=0x2f00;
        final int U_POSITION_NO_FP=0x2000;
        final int U_POSITION_TOO_LOW=0x100;
        final int U_POSITION_TOO_TOP=0x200;
        final int U_POSITION_TOO_RIGHT=0x400;
        final int U_POSITION_TOO_LEFT=0x800;
        final int U_POSITION_TOO_LOW_RIGHT=0x500;
        final int U_POSITION_TOO_LOW_LEFT=0x900;
        final int U_POSITION_TOO_TOP_RIGHT=0x600;
        final int U_POSITION_TOO_TOP_LEFT=0xa00;
        final int U_DENSITY_CHECK_MASK=0xe0;
        final int U_DENSITY_TOO_DARK=0x20;
        final int U_DENSITY_TOO_LIGHT=0x40;
        final int U_DENSITY_LITTLE_LIGHT=0x60;
        final int U_DENSITY_AMBIGUOUS=0x80;
        String HelpMessage="";

        // Only the listed position values give text; any other combination, such as 0x2100, adds
        // nothing.
        switch(result & U_POSITION_CHECK_MASK){
            case U_POSITION_NO_FP:
                HelpMessage = "Pl place Finger";
                break;
            case U_POSITION_TOO_TOP:
                HelpMessage = "Move down..  Too Up";
                break;
            case U_POSITION_TOO_LOW:
                HelpMessage = "Move UP..  Too down";
                break;
            case U_POSITION_TOO_RIGHT:
                HelpMessage = "Move finger to Left";
                break;
            case U_POSITION_TOO_LEFT:
                HelpMessage = "Move Finger to Right";
                break;
            case U_POSITION_TOO_TOP_RIGHT:
                HelpMessage = "Move finger to " + "Bottom-Left";
                break;
            case U_POSITION_TOO_TOP_LEFT:
                HelpMessage = "Move Finger to " + "Bottom-Right";
                break;
            case U_POSITION_TOO_LOW_RIGHT:
                HelpMessage = "Move finger to " + "Top-Left";
                break;
            case U_POSITION_TOO_LOW_LEFT:
                HelpMessage = "Move Finger to " + "Top-Right";
                break;
            default:
                break;
        }

        // Density text is appended after a newline, so a code with only density bits, such as
        // 0x40, yields text starting with " \n".
        switch(result & U_DENSITY_CHECK_MASK){
            case U_DENSITY_LITTLE_LIGHT:
                HelpMessage += " \n Press Hard ";
                break;
            case U_DENSITY_TOO_DARK:
                HelpMessage += " \n Press Lightly or wipe finger";
                break;
            case U_DENSITY_TOO_LIGHT:
                HelpMessage += " \n Press Hard or Moist finger";
                break;
            case U_DENSITY_AMBIGUOUS:
                HelpMessage += " \n Clean Finger ";
                break;
            default:
                break;
        }

        // A code with neither field set, including 0 from a successful capture, gives "Pl Wait..".
        if(HelpMessage.length() == 0)
            HelpMessage = "Pl Wait..";

        return  HelpMessage;
    }

}
