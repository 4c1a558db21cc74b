/*
 * Drives the payment terminal end to end under Robolectric: a simulated USB device is attached,
 * the app boots through AndroidHost, and bytes the terminal would send are played into
 * UsbService's connection while the bytes the app writes are read back from it. Each test checks
 * what reaches the kiosk variables, the JNI calls and the terminal, or the broadcasts UsbService
 * sends when the terminal is missing, refused or detached. Frame constants and builders come from
 * Dx8000Test; attach, play, sent, waitFor and the other checks are inherited from AppTestBase.
 */
package com.calmeria.rd.kiosk.hw.devbox;

import static com.calmeria.rd.kiosk.hw.devbox.Dx8000Test.ACK;
import static com.calmeria.rd.kiosk.hw.devbox.Dx8000Test.FS;
import static com.calmeria.rd.kiosk.hw.devbox.Dx8000Test.HEADER;
import static com.calmeria.rd.kiosk.hw.devbox.Dx8000Test.NACK;
import static com.calmeria.rd.kiosk.hw.devbox.Dx8000Test.SALE;
import static com.calmeria.rd.kiosk.hw.devbox.Dx8000Test.field;
import static com.calmeria.rd.kiosk.hw.devbox.Dx8000Test.frame;
import static com.calmeria.rd.kiosk.hw.devbox.Dx8000Test.ticks;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.calmeria.rd.kiosk.hw.devbox.util.UsbService;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.AppEdcA80;
import com.calmeria.rd.kiosk.intent.IntentCore;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/** The A80 payment terminal (AppEdcA80) reached through UsbService. */
public class A80Test extends AppTestBase {
    /**
     * Shared by several tests; its field 65 value is what the sale test expects to find in
     * VendingTrackNumber.
     */
    private static final byte[] APPROVED = frame(HEADER + "1020000" + FS + field("02", "APPROVED") + field("65", "000042"));
    private static final byte[] VOID = frame(HEADER + "1026000" + FS + field("65", "000042"));
    private UsbDevice device;
    private UsbDeviceConnection terminal;

    /** Boots with the terminal plugged in and sends it a sale of 25 */
    private void bootAndSell() throws Exception {
        // Attached with permission already granted, so UsbService connects during boot without
        // asking.
        device = attach("/dev/bus/usb/001/005", 5840, 2174, 1, true);
        AndroidHost.boot();
        waitFor("A80 online", () -> AppEdcA80.getInstance().isOnline());
        // UsbService keeps its connection private, so reflection fetches the object that play
        // feeds and sent reads from.
        Field connection = UsbService.class.getDeclaredField("connection");
        connection.setAccessible(true);
        terminal = (UsbDeviceConnection) connection.get(AndroidHost.service(UsbService.class));

        IntentCore.SendCashlessPay(25, "x/1");
        AndroidHost.run();
        // Only the first SALE.length bytes the app wrote are compared with the sale frame.
        assertArrayEquals(SALE, sent(terminal, SALE.length));
    }

    /** The terminal sends these bytes, and UsbService's handler has passed them on. */
    private void deliver(byte[] bytes) throws InterruptedException {
        // Waits on the log count rather than a fixed delay, because the bytes pass through
        // UsbService's reader thread and the handler before AppEdcA80 sees them.
        long before = handed();
        play(terminal, bytes);
        waitFor(bytes.length + " bytes handed on", () -> handed() >= before + bytes.length);
    }

    private static long handed() {
        // Each A80 log line starting with ByteHex counts as one byte handed on.
        return ShadowLog.getLogsForTag("A80").stream().filter(log -> log.msg.startsWith("ByteHex")).count();
    }

    @Test
    public void aSaleIsApprovedThroughUsbService() throws Exception {
        bootAndSell();
        deliver(ACK);
        deliver(APPROVED);

        // After the approved frame the app answers with a single ACK byte.
        assertArrayEquals(ACK, sent(terminal, 1));
        assertEquals("OK", kioskVar("VendingCashless"));
        assertEquals("000042", kioskVar("VendingTrackNumber"));
        assertJni("JNIXCoinCashlessSetAmount(3, 25, 0)");
    }

