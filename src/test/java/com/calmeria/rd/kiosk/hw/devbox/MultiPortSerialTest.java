/*
 * Checks the multi-port serial service with two USB serial devices attached before boot: one is
 * the weight scale (WSC) and one is the AOT device. The setup boots the host and keeps each
 * module's USB connection, so tests can feed bytes in with play and compare what was written with
 * sent. The scale must answer a version check before its data is carried. The AOT device is bound
 * with no check. Received bytes come back as broadcasts whose payload dlp reads.
 */
package com.calmeria.rd.kiosk.hw.devbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;

import com.calmeria.rd.kiosk.hw.devbox.util.serial.MultiPortSerialService;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.SerialService;
import com.calmeria.rd.kiosk.intent.IntentCore;

import org.junit.Before;
import org.junit.Test;

/** Multi-port serial with the weight scale (FTDI, WSC) and the AOT device (PL2303). */
public class MultiPortSerialTest extends AppTestBase {
    /**
     * These are the six bytes expected on the scale connection at the start of every check round,
     * and unread(scale) % 6 relies on this length.
     */
    private static final byte[] WSC_VERSION = {0x10, 0x02, 0x01, 0x10, 0x03, 0x15};
    private UsbDeviceConnection scale;
    private UsbDeviceConnection aot;

    @Before
    public void bootWithTwoDevices() {
        // The last argument true marks the device as already permitted. With false, setup instead
        // waits for a grant broadcast, as SerialServiceTest shows.
        attach("/dev/bus/usb/001/002", 0x0403, 0x6001, 1, true);
        attach("/dev/bus/usb/001/003", 0x067B, 0x2303, 1, true);
        AndroidHost.boot();
        scale = module("FtdiSerial").usbConnection;
        aot = module("ProlificSerial").usbConnection;
    }

    @Test
    public void theScaleIsCheckedThenCarriesData() throws Exception {
        // With two devices attached, the multi-port service runs instead of the single-port one.
        assertTrue(MultiPortSerialService.started);
        assertFalse(SerialService.started);
        assertEquals(115200, module("FtdiSerial").profile.usbSerial_Baudrate);

        assertArrayEquals(WSC_VERSION, sent(scale, 6));
        // Until a valid reply arrives, the scale reports 0 (not bound).
        assertEquals(0, DevService.isUsbWscSerialConnected());
        // This is the accepted reply. The rejected reply in the next test differs from it only in
        // its seventh byte.
        play(scale, hex("10 02 02 0a 06 10 03 7f"));
        waitFor("the scale bound to WSC", () -> DevService.isUsbWscSerialConnected() == 1);

        play(scale, hex("31 32 33"));
        String recv = "com.calmeria.rd.kiosk.engine.chain.mux.recv.WSC";
        // Delivery is asynchronous, so the test polls until all three bytes have arrived.
        waitFor("mux.recv.WSC", () -> dlp(recv).length == 3);
        assertArrayEquals(hex("31 32 33"), dlp(recv));
        // The Id extra names the module the bytes came from.
        assertEquals("WSC", broadcasts(recv).get(0).getStringExtra("Id"));

        // The length argument limits how many bytes are written. Here 2 sends the whole array.
        IntentCore.SendDlpCmdToDevboxUsbSerial(hex("41 42"), 2);
        assertArrayEquals(hex("41 42"), sent(scale, 2));
    }

    @Test
    public void anInvalidReplyLeavesTheScaleUnboundAndTheCheckRepeats() throws Exception {
        assertArrayEquals(WSC_VERSION, sent(scale, 6));
        play(scale, hex("10 02 02 0a 06 10 04 7f"));

        assertArrayEquals(WSC_VERSION, sent(scale, 6)); // the next round, 5 s later
        assertEquals(0, DevService.isUsbWscSerialConnected());
    }

    @Test
    public void aotSkipsTheCheckAndCarriesData() throws Exception {
        String recv = "com.calmeria.rd.kiosk.engine.chain.mux.recv.AOT";
        // The AOT entry gets its ssi without any version exchange.
        waitFor("AOT bound", () -> DevService.mapApp.get("AOT").ssi != null);
        play(aot, hex("10 02 a2"));
        waitFor("mux.recv.AOT", () -> dlp(recv).length == 3);
        assertArrayEquals(hex("10 02 a2"), dlp(recv));

        // AppSerial selects which module the DlpMsg payload is written to.
        AndroidHost.app().sendBroadcast(new Intent(IntentCore.mBroadcastChainModuleUsbSerialSend)
                .putExtra("AppSerial", "AOT").putExtra("DlpMsg", hex("55 66")));
        assertArrayEquals(hex("55 66"), sent(aot, 2));
        // The scale should have received only whole version packets, so the unread count is a
        // multiple of six, such as 12 after two rounds.
        assertEquals(0, unread(scale) % 6); // only version packets went to the scale
    }
}
