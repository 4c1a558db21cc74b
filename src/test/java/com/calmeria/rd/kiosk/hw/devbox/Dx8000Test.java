/*
 * Tests the DX8000 payment terminal protocol over a simulated CH340 port at bus path 1-1.2. The
 * setup boots the app, plugs the terminal, waits until it is online, asks for a sale of 25 and
 * checks the exact sale frame that is written. Each test then answers with ACK, NACK or a response
 * frame built by frame and field. It advances the main looper in whole seconds with ticks to reach
 * the retry and timeout rules. Outcomes are read from the kiosk variables that are broadcast, from
 * the JNI log and from the bytes written back to the port.
 */
package com.calmeria.rd.kiosk.hw.devbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Looper;

import com.calmeria.rd.kiosk.hw.devbox.util.serial.AppEdcDX8000;
import com.calmeria.rd.kiosk.intent.IntentCore;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The DX8000 payment terminal (AppEdcDX8000) on its CH340 port. */
public class Dx8000Test extends AppTestBase {
    static final String FS = "\u001c";
    static final String HEADER = "6000000000";
    static final byte[] ACK = {0x06};
    static final byte[] NACK = {0x15};
    /**
     * A pay call of 25 must produce field 40 as 000000002500: the amount times 100, zero-padded to
     * twelve digits.
     */
    static final byte[] SALE = frame(HEADER + "1020000" + FS + field("40", "000000002500") + field("45", "000001"));
    /**
     * The approval carries tracking number 000042 in field 65, and the void frames later quote
     * that number back.
     */
    static final byte[] APPROVED = frame(HEADER + "1020000" + FS + field("02", "Transaction succeeded") + field("65", "000042"));
    private UsbDeviceConnection terminal;

    /** A field: type, data length as two BCD bytes, data, FS */
    static String field(String type, String data) {
        // The length is packed as BCD by reading decimal digit pairs as hex. For example, "000042"
        // has length 6, which is formatted as 0006 and gives the chars 0x00 and 0x06; a length of
        // 21 gives 0x00 and 0x21. The four digits hold lengths up to 9999.
        String length = String.format("%04d", data.length());
        return type + (char) Integer.parseInt(length.substring(0, 2), 16)
                + (char) Integer.parseInt(length.substring(2), 16) + data + FS;
    }

