/*
 * Pins down the wire format of IntentCore's senders and the contents of IntentFactory's filters. A
 * sender must broadcast one intent whose action and extras match exactly in key, value, type and
 * count, or else start or stop the named service component. The helpers compare against the
 * broadcasts and started services that Robolectric records, and numbered builds the long expected
 * extras lists. Senders broadcast through the context stored with setCTX before each test. The
 * last test checks how many actions each filter holds and which builders write an owner name into
 * IntentCore.OWN.
 */
package com.calmeria.rd.kiosk.hw.devbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.calmeria.rd.kiosk.intent.ActionIntent;
import com.calmeria.rd.kiosk.intent.IntentCore;
import com.calmeria.rd.kiosk.intent.IntentFactory;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Each IntentCore sender broadcasts (or starts) its action with its extras; the IntentFactory filters. */
public class IntentCoreTest extends AppTestBase {
    private static final String NET = "com.calmeria.rd.kiosk.net.";
    private static final String COIN = "com.calmeria.rd.kiosk.chain.coin.";

    @Before
    public void storeTheContext() {
        // Senders broadcast through this stored context, so it must be set before any sender runs.
        IntentCore.setCTX(AndroidHost.app());
    }

    /** Sending broadcasts exactly one intent: this action with exactly these extras (key, value, ...). */
    private static void sends(Runnable sender, String action, Object... extras) {
        // The count taken before the call locates the new intent at index before and ignores
        // broadcasts left by earlier calls.
        int before = shadowOf(AndroidHost.app()).getBroadcastIntents().size();
        sender.run();
        List<Intent> sent = shadowOf(AndroidHost.app()).getBroadcastIntents();
        // Exactly one new broadcast is required; a sender that sends twice or not at all fails
        // here with the action as the message.
        assertEquals(action, before + 1, sent.size());
        assertIntent(sent.get(before), action, extras);
    }

    private static void starts(Runnable sender, String component, Object... extras) {
        sender.run();
        // getNextStartedService takes services off a queue, so consecutive starts checks must
        // follow the order in which the services are started.
        Intent started = shadowOf(AndroidHost.app()).getNextStartedService();
        assertEquals(component, started.getComponent().flattenToShortString());
        // Started service intents must have a null action; the expected action name is passed as
        // an ordinary extras pair, keyed by the action prefix.
        assertIntent(started, null, extras);
    }

    private static void assertIntent(Intent intent, String action, Object... extras) {
        assertEquals(action, intent.getAction());
        // A missing Bundle counts as empty, so a sender with no extras passes when no pairs are
        // given.
        Bundle bundle = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        // The number of pairs is compared with the bundle size, so an unexpected extra fails as
        // well, not only a missing or wrong one.
        assertEquals(action + " extras " + bundle.keySet(), extras.length / 2, bundle.size());
        for (int i = 0; i < extras.length; i += 2) {
            Object value = bundle.get((String) extras[i]);
            // Byte arrays are compared by content and everything else with equals, where Integer 1
            // differs from Double 1.0, so the expected number types matter (25 against 25.0
            // below).
            if (extras[i + 1] instanceof byte[]) {
                assertArrayEquals(action + " " + extras[i], (byte[]) extras[i + 1], (byte[]) value);
            } else {
                assertEquals(action + " " + extras[i], extras[i + 1], value);
            }
        }
    }

