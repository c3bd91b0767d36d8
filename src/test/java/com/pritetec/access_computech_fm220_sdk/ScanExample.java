/*
 * Runs the library end to end under Robolectric. A scanner device is attached to the UsbManager
 * and the SDK is initialised against it. One finger is then captured into an ISO template, and a
 * second finger is matched against that template. Results arrive only through the callbacks, so
 * each one is put on a blocking queue that the test thread takes from, in the order capture, then
 * match. The finger on the sensor is chosen by the fp.finger system property, which is set before
 * each of the two calls.
 */
package com.pritetec.access_computech_fm220_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The library's example: an app that connects the scanner, captures a finger and verifies a
 * second one against it. Run with mvn -q test -Dtest=ScanExample -Dfingers=FIRST,SECOND.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    /**
     * The host's part: a USB connection that, like a device's, answers false when an interface
     * that was never claimed is released (Robolectric's own throws). Named in robolectric.properties.
     */
    @Implements(UsbDeviceConnection.class)
    public static class HostConnection extends ShadowUsbDeviceConnection {
        /**
         * Set by the first claim and never reset, so once any interface has been claimed, every
         * later release goes to Robolectric's implementation.
         */
        private boolean claimed;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            claimed = true;
            return super.claimInterface(intf, force);
        }

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface intf) {
            // Short-circuits to false without calling the superclass when nothing was claimed.
            return claimed && super.releaseInterface(intf);
        }
    }

    /** The host's part: the scanner stand-in attached to the UsbManager. */
    static UsbDevice attachScanner(UsbManager usbManager, boolean permission, UsbInterface... interfaces) {
        // One configuration holding the given interfaces; passing none, as the tests'
        // interface-failure case does, builds a device with no interface at all.
        UsbConfiguration conf = new UsbConfiguration(1, "FM220", 0, 50);
        conf.setInterfaces(interfaces);
        // STUB0001 is given both to the builder and to the serial reader below, and it is the
        // serial the tests expect back from init and capture.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x0220, 0, 0, 0,
                "Stand-in", "FM220", "1.0", new UsbConfiguration[]{conf}, "STUB0001",
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "STUB0001";
                    }
                });
        // Registers the device with Robolectric's UsbManager shadow; the permission flag decides
        // whether the manager reports access to this device, which the tests' "permission not
        // granted" case relies on.
        Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    @Test
    public void scan() throws Exception {
        // Throws NullPointerException when -Dfingers is absent, and ArrayIndexOutOfBoundsException
        // at fingers[1] when only one name is given.
        String[] fingers = System.getProperty("fingers").split(",");
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = context.getSystemService(UsbManager.class);
        attachScanner(usbManager, true, new UsbInterface(0, 0, "FM220", 255, 0, 0));

        final BlockingQueue<fm220_Capture_Result> results = new LinkedBlockingQueue<>();
        acpl_FM220_SDK sdk = new acpl_FM220_SDK(context, new FM220_Scanner_Interface() {
            @Override
            public void ScannerProgressFM220(boolean DisplayImage, Bitmap ScanImage, boolean DisplayText, String statusMessage) {
                System.out.println("progress: " + statusMessage);
            }

            @Override
            public void ScanCompleteFM220(fm220_Capture_Result result) {
                results.add(result);
            }

            @Override
            public void ScanMatchFM220(fm220_Capture_Result result) {
                results.add(result);
            }
        }, false);

        // Takes the first device the manager lists; only one is attached here, so it is the one
        // built above.
        UsbDevice scanner = usbManager.getDeviceList().values().iterator().next();
        // An empty device key is passed; the tests also pass an empty key to an SDK built with
        // false and expect success.
        fm220_Init_Result init = sdk.InitScannerFM220(usbManager, scanner, "");
        System.out.println("init: result=" + init.getResult() + " error=" + init.getError() + " serial=" + init.getSerialNo());

        System.setProperty("fp.finger", fingers[0]);
        sdk.CaptureFM220(3, true, true);
        // take blocks with no time limit until a callback adds a result, so a capture that never
        // reports would hang here.
        fm220_Capture_Result capture = results.take();
        byte[] template = capture.getISO_Template();
        System.out.println("capture: result=" + capture.getResult() + " error=" + capture.getError()
                + " NFIQ=" + capture.getNFIQ() + " template=" + (template == null ? 0 : template.length) + " bytes");
        // When no template came back, an empty string is printed instead of the encoding failing
        // on null.
        System.out.println("template: " + (template == null ? "" : Base64.encodeToString(template, Base64.NO_WRAP)));

        System.setProperty("fp.finger", fingers[1]);
        // The first capture's template is the enrolled one; it is null when that capture failed.
        sdk.MatchFM220(3, true, true, template);
        fm220_Capture_Result match = results.take();
        System.out.println("match: result=" + match.getResult() + " error=" + match.getError());

        sdk.unInitFM220();
        // Cleared after uninitialising, so later code in the same JVM finds no finger on the
        // sensor.
        System.clearProperty("fp.finger");
    }
}
