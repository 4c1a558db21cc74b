/*
 * Tests the coin and bill module end to end by sending intents and IntentCore requests through the
 * booted app host, then checking the JNI calls that were recorded and the broadcasts the module
 * sent back. send and action both call AndroidHost.run() after dispatching, so a check made right
 * after either one sees the effects. Payment, change, transaction-reference and cardless paths are
 * checked through the extras of the last broadcast of each action. Several tests depend on earlier
 * steps in the same test, such as variables set before a pay or a change held before a pause.
 */
package com.calmeria.rd.kiosk.hw.devbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calmeria.rd.kiosk.hw.devbox.module.vending.XCoin;
import com.calmeria.rd.kiosk.intent.ActionIntent;
import com.calmeria.rd.kiosk.intent.IntentCore;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The coin/bill module (XCoin) and the chain mux (ChainCore), both reaching the JNI library. */
public class XCoinTest extends AppTestBase {
    /**
     * These are actions the module broadcasts and the tests read back through last and broadcasts;
     * the tests never send them.
     */
    private static final String PAY = "com.calmeria.rd.kiosk.net.pay";
    private static final String TXREF = "com.calmeria.rd.kiosk.net.reference.update.xcoin";

    @Before
    public void bootTheKiosk() {
        AndroidHost.boot();
    }

    private static void send(Intent intent) {
        AndroidHost.app().sendBroadcast(intent);
        AndroidHost.run();
    }

    /**
     * The arguments go in twice: once inside an ActionIntent tagged "xcoin" with var.length as its
     * count, and once as the plain array. For example, action(on, "ON") carries the single
     * argument "ON".
     */
    private static void action(String action, String... var) {
        IntentCore.SendAction(action, new ActionIntent("xcoin", var.length, 0, var), var);
        AndroidHost.run();
    }

    /** Asserts that doing it makes exactly one more such JNI call. */
    private static void assertCalls(String call, Runnable doing) {
        // The count is taken before the action, not checked as an absolute number, because the
        // same call such as JNIXCoinStandby is expected from several actions in a row.
        int before = jniCalls(call);
        doing.run();
        assertEquals(call, before + 1, jniCalls(call));
    }

