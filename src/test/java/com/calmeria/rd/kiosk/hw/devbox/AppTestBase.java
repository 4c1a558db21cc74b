package com.calmeria.rd.kiosk.hw.devbox;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.calmeria.rd.kiosk.hw.devbox.util.serial.MultiPortSerialService;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Each test runs as a freshly started app process, with Android's part done by AndroidHost. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void freshProcess() throws Exception {
        AndroidHost.reset();
    }

    @After
    public void endProcess() throws Exception {
        AndroidHost.reset();
    }

    /** A line the JNI stand-in printed, such as "JNILedLightSetNetMode(3)". */
    protected static void assertJni(String call) {
        assertTrue("JNI call " + call + " in:\n" + AndroidHost.printed(),
                AndroidHost.printed().contains("[JNI] " + call));
    }

    /** How often the JNI stand-in printed a call that starts so, such as "JNIXCoinOn(". */
    protected static int jniCalls(String call) {
        return AndroidHost.printed().split(java.util.regex.Pattern.quote("[JNI] " + call), -1).length - 1;
    }

    protected static List<Intent> broadcasts(String action) {
        // a copy first: other threads of the app broadcast too
        return new java.util.ArrayList<>(shadowOf(AndroidHost.app()).getBroadcastIntents()).stream()
                .filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }

    /** The DlpMsg bytes of every broadcast of that action, joined. */
    protected static byte[] dlp(String action) {
        java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
        for (Intent intent : broadcasts(action)) {
            joined.writeBytes(intent.getByteArrayExtra("DlpMsg"));
        }
        return joined.toByteArray();
    }

    /** The multi-port module of that profile, as DevService set it up. */
    protected static DevService.serialModule module(String profile) {
        return DevService.mapInstance.values().stream()
                .filter(module -> module.profile.usbSerial_DeviceName.equals(profile)).findFirst().orElseThrow();
    }

    /** The last value that the app set for a kiosk variable (net.action.var.str or .int), else null. */
    protected static Object kioskVar(String key) {
        Object value = null;
        for (Intent intent : broadcasts("com.calmeria.rd.kiosk.net.action.var.str")) {
            value = key.equals(intent.getStringExtra("Key")) ? intent.getStringExtra("Value") : value;
        }
        return value;
    }

    /**
     * A CH340 device in the USB socket of a bus path profile ("1-1.1" EventPOP, "1-1.2" DX8000), as
     * loadMultiPortUsbSerialExists binds it when the socket's uevent file names the device; then
     * set up by DevService and served by MultiPortSerialService. Returns its connection.
     */
    protected static UsbDeviceConnection plugCh340(String busPath) {
        UsbDevice device = attach("/dev/bus/usb/001/00" + busPath.charAt(4), 0x1A86, 0x7523, 1, true);
        DevService.serialProfile profile =
                DevService.mapProfile.get("com.hoho.android.usbserial.driver.Ch34xSerialDriver@" + busPath);
        DevService.mapInstance.put(profile.usbSerial_DeviceName + "@" + busPath, new DevService.serialModule(profile,
                device.getDeviceId(), 0, device, UsbSerialProber.getDefaultProber().probeDevice(device)));
        DevService.setupMultiPortUsbSerial(AndroidHost.app(), null);
        AndroidHost.app().startService(new Intent(AndroidHost.app(), MultiPortSerialService.class));
        AndroidHost.run();
        return DevService.mapInstance.get(profile.usbSerial_DeviceName + "@" + busPath).usbConnection;
    }

    protected static UsbManager usbManager() {
        return (UsbManager) AndroidHost.app().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Plugs in a USB serial device played through Robolectric's USB shadows: one interface per
     * port, each with a bulk IN and a bulk OUT endpoint. Its packets are one byte long, as the
     * shadow's UsbRequest completes only once the whole length it asked for has arrived.
     */
    protected static UsbDevice attach(String name, int vendorId, int productId, int ports, boolean permission) {
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 100);
        Parcelable[] interfaces = new Parcelable[ports];
        for (int i = 0; i < ports; i++) {
            UsbInterface port = new UsbInterface(i, 0, "port " + i, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
            port.setEndpoints(new Parcelable[]{
                    new UsbEndpoint(UsbConstants.USB_DIR_IN | (i + 1), UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                    new UsbEndpoint(UsbConstants.USB_DIR_OUT | (i + 1), UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0)});
            interfaces[i] = port;
        }
        configuration.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "serial", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** "10 02 0a" as bytes */
    protected static byte[] hex(String text) {
        String[] parts = text.trim().split("\\s+");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /** The device sends these bytes to the app. */
    protected static void play(UsbDeviceConnection connection, byte[] bytes) {
        shadowOf(connection).writeIncomingData(bytes);
    }

    /** The device sends these bytes, and the multi-port service has read them. */
    protected static void deliver(UsbDeviceConnection connection, byte[] bytes) throws InterruptedException {
        int before = readByMultiPort();
        play(connection, bytes);
        waitFor(bytes.length + " bytes read", () -> readByMultiPort() >= before + bytes.length);
        Thread.sleep(50); // from the read's log line to its handling
    }

    /** How many bytes the multi-port service's listener logged as read */
    private static int readByMultiPort() {
        java.util.regex.Matcher read = java.util.regex.Pattern
                .compile("\\[JNI] JNILogDevSave\\(\"USB\\(S\\) [^:]*: onSerialRead\\(\\) Len=(\\d+)").matcher(AndroidHost.printed());
        int bytes = 0;
        while (read.find()) {
            bytes += Integer.parseInt(read.group(1));
        }
        return bytes;
    }

    /** The next count bytes that the app wrote to the device. */
    protected static byte[] sent(UsbDeviceConnection connection, int count) throws InterruptedException {
        InputStream out = shadowOf(connection).getOutgoingDataStream();
        byte[] data = new byte[count];
        int[] read = {0};
        waitFor(count + " bytes written to the device", () -> {
            try {
                while (read[0] < count && out.available() > 0) {
                    read[0] += out.read(data, read[0], Math.min(out.available(), count - read[0]));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return read[0] == count;
        });
        return data;
    }

    /** The bytes that the app wrote to the device and nobody has read yet. */
    protected static int unread(UsbDeviceConnection connection) throws IOException {
        return shadowOf(connection).getOutgoingDataStream().available();
    }

    /** Runs the app (main looper and services) until the condition holds, for up to 12 s. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 12000;
        while (System.currentTimeMillis() < end) {
            AndroidHost.run();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
