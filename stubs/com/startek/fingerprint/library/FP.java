/*
 * Stand-in for the scanner's vendor driver library, which can't be had here. The device is plain:
 * a connection flag, a 16-byte serial, an allocated key chosen at random when the class loads,
 * registration slots, and the finger on the sensor, which is the image file named by the system
 * property fp.finger. The software work is real: NFIQ from the image's grey levels, the frame as
 * a BMP, and ISO 19794-2 (2005) templates and matching handed on to SourceAFIS.
 */
package com.startek.fingerprint.library;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.fingerprintio.iso19794p2v2005.Iso19794p2v2005Fingerprint;
import com.machinezoo.fingerprintio.iso19794p2v2005.Iso19794p2v2005Template;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

public class FP {

    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final byte[] key = new byte[8];
    private static final byte[] serial = new byte[16];
    private static final Set<Integer> registration = new HashSet<>();
    private static boolean connected;
    private static int width, height;
    private static byte[] frame;
    private static int score;

    static {
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < key.length; i++)
            key[i] = (byte) ALNUM.charAt(random.nextInt(ALNUM.length()));
        System.arraycopy("STUB0001".getBytes(), 0, serial, 0, 8);
    }

    public static void SetFPLibraryPath(String path) {
    }

    public static void InitialSDK() {
    }

    public static synchronized int ConnectCaptureDriver(UsbDeviceConnection conn, UsbDevice device, Boolean telecom) {
        connected = conn != null && device != null;
        return connected ? 0 : -1;
    }

    public static synchronized void DisconnectCaptureDriver(UsbDeviceConnection conn, UsbInterface usbIf) {
        connected = false;
    }

    public static synchronized void GetSerialNumber(byte[] buf) {
        System.arraycopy(serial, 0, buf, 0, Math.min(buf.length, serial.length));
    }

    public static synchronized void SetSerialNumber(byte[] buf) {
        System.arraycopy(buf, 0, serial, 0, Math.min(buf.length, serial.length));
    }

    public static void GetPreAllocatedKey(byte[] buf) {
        System.arraycopy(key, 0, buf, 0, Math.min(buf.length, key.length));
    }

    public static synchronized int SetRegistration(int offset) {
        registration.add(offset);
        return 0;
    }

    public static synchronized boolean GetRegistration(int offset) {
        return registration.contains(offset);
    }

    public static synchronized int ResetRegistration(int offset) {
        registration.remove(offset);
        return 0;
    }

    /** Reads the finger on the sensor as this frame: 0, 0x2000 with no finger, -2 when not connected. */
    public static synchronized int Capture() {
        if (!connected)
            return -2;
        frame = null;
        String path = System.getProperty("fp.finger");
        try {
            BufferedImage image = path == null || !new File(path).isFile() ? null : ImageIO.read(new File(path));
            if (image == null)
                return 0x2000;
            width = image.getWidth();
            height = image.getHeight();
            BufferedImage grey = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            grey.getGraphics().drawImage(image, 0, 0, null);
            frame = ((DataBufferByte) grey.getRaster().getDataBuffer()).getData();
            return 0;
        } catch (Exception e) {
            return 0x2000;
        }
    }

    /** The frame's quality, 1 (best) to 5, from the spread of its grey levels; 0 without a frame. */
    public static synchronized int GetNFIQ() {
        if (frame == null)
            return 0;
        double sum = 0, squares = 0;
        for (byte b : frame) {
            int v = b & 0xff;
            sum += v;
            squares += v * v;
        }
        double mean = sum / frame.length;
        double stddev = Math.sqrt(squares / frame.length - mean * mean);
        return (int) Math.max(1, Math.min(5, 5 - stddev / 16));
    }

    /** Writes the frame as an 8-bit greyscale BMP into buf. */
    public static synchronized void GetImageBuffer(byte[] buf) {
        if (frame == null)
            return;
        int stride = (width + 3) & ~3;
        int offset = 14 + 40 + 1024;
        int size = offset + stride * height;
        ByteBuffer bmp = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(size).putInt(0).putInt(offset);
        bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 8)
                .putInt(0).putInt(stride * height).putInt(19685).putInt(19685).putInt(256).putInt(0);
        for (int i = 0; i < 256; i++)
            bmp.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
        for (int y = height - 1; y >= 0; y--) {
            bmp.put(frame, y * width, width);
            for (int p = width; p < stride; p++)
                bmp.put((byte) 0);
        }
    }

    /** Writes the frame's ISO 19794-2 (2005) template into buf; minutiae that don't fit are left out. */
    public static void GetTemplate(byte[] buf) {
        byte[] pixels;
        int w, h;
        synchronized (FP.class) {
            pixels = frame;
            w = width;
            h = height;
        }
        if (pixels == null)
            return;
        FingerprintTemplate template = new FingerprintTemplate(new FingerprintImage(w, h, pixels));
        byte[] iso = FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005, template);
        if (iso.length > buf.length) {
            Iso19794p2v2005Template parsed = new Iso19794p2v2005Template(iso);
            Iso19794p2v2005Fingerprint fingerprint = parsed.fingerprints.get(0);
            int fit = fingerprint.minutiae.size() - (iso.length - buf.length + 5) / 6;
            fingerprint.minutiae = fingerprint.minutiae.subList(0, fit);
            iso = parsed.toByteArray();
        }
        System.arraycopy(iso, 0, buf, 0, iso.length);
    }

    /** Answers the score when the two templates match (score 40 or more), else -1. */
    public static synchronized int ISOminutiaMatch360Ex(byte[] a, byte[] b) {
        try {
            FingerprintTemplate probe = FingerprintCompatibility.importTemplate(a);
            score = (int) new FingerprintMatcher(probe).match(FingerprintCompatibility.importTemplate(b));
        } catch (Exception e) {
            score = 0;
        }
        return score >= 40 ? score : -1;
    }

    public static synchronized int Score() {
        return score;
    }
}