    /** key1, 1, key2, 2, ... */
    private static Object[] numbered(String... keys) {
        // For example, numbered("R1", "R2") gives R1, 1, R2, 2, which matches a sender that is
        // called with 1, 2 in the same order.
        List<Object> pairs = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            pairs.add(keys[i]);
            pairs.add(i + 1);
        }
        return pairs.toArray();
    }

    @Test
    public void kioskAndNetEvents() {
        // Each check names the sender, its action and its extras, with the arguments chosen so
        // that each one shows which key it lands in.
        sends(IntentCore::SendKioskReady, NET + "ready");
        sends(() -> IntentCore.SendTxRefCC("T", 1, 2, 5, 10), NET + "coin.action.payout",
                "TxRef1", "T", "CC1", 1, "CC2", 2, "CC5", 5, "CC10", 10);
        // The Malay and Thai payout senders share one action and differ only in the key names of
        // the four coin counts.
        sends(() -> IntentCore.SendTxRefCCV3Malay("T", 1, 2, 5, 10), NET + "coin.action.payout.v3",
                "TxRef1", "T", "CoinInfo_C_C01", 1, "CoinInfo_C_C02", 2, "CoinInfo_C_C05", 5, "CoinInfo_C_C1", 10);
        sends(() -> IntentCore.SendTxRefCCV3Thai("T", 1, 2, 5, 10), NET + "coin.action.payout.v3",
                "TxRef1", "T", "CoinInfo_C_C1", 1, "CoinInfo_C_C2", 2, "CoinInfo_C_C5", 5, "CoinInfo_C_C10", 10);
        sends(() -> IntentCore.SendUpgradeProgress("app", 40), NET + "upgrade.progress", "Id", "app", "Progress", 40);
        sends(IntentCore::SendStartUpgrade, NET + "cmd.upgrade");
        sends(IntentCore::SendUpgradeCompleted, NET + "cmd.upgrade.result", "STATUS", "COMPLETED");
        sends(IntentCore::SendUpgradeError, NET + "cmd.upgrade.result", "STATUS", "ERROR");
        sends(IntentCore::SendRunCmd, NET + "cmd.syscall");
        sends(() -> IntentCore.SendEventNet("up"), NET + "event", "Status", "up");
        sends(IntentCore::SendEventOk, NET + "action.ok");
        sends(IntentCore::SendEventError, NET + "action.error");
        sends(() -> IntentCore.SendLocation("1", "2", "3"), NET + "cmd.location", "lat", "1", "lng", "2", "acc", "3");
        sends(() -> IntentCore.SendCoffeeRefill("s"), NET + "refill", "SessionID", "s");
        sends(() -> IntentCore.SendCoffeeRefillSpiral("s"), NET + "refill.spiral", "SessionID", "s");
        sends(() -> IntentCore.SendCoffeeDisable("d"), NET + "coffee.disable", "DISABLE", "d");
        sends(() -> IntentCore.SendPermit("pw"), NET + "permit", "Password", "pw");
        sends(() -> IntentCore.SendPermitVersion("3"), NET + "permit.new", "Version", "3");
        sends(() -> IntentCore.ReplyAccInfo("a", "op", 1, "st", "ty", 2, 3), NET + "reply.account.info", "AccountID", "a",
                "OperatorName", "op", "Credit", 1, "OperatorStatus", "st", "AccountType", "ty", "Point", 2, "TransactionCount", 3);
        // ServiceAmount must stay the double 2.5 while the other numbers stay ints.
        sends(() -> IntentCore.ReplyPayInfo("a", "t", "s", "op", 1, 2.5, 3, 4), NET + "reply.pay.info", "AccountID", "a",
                "TargetID", "t", "SessionID", "s", "OperatorName", "op", "Credit", 1, "ServiceAmount", 2.5, "Point", 3,
                "TransactionCount", 4);
        sends(() -> IntentCore.SendKioskStart(7, "host"), NET + "start", "BoxID", 7, "ServerIP", "host");
        sends(() -> IntentCore.SendServiceStatus("on"), NET + "service.status", "ServiceType", "on");
        sends(() -> IntentCore.SendProblem("a", "m"), NET + "problem", "AccountID", "a", "Message", "m");
        sends(() -> IntentCore.SendSms("a", "m"), NET + "sms", "AccountID", "a", "Message", "m");
        sends(() -> IntentCore.SendProblem2("a", 1, "m", "t"), NET + "problem2", "AccountID", "a", "Type", 1, "Message", "m",
                "TSID", "t");
        sends(() -> IntentCore.SendPromotion(1, "tel", 2, 3, 4), NET + "promotion", "PromotionID", 1, "TelephoneNum", "tel",
                "Type", 2, "Point", 3, "Sa", 4);
        sends(() -> IntentCore.SendAddData(1, "a", "x", "y", "z"), NET + "add.data", "Cid", 1, "AccountID", "a", "Var1", "x",
                "Var2", "y", "Var3", "z");
        sends(() -> IntentCore.SendAddData2(1, "a", "x", "y", "z", 9), NET + "add.data", "Cid", 1, "AccountID", "a",
                "Var1", "x", "Var2", "y", "Var3", "z", "Slid", 9);
        sends(IntentCore::SendForceAddDataOffline, NET + "add.data.offline");
        sends(IntentCore::SendNextPaymentSync, NET + "next.payment.sync");
        sends(() -> IntentCore.SendCoffeeReserveStatus(1, 2, 3, 4, 5), NET + "coffee.reserve.status",
                numbered("R1", "R2", "R3", "R4", "R5"));
        sends(() -> IntentCore.SendCoffeeStatusExt(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20),
                NET + "coffee.status.ext", numbered("X1", "X2", "X3", "X4", "X5", "X6", "X7", "X8", "X9", "X10", "X11",
                        "X12", "X13", "X14", "X15", "X16", "X17", "X18", "X19", "X20"));
        sends(() -> IntentCore.SendMoneyStatus(1, 2, 3), NET + "money.status", numbered("TubeVal", "BillVal", "Status"));
        sends(() -> IntentCore.SendCoffeeReserveSTR1("r"), NET + "coffee.reserve.status", "RSTR1", "r");
        sends(() -> IntentCore.SendCoffeeReserveStatus2(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), NET + "coffee.reserve.status2",
                numbered("R1", "R2", "R3", "R4", "R5", "R6", "R7", "R8", "R9", "R10"));
        // SendCoffeeReserveStatus3 sends R1 to R13 plus the string pair FLAGMAX = "MAX" on the
        // status2 action: 26 numbered entries and that fixed pair make 28.
        Object[] status3 = new Object[28];
        System.arraycopy(numbered("R1", "R2", "R3", "R4", "R5", "R6", "R7", "R8", "R9", "R10", "R11", "R12", "R13"), 0, status3, 0, 26);
        status3[26] = "FLAGMAX";
        status3[27] = "MAX";
        sends(() -> IntentCore.SendCoffeeReserveStatus3(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13), NET + "coffee.reserve.status2",
                status3);
        sends(() -> IntentCore.SendCoffeeReserve2STR1("r"), NET + "coffee.reserve.status2", "RSTR1", "r");
        sends(IntentCore::SendReqCoffeeStatus, "com.forthvending.coffeemain.coffee.status");
        sends(IntentCore::SendReqSleepMode, NET + "sleep.mode");
        sends(IntentCore::SendReqBoxID, "com.calmeria.rd.kiosk.get.boxid");
        sends(() -> IntentCore.SendMyBoxID(7), "com.forthvending.coffeemain.my.boxid", "BoxID", 7);
        sends(() -> IntentCore.SendMaterialBlock("m", "c", 2), "com.forthvending.coffeemain.material.block", "MATID", "m",
                "CAUSE", "c", "MODE", 2);
        sends(() -> IntentCore.SendNativeEvent("c", "r"), "com.forthvending.coffeemain.devicemanager.netcore.result",
                "Cmd", "c", "Result", "r");
        sends(() -> IntentCore.SendGetAccountInfo("a"), NET + "get.account.info", "AccountID", "a");
        sends(() -> IntentCore.SendGetPayInfo("a", "t", "s", "p"), NET + "get.pay.info", "AccountID", "a", "TargetID", "t",
                "ServiceType", "s", "ServiceParam", "p");
        sends(() -> IntentCore.SendGetAccExt("a", 2), NET + "get.account.extra", "AccountID", "a", "ServiceID", 2);
        sends(() -> IntentCore.SendFwCmd(1, "c", 2), NET + "fwcmd", "Cid", 1, "Cmd", "c", "Dbid", 2);
        sends(() -> IntentCore.SendPayExt("t", "p", "s", "d", "d2"), NET + "pay.ext", "ServiceType", "t", "AccountID", "p",
                "TSID", "s", "Detail", "d", "Detail2", "d2");
        sends(() -> IntentCore.SendLog("m"), NET + "log", "Msg", "m");
        sends(() -> IntentCore.LogSave("m"), "com.calmeria.rd.kiosk.log.save", "Msg", "m");
        sends(() -> IntentCore.SendSetAlarm("a"), NET + "alarm", "Alarm", "a");
        sends(() -> IntentCore.SendClearAlarm("a"), NET + "alarm.clear", "Alarm", "a");
        sends(() -> IntentCore.SendClearAlarmWithErrorCode("a", 3), NET + "alarm.clear", "Alarm", "a", "ErrorCode", 3);
        // Both error senders use one action, and the Alarm extra names the module, either coffee
        // or xcoin.
        sends(() -> IntentCore.SendSetErrorCode(3), NET + "error", "Alarm", "coffee", "ErrorCode", 3);
        sends(() -> IntentCore.SendSetXcoinErrorCode(3), NET + "error", "Alarm", "xcoin", "ErrorCode", 3);
        sends(() -> IntentCore.SendSetVar("k", "v"), NET + "var", "Key", "k", "Value", "v");
        sends(IntentCore::SendKioskKill, NET + "kill");
        sends(() -> IntentCore.SendOpenService("m"), NET + "open.service", "OPMSG", "m");
        // Builds the expected money keys as three sections of four coins followed by the cashbox
        // bills: the Thai list has 12 plus 6 bills, giving 18, and the v3 list has 12 plus 7,
        // giving 19, matching the argument counts of the senders below.
        String[] changer = {"ChangerOpen_", "ChangerCoinIn_", "Cashbox_"};
        List<String> thai = new ArrayList<>();
        List<String> v3 = new ArrayList<>();
        for (String part : changer) {
            for (String coin : new String[]{"C1", "C2", "C5", "C10"}) {
                thai.add("GotMoney_" + part + coin);
            }
            for (String coin : new String[]{"C01", "C02", "C05", "C1"}) {
                v3.add("GotMoney_" + part + coin);
            }
        }
        for (String bill : new String[]{"B10", "B20", "B50", "B100", "B500", "B1000"}) {
            thai.add("GotMoney_Cashbox_" + bill);
        }
        for (String bill : new String[]{"B1", "B2", "B5", "B10", "B20", "B50", "B100"}) {
            v3.add("GotMoney_Cashbox_" + bill);
        }
        sends(() -> IntentCore.SendOpenMoney(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18), NET + "open",
                numbered(thai.toArray(new String[0])));
        // The three v3 senders use the same keys under different actions, so one expected array
        // serves all three.
        Object[] v3Extras = numbered(v3.toArray(new String[0]));
        sends(() -> IntentCore.SendOpenMoneyV3Malay(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19),
                NET + "open.v3.malay", v3Extras);
        sends(() -> IntentCore.SendOpenMoneyV3Singa(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19),
                NET + "open.v3.singa", v3Extras);
        sends(() -> IntentCore.SendOpenMoneyV3Dubai(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19),
                NET + "open.v3.dubai", v3Extras);
    }

    @Test
    public void variablesAndTheXmlEngine() {
        sends(() -> IntentCore.SendVarStr("k", "v"), NET + "action.var.str", "Key", "k", "Value", "v");
        sends(() -> IntentCore.SendVarStrHidden("k", "v"), NET + "action.var.str", "Key", "k", "Value", "v");
        sends(() -> IntentCore.SendVarInt("k", 3), NET + "action.var.int", "Key", "k", "Value", 3);
        sends(() -> IntentCore.SendVarXCoinInt("k", 3), "com.calmeria.rd.kiosk.engine.vending.xcoin.int", "Key", "k", "Value", 3);
        sends(() -> IntentCore.SendVarXCoinStr("k", "v"), "com.calmeria.rd.kiosk.engine.vending.xcoin.str", "Key", "k",
                "Value", "v");
        sends(() -> IntentCore.SendVarList("to.list", "{}"), "to.list", "JSON", "{}");
        sends(() -> IntentCore.SendUpdateVar("to.var", "{}"), "to.var", "JSON", "{}");
        sends(() -> IntentCore.SendVarGlobalStr("k", "v"), "com.xmlengineCore.var.global", "Key", "k", "Value", "v");
        sends(() -> IntentCore.SendAddEventTag("e"), "com.xmlengineCore.eventtag.addeventtag", "Id", "e");
        sends(() -> IntentCore.SendEventEvaluate("e"), "com.xmlengineCore.eventtag.evalute", "Id", "e");
        sends(() -> IntentCore.SendVendingAccess("i"), "com.forthvending.coffeemain.mainxml.action.vendingaccess", "Input", "i");
        sends(() -> IntentCore.SendNativeCoinIn(1, 2, 3, 4), "com.forthvending.coffeemain.mainxml.cassette.coin.in",
                "C1", 1, "C2", 2, "C5", 3, "C10", 4);
        sends(IntentCore::SendNativeCassetteRemoved, "com.forthvending.coffeemain.mainxml.cassette.removed");

        // "KEY:VAL,...|WEBKEY:VAL,...": each web pair becomes a web_ variable, the rest the result
        IntentCore.SendNativeWebEvent("c", "a:1,b:2|w:3", 4, 5, 6);
        // The web pair comes out as the last string variable, keyed web_w with the value "3" kept
        // as text.
        List<Intent> sent = broadcasts(NET + "action.var.str");
        assertIntent(sent.get(sent.size() - 1), NET + "action.var.str", "Key", "web_w", "Value", "3");
        List<Intent> result = broadcasts("com.forthvending.coffeemain.devicemanager.netcore.result");
        // The part before the bar becomes the result with colons turned into equals signs,
        // followed by cid, ttid and dbid taken from the numbers 4, 5 and 6.
        assertIntent(result.get(0), "com.forthvending.coffeemain.devicemanager.netcore.result", "Cmd", "c",
                "Result", "a=1,b=2,cid=4,ttid=5,dbid=6");
        int before = shadowOf(AndroidHost.app()).getBroadcastIntents().size();
        // Without a bar-separated web part nothing is broadcast, neither the result nor any
        // variable.
        IntentCore.SendNativeWebEvent("c", "no web part", 4, 5, 6);
        assertEquals(before, shadowOf(AndroidHost.app()).getBroadcastIntents().size());

        // One catalog entry sends three string variables (an image named after the id plus .png,
        // the name and the button) and one int price, each keyed by $ and the product id.
        IntentCore.SendSpiralCatalog("P1", "Tea", 25, "on");
        sent = broadcasts(NET + "action.var.str");
        assertIntent(sent.get(sent.size() - 3), NET + "action.var.str", "Key", "$P1.image", "Value", "P1.png");
        assertIntent(sent.get(sent.size() - 2), NET + "action.var.str", "Key", "$P1.Name", "Value", "Tea");
        assertIntent(sent.get(sent.size() - 1), NET + "action.var.str", "Key", "$P1.Button", "Value", "on");
        List<Intent> prices = broadcasts(NET + "action.var.int");
        assertIntent(prices.get(prices.size() - 1), NET + "action.var.int", "Key", "$P1.Price", "Value", 25);
    }

    @Test
    public void coinModuleCommandsAndCashless() {
        sends(() -> IntentCore.SendXCoinOpen("START"), COIN + "action.door.open", "Mode", "START");
        sends(IntentCore::SendXCoinCassetteClear, COIN + "action.cassette.clear");
        sends(IntentCore::SendXCoinInforPause, COIN + "action.pause");
        sends(IntentCore::SendXCoinInforBack, COIN + "action.back");
        sends(IntentCore::ClrKeepCoin, COIN + "action.clr.keep.coin");
        sends(IntentCore::SendXCoinGetMoneyStatus, COIN + "action.moneystatus");
        sends(IntentCore::SendXCoinGetBillCtr, COIN + "action.billctr");
        sends(IntentCore::SendXCoinStart, "com.calmeria.rd.kiosk.engine.vending.xcoin.start");
        ActionIntent act = new ActionIntent("coin");
        String[] var = {"ON"};
        // The ActionIntent and the String array go into the intent as objects and are compared
        // with equals against the very objects that were passed in.
        sends(() -> IntentCore.SendAction(COIN + "action.on", act, var), COIN + "action.on", "Act", act, "Var", var);

        // The int amount 25 arrives as the double 25.0, and PromoAmount likewise arrives as 3.0.
        sends(() -> IntentCore.SendCashlessPay(25, "s/1"), COIN + "cardless", "ServiceAmount", 25.0, "SessionID", "s/1");
        sends(() -> IntentCore.SendCashlessPayV2(25, "s/1", 3), COIN + "cardless", "ServiceAmount", 25.0, "SessionID", "s/1",
                "PromoAmount", 3.0);
        sends(() -> IntentCore.SendCashlessReport(25, "s/1"), COIN + "cardless.rep", "ServiceAmount", 25.0, "SessionID", "s/1");
        // This cashless sender keeps Amount and Promo as ints, unlike the pay senders above.
        sends(() -> IntentCore.SendUsbCashlessData("r", 3, 25, 2), COIN + "action.cashless.coin", "RefId", "r", "Type", 3,
                "Amount", 25, "Promo", 2);
    }

    @Test
    public void txRefs() {
        sends(IntentCore::SendCreateTxRef1, NET + "reference.create");
        sends(IntentCore::SendFlushTxRef1, NET + "reference.flush");
        sends(() -> IntentCore.ReplyCreateRef1("T"), NET + "reply.reference.txref1", "TxRef1", "T");
        // The seventeen arguments map one to one, in order, to the seventeen keys listed, with
        // serviceAmount as a double and the three tmp numbers as ints.
        sends(() -> IntentCore.SendUpdateTxRef1("T", "st", "a", "t", "o", "s", 2.5, 1, "op", "op2", 1, 2, 3, "pr", "pt", "cr",
                "pd"), NET + "reference.update", "TxRef1", "T", "serviceType", "st", "accountID", "a", "targetID", "t",
                "optionID", "o", "sessionID", "s", "serviceAmount", 2.5, "serviceChange", 1, "option", "op",
                "option2", "op2", "tmpPdpaAccept", 1, "tmpVendingDiscount", 2, "tmpVendingCampaign", 3,
                "tmpPayReference", "pr", "PayType", "pt", "tmpCreditReference", "cr", "PayDetail", "pd");
    }

    @Test
    public void chainMuxUsbSerialAndGpio() {
        byte[] message = {1, 2, 3, 4};
        byte[] three = {1, 2, 3};
        sends(IntentCore::SendChainStart, "com.calmeria.rd.kiosk.engine.chain.start");
        sends(IntentCore::SendChainKill, "com.calmeria.rd.kiosk.engine.chain.kill2");
        // The sender is given four bytes with Size 3 and must put only the first three into
        // DlpMsg; the EPOP sender below, given Size 4, sends all four.
        sends(() -> IntentCore.SendDlpCmdToDevboxUsbSerial(message, 3), "com.calmeria.rd.kiosk.engine.usb.serial.send.dlp",
                "DlpMsg", three, "Size", 3);
        // The mux send action always ends in CHAIN whatever the id, while the receive action below
        // ends in the given id APP.
        sends(() -> IntentCore.SendDlpCmdFromChainApp("APP", message, 3), "com.calmeria.rd.kiosk.engine.chain.mux.send.CHAIN",
                "Id", "APP", "DlpMsg", three, "Size", 3);
        sends(() -> IntentCore.SendChainRecvForApp("APP", message, 3), "com.calmeria.rd.kiosk.engine.chain.mux.recv.APP",
                "Id", "APP", "DlpMsg", three, "Size", 3);
        sends(() -> IntentCore.SendEPOPUsbSerial(message, 4), "com.calmeria.rd.kiosk.engine.usb.serial.send.epop",
                "DlpMsg", message, "Size", 4);
        sends(() -> IntentCore.SendDevBoxGpioSetNetMode("4G", 3), "com.calmeria.rd.kiosk.hw.devbox.gpio.set.netmode",
                "Mode", "4G", "Signal", 3);
        sends(() -> IntentCore.SendDevBoxGpioSetNetLight(1), "com.calmeria.rd.kiosk.hw.devbox.gpio.set.netlight", "Value", 1);
    }

    @Test
    public void spiralShutterStartsAndSync() {
        String spiral = "com.calmeria.rd.kiosk.hw.spiral.";
        sends(() -> IntentCore.SendSpiralRegister(1, "b", "r", "s"), spiral + "register", "Cid", 1, "Tid", "b", "Sid", "r",
                "SlotCfg", "s");
        sends(() -> IntentCore.SendSpiralHeartbeat(1, "b", "r"), spiral + "heartbeat", "Cid", 1, "Tid", "b", "Sid", "r");
        sends(() -> IntentCore.SendSpiralCommandResult(1, "b", "r", "f", "ok"), spiral + "cmdresult", "Cid", 1, "Tid", "b",
                "Sid", "r", "Ref", "f", "Res", "ok");
        sends(() -> IntentCore.SendSpiralResult("f", "ok"), spiral + "result", "Ref", "f", "Result", "ok");
        sends(() -> IntentCore.SendSpiralCatalogUpdate(2), spiral + "catalogupdate", "Cache", 2);

        String shutter = "com.calmeria.rd.module.shutter/.ShutterService";
        String action = "com.calmeria.rd.module.shutter.action";
        // The shutter senders start ShutterService and carry their action as an extra under the
        // action prefix, with the subaction added to its value.
        starts(IntentCore::SendShutterStart, shutter, action, action + ".start");
        starts(() -> IntentCore.SendShutterTakePictureV1("b", "d", "f", "c"), shutter, action, action + ".takepicture.v1",
                "BoxID", "b", "Directory", "d", "Filename", "f", "Cmd", "c");
        starts(() -> IntentCore.SendShutterTakePictureV2("b", "d", "f", "c"), shutter, action, action + ".takepicture.v2",
                "BoxID", "b", "Directory", "d", "Filename", "f", "Cmd", "c");
        // Kill stops the shutter service instead of broadcasting, so the check reads the
        // stopped-service queue.
        IntentCore.SendShutterKill();
        assertEquals(shutter, shadowOf(AndroidHost.app()).getNextStoppedService().getComponent().flattenToShortString());
        starts(IntentCore::SendIDCardRead, "com.calmeria.rd.kiosk.engine.netcore/.util.IDCardReader");
        starts(IntentCore::BootupNetCore, "com.calmeria.rd.kiosk.engine/.net.Netcore");
        IntentCore.Bootup(); // Thai mode: the engine's network, netcore, chain and coin services
        // The four engine services must start in exactly this order, since each pass takes the
        // next one from the queue.
        for (String engine : new String[]{".net.Network", ".net.Netcore", ".module.chain.ChainCore", ".module.vending.XCoin"}) {
            assertEquals("com.calmeria.rd.kiosk.engine/" + engine,
                    shadowOf(AndroidHost.app()).getNextStartedService().getComponent().flattenToShortString());
        }

        sends(IntentCore::SendMidNight, NET + "sync.midnight");
        sends(IntentCore::SendNewDay, NET + "sync.newday");
        sends(IntentCore::SendSyncMin20to50, NET + "sync.20to50");
        sends(IntentCore::SendSyncInHour, NET + "sync.hour");
    }

    private static void assertFilter(IntentFilter filter, int actions, String... some) {
        assertEquals(actions, filter.countActions());
        for (String action : some) {
            assertTrue(action, filter.hasAction(action));
        }
    }

    @Test
    public void filterBuildersListTheirActionsAndSetTheOwner() {
        // The marker shows that the first group of builders leaves OWN untouched, while the
        // builders after it overwrite it.
        IntentCore.OWN = "before";
        assertFilter(IntentFactory.CreateIntentFilterForCoinBill(), 5, "com.forthvending.forthlib.mdbcontrol.action.open");
        // The number is the total action count; the listed actions are only samples from the
        // filter.
        assertFilter(IntentFactory.CreateIntentFilterForBrewMachine(), 13, "com.calmeria.rd.kiosk.engine.chain.mux.recv.ICE",
                "com.calmeria.rd.kiosk.engine.chain.mux.recv.BREW");
        assertFilter(IntentFactory.CreateIntentFilterForNativeUI(), 3, "com.forthvending.coffeemain.mainxml.cassette.removed");
        assertFilter(IntentFactory.CreateIntentFilterForJXML(), 4, "com.xmlengineCore.eventtag.evalute");
        IntentFilter given = new IntentFilter("mine");
        // Given a filter, the builder adds to it and returns the same object: the one action
        // already there plus three added make 4.
        assertSame(given, IntentFactory.CreateIntentFilterForChain(given, "P"));
        assertFilter(given, 4, "mine", "com.calmeria.rd.kiosk.engine.chain.mux.send.P");
        assertFilter(IntentFactory.CreateIntentFilterForXCoin(new IntentFilter(), "P"), 20,
                "com.calmeria.rd.kiosk.engine.chain.mux.recv.P", COIN + "cardless.rep");
        assertEquals("before", IntentCore.OWN);

        assertFilter(IntentFactory.CreateIntentFilterForNetPeer("peer", AndroidHost.app()), 8, NET + "reply.reference.txref1");
        assertEquals("peer", IntentCore.OWN);
        // With the context cleared, the JXML builder that takes the app must store it again, which
        // getCTX confirms.
        IntentCore.setCTX(null);
        assertFilter(IntentFactory.CreateIntentFilterForJXML(AndroidHost.app()), 4, "com.xmlengineCore.var.module.brew");
        assertEquals("JXML", IntentCore.OWN);
        assertSame(AndroidHost.app(), IntentCore.getCTX());
        // Not every action is namespaced: the bare setboxid is one of the 59.
        assertFilter(IntentFactory.CreateIntentFilterForNetCore(), 59, NET + "coffee.disable", "setboxid", COIN + "action.back");
        assertEquals("NC", IntentCore.OWN);
        assertFilter(IntentFactory.CreateIntentFilterForChain("P"), 3, "com.calmeria.rd.kiosk.engine.chain.mux.send.P");
        assertEquals("CHAIN", IntentCore.OWN);
        assertFilter(IntentFactory.CreateIntentFilterForHWSpiral(), 8, "com.calmeria.rd.kiosk.hw.spiral.verify");
        assertEquals("HWSpiral", IntentCore.OWN);
        assertFilter(IntentFactory.CreateIntentFilterForXCoin("P"), 24, COIN + "action.clr.keep.coin",
                NET + "reference.update", "com.calmeria.rd.kiosk.engine.chain.mux.recv.P");
        assertEquals("XCOIN", IntentCore.OWN);
        assertFilter(IntentFactory.CreateIntentFilterForDevBox(), 2, "com.calmeria.rd.kiosk.hw.devbox.gpio.set.netmode");
        assertEquals("DEVBOX", IntentCore.OWN);
    }
}