    @Test
    public void aResultWithALengthFrom80IsCredited() throws Exception {
        byte[] approved = frame(HEADER + "1020000" + FS + field("02", "APPROVED".repeat(6)) + field("65", "000042"));
        // Guards that six repeats of APPROVED really give a length of 80 or more before the rest
        // of the test relies on it.
        assertEquals((byte) 0x82, approved[2]); // 82 data bytes, BCD
        bootAndSell();
        deliver(ACK);
        deliver(approved);

        assertEquals("OK", kioskVar("VendingCashless"));
        assertJni("JNIXCoinCashlessSetAmount(3, 25, 0)");
    }

    @Test
    public void detachingTheTerminalTakesItOffline() throws Exception {
        bootAndSell();
        // The extra carries the same device object that was attached, so UsbService's device name
        // comparison matches.
        AndroidHost.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        AndroidHost.run();

        assertEquals(1, broadcasts(UsbService.ACTION_USB_DISCONNECTED).size());
        assertFalse(AppEdcA80.getInstance().isOnline());
    }

    @Test
    public void withoutTheTerminalThereIsNoUsb() {
        AndroidHost.boot();

        // With no matching device UsbService sends ACTION_NO_USB from onCreate, and the test
        // expects exactly one.
        assertEquals(1, broadcasts(UsbService.ACTION_NO_USB).size());
        assertFalse(AppEdcA80.getInstance().isOnline());
    }

    @Test
    public void withoutPermissionItAsksAndActsOnTheAnswer() {
        attach("/dev/bus/usb/001/005", 5840, 2174, 1, false);
        AndroidHost.boot();
        // Nothing is broadcast while the permission request is outstanding.
        assertEquals(0, broadcasts(UsbService.ACTION_NO_USB).size());
        // The value of UsbService's private ACTION_USB_PERMISSION, written out since the test
        // cannot refer to the constant.
        String answer = "com.calmeria.rd.kiosk.hw.devbox.USB_PERMISSION";

        AndroidHost.app().sendBroadcast(new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        AndroidHost.run();
        assertEquals(1, broadcasts(UsbService.ACTION_USB_PERMISSION_NOT_GRANTED).size());
        assertFalse(AppEdcA80.getInstance().isOnline());

        // A later grant for the same device connects it without another attach.
        AndroidHost.app().sendBroadcast(new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        AndroidHost.run();
        assertTrue(AppEdcA80.getInstance().isOnline());
    }

    @Test
    public void cancelAndNackResend() throws Exception {
        bootAndSell();
        deliver(NACK);
        // One tick after the NACK the sale frame is written again.
        ticks(1);
        assertArrayEquals(SALE, sent(terminal, SALE.length));

        AndroidHost.app().sendBroadcast(new Intent(IntentCore.mBroadcastXCoinCardlessReq).putExtra("Req", "CANCEL"));
        AndroidHost.run();
        byte[] cancel = frame(HEADER + "10D1000" + FS);
        assertArrayEquals(cancel, sent(terminal, cancel.length));
    }

    @Test
    public void aFrameWithABadLrcGetsNack() throws Exception {
        bootAndSell();
        byte[] damaged = APPROVED.clone();
        // Flipping the lowest bit of the final byte spoils the frame's check byte.
        damaged[damaged.length - 1] ^= 0x01;
        deliver(ACK);
        deliver(damaged);

        assertArrayEquals(NACK, sent(terminal, 1));
        // A rejected frame sets no result.
        assertNull(kioskVar("VendingCashless"));
    }

    @Test
    public void anApprovedResultWhileIdleIsVoided() throws Exception {
        bootAndSell();
        deliver(ACK);
        ticks(123); // the sale session times out
        deliver(APPROVED);
        // A result arriving after the session ended is still acknowledged but not credited.
        assertArrayEquals(ACK, sent(terminal, 1));
        assertNull(kioskVar("VendingCashless"));

        ticks(11);
        // Eleven ticks later a void frame carrying the same field 65 value, 000042, is written to
        // the terminal.
        assertArrayEquals(VOID, sent(terminal, VOID.length));
        assertFalse(AndroidHost.printed().contains("JNIXCoinCashlessSetAmount(3"));
    }
}
