/*
 * Checks acpl_FM220_SDK against the device that ScanExample.attachScanner registers, driving it
 * through its public calls and watching the callbacks. Before each test, attach registers a
 * scanner and builds a new SDK; after each test, lift uninitialises it and clears fp.finger.
 * Progress texts go into a synchronized list, and completed and matched results go into separate
 * queues. This lets a test tell which callback fired and wait for it in next with a 30-second
 * limit. Fingers are image files under src/test/resources/fingers, chosen through fp.finger before
 * each capture.
 */
package com.pritetec.access_computech_fm220_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.startek.fingerprint.library.FP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class acpl_FM220_SDKTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = context.getSystemService(UsbManager.class);
    /**
     * Synchronized because the callbacks add from threads other than the test thread, which reads
     * the size and contents.
     */
    private final List<String> progress = Collections.synchronizedList(new ArrayList<>());
    private final BlockingQueue<fm220_Capture_Result> completed = new LinkedBlockingQueue<>();
    /**
     * Kept apart from completed so matchReportsErrorsToMatchCallback can show that a match error
     * reaches only ScanMatchFM220.
     */
    private final BlockingQueue<fm220_Capture_Result> matched = new LinkedBlockingQueue<>();
    private final FM220_Scanner_Interface callback = new FM220_Scanner_Interface() {
        @Override
        public void ScannerProgressFM220(boolean DisplayImage, Bitmap ScanImage, boolean DisplayText, String statusMessage) {
            progress.add(statusMessage);
        }

        @Override
        public void ScanCompleteFM220(fm220_Capture_Result result) {
            completed.add(result);
        }

        @Override
        public void ScanMatchFM220(fm220_Capture_Result result) {
            matched.add(result);
        }
    };
    private UsbDevice scanner;
    private acpl_FM220_SDK sdk;

    @Before
    public void attach() {
        scanner = ScanExample.attachScanner(usbManager, true, new UsbInterface(0, 0, "FM220", 255, 0, 0));
        sdk = new acpl_FM220_SDK(context, callback, false);
    }

    @After
    public void lift() {
        sdk.unInitFM220();
        System.clearProperty("fp.finger");
    }

    private static void place(String finger) {
        // A relative path, so the tests must run with the module root as working directory;
        // FP.Capture treats a path that is not a file as no finger and returns 0x2000.
        System.setProperty("fp.finger", "src/test/resources/fingers/" + finger);
    }

    private static fm220_Capture_Result next(BlockingQueue<fm220_Capture_Result> results) throws InterruptedException {
        // poll gives null after 30 seconds instead of blocking forever, which turns a callback
        // that never fires into a failed assertion.
        fm220_Capture_Result result = results.poll(30, TimeUnit.SECONDS);
        assertNotNull("no result", result);
        return result;
    }

    private byte[] template(String finger) throws InterruptedException {
        place(finger);
        // Needs a successful init first; without it the completed result carries error 501, as
        // captureErrors shows.
        sdk.CaptureFM220(5);
        return next(completed).getISO_Template();
    }

    private void init() {
        assertTrue(sdk.InitScannerFM220(usbManager, scanner, "").getResult());
    }

    /**
     * Leaves fp.finger unset, so the capture keeps finding no finger; waiting for two progress
     * messages makes sure the capture is running before the caller stops or uninitialises it.
     */
    private void startLongCaptureWithoutFinger() throws InterruptedException {
        init();
        sdk.Settimeout(1000);
        sdk.CaptureFM220(5, true, false);
        while (progress.size() < 2)
            Thread.sleep(10);
    }

    @Test
    public void getInstanceCreatesOnce() throws Exception {
        // getInstance hands back the first instance even when it is later asked for true, so the
        // flag stays false; the two-argument constructor sets FM220isTelecom to true.
        acpl_FM220_SDK first = acpl_FM220_SDK.getInstance(context, callback, false);
        assertSame(first, acpl_FM220_SDK.getInstance(context, callback, true));
        assertFalse(first.FM220isTelecom());
        assertTrue(new acpl_FM220_SDK(context, callback).FM220isTelecom());
    }

    @Test
    public void initConnectsAndReportsSerial() {
        fm220_Init_Result res = sdk.InitScannerFM220(usbManager, scanner, "");
        assertTrue(res.getError(), res.getResult());
        assertEquals("STUB0001", res.getSerialNo());
        assertTrue(sdk.FM220Initialized());
    }

    @Test
    public void initErrors() {
        // Each bad input gets its own numbered error: a null device gives 100, a null manager 101,
        // a device without permission 102, and a device with no interfaces 201; none of them
        // leaves the SDK initialised.
        assertEquals("100 :- Usb Device connection not completed.", sdk.InitScannerFM220(usbManager, null, "").getError());
        assertEquals("101 :- Usb Manager not configured.", sdk.InitScannerFM220(null, scanner, "").getError());
        UsbDevice denied = ScanExample.attachScanner(usbManager, false, new UsbInterface(0, 0, "FM220", 255, 0, 0));
        assertEquals("102 :- Usb permission not granted.", sdk.InitScannerFM220(usbManager, denied, "").getError());
        UsbDevice bare = ScanExample.attachScanner(usbManager, true);
        assertEquals("201 :- USB Interface failed.", sdk.InitScannerFM220(usbManager, bare, "").getError());
        assertFalse(sdk.FM220Initialized());
    }

    @Test
    public void telecomInitChecksDeviceKey() throws Exception {
        sdk = new acpl_FM220_SDK(context, callback, true);
        fm220_Init_Result wrong = sdk.InitScannerFM220(usbManager, scanner, "WRONGKEY");
        assertEquals("104 :- DeviceKey does not match!!", wrong.getError());
        assertFalse(sdk.FM220Initialized());

        // FP picks its key at random when the class loads, so the test reads it at run time; init
        // is expected to succeed when that key is the second entry of a comma-separated list.
        byte[] key = new byte[8];
        FP.GetPreAllocatedKey(key);
        fm220_Init_Result right = sdk.InitScannerFM220(usbManager, scanner, "OTHERKEY , " + new String(key, "UTF-8"));
        assertTrue(right.getError(), right.getResult());
        assertEquals("STUB0001", right.getSerialNo());
    }

    @Test
    public void telecomInitReplacesBadSerial() throws Exception {
        sdk = new acpl_FM220_SDK(context, callback, true);
        byte[] key = new byte[8];
        FP.GetPreAllocatedKey(key);
        byte[] good = new byte[16];
        FP.GetSerialNumber(good);
        // Writes a serial shaped like AB-12345; init is expected to replace it with BK followed by
        // month, day and hour in the UK locale, both in the result and in the first 8 stored
        // bytes.
        FP.SetSerialNumber("AB-12345\0\0\0\0\0\0\0\0".getBytes("UTF-8"));
        try {
            fm220_Init_Result res = sdk.InitScannerFM220(usbManager, scanner, new String(key, "UTF-8"));
            String expected = "BK" + new SimpleDateFormat("MMddHH", Locale.UK).format(new Date());
            assertTrue(res.getError(), res.getResult());
            assertEquals(expected, res.getSerialNo());
            byte[] stored = new byte[16];
            FP.GetSerialNumber(stored);
            assertEquals(expected, new String(stored, 0, 8, "UTF-8"));
        } finally {
            // Restored even when an assertion fails, because FP keeps the serial in a static
            // field.
            FP.SetSerialNumber(good);
        }
    }

    @Test
    public void captureGivesTemplateImageAndQuality() throws Exception {
        init();
        place("a.png");
        sdk.CaptureFM220(5, true, true);
        fm220_Capture_Result res = next(completed);
        assertTrue(res.getError(), res.getResult());
        // FMR is the format identifier that opens an ISO 19794-2 record, and 'B' is the first byte
        // of the BMP header that FP.GetImageBuffer writes.
        assertEquals("FMR", new String(res.getISO_Template(), 0, 3, "UTF-8"));
        assertEquals(300, res.getScanImage().getWidth());
        assertEquals('B', res.getFPArray()[0]);
        assertTrue(res.getNFIQ() >= 1 && res.getNFIQ() <= 5);
        assertEquals("STUB0001", res.getSerialNo());
        assertTrue(progress.contains("Place Finger."));
        assertTrue(progress.contains("Success"));
    }

    @Test
    public void captureErrors() throws Exception {
        // No init yet, so the capture is expected to report 501 through ScanCompleteFM220 rather
        // than throw.
        sdk.CaptureFM220(5);
        assertEquals("501 :- FM220 not initialised!", next(completed).getError());

        init();
        // A timeout of 10 with no finger placed is expected to end in error 500, after the
        // progress text for a missing image.
        sdk.Settimeout(10);
        sdk.CaptureFM220(5, true, false);
        fm220_Capture_Result res = next(completed);
        assertFalse(res.getResult());
        assertEquals("500 :- Capture fail or Timeout.", res.getError());
        assertTrue(progress.contains("Pl place FingerBitmap can't create"));
    }

    @Test
    public void matchVerifiesCapturedFinger() throws Exception {
        init();
        byte[] enrolled = template("a.png");

        place("a-again.png");
        // a-again.png is expected to be the same finger as a.png and b.png a different one; each
        // outcome arrives on the matched queue.
        sdk.MatchFM220(5, false, false, enrolled);
        fm220_Capture_Result same = next(matched);
        assertTrue(same.getError(), same.getResult());

        place("b.png");
        sdk.MatchFM220(5, false, false, enrolled);
        fm220_Capture_Result other = next(matched);
        assertFalse(other.getResult());
        assertEquals("Please put right finger", other.getError());
    }

    @Test
    public void matchReportsErrorsToMatchCallback() throws Exception {
        sdk.MatchFM220(5, false, false, new byte[0]);
        assertEquals("501 :- FM220 not initialised!", next(matched).getError());
        assertTrue(completed.isEmpty());
    }

    @Test
    public void matchTemplates() throws Exception {
        init();
        byte[] a = template("a.png");
        byte[] again = template("a-again.png");
        byte[] b = template("b.png");

        // 40 is the threshold in FP.ISOminutiaMatch360Ex: it returns the score at 40 or above and
        // -1 below, and a template that fails to import scores 0, which is why null and three
        // stray bytes fail.
        assertTrue(sdk.MatchFM220(a, again));
        assertFalse(sdk.MatchFM220(a, b));
        assertFalse(sdk.MatchFM220(a, null));
        assertFalse(sdk.MatchFM220(a, new byte[]{1, 2, 3}));

        assertTrue(sdk.MatchFM220Score(a, again) >= 40);
        assertTrue(sdk.MatchFM220Score(a, b) < 40);
        assertEquals(0, sdk.MatchFM220Score(null, b));

        // Base64.DEFAULT output contains line breaks; the string variant is expected to decode it
        // and to answer false, not throw, for text that isn't Base64.
        assertTrue(sdk.MatchFM220String(Base64.encodeToString(a, Base64.DEFAULT), Base64.encodeToString(again, Base64.DEFAULT)));
        assertFalse(sdk.MatchFM220String(Base64.encodeToString(a, Base64.DEFAULT), Base64.encodeToString(b, Base64.DEFAULT)));
        assertFalse(sdk.MatchFM220String(Base64.encodeToString(a, Base64.DEFAULT), "@@not base64@@"));
    }

    @Test
    public void stopEndsCapture() throws Exception {
        startLongCaptureWithoutFinger();
        // stopCaptureFM220 is expected to end the capture within 2 seconds with error 500 while
        // the scanner stays initialised, unlike unInitFM220 below.
        sdk.stopCaptureFM220();
        fm220_Capture_Result res = completed.poll(2, TimeUnit.SECONDS);
        assertNotNull("capture did not stop", res);
        assertEquals("500 :- Capture fail or Timeout.", res.getError());
        assertTrue(sdk.FM220Initialized());
    }

    @Test
    public void unInitAbortsCaptureAndDisconnects() throws Exception {
        startLongCaptureWithoutFinger();
        // Uninitialising during a capture is expected to report "Aborted.." with an empty serial
        // and leave the SDK uninitialised, so a later capture fails with 501 even with a finger
        // placed.
        sdk.unInitFM220();
        fm220_Capture_Result res = next(completed);
        assertEquals("500 :- Aborted..", res.getError());
        assertEquals("", res.getSerialNo());
        assertFalse(sdk.FM220Initialized());

        place("a.png");
        sdk.CaptureFM220(5);
        assertEquals("501 :- FM220 not initialised!", next(completed).getError());
    }

    @Test
    public void timeoutStaysAsSet() throws Exception {
        // The timeout set before init reads back unchanged after two captures, so neither call
        // resets it; a setting of 3 reads back as 10.
        sdk.Settimeout(15);
        assertEquals(15, sdk.Gettimeout());
        init();
        template("a.png");
        template("a.png");
        assertEquals(15, sdk.Gettimeout());
        sdk.Settimeout(3);
        assertEquals(10, sdk.Gettimeout());
    }

    @Test
    public void registrationSlots() {
        // Slots are set, read and cleared by offset; set and reset return 0, and an offset that
        // was never set reads false.
        assertEquals(0, sdk.SetRegistration(3));
        assertTrue(sdk.GetRegistration(3));
        assertFalse(sdk.GetRegistration(4));
        assertEquals(0, sdk.ResetRegistration(3));
        assertFalse(sdk.GetRegistration(3));
    }
}