    /** STX, data length as two BCD bytes, data, ETX, LRC (XOR of the length, data and ETX) */
    static byte[] frame(String data) {
        String length = String.format("%04d", data.length());
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x02);
        frame.write(Integer.parseInt(length.substring(0, 2), 16));
        frame.write(Integer.parseInt(length.substring(2), 16));
        // US_ASCII turns each char into one byte, including the length chars that field puts
        // inside the data.
        frame.writeBytes(data.getBytes(StandardCharsets.US_ASCII));
        frame.write(0x03);
        byte[] bytes = frame.toByteArray();
        // The XOR starts at index 1, so STX is left out while both length bytes, the data and ETX
        // are included.
        byte lrc = 0;
        for (int i = 1; i < bytes.length; i++) {
            lrc ^= bytes[i];
        }
        frame.write(lrc);
        return frame.toByteArray();
    }

    /**
     * Advances the main looper clock by whole seconds and runs the delayed work due in that span;
     * the protocol timers checked below run there.
     */
    static void ticks(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Before
    public void plugTerminal() throws Exception {
        AndroidHost.boot();
        terminal = plugCh340("1-1.2");
        // The terminal module comes online on the services' threads, so its state is polled.
        waitFor("DX8000 online", () -> AppEdcDX8000.getInstance().isOnline());
        IntentCore.SendCashlessPay(25, "x/1");
        AndroidHost.run();
        // Every test begins with the sale frame already taken from the outgoing stream, so later
        // calls to sent see only what follows it.
        assertArrayEquals(SALE, sent(terminal, SALE.length));
    }

    @Test
    public void anApprovedSaleIsCredited() throws Exception {
        assertEquals(9600, module("Ch34x/DX8000").profile.usbSerial_Baudrate);
        // The ACK answers the sale, and APPROVED is the terminal's response, which the app must
        // ACK in turn.
        play(terminal, ACK);
        play(terminal, APPROVED);

        assertArrayEquals(ACK, sent(terminal, 1));
        waitFor("VendingCashless OK", () -> "OK".equals(kioskVar("VendingCashless")));
        assertEquals("000042", kioskVar("VendingTrackNumber"));
        // This path passes 3 as the first argument of the cashless amount call, where the EventPOP
        // path in EventPopTest passes 5.
        assertJni("JNIXCoinCashlessSetAmount(3, 25, 0)");
    }

    @Test
    public void aNackGetsOneResend() throws Exception {
        // deliver waits until the listener has logged the byte as read, so the tick that follows
        // acts on the NACK instead of racing it.
        deliver(terminal, NACK);
        ticks(1);
        // After the first NACK the same frame is written again within one second.
        assertArrayEquals(SALE, sent(terminal, SALE.length));

        deliver(terminal, NACK);
        ticks(1);
        // After a second NACK nothing more is written, so one resend is the limit.
        assertEquals(0, unread(terminal));
    }

    @Test
    public void noAckWithinFiveTicksIsAnError() throws Exception {
        // Four seconds without an ACK leave the sale pending; the fifth second sets
        // VendingCashless to ERROR.
        ticks(4);
        assertNull(kioskVar("VendingCashless"));
        ticks(1);
        assertEquals("ERROR", kioskVar("VendingCashless"));
    }

    @Test
    public void aFrameWithABadLrcGetsNack() throws Exception {
        byte[] damaged = APPROVED.clone();
        // Flipping the low bit of the last byte damages only the LRC, leaving the rest of the
        // frame valid.
        damaged[damaged.length - 1] ^= 0x01;
        play(terminal, ACK);
        play(terminal, damaged);

        assertArrayEquals(NACK, sent(terminal, 1));
        assertNull(kioskVar("VendingCashless"));
    }

    @Test
    public void aFailedVendVoidsItsTrackNumber() throws Exception {
        play(terminal, ACK);
        play(terminal, APPROVED);
        waitFor("VendingCashless OK", () -> "OK".equals(kioskVar("VendingCashless")));
        // Takes the app's ACK of the approval off the stream, so the next read starts at the void
        // frame.
        sent(terminal, 1);

        // A failed vend naming tracking number 42 must make the app send code 1026000 with field
        // 65 set to 000042, the number from the approval.
        AndroidHost.app().sendBroadcast(new Intent(IntentCore.mBroadcastXCoinCardlessReq)
                .putExtra("Req", "FAIL").putExtra("TrackingNo", "42"));
        AndroidHost.run();
        byte[] voidFrame = frame(HEADER + "1026000" + FS + field("65", "000042"));
        assertArrayEquals(voidFrame, sent(terminal, voidFrame.length));
    }

    @Test
    public void aLateSuccessWhileIdleIsVoidedNotCredited() throws Exception {
        deliver(terminal, ACK);
        // After the ACK, 123 seconds with no response time the sale out.
        ticks(123); // the sale times out
        assertEquals("ERROR", kioskVar("VendingCashless"));

        // A success that arrives after that timeout is still ACKed, but it is not credited.
        play(terminal, APPROVED);
        assertArrayEquals(ACK, sent(terminal, 1));
        assertFalse(AndroidHost.printed().contains("JNIXCoinCashlessSetAmount(3"));
        assertFalse("OK".equals(kioskVar("VendingCashless")));

        // The void of the late approval is expected within the next eleven seconds.
        ticks(11);
        byte[] voidFrame = frame(HEADER + "1026000" + FS + field("65", "000042"));
        assertArrayEquals(voidFrame, sent(terminal, voidFrame.length));
    }
}