    private static Intent last(String action) {
        List<Intent> sent = broadcasts(action);
        // Returns null when nothing was sent, so a test that reads an extra from it fails with a
        // NullPointerException rather than a value mismatch.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /**
     * The amount is the sixth element and the change the seventh. The pay test shows that "cash",
     * the account number and "opt" come back as ServiceType, AccountID and Option.
     */
    private static String[] pay(String amount, String change) {
        return new String[]{"cash", "0812345678", "T1", "O1", "S1", amount, change, "opt"};
    }

    @Test
    public void chainAppDataReachesTheMux() {
        IntentCore.SendDlpCmdFromChainApp("APP", hex("01 02 03 04"), 3);
        AndroidHost.run();
        // The bytes are 01 02 03 04 with length 3, and only 010203 reaches the mux, so the length
        // argument decides how many bytes are sent.
        assertJni("JNIMuxSend(\"APP\", 010203) = 3");
    }

    @Test
    public void coinAndBillModesReachTheirJniCalls() {
        String on = IntentCore.mBroadcastXCoinBillActionCoin;
        String vending = IntentCore.mBroadcastXCoinBillActionCoinVending;
        assertCalls("JNIXCoinOn(", () -> action(on, "ON"));
        // After ON, the last integer-variable broadcast carries Value 0.
        assertEquals(0, last(IntentCore.mBroadcastKioskActionVarInt).getIntExtra("Value", -1));
        assertCalls("JNIXCoinStandby(", () -> action(on, "OFF"));
        assertCalls("JNIXCoinStandby(", () -> action(on, "STANDBY"));
        assertCalls("JNIXCoinCard(", () -> action(on, "CARD"));
        assertCalls("JNIXCoinCardOn(", () -> action(on, "CARDON"));
        assertCalls("JNIXCoinCardOff(", () -> action(on, "CARDOFF"));
        assertCalls("JNIXCoinCardAuto(", () -> action(on, "CARDAUTO"));

        assertCalls("JNIXCoinOnVending(", () -> action(vending, "ON"));
        assertCalls("JNIXCoinOnXBill(", () -> action(vending, "XBILL"));
        assertCalls("JNIXCoinBillStack(", () -> action(vending, "BILLSTACK"));
        assertCalls("JNIXCoinBillStackAll(", () -> action(vending, "BILLSTACKALL"));
        assertCalls("JNIXCoinBillReject(", () -> action(vending, "BILLREJECT"));
        assertCalls("JNIXCoinStandby(", () -> action(vending, "OFF"));
        assertCalls("JNIXCoinStandby(", () -> action(vending, "STANDBY"));
        // CLEAR is checked by broadcasts rather than JNI calls: it must add exactly one
        // integer-variable broadcast.
        int amounts = broadcasts(IntentCore.mBroadcastKioskActionVarInt).size();
        action(vending, "CLEAR");
        assertEquals(amounts + 1, broadcasts(IntentCore.mBroadcastKioskActionVarInt).size());

        assertCalls("JNIXCoinStandby(", () -> send(new Intent(IntentCore.mBroadcastXCoinBillActionCoinStandBy)));
        assertCalls("JNIXCoinClear(", () -> send(new Intent(IntentCore.mBroadcastXCoinBillActionCoinClear)));
        assertCalls("JNIXCoinOpenStart(", () -> {
            IntentCore.SendXCoinOpen("START");
            AndroidHost.run();
        });
        assertCalls("JNIXCoinOpenEnd(", () -> {
            IntentCore.SendXCoinOpen("END");
            AndroidHost.run();
        });
        assertCalls("JNIXCoinCassetteClear(", () -> send(new Intent(IntentCore.mBroadcastXCoinBillActionCassetteClear)));
        assertCalls("JNIXCoinGetMoneyStatus(", () -> send(new Intent(IntentCore.mBroadcastXCoinGetMoneyStatus)));
        assertCalls("JNIXCoinGetBillCtr(", () -> send(new Intent(IntentCore.mBroadcastXCoinGetBillCtr)));
    }

    @Test
    public void cardWithATerminalOnlineIsLeftToTheTerminal() {
        // Once the terminal is online, CARD makes no JNIXCoinCard call. It sets VendingCashless to
        // READY and raises the EventCashlessCard event instead.
        send(new Intent("com.felhr.usbservice.USB_PERMISSION_GRANTED")); // the A80 goes online
        int cards = jniCalls("JNIXCoinCard(");
        action(IntentCore.mBroadcastXCoinBillActionCoin, "CARD");

        assertEquals(cards, jniCalls("JNIXCoinCard("));
        assertEquals("READY", kioskVar("VendingCashless"));
        assertEquals("EventCashlessCard", last(IntentCore.mBroadcastJXMLEventEvalute).getStringExtra("Id"));
    }

    @Test
    public void changeIsHeldAndPauseAndBackSwapIt() {
        action(IntentCore.mBroadcastXCoinBillActionChange, "15");
        assertJni("JNIXCoinChange(15)");
        int changes = jniCalls("JNIXCoinChange(");
        // A change that is not a number makes no JNI call and is only logged, with the text shown
        // both quoted and plain.
        action(IntentCore.mBroadcastXCoinBillActionChange, "fifteen");
        assertEquals(changes, jniCalls("JNIXCoinChange("));
        assertEquals("XCOIN: Action Change Error \"fifteen\"=fifteen",
                last(IntentCore.mBroadcastKioskLogSave).getStringExtra("Msg"));

        IntentCore.SendXCoinInforPause(); // 15 goes to the next slot
        IntentCore.ReplyCreateRef1("T-1");
        AndroidHost.run();
        // After the pause, the reference update reports CoinChanging 0 and the variable broadcast
        // reports 0, so the 15 is no longer the current change.
        assertEquals(0, last(TXREF).getIntExtra("CoinChanging", -1));
        assertEquals(0, last(IntentCore.mBroadcastKioskActionVarInt).getIntExtra("Value", -1));

        action(IntentCore.mBroadcastXCoinBillActionChange, "7");
        IntentCore.SendXCoinInforPause(); // the next slot is taken: 15 comes back, 7 waits
        IntentCore.ReplyCreateRef1("T-2");
        AndroidHost.run();
        // CoinChanging reports the value brought back by the swap, here 15, not the 7 that was
        // just set.
        assertEquals(15, last(TXREF).getIntExtra("CoinChanging", -1));

        IntentCore.SendXCoinInforBack(); // 15 is current: 7 comes back, 15 waits
        IntentCore.ReplyCreateRef1("T-3");
        AndroidHost.run();
        assertEquals(7, last(TXREF).getIntExtra("CoinChanging", -1));

        IntentCore.SendXCoinInforBack(); // nothing current: 15 comes back
        IntentCore.ReplyCreateRef1("T-4");
        AndroidHost.run();
        assertEquals(15, last(TXREF).getIntExtra("CoinChanging", -1));
    }

    @Test
    public void payReportsTheRecordAndTheVariablesThenClearsThem() {
        // VendingDiscount "5" arrives as the int 5, while VendingCampaign "seven" is not a number
        // and is logged as a SetVar error instead.
        IntentCore.SendVarXCoinStr("PayType", "cash");
        IntentCore.SendVarXCoinStr("PayReference", "ref");
        IntentCore.SendVarXCoinStr("CreditReference", "credit");
        IntentCore.SendVarXCoinStr("PayO2", "o2");
        IntentCore.SendVarXCoinStr("VendingOrderID", "order");
        IntentCore.SendVarXCoinStr("VendingDiscount", "5");
        IntentCore.SendVarXCoinStr("VendingCampaign", "seven");
        // The cashless data 3, 25 and 2 come back as CoinInfo_Cashtype, CoinInfo_Cashless and
        // CoinInfo_Cashpromo.
        IntentCore.SendUsbCashlessData("r1", 3, 25, 2);
        action(IntentCore.mBroadcastXCoinBillActionChange, "4");
        action(IntentCore.mBroadcastXCoinBillActionPay, pay("30.5", "5"));

        assertEquals("XCOIN: SetVar Error \"VendingCampaign\"=seven",
                last(IntentCore.mBroadcastKioskLogSave).getStringExtra("Msg"));
        Intent pay = last(PAY);
        assertEquals(3, pay.getIntExtra("CoinInfo_Cashtype", -1));
        assertEquals(25, pay.getIntExtra("CoinInfo_Cashless", -1));
        assertEquals(2, pay.getIntExtra("CoinInfo_Cashpromo", -1));
        assertEquals(0, pay.getIntExtra("CoinInfo_C10", -1));
        assertEquals(764, pay.getIntExtra("CoinInfo_CountryCode", -1));
        assertEquals("cash", pay.getStringExtra("ServiceType"));
        assertEquals("0812345678", pay.getStringExtra("AccountID"));
        assertEquals(30.5, pay.getDoubleExtra("ServiceAmount", 0), 0);
        assertEquals(5, pay.getIntExtra("ServiceChange", -1));
        assertEquals("opt", pay.getStringExtra("Option"));
        assertEquals("o2", pay.getStringExtra("Option2"));
        assertEquals("ref", pay.getStringExtra("PayReference"));
        assertEquals("credit", pay.getStringExtra("CreditReference"));
        assertEquals("cash", pay.getStringExtra("PayType"));
        assertEquals("order", pay.getStringExtra("VendingOrderID"));
        assertEquals(5, pay.getIntExtra("VendingDiscount", -1));
        assertEquals(4, pay.getIntExtra("CoinChanging", -1));

        // A second pay shows that the first one cleared the string variables to "", the cashless
        // record to 0 and the held change to 0.
        action(IntentCore.mBroadcastXCoinBillActionPay, pay("1", "0"));
        Intent next = last(PAY);
        assertEquals("", next.getStringExtra("PayType"));
        assertEquals("", next.getStringExtra("PayReference"));
        assertEquals(0, next.getIntExtra("CoinInfo_Cashless", -1));
        assertEquals(0, next.getIntExtra("CoinChanging", -1));
    }

    @Test
    public void payBranches() {
        IntentCore.SendVarXCoinStr("PayType", "multi");
        IntentCore.SendUsbCashlessData("r1", 3, 25, 0);
        action(IntentCore.mBroadcastXCoinBillActionPay, pay("30", "0"));
        // With PayType "multi", the pay record leaves out CoinInfo_Cashless.
        assertFalse(last(PAY).hasExtra("CoinInfo_Cashless"));
        assertEquals(1, broadcasts(PAY).size());

        // A pay with an amount that is not a number and a pay with a change that is not a number
        // both send nothing, so the count stays 1. Only the change error is checked, because it
        // was logged last.
        action(IntentCore.mBroadcastXCoinBillActionPay, pay("thirty", "0"));
        action(IntentCore.mBroadcastXCoinBillActionPay, pay("30", "none"));
        assertEquals(1, broadcasts(PAY).size());
        assertEquals("XCOIN: Action Pay Error \"none\"=none", last(IntentCore.mBroadcastKioskLogSave).getStringExtra("Msg"));

        IntentCore.ClrKeepCoin(); // the record still holds the 25 that "multi" left
        AndroidHost.run();
        assertEquals("credit", last(PAY).getStringExtra("ServiceType"));
        assertEquals("0889999999", last(PAY).getStringExtra("AccountID"));
        // A second ClrKeepCoin sends no pay, so the kept record produces only one credit report.
        IntentCore.ClrKeepCoin();
        AndroidHost.run();
        assertEquals(2, broadcasts(PAY).size());
    }

    @Test
    public void txRefIsStoredAndReported() {
        IntentCore.SendUsbCashlessData("r1", 3, 25, 0);
        IntentCore.SendUpdateTxRef1("T-9", "s", "a", "t", "o", "id", 1, 0, "", "", 0, 0, 0, "", "", "", "");
        AndroidHost.run();

        // Storing the reference also triggers a save, and the update broadcast carries both the
        // reference and the cashless amount of 25 set just before.
        assertJni("JNIXCoinInforSetTxRef(\"T-9\")");
        assertJni("JNIXCoinSaveInfo()");
        Intent update = last(TXREF);
        assertEquals("T-9", update.getStringExtra("TxRef1"));
        assertEquals(25, update.getIntExtra("CoinInfo_Cashless", -1));

        // An empty reply followed by the reply broadcast must not produce a second reference
        // update.
        IntentCore.ReplyCreateRef1("");
        send(new Intent(IntentCore.mBroadcastNetReplyTxRef1));
        assertEquals(1, broadcasts(TXREF).size());
    }

    @Test
    public void cardlessWithoutATerminalGoesToTheCoinModule() throws Exception {
        File table = File.createTempFile("products", ".tsv");
        // The file holds a header row, then a row starting "Export ID", then C7 mapped to 1234.
        // Deleting it right after ReadID shows the mapping is kept in memory.
        Files.writeString(table.toPath(), "ProductCode\tName\tID\nExport ID\tx\tx\nC7\tCoffee\t1234\n");
        XCoin.ReadID(table.getPath());
        table.delete();

        IntentCore.SendCashlessPay(25, "s/C7");
        IntentCore.SendCashlessPayV2(25, "s/C7", 3);
        IntentCore.SendCashlessReport(30, "s/C7");
        AndroidHost.run();
        // The code after the slash in "s/C7" is looked up, so each call carries 1234 rather than
        // C7.
        assertJni("JNIXCoinCashlessPay(25, 1234)");
        assertJni("JNIXCoinCashlessPayV2(25, 1234, 3)");
        assertJni("JNIXCoinCashlessReport(30, 1234)");

        // After the bypass, the code after the slash is passed through as the number, so "s/88"
        // gives 88.
        XCoin.BypassCardlessID();
        IntentCore.SendCashlessPay(25, "s/88");
        AndroidHost.run();
        assertJni("JNIXCoinCashlessPay(25, 88)");

        // Each Req value must cause exactly one call of its own cashless JNI function.
        for (String[] req : new String[][]{{"SUCCESS", "JNIXCoinCashlessSuccess("}, {"CANCEL", "JNIXCoinCashlessCancel("},
                {"VENDINGCANCEL", "JNIXCoinCashlessVendingCancel("}, {"FAIL", "JNIXCoinCashlessFail("},
                {"OFF", "JNIXCoinCashlessOff("}}) {
            assertCalls(req[1], () -> send(new Intent(IntentCore.mBroadcastXCoinCardlessReq).putExtra("Req", req[0])));
        }
    }

    @Test
    public void muxDataForXCoinReachesTheCoinModule() {
        IntentCore.SendChainRecvForApp("XCOIN", hex("0a 0b 0c"), 2);
        AndroidHost.run();
        // Three bytes are sent with length 2, so only 0a0b reaches the coin module; the recorded
        // return value is 0.
        assertJni("JNIXCoinRecvDlpCmd(\"XCOIN\", 0a0b) = 0");
    }
}
