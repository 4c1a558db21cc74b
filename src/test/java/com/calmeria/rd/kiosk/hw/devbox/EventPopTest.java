/*
 * Tests the EventPOP device's line protocol over a simulated CH340 port at bus path 1-1.1. The app
 * writes newline-ended ASCII commands, the test delivers the replies, and the results are checked
 * as kiosk variables and broadcasts. The handshake must run ACTIVATE, VERSION and STATUS in that
 * order, each after the previous SUCCESS, and the device counts as online only once STATUS has
 * succeeded.
 */
package com.calmeria.rd.kiosk.hw.devbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;

import com.calmeria.rd.kiosk.hw.devbox.util.serial.AppExtEPOP;
import com.calmeria.rd.kiosk.intent.IntentCore;

import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** The EventPOP cashless device (AppExtEPOP) on its CH340 port. */
public class EventPopTest extends AppTestBase {
    private UsbDeviceConnection epop;

    @Before
    public void plugEventPop() {
        AndroidHost.boot();
        epop = plugCh340("1-1.1");
    }

    private void expect(String line) throws InterruptedException {
        // Reads exactly the expected number of bytes, so anything extra that the app wrote is left
        // for the next expect or unread check.
        assertEquals(line, new String(sent(epop, line.length()), StandardCharsets.US_ASCII));
    }

    private void reply(String line) throws InterruptedException {
        deliver(epop, line.getBytes(StandardCharsets.US_ASCII));
    }

    private void handshake() throws InterruptedException {
        expect("ACTIVATE,EVP8SP\n");
        reply("ACTIVATE,SUCCESS\n");
        expect("VERSION\n");
        reply("VERSION,SUCCESS\n");
        expect("STATUS\n");
        reply("STATUS,SUCCESS\n");
        waitFor("EventPOP ready", () -> AppExtEPOP.getInstance().isOnline());
    }

    @Test
    public void saleChargesAndAFailedVendRefunds() throws Exception {
        handshake();

        IntentCore.SendCashlessPay(25, "x/1");
        AndroidHost.run();
        expect("CHARGE,25\n");
        assertJni("JNIXCoinCashlessSetAmount(5, 25, 0)");
        // The third field of the charge reply, 0f1e2d, is echoed back in the refund after a failed
        // vend.
        reply("CHARGE,SUCCESS,0f1e2d\n");
        waitFor("VendingCashless OK", () -> "OK".equals(kioskVar("VendingCashless")));
        // Exactly one action-ok broadcast must follow the successful charge.
        assertEquals(1, broadcasts(IntentCore.mBroadcastKioskActionOk).size());

        AndroidHost.app().sendBroadcast(new Intent(IntentCore.mBroadcastXCoinCardlessReq).putExtra("Req", "FAIL"));
        AndroidHost.run();
        expect("REFUND,1,0f1e2d\n");
        reply("REFUND,SUCCESS\n");
        waitFor("VendingCashless FAIL", () -> "FAIL".equals(kioskVar("VendingCashless")));
    }

    @Test
    public void aFailedStepLeavesItNotReady() throws Exception {
        // After ACTIVATE,FAIL no further command is written, so the SUCCESS replies that follow
        // cannot bring the device online; unread then confirms that nothing was sent.
        expect("ACTIVATE,EVP8SP\n");
        reply("ACTIVATE,FAIL\n");
        reply("VERSION,SUCCESS\n");
        reply("STATUS,SUCCESS\n");
        AndroidHost.run();

        assertFalse(AppExtEPOP.getInstance().isOnline());
        assertEquals(0, unread(epop));
    }

    @Test
    public void aLineLeftUnfinishedFor5sReportsAnError() throws Exception {
        handshake();
        // A partial line with no newline. After one second there is still no result, and the wait
        // below runs until the 5 second limit reports ERROR.
        reply("CHARGE,SUCC");
        Thread.sleep(1000);
        AndroidHost.run();
        assertNull(kioskVar("VendingCashless"));

        waitFor("VendingCashless ERROR", () -> "ERROR".equals(kioskVar("VendingCashless")));
        // Exactly one action-error broadcast goes with that timeout.
        assertEquals(1, broadcasts(IntentCore.mBroadcastKioskActionError).size());
    }
}
