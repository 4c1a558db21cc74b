/*
 * Checks the single-port serial service and the choice between the two serial services as USB
 * devices come and go. With one suitable device, SerialService runs and keeps its connection in
 * DevService statics. A port that fails to open is recorded as False and logged through JNI.
 * Attaching a second device at runtime switches to the multi-port service. A device whose profiles
 * are multi-port gets no instance when its socket is not matched. A permission-grant broadcast
 * completes a setup that was left waiting.
 */
package com.calmeria.rd.kiosk.hw.devbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.calmeria.rd.kiosk.hw.devbox.util.RunAfterBootService;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.MultiPortSerialService;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.SerialService;
import com.calmeria.rd.kiosk.intent.IntentCore;

import org.junit.Test;

/** Single-port serial (SerialService) and the switch between the serial services on USB events. */
public class SerialServiceTest extends AppTestBase {
    /**
     * This is the broadcast action on which received scale data appears, in both single-port and
     * multi-port mode.
     */
    private static final String RECV_WSC = "com.calmeria.rd.kiosk.engine.chain.mux.recv.WSC";

    @Test
    public void singlePortDeviceCarriesTheScaleData() throws Exception {
        attach("/dev/bus/usb/001/002", 0x0403, 0x6001, 1, true); // FTDI
        AndroidHost.boot();

        assertTrue(SerialService.started);
        assertNull(AndroidHost.service(MultiPortSerialService.class));
        waitFor("the port connected", () -> DevService.isUsbSerialConnected() == 1);
        assertEquals(1, DevService.isUsbWscSerialConnected()); // no multi-port instance: the single port's state

        // In single-port mode the connection lives in DevService.usbConnection rather than in a
        // named module.
        play(DevService.usbConnection, hex("01 02 03"));
        waitFor("mux.recv.WSC", () -> dlp(RECV_WSC).length == 3);
        assertArrayEquals(hex("01 02 03"), dlp(RECV_WSC));
        assertEquals("WSC", broadcasts(RECV_WSC).get(0).getStringExtra("Id"));

        // A length of 3 on a four-byte array writes only aa bb cc. The dd byte is never sent.
        IntentCore.SendDlpCmdToDevboxUsbSerial(hex("aa bb cc dd"), 3);
        assertArrayEquals(hex("aa bb cc"), sent(DevService.usbConnection, 3));
    }

    @Test
    public void aPortThatCannotOpenReportsTheConnectError() throws Exception {
        attach("/dev/bus/usb/001/002", 0x10C4, 0xEA60, 1, true); // CP210x
        // The USB manager and port are built by hand instead of through boot, so the port can be
        // opened before the service tries to open it.
        DevService.newUsbManager(AndroidHost.app());
        assertTrue(DevService.isUsbSerialExists());
        // This prepares DevService.usbSerialPort and usbConnection, which the open on the next
        // line uses.
        DevService.setupUsbSerial(AndroidHost.app(), null);
        DevService.usbSerialPort.open(DevService.usbConnection); // held by someone else

        // The service is started directly, so it meets the port that is already open.
        AndroidHost.app().startService(new Intent(AndroidHost.app(), SerialService.class));
        AndroidHost.run();

        // The failed open leaves the connect state at False, and the reason reaches the device log
        // through JNI.
        assertEquals(DevService.UsbSerialConnectType.False, DevService.usbSerialConnected);
        assertJni("JNILogDevSave(\"Usb Cp21xx: connection failed = already open\")");
    }

    @Test
    public void attachingAMultiPortDeviceStopsTheSinglePortService() throws Exception {
        attach("/dev/bus/usb/001/002", 0x0403, 0x6001, 1, true); // FTDI
        AndroidHost.boot();
        assertNotNull(AndroidHost.service(SerialService.class));

        // The second device is attached while running, and the returned UsbDevice is passed in the
        // attach broadcast.
        UsbDevice prolific = attach("/dev/bus/usb/001/003", 0x067B, 0x2303, 1, true);
        AndroidHost.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, prolific));
        AndroidHost.run();

        assertFalse(SerialService.started);
        assertNull(AndroidHost.service(SerialService.class));
        assertTrue(MultiPortSerialService.started);
        // After the switch, mapInstance holds one entry per attached device.
        assertEquals(2, DevService.mapInstance.size());
    }

    @Test
    public void aCh340OutsideItsProfilesSocketsIsNotServed() {
        attach("/dev/bus/usb/001/002", 0x1A86, 0x7523, 1, true); // no uevent names it under 1-1.1 or 1-1.2
        AndroidHost.boot();

        // The service starts, but no instance is created for the device.
        assertTrue(MultiPortSerialService.started); // its profiles are multi-port
        assertTrue(DevService.mapInstance.isEmpty());
        assertFalse(SerialService.started);
    }

    @Test
    public void grantingPermissionSetsUpTheSelectedPort() throws Exception {
        // With permission not granted, boot cannot open the device and leaves the connection null.
        UsbDevice ftdi = attach("/dev/bus/usb/001/002", 0x0403, 0x6001, 1, false);
        AndroidHost.boot();
        assertNull(DevService.usbConnection); // waiting for the user's answer

        // The grant is recorded in the shadow UsbManager before the broadcast, so the permission
        // state matches the broadcast's granted extra.
        shadowOfUsb().addOrUpdateUsbDevice(ftdi, true);
        AndroidHost.app().sendBroadcast(new Intent(RunAfterBootService.INTENT_ACTION_GRANT_USB)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        AndroidHost.run();

        assertNotNull(DevService.usbConnection);
        waitFor("the port connected", () -> DevService.isUsbSerialConnected() == 1);
    }

    /**
     * This is Robolectric's shadow of the test base's UsbManager, used to change a device's
     * permission state.
     */
    private static org.robolectric.shadows.ShadowUsbManager shadowOfUsb() {
        return org.robolectric.Shadows.shadowOf(usbManager());
    }
}
