/*
 * Catalogue of broadcast action strings, plus static helpers that turn typed arguments into
 * Intents and send them through one shared Context. A caller stores a Context with setCTX first.
 * Most helpers then build a fresh Intent, set one catalogue action, attach extras under fixed
 * keys, usually log under OWN/TAG, and broadcast it, so senders and receivers agree only through
 * these strings and keys. A few helpers start or stop services by explicit ComponentName instead,
 * and Bootup picks service packages from the static mode. SendNativeWebEvent and SendSpiralCatalog
 * fan out into several SendVarStr/SendVarInt broadcasts, and static counters thin out logging on
 * high-volume paths.
 */
package com.calmeria.rd.kiosk.intent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.Serializable;
import java.util.Arrays;

/**
 * All members are static, so CTX, OWN, mode and the log counters are shared by every caller in the
 * same process.
 */
public class IntentCore
{

	/**
	 * TAG is built from Version: "IC" + "07" gives "IC07", the second half of each log tag written
	 * here.
	 */
	public static final String Version="07";
	public static final String TAG = "IC" + Version;
	/**
	 * Prefix of every log tag built as OWN + "/" + TAG, e.g. "UNK/IC07" while unchanged. It is
	 * read at each log call, so assigning it later only changes the tags of later messages.
	 */
	public static String OWN = "UNK";
	/**
	 * Context used by every sendBroadcast, startService and stopService call here. It starts null,
	 * so calling a sender or Bootup before setCTX throws NullPointerException at the send, after
	 * the log line in methods that log first.
	 */
	private static Context CTX = null;
	/** Signature permission of the kiosk's apps: their receivers take broadcasts only from holders. */
	public static final String mKioskPermission="com.calmeria.rd.kiosk.permission.KIOSK";

    /**
     * Chooses the package from which Bootup starts the Network and Netcore services; only the
     * CHINA value changes that choice.
     */
    public enum KIOSK_MODE
    {
        KIOSK_MODE_ANDROID_CHINA,
        KIOSK_MODE_ANDROID_THAI
    }
    /**
     * Read only by Bootup in this class. It defaults to THAI, so Bootup starts the engine
     * package's net services unless a caller sets CHINA before calling it.
     */
    public static KIOSK_MODE mode = KIOSK_MODE.KIOSK_MODE_ANDROID_THAI;

    /**
     * Returns the shared Context, or null if setCTX has not run yet.
     */
    public static Context getCTX() {
        return CTX;
    }

    /**
     * Must run before any sender; the last value stored is used by all callers.
     */
    public static void setCTX(Context ctx) {
        CTX = ctx;
    }

    //******************************************** MAIN Catalog ********************************************
    public static final String mBroadcastClrReboot="com.calmeria.rd.kiosk.net.cmd.clr.reboot";
    /**
     * SendRunCmd sends the syscall action with no extras and SendStartUpgrade sends the upgrade
     * action. SendUpgradeCompleted and SendUpgradeError both use the upgrade result action and
     * differ only in the STATUS extra.
     */
    public static final String mBroadcastCmdSyscall="com.calmeria.rd.kiosk.net.cmd.syscall";
    public static final String mBroadcastCmdUpgrade="com.calmeria.rd.kiosk.net.cmd.upgrade";
    public static final String mBroadcastCmdUpgradeResult="com.calmeria.rd.kiosk.net.cmd.upgrade.result";

	/**
	 * Kiosk lifecycle and variable actions. The VarStr and VarInt actions both carry Key and Value
	 * extras, but Value is a String on one and an int on the other, so each receiver must read it
	 * with the matching type.
	 */
	public static final String mBroadcastKioskReady="com.calmeria.rd.kiosk.net.ready";
	public static final String mBroadcastKioskStart="com.calmeria.rd.kiosk.net.start";
	public static final String mBroadcastKioskKill="com.calmeria.rd.kiosk.net.kill";
	public static final String mBroadcastKioskUpgradeProgress="com.calmeria.rd.kiosk.net.upgrade.progress";
	public static final String mBroadcastKioskActionOk="com.calmeria.rd.kiosk.net.action.ok";
	public static final String mBroadcastKioskActionError="com.calmeria.rd.kiosk.net.action.error";
	public static final String mBroadcastKioskActionVarStr="com.calmeria.rd.kiosk.net.action.var.str";
	public static final String mBroadcastKioskActionVarInt="com.calmeria.rd.kiosk.net.action.var.int";
	public static final String mBroadcastKioskLogSave="com.calmeria.rd.kiosk.log.save";
	public static final String mBroadcastKioskStartTest="com.calmeria.rd.kiosk.net.start.test";
	public static final String mBroadcastKioskVar="com.calmeria.rd.kiosk.net.var";
	public static final String mBroadcastSetLocation="com.calmeria.rd.kiosk.net.cmd.location";
	
	/**
	 * Sent by SendPermitVersion with a Version extra; it is a separate action from
	 * mBroadcastNetPermit, which carries the password.
	 */
	public static final String mBroadcastEnableNewPermit="com.calmeria.rd.kiosk.net.permit.new";
	
	//******************************************** MODULE SHUTTER Catalog ********************************************
	public static final String mComponentPackageShutter="com.calmeria.rd.module.shutter";
	/**
	 * Package and class of the service that the SendShutter* helpers address through an explicit
	 * ComponentName rather than by broadcast.
	 */
	public static final String mComponentClassShutter="com.calmeria.rd.module.shutter.ShutterService";

	
	/**
	 * mStartServiceShutterAction is used as an extra key, not as an Intent action: each
	 * SendShutter* starter puts one of the three values below under it to tell the started service
	 * what to do.
	 */
	public static final String mStartServiceShutterAction="com.calmeria.rd.module.shutter.action";
	public static final String mStartServiceShutterActionStart="com.calmeria.rd.module.shutter.action.start";
	public static final String mStartServiceShutterActionTakePictureV1="com.calmeria.rd.module.shutter.action.takepicture.v1";
	public static final String mStartServiceShutterActionTakePictureV2="com.calmeria.rd.module.shutter.action.takepicture.v2";
	

	
	//******************************************** XCoin Catalog ********************************************
	public static final String mBroadcastCoinBillActionChange="com.forthvending.forthlib.mdbcontrol.action.change";
	public static final String mBroadcastCoinBillActionCoin="com.forthvending.forthlib.mdbcontrol.action.coin";
	public static final String mBroadcastCoinBillActionPay="com.forthvending.forthlib.mdbcontrol.action.pay";
	public static final String mBroadcastCoinBillActionOpen="com.forthvending.forthlib.mdbcontrol.action.open";
	public static final String mBroadcastCoinBillActionCoinVending="com.forthvending.forthlib.mdbcontrol.action.coin.vending";
	
	
	//******************************************** NATIVE UI Catalog ********************************************
	public static final String mBroadcastNativeUIActionVendingAccess="com.forthvending.coffeemain.mainxml.action.vendingaccess";
	/**
	 * SendNativeCoinIn broadcasts the coin-in action and SendNativeCassetteRemoved the removed
	 * action.
	 */
	public static final String mBroadcastNativeUICassetteCoinIn="com.forthvending.coffeemain.mainxml.cassette.coin.in";
	public static final String mBroadcastNativeUICassetteRemoved="com.forthvending.coffeemain.mainxml.cassette.removed";
	
	//******************************************** Hardware Catalog ********************************************
	public static final String mBroadcastDevBoxGpioSetNetMode="com.calmeria.rd.kiosk.hw.devbox.gpio.set.netmode";
	/**
	 * Sent by SendDevBoxGpioSetNetMode with Mode and Signal extras, and by
	 * SendDevBoxGpioSetNetLight with a single Value extra.
	 */
	public static final String mBroadcastDevBoxGpioSetNetLight="com.calmeria.rd.kiosk.hw.devbox.gpio.set.netlight";

	//******************************************** NET Catalog ********************************************
		
	public static final String mBroadcastNetErrorCode="com.calmeria.rd.kiosk.net.error";

	/**
	 * Most net actions pair with one sender below. For example, mBroadcastNetEvent goes with
	 * SendEventNet, whose only extra, Status, holds the event text.
	 */
	public static final String mBroadcastNetEvent="com.calmeria.rd.kiosk.net.event";
	public static final String mBroadcastNetLog="com.calmeria.rd.kiosk.net.log";
	public static final String mBroadcastNetRefill="com.calmeria.rd.kiosk.net.refill";
	public static final String mBroadcastNetRefillSpiral="com.calmeria.rd.kiosk.net.refill.spiral";
	public static final String mBroadcastNetPermit="com.calmeria.rd.kiosk.net.permit";
	public static final String mBroadcastNetPay="com.calmeria.rd.kiosk.net.pay";
    /**
     * SendPayExt sends this action; see that method for how its parameters map onto differently
     * named extras.
     */
    public static final String mBroadcastNetPayExt="com.calmeria.rd.kiosk.net.pay.ext";
    public static final String mBroadcastNetForceAddDataOffline="com.calmeria.rd.kiosk.net.add.data.offline";
	public static final String mBroadcastNetKycTaobinFaceCompare="com.calmeria.rd.kiosk.net.kyc.taobin.facecompare";
	public static final String mBroadcastNetSendSms="com.calmeria.rd.kiosk.net.sms";
    /**
     * Carries the TubeVal, BillVal and Status ints filled by SendMoneyStatus.
     */
    public final static   String mBroadcastNetMoneyStatus="com.calmeria.rd.kiosk.net.money.status";
    public final static   String mBroadcastNetCoffeeStatus="com.calmeria.rd.kiosk.net.coffee.status";

    public final static   String mBroadcastNetCoffeeDisable="com.calmeria.rd.kiosk.net.coffee.disable";
    public final static   String mBroadcastNetServiceStatus="com.calmeria.rd.kiosk.net.service.status";
    public final static   String mBroadcastNetProblem="com.calmeria.rd.kiosk.net.problem";
    /**
     * Problem and Problem2 are separate actions. SendProblem sends AccountID and Message;
     * SendProblem2 adds an int Type and a TSID string.
     */
    public final static   String mBroadcastNetProblem2="com.calmeria.rd.kiosk.net.problem2";

    public final static   String mBroadcastNetPromotion="com.calmeria.rd.kiosk.net.promotion";

    public static final String mBroadcastNetAddData="com.calmeria.rd.kiosk.net.add.data";

    
    
    /**
     * The two mux actions are prefixes. SendDlpCmdFromChainApp appends ".CHAIN" to the send
     * action, and SendChainRecvForApp appends "." plus an id to mBroadcastChainModuleMuxRecv, so
     * receivers must register the suffixed string, not the bare constant.
     */
    public static final String mBroadcastChainModuleMuxSend="com.calmeria.rd.kiosk.engine.chain.mux.send";
    public static final String mBroadcastChainModuleKill="com.calmeria.rd.kiosk.engine.chain.kill2";
    public static final String mBroadcastChainModuleStart="com.calmeria.rd.kiosk.engine.chain.start";
    /**
     * SendDlpCmdToDevboxUsbSerial uses this action as is; the EPOP action below is used by
     * SendEPOPUsbSerial.
     */
    public static final String mBroadcastChainModuleUsbSerialSend="com.calmeria.rd.kiosk.engine.usb.serial.send.dlp";
	public static final String mBroadcastEPOPModuleUsbSerialSend="com.calmeria.rd.kiosk.engine.usb.serial.send.epop";

	/**
	 * SendXCoinStart broadcasts the start action. SendVarXCoinInt and SendVarXCoinStr use the int
	 * and str actions, with the same Key and Value extra names as the kiosk variable senders.
	 */
	public static final String mBroadcastVendingXCoinModuleStart="com.calmeria.rd.kiosk.engine.vending.xcoin.start";
	public static final String mBroadcastVendingXCoinModuleKill="com.calmeria.rd.kiosk.engine.vending.xcoin.kill";
	public static final String mBroadcastVendingXCoinModuleVarInt="com.calmeria.rd.kiosk.engine.vending.xcoin.int";
	public static final String mBroadcastVendingXCoinModuleVarStr="com.calmeria.rd.kiosk.engine.vending.xcoin.str";

	
	//******************************************** CHAIN Catalog ********************************************
    public final static   String mBroadcastXCoinBillActionPause="com.calmeria.rd.kiosk.chain.coin.action.pause";
    public final static   String mBroadcastXCoinBillActionBack="com.calmeria.rd.kiosk.chain.coin.action.back";
    public final static   String mBroadcastXCoinBillActionCassetteClear="com.calmeria.rd.kiosk.chain.coin.action.cassette.clear";

    public final static   String mBroadcastXCoinBillActionPay="com.calmeria.rd.kiosk.chain.coin.action.pay";
	/**
	 * SendUsbCashlessData sends the cashless action with RefId, Type, Amount and Promo;
	 * ClrKeepCoin sends the keep-coin clear action with no extras.
	 */
	public final static   String mBroadcastXCoinUsbCashless="com.calmeria.rd.kiosk.chain.coin.action.cashless.coin";
	public final static   String mBroadcastXCoinClrKeepCoin="com.calmeria.rd.kiosk.chain.coin.action.clr.keep.coin";
	
    public final static   String mBroadcastXCoinBillActionCoinClear="com.calmeria.rd.kiosk.chain.coin.action.clear";
    public final static   String mBroadcastXCoinBillActionCoinStandBy="com.calmeria.rd.kiosk.chain.coin.action.standby";
	
    /**
     * SendOpenService puts an OPMSG string on mBroadcastNetOpenService and SendOpenMoney fills
     * mBroadcastNetOpen. Each V3 action gets the same nineteen-key layout from its own
     * SendOpenMoneyV3* method.
     */
    public final static   String mBroadcastNetOpen="com.calmeria.rd.kiosk.net.open";
    public final static   String mBroadcastNetOpenService="com.calmeria.rd.kiosk.net.open.service";
    public final static   String mBroadcastNetOpenV3Malay="com.calmeria.rd.kiosk.net.open.v3.malay";
    public final static   String mBroadcastNetOpenV3Singa="com.calmeria.rd.kiosk.net.open.v3.singa";
    public final static   String mBroadcastNetOpenV3Dubai="com.calmeria.rd.kiosk.net.open.v3.dubai";

    
    /**
     * SendTxRefCC uses the plain payout action; both SendTxRefCCV3 methods share the V3 action.
     */
    public final static   String mBroadcastNetXCoinPayout="com.calmeria.rd.kiosk.net.coin.action.payout";
    public final static   String mBroadcastNetXCoinPayoutV3="com.calmeria.rd.kiosk.net.coin.action.payout.v3";

    public final static   String mBroadcastXCoinBillActionCoinVending="com.calmeria.rd.kiosk.chain.coin.action.on.vending";
    public final static   String mBroadcastXCoinBillActionCoin="com.calmeria.rd.kiosk.chain.coin.action.on";
    /**
     * SendXCoinOpen sends this action with the caller's string under Mode.
     */
    public final static   String mBroadcastXCoinBillActionDoorOpen="com.calmeria.rd.kiosk.chain.coin.action.door.open";

    public final static   String mBroadcastXCoinBillActionChange="com.calmeria.rd.kiosk.chain.coin.action.change";
    /**
     * Requests sent with no extras by SendXCoinGetMoneyStatus and SendXCoinGetBillCtr.
     */
    public final static   String mBroadcastXCoinGetMoneyStatus="com.calmeria.rd.kiosk.chain.coin.action.moneystatus";
    public final static   String mBroadcastXCoinGetBillCtr="com.calmeria.rd.kiosk.chain.coin.action.billctr";

    
    
    /**
     * SendCashlessPay and SendCashlessPayV2 both use mBroadcastXCoinCardless. SendCashlessReport
     * uses the Rep action with the same two extras.
     */
    public final static   String mBroadcastXCoinCardless="com.calmeria.rd.kiosk.chain.coin.cardless";
    public final static   String mBroadcastXCoinCardlessReq="com.calmeria.rd.kiosk.chain.coin.cardless.req";
    public final static   String mBroadcastXCoinCardlessRep="com.calmeria.rd.kiosk.chain.coin.cardless.rep";

	
	//******************************************** CORE CHAIN Catalog ********************************************
	public static final String mBroadcastChainModuleMuxRecv="com.calmeria.rd.kiosk.engine.chain.mux.recv";

	
	//******************************************** NETCORE Catalog ********************************************
    public final static   String mBroadcastNetCreateRef1="com.calmeria.rd.kiosk.net.reference.create";
    /**
     * Create and flush go out with no extras, and update carries the seventeen extras built by
     * SendUpdateTxRef1. ReplyCreateRef1 answers on mBroadcastNetReplyTxRef1.
     */
    public final static   String mBroadcastNetFlushRef1="com.calmeria.rd.kiosk.net.reference.flush";
    public final static   String mBroadcastNetUpdateRef1="com.calmeria.rd.kiosk.net.reference.update";
    public final static   String mBroadcastNetUpdateRef1XCoin="com.calmeria.rd.kiosk.net.reference.update.xcoin";

    
    
    public final static   String mBroadcastNetReplyTxRef1="com.calmeria.rd.kiosk.net.reply.reference.txref1";

    /**
     * Get and reply pairs: SendGetAccountInfo with ReplyAccInfo, and SendGetPayInfo with
     * ReplyPayInfo. Both pairs use the AccountID key.
     */
    public final static   String mBroadcastNetGetAccountInfo="com.calmeria.rd.kiosk.net.get.account.info";
    public final static   String mBroadcastNetReplyAccountInfo="com.calmeria.rd.kiosk.net.reply.account.info";
    public final static   String mBroadcastNetGetAccountExtra="com.calmeria.rd.kiosk.net.get.account.extra";
    public final static   String mBroadcastNetGetPayInfo="com.calmeria.rd.kiosk.net.get.pay.info";
    public final static   String mBroadcastNetReplyPayInfo="com.calmeria.rd.kiosk.net.reply.pay.info";
    public final static   String mBroadcastNetFwCmd="com.calmeria.rd.kiosk.net.fwcmd";
    public final static   String mBroadcastNetAlarm="com.calmeria.rd.kiosk.net.alarm";
    public final static   String mBroadcastNetClearAlarm="com.calmeria.rd.kiosk.net.alarm.clear";
    /**
     * SendReqBoxID asks on this action with no extras; SendMyBoxID answers on
     * mBroadcastBrewActionMyBoxID with an int BoxID.
     */
    public final static   String mBroadcastNetGetBoxId="com.calmeria.rd.kiosk.get.boxid";
    public final static   String mBroadcastNetCoffeeStatusExt="com.calmeria.rd.kiosk.net.coffee.status.ext";
    public final static   String mBroadcastNetCoffeeReserveStatus="com.calmeria.rd.kiosk.net.coffee.reserve.status";
    /**
     * SendCoffeeReserveStatus2, SendCoffeeReserveStatus3 and SendCoffeeReserve2STR1 share the
     * Status2 action and differ only in the extras they set.
     */
    public final static   String mBroadcastNetCoffeeReserveStatus2="com.calmeria.rd.kiosk.net.coffee.reserve.status2";

    
    public final static   String mBroadcastNetSleepMode="com.calmeria.rd.kiosk.net.sleep.mode";
    public final static   String mBroadcastNetNextPaymentSync="com.calmeria.rd.kiosk.net.next.payment.sync";
    public final static   String mBroadcastNetCoffeeStatusExtStr="com.calmeria.rd.kiosk.net.coffee.status.extstr";

    /**
     * Unlike the other actions in this class, this string has no dotted package prefix.
     */
    public final static   String mBroadcastSetBoxID="setboxid";
    public static final   String mBroadcastNetCatLog="com.calmeria.rd.kiosk.net.catlog";
	
	
	//******************************************** HARDWARE Catalog ********************************************
    public final static   String mBroadcastHWSpiralRegister="com.calmeria.rd.kiosk.hw.spiral.register";
    /**
     * Register, heartbeat and command result carry Cid, Tid and Sid from their senders. Catalog
     * update carries an int Cache, and result carries Ref and Result.
     */
    public final static   String mBroadcastHWSpiralHeartbeat="com.calmeria.rd.kiosk.hw.spiral.heartbeat"; 
    public final static   String mBroadcastHWSpiralCatalog="com.calmeria.rd.kiosk.hw.spiral.catalog"; 
    public final static   String mBroadcastHWSpiralCatalogUpdate="com.calmeria.rd.kiosk.hw.spiral.catalogupdate"; 
    public final static   String mBroadcastHWSpiralCommand="com.calmeria.rd.kiosk.hw.spiral.command"; 
    public final static   String mBroadcastHWSpiralCmdResult="com.calmeria.rd.kiosk.hw.spiral.cmdresult";
    public final static   String mBroadcastHWSpiralResult="com.calmeria.rd.kiosk.hw.spiral.result"; 
    public final static   String mBroadcastHWSpiralSell="com.calmeria.rd.kiosk.hw.spiral.sell"; 
    public final static   String mBroadcastHWSpiralVerify="com.calmeria.rd.kiosk.hw.spiral.verify"; 

	
	
	//******************************************** COFFEE MAIN Catalog ********************************************
    public final static   String mBroadcastBrewActionPrepareDrink="com.forthvending.coffeemain.devicemanager.prepare.drink";
    /**
     * Brew actions under the second package prefix. SendNativeEvent and SendNativeWebEvent both
     * use the netcore.result action, with Cmd and Result extras.
     */
    public final static   String mBroadcastBrewActionMakeDrinkV1="com.forthvending.coffeemain.devicemanager.make.drinkv1";
    public final static   String mBroadcastBrewActionToppingUpdate="com.forthvending.coffeemain.devicemanager.topping.update";
    public final static   String mBroadcastBrewActionNetCoreEvent="com.forthvending.coffeemain.devicemanager.netcore.result";
    public final static   String mBroadcastBrewActionUpgradeNow="com.forthvending.coffeemain.devicemanager.upgrade.now";
    public final static   String mBroadcastBrewActionMachine="com.forthvending.coffeemain.devicemanager.machine";
    /**
     * SendReqCoffeeStatus sends this action with no extras.
     */
    public final static   String mBroadcastBrewActionCoffeeStatus="com.forthvending.coffeemain.coffee.status";
    public final static   String mBroadcastBrewActionMyBoxID="com.forthvending.coffeemain.my.boxid";
    /**
     * SendMaterialBlock sends MATID, CAUSE and an int MODE on this action.
     */
    public final static   String mBroadcastBrewActionMaterialBlock="com.forthvending.coffeemain.material.block";
	public final static   String mBroadcastBrewActionTest="com.forthvending.coffeemain.devicemanager.test";



	
	//******************************************** XML ENGINE Catalog ********************************************
    public final static   String mBroadcastJXMLAddEventTag="com.xmlengineCore.eventtag.addeventtag"; 
    /**
     * SendAddEventTag and SendEventEvaluate put an Id extra on these two actions. SendVarGlobalStr
     * uses mBroadcastJXMLVarGlobal with Key and Value.
     */
    public final static   String mBroadcastJXMLEventEvalute="com.xmlengineCore.eventtag.evalute"; 
    public final static   String mBroadcastJXMLVarGlobal="com.xmlengineCore.var.global";
    public final static   String mBroadcastJXMLVarModuleBrew="com.xmlengineCore.var.module.brew";
    public final static   String mBroadcastJXMLVarModuleBrewUpdate="com.xmlengineCore.var.module.brew.update";

    
    
    //******************************************** KIOSK SYNC Catalog ********************************************
    public static final String mBroadcastSyncNewDay="com.calmeria.rd.kiosk.net.sync.newday"; 
    /**
     * SendNewDay, SendMidNight, SendSyncInHour and SendSyncMin20to50 each broadcast one of these
     * with no extras.
     */
    public static final String mBroadcastSyncMidNight="com.calmeria.rd.kiosk.net.sync.midnight"; 
    public static final String mBroadcastSyncInHour="com.calmeria.rd.kiosk.net.sync.hour";
    public static final String mBroadcastSyncMin20to50="com.calmeria.rd.kiosk.net.sync.20to50";
	
    

	/**
	 * Announces readiness with a bare action. Like the other senders it builds a fresh Intent on
	 * each call, so no extras carry over between broadcasts.
	 */
	public static void SendKioskReady()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendKioskReady()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastKioskReady);
		CTX.sendBroadcast(intent);
	
	}

	/**
	 * Payout request keyed by TxRef1, with four ints under CC1, CC2, CC5 and CC10 in argument
	 * order. sendBroadcast returns without waiting for receivers, so this call gives no sign of
	 * whether any receiver acted.
	 */
	public static void SendTxRefCC(String txRef1,int CC1,int CC2,int CC5,int CC10)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendTxRefCC("+txRef1+","+CC1+","+CC2+","+CC5+","+CC10+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.putExtra("TxRef1", txRef1);
		intent.putExtra("CC1", CC1);
		intent.putExtra("CC2", CC2);
		intent.putExtra("CC5", CC5);
		intent.putExtra("CC10", CC10);
		intent.setAction(mBroadcastNetXCoinPayout);
		CTX.sendBroadcast(intent);
	
	}
	
	
	
	/**
	 * Sends on the V3 payout action with the four ints under CoinInfo_C_C01, C02, C05 and C1. The
	 * key CoinInfo_C_C1 also appears in SendTxRefCCV3Thai, where it holds that method's first int,
	 * not its fourth.
	 */
	public static void SendTxRefCCV3Malay(String txRef1,int CC01,int CC02,int CC05,int CC1)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendTxRefCCV3Malay("+txRef1+","+CC01+","+CC02+","+CC05+","+CC1+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.putExtra("TxRef1", txRef1);
		intent.putExtra("CoinInfo_C_C01", CC01);
		intent.putExtra("CoinInfo_C_C02", CC02);
		intent.putExtra("CoinInfo_C_C05", CC05);
		intent.putExtra("CoinInfo_C_C1", CC1);
		intent.setAction(mBroadcastNetXCoinPayoutV3);
		CTX.sendBroadcast(intent);
	
	}
	

	/**
	 * Sends on the same V3 action with keys CoinInfo_C_C1, C2, C5 and C10. A receiver tells the
	 * two V3 layouts apart only by which keys are present; for example, CoinInfo_C_C10 is set only
	 * here.
	 */
	public static void SendTxRefCCV3Thai(String txRef1,int CC1,int CC2,int CC5,int CC10)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendTxRefCCV3Thai("+txRef1+","+CC1+","+CC2+","+CC5+","+CC10+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.putExtra("TxRef1", txRef1);
		intent.putExtra("CoinInfo_C_C1", CC1);
		intent.putExtra("CoinInfo_C_C2", CC2);
		intent.putExtra("CoinInfo_C_C5", CC5);
		intent.putExtra("CoinInfo_C_C10", CC10);
		intent.setAction(mBroadcastNetXCoinPayoutV3);
		CTX.sendBroadcast(intent);
	
	}
	

	
	
	
	/**
	 * app goes under Id and percentage under an int Progress. No range is checked, so values
	 * outside 0 to 100 are sent unchanged.
	 */
	public static void SendUpgradeProgress(String app,int percentage)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendUpgradeProgress()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.putExtra("Id", app);
		intent.putExtra("Progress", percentage);
		intent.setAction(mBroadcastKioskUpgradeProgress);
		CTX.sendBroadcast(intent);
	}

	/**
	 * Broadcasts the upgrade command with no extras.
	 */
	public static void SendStartUpgrade()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendStartUpgrade()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastCmdUpgrade);
		CTX.sendBroadcast(intent);
	}

	/**
	 * Shares its action with SendUpgradeError; the only difference is STATUS, "COMPLETED" here and
	 * "ERROR" there, so receivers must branch on that extra.
	 */
	public static void SendUpgradeCompleted()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendUpgradeCompleted()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.putExtra("STATUS", "COMPLETED");
		intent.setAction(mBroadcastCmdUpgradeResult);
		CTX.sendBroadcast(intent);
	}
	
	
	/**
	 * Error counterpart of SendUpgradeCompleted on the same result action.
	 */
	public static void SendUpgradeError()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendUpgradeError()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.putExtra("STATUS", "ERROR");
		intent.setAction(mBroadcastCmdUpgradeResult);
		CTX.sendBroadcast(intent);
	}
	
	

	/**
	 * No extras are attached, so the action string is the whole message.
	 */
	public static void SendRunCmd()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendRunCmd()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastCmdSyscall);
		CTX.sendBroadcast(intent);

	}

	/**
	 * The event text goes under Status. A null event is logged as "null" because of string
	 * concatenation.
	 */
	public static void SendEventNet(String event)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendEventNet("+event+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetEvent);
		intent.putExtra("Status", event);
		CTX.sendBroadcast(intent);
	
	}

	/**
	 * SendEventOk and SendEventError use two separate actions, and neither carries a payload.
	 */
	public static void SendEventOk()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendEventOk()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastKioskActionOk);
		CTX.sendBroadcast(intent);
	
	}

	public static void SendEventError()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendEventError()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastKioskActionError);
		CTX.sendBroadcast(intent);
	
	}
	
	
	

	
	/**
	 * Coordinates travel as strings under lat, lng and acc; nothing is parsed or range-checked
	 * here.
	 */
	public static void SendLocation(String lat,String lng,String acc)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendLocation("+"\""+lat+"\",\""+lng+"\""+acc+"\")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastSetLocation);
		intent.putExtra("lat", lat);
		intent.putExtra("lng", lng);
		intent.putExtra("acc", acc);
		CTX.sendBroadcast(intent);
	
	}

	/**
	 * Generic string variable broadcast, also called by SendNativeWebEvent and SendSpiralCatalog.
	 * The log line evaluates data.length(), so a null data throws NullPointerException before any
	 * Intent is sent.
	 */
	public static void SendVarStr(String key,String data)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendVarStr("+key+",\""+data+"\") LEN="+data.length()+"\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastKioskActionVarStr);
		intent.putExtra("Key", key);
		intent.putExtra("Value", data);
		CTX.sendBroadcast(intent);
	
	}

	/**
	 * Same broadcast as SendVarStr, but the log shows XXX and the length instead of the value; a
	 * 6-character value logs LEN=6. The Value extra still holds the real data, and a null data
	 * throws in the log line here too.
	 */
	public static void SendVarStrHidden(String key,String data)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendVarStrHidden("+key+",\"XXX\") LEN="+data.length()+"\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastKioskActionVarStr);
		intent.putExtra("Key", key);
		intent.putExtra("Value", data);
		CTX.sendBroadcast(intent);
	
	}
	
	
	/**
	 * Int variant on its own action. Value is an int extra here, so a receiver expecting
	 * SendVarStr's string Value must listen on the other action.
	 */
	public static void SendVarInt(String key,int data)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendVarInt("+key+","+data+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastKioskActionVarInt);
		intent.putExtra("Key", key);
		intent.putExtra("Value", data);
		CTX.sendBroadcast(intent);
	
	}

	/**
	 * XCoin module variables use actions separate from the kiosk ones but the same Key and Value
	 * extra names.
	 */
	public static void SendVarXCoinInt(String key,int data)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendVarXCoinInt("+key+","+data+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastVendingXCoinModuleVarInt);
		intent.putExtra("Key", key);
		intent.putExtra("Value", data);
		CTX.sendBroadcast(intent);
	
	}

	/**
	 * String counterpart of SendVarXCoinInt; the value is logged in full.
	 */
	public static void SendVarXCoinStr(String key,String data)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendVarXCoinStr("+key+","+data+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastVendingXCoinModuleVarStr);
		intent.putExtra("Key", key);
		intent.putExtra("Value", data);
		CTX.sendBroadcast(intent);
	
	}
	
	
	


	/**
	 * The caller's string goes under Mode on the door-open action, without validation.
	 */
	public static void SendXCoinOpen(String data)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendXCoinOpen("+data+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastXCoinBillActionDoorOpen);
		intent.putExtra("Mode", data);
		CTX.sendBroadcast(intent);
	
	}

	/**
	 * The log text reads CassetteClear without the Send prefix, which is the string to search for
	 * in logs.
	 */
	public static void SendXCoinCassetteClear()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.CassetteClear()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastXCoinBillActionCassetteClear);
		CTX.sendBroadcast(intent);
	
	}
	


	/**
	 * Pause and back are bare broadcasts on two separate chain coin actions.
	 */
	public static void SendXCoinInforPause()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.XCoinInforPause()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastXCoinBillActionPause);
		CTX.sendBroadcast(intent);
	
	}
	
	public static void SendXCoinInforBack()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.XCoinInforBack()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastXCoinBillActionBack);
		CTX.sendBroadcast(intent);
	
	}
	
	


	/**
	 * data goes under SessionID. SendCoffeeRefillSpiral does the same on the spiral refill action.
	 */
	public static void SendCoffeeRefill(String data)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.CoffeeRefill("+data+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetRefill);
		intent.putExtra("SessionID", data);
		CTX.sendBroadcast(intent);
	
	}

	public static void SendCoffeeRefillSpiral(String data)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.CoffeeRefillSpiral("+data+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetRefillSpiral);
		intent.putExtra("SessionID", data);
		CTX.sendBroadcast(intent);
	
	}

	/**
	 * The caller's string goes under DISABLE.
	 */
	public static void SendCoffeeDisable(String data)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendCoffeeDisable("+data+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetCoffeeDisable);
		intent.putExtra("DISABLE", data);
		CTX.sendBroadcast(intent);
	
	}

	
	/**
	 * The only broadcast in this class that passes a receiver permission: sendBroadcast delivers
	 * it only to receivers holding mKioskPermission. The log shows XXXX, but the Password extra
	 * carries the password unchanged.
	 */
	public static void SendPermit(String password)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.Permit(XXXX)\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetPermit);
		intent.putExtra("Password", password);
		CTX.sendBroadcast(intent, mKioskPermission);
	
	}
	
	/**
	 * Passes a command result to the brew side with cmd under Cmd and data under Result, both
	 * unchanged. SendNativeWebEvent uses the same action after reshaping its data.
	 */
	public static void SendNativeEvent(String cmd,String data)
	{
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastBrewActionNetCoreEvent);
		Log.d(OWN+"/"+TAG, "IntentCore.SendNativeEvent("+cmd+","+data+") \r\n");
		intent.putExtra("Cmd", cmd);
		intent.putExtra("Result",data);
		CTX.sendBroadcast(intent);
	
	}

	
	/**
	 * Publishes the web part of data as variables and reshapes the rest into the Result extra.
	 * Example: data "a:1,b:2|x:9,y" with CMDID 3, transID 4 and DBID 5 sends web_x=9 through
	 * SendVarStr and skips "y". It then broadcasts Cmd with Result "a=1,b=2,cid=3,ttid=4,dbid=5".
	 * The variable broadcasts are sent before the event broadcast.
	 */
	public static void SendNativeWebEvent(String cmd,String data,int CMDID,int transID,int DBID)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendNativeWebEvent(...) \r\n");

		// data is "KEY:VAL,KEY:VAL|WEBKEY:VAL,WEBKEY:VAL"; the part after '|' becomes web_ variables
		  String[] tokens = data.split("\\|", -1);
			  // Limit -1 keeps trailing empty pieces, so "a:1|" gives two tokens and passes this
			  // check. A second '|' gives three tokens and the call only logs Invalid Parameter.
			  if(tokens.length==2)
			  {
			     // Each comma-separated piece must split into exactly two parts on ':'. "t:12:30"
			     // gives three parts and is dropped; an empty web part gives one empty piece,
			     // which is also dropped.
			     String[] subtoken=tokens[1].split(",", -1);
				 for(int loop=0;loop<subtoken.length;loop++)
				 {
				    // Prints every piece to standard output, including pieces that are then
				    // dropped.
				    System.out.println(subtoken[loop]);
				    String[] subsubtoken=subtoken[loop].split(":", -1);
				    if(subsubtoken.length==2)
				    {
				    	// The key becomes web_ plus the name, e.g. web_x, with one broadcast per
				    	// pair.
				    	SendVarStr("web_"+subsubtoken[0],subsubtoken[1]);
				    }
				 }
				 
				 // replaceAll takes a regex, but ':' has no special meaning there, so each colon
				 // in the first part becomes '=' and commas stay as they are.
				 String output = tokens[0].replaceAll(":", "=");
				 // The three ids are appended after the converted part. If that part is empty, the
				 // result starts with a comma, e.g. ",cid=3,ttid=4,dbid=5".
				 output=output+",cid="+CMDID+",ttid="+transID+",dbid="+DBID;
					Intent intent ;
					intent = new Intent();
					intent.setAction(mBroadcastBrewActionNetCoreEvent);
					intent.putExtra("Cmd", cmd);
					intent.putExtra("Result",output);
					Log.d(OWN+"/"+TAG, "IntentCore.mBroadcastBrewActionNetCoreEvent "+output+"\r\n");
					CTX.sendBroadcast(intent);
			  }
			  else
			  {
				  // Nothing is broadcast on this path, not even the web variables.
				  Log.d(OWN+"/"+TAG, "IntentCore.SendNativeWebEvent(...) Invalid Parameter...\r\n");
			  }
				
	}
	
	
	/**
	 * Reply to a create-reference request. The reference goes under TxRef1, the same key the
	 * payout senders use.
	 */
	public static void ReplyCreateRef1(String TxRef1)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.ReplyCreateRef1("+TxRef1+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetReplyTxRef1);
		intent.putExtra("TxRef1", TxRef1);
		CTX.sendBroadcast(intent);
	
	}
	
	/**
	 * Seven extras under keys equal to the parameter names. Credit, Point and TransactionCount are
	 * ints; the rest are strings.
	 */
	public static void ReplyAccInfo(String AccountID,String OperatorName,int Credit,String OperatorStatus,String AccountType,int Point,int TransactionCount)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.ReplyAccInfo(...)\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetReplyAccountInfo);
		intent.putExtra("AccountID", AccountID);
		intent.putExtra("OperatorName", OperatorName);
		intent.putExtra("Credit", Credit);
		intent.putExtra("OperatorStatus", OperatorStatus);
		intent.putExtra("AccountType", AccountType);
		intent.putExtra("Point", Point);
		intent.putExtra("TransactionCount", TransactionCount);
		CTX.sendBroadcast(intent);
	}
	

	/**
	 * Credit stays an int, but ServiceAmount is a double extra, so receivers must read it with the
	 * double getter. The log prints only the amount.
	 */
	public static void ReplyPayInfo(String AccountID,String TargetID,String SessionID,String OperatorName,int Credit,double ServiceAmount,int Point,int TransactionCount)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.ReplyPayInfo(...) "+ServiceAmount+"\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetReplyPayInfo);
		intent.putExtra("AccountID", AccountID);
		intent.putExtra("TargetID", TargetID);
		intent.putExtra("SessionID", SessionID);
		intent.putExtra("OperatorName", OperatorName);
		intent.putExtra("Credit", Credit);
		intent.putExtra("ServiceAmount", ServiceAmount);
		intent.putExtra("Point", Point);
		intent.putExtra("TransactionCount", TransactionCount);
		CTX.sendBroadcast(intent);
	}
	
	
	/**
	 * boxid goes under an int BoxID and serverip under ServerIP on the kiosk start action.
	 */
	public static void SendKioskStart(int boxid,String serverip)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendKioskStart("+boxid+","+serverip+") with CHAIN\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastKioskStart);
		intent.putExtra("BoxID", boxid);
		intent.putExtra("ServerIP", serverip);
		CTX.sendBroadcast(intent);
	}

	/**
	 * Bare start signal for the chain module; SendChainKill sends the matching kill action.
	 */
	public static void SendChainStart()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendChainStart()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastChainModuleStart);
		CTX.sendBroadcast(intent);
	}

	/**
	 * Bare start signal for the XCoin module.
	 */
	public static void SendXCoinStart()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendXCoinStart()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastVendingXCoinModuleStart);
		CTX.sendBroadcast(intent);
	}

	/**
	 * The Status argument goes under ServiceType, not under a Status key.
	 */
	public static void SendServiceStatus(String Status)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendServiceStatus("+Status+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetServiceStatus);
		intent.putExtra("ServiceType", Status);
		CTX.sendBroadcast(intent);
	}

	/**
	 * AccountID and Message go out as strings and are logged in full.
	 */
	public static void SendProblem(String AccountID,String Message)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendProblem("+AccountID+","+Message+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetProblem);
		intent.putExtra("AccountID", AccountID);
		intent.putExtra("Message", Message);
		CTX.sendBroadcast(intent);
	}

	/**
	 * Same two extras as SendProblem, on the SMS action; the message text is written to the log.
	 */
	public static void SendSms(String AccountID,String Message)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendSms("+AccountID+","+Message+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetSendSms);
		intent.putExtra("AccountID", AccountID);
		intent.putExtra("Message", Message);
		CTX.sendBroadcast(intent);
	}


	/**
	 * CmdID goes under Type as an int and Tsid under TSID, on an action separate from
	 * SendProblem's.
	 */
	public static void SendProblem2(String AccountID,int CmdID,String Message,String Tsid)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendProblem2("+AccountID+","+CmdID+","+Message+","+Tsid+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetProblem2);
		intent.putExtra("AccountID", AccountID);
		intent.putExtra("Type", CmdID);
		intent.putExtra("Message", Message);
		intent.putExtra("TSID", Tsid);
		CTX.sendBroadcast(intent);
	}


	/**
	 * promotion_id goes under PromotionID, telephone_number under TelephoneNum, CmdID under Type,
	 * point under Point and sa under Sa. All are ints except the number.
	 */
	public static void SendPromotion(int promotion_id,String telephone_number,int CmdID,int point,int sa)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendPromotion("+promotion_id+","+telephone_number+","+CmdID+","+CmdID+","+point+","+sa+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetPromotion);
		intent.putExtra("PromotionID", promotion_id);
		intent.putExtra("TelephoneNum", telephone_number);
		intent.putExtra("Type", CmdID);
		intent.putExtra("Point", point);
		intent.putExtra("Sa", sa);
		CTX.sendBroadcast(intent);
	}

	
	
	
	/**
	 * tsID goes under Cid and phone_number under AccountID; the three strings go under Var1 to
	 * Var3.
	 */
	public static void SendAddData(int tsID,String phone_number,String data1,String data2,String data3)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendAddData("+tsID+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetAddData);
		intent.putExtra("Cid",tsID);
		intent.putExtra("AccountID",phone_number);
		intent.putExtra("Var1",data1);
		intent.putExtra("Var2",data2);
		intent.putExtra("Var3",data3);
		CTX.sendBroadcast(intent);
	}

	/**
	 * Same action and extras as SendAddData plus an int Slid, so a receiver tells the two forms
	 * apart by whether Slid is present.
	 */
	public static void SendAddData2(int tsID,String phone_number,String data1,String data2,String data3,int slotid)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendAddData2("+tsID+","+slotid+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetAddData);
		intent.putExtra("Cid",tsID);
		intent.putExtra("AccountID",phone_number);
		intent.putExtra("Var1",data1);
		intent.putExtra("Var2",data2);
		intent.putExtra("Var3",data3);
		intent.putExtra("Slid", slotid);
		CTX.sendBroadcast(intent);
	}
		
	/**
	 * Bare request on the offline add-data action.
	 */
	public static void SendForceAddDataOffline()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendForceAddDataOffline()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetForceAddDataOffline);
		CTX.sendBroadcast(intent);
	}

	
	/**
	 * Named without the Send prefix but works like the others: one bare broadcast on the keep-coin
	 * clear action.
	 */
	public static void ClrKeepCoin()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.ClrKeepCoin()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastXCoinClrKeepCoin);
		CTX.sendBroadcast(intent);
	}
	
	
	
	
	/**
	 * Bare request on the next-payment-sync action.
	 */
	public static void SendNextPaymentSync()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendNextPaymentSync()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetNextPaymentSync);
		CTX.sendBroadcast(intent);
	}
	

	/**
	 * r1 to r5 go under R1 to R5. SendCoffeeReserveSTR1 uses the same action with a single RSTR1
	 * string instead.
	 */
	public static void SendCoffeeReserveStatus(int r1,int r2,int r3,int r4,int r5)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendCoffeeReserveStatus("+r1+","+r2+","+r3+","+r4+","+r5+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetCoffeeReserveStatus);
		intent.putExtra("R1", r1);
		intent.putExtra("R2", r2);
		intent.putExtra("R3", r3);
		intent.putExtra("R4", r4);
		intent.putExtra("R5", r5);
		CTX.sendBroadcast(intent);
	}
		

	
	
	/**
	 * Twenty ints go out by position, with rN under XN, e.g. r13 under X13. There is no array
	 * form, so adding a value means changing this signature and every call.
	 */
	public static void SendCoffeeStatusExt(int r1,int r2,int r3,int r4,int r5,int r6,int r7,int r8,int r9,int r10,int r11,int r12,int r13,int r14,int r15,int r16,int r17,int r18,int r19,int r20)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendCoffeeStatusExt("+r1+","+r2+","+r3+","+r4+","+r5+","+r6+","+r7+","+r8+","+r9+","+r10+","+r11+","+r12+","+r13+","+r14+","+r15+","+r16+","+r17+","+r18+","+r19+","+r20+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetCoffeeStatusExt);
		intent.putExtra("X1", r1);
		intent.putExtra("X2", r2);
		intent.putExtra("X3", r3);
		intent.putExtra("X4", r4);
		intent.putExtra("X5", r5);
		intent.putExtra("X6", r6);
		intent.putExtra("X7", r7);
		intent.putExtra("X8", r8);
		intent.putExtra("X9", r9);
		intent.putExtra("X10", r10);
		intent.putExtra("X11", r11);
		intent.putExtra("X12", r12);
        intent.putExtra("X13", r13);
		intent.putExtra("X14", r14);
		intent.putExtra("X15", r15);
		intent.putExtra("X16", r16);
		intent.putExtra("X17", r17);
		intent.putExtra("X18", r18);
		intent.putExtra("X19", r19);
		intent.putExtra("X20", r20);
		CTX.sendBroadcast(intent);
	}

	
	
	/**
	 * r1 becomes TubeVal, r2 BillVal and r3 Status. The log line names SendMoneyStatusV2, which is
	 * the text to search for.
	 */
	public static void SendMoneyStatus(int r1,int r2,int r3)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendMoneyStatusV2("+r1+","+r2+","+r3+")\r\n");

		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetMoneyStatus);
		intent.putExtra("TubeVal", r1);
		intent.putExtra("BillVal", r2);
		intent.putExtra("Status", r3);
		CTX.sendBroadcast(intent);
	}
	
		
	/**
	 * Puts one string under RSTR1 on mBroadcastNetCoffeeReserveStatus, the action
	 * SendCoffeeReserveStatus uses for its R1 to R5 ints.
	 */
	public static void SendCoffeeReserveSTR1(String data)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendCoffeeReserveSTR1("+data+")\r\n");

		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetCoffeeReserveStatus);
		intent.putExtra("RSTR1", data);
		CTX.sendBroadcast(intent);
	}
	

	
	
	/**
	 * Ten ints, R1 to R10, on the Status2 action; SendCoffeeReserveStatus3 sends the same keys
	 * plus more.
	 */
	public static void SendCoffeeReserveStatus2(int r1,int r2,int r3,int r4,int r5,int r6,int r7,int r8,int r9,int r10)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendCoffeeReserveStatus2("+r1+","+r2+","+r3+","+r4+","+r5+","+r6+","+r7+","+r8+","+r9+","+r10+")\r\n");
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastNetCoffeeReserveStatus2);
		intent.putExtra("R1", r1);
		intent.putExtra("R2", r2);
		intent.putExtra("R3", r3);
		intent.putExtra("R4", r4);
		intent.putExtra("R5", r5);
		intent.putExtra("R6", r6);
		intent.putExtra("R7", r7);
		intent.putExtra("R8", r8);
		intent.putExtra("R9", r9);
		intent.putExtra("R10", r10);
		CTX.sendBroadcast(intent);
	}
	
	/**
	 * Same action as SendCoffeeReserveStatus2, with R1 to R10 plus R11 to R13. FLAGMAX is always
	 * "MAX" here, so a receiver can detect the thirteen-value form by that extra.
	 */
	public static void SendCoffeeReserveStatus3(int r1,int r2,int r3,int r4,int r5,int r6,int r7,int r8,int r9,int r10,int r11,int r12,int r13)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendCoffeeReserveStatus3("+r1+","+r2+","+r3+","+r4+","+r5+","+r6+","+r7+","+r8+","+r9+","+r10+","+r11+","+r12+","+r13+")\r\n");
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastNetCoffeeReserveStatus2);
		intent.putExtra("R1", r1);
		intent.putExtra("R2", r2);
		intent.putExtra("R3", r3);
		intent.putExtra("R4", r4);
		intent.putExtra("R5", r5);
		intent.putExtra("R6", r6);
		intent.putExtra("R7", r7);
		intent.putExtra("R8", r8);
		intent.putExtra("R9", r9);
		intent.putExtra("R10", r10);
		intent.putExtra("FLAGMAX","MAX");
        intent.putExtra("R11", r11);
		intent.putExtra("R12", r12);
		intent.putExtra("R13", r13);
		CTX.sendBroadcast(intent);
	}

	
	
	
	/**
	 * version goes under Version on the new-permit action, and no password travels with it.
	 */
	public static void SendPermitVersion(String version)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendPermitVersion("+version+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastEnableNewPermit);
		intent.putExtra("Version", version);
		CTX.sendBroadcast(intent);
	}

	
	/**
	 * Puts an RSTR1 string on the Status2 action, as SendCoffeeReserveSTR1 does on the first
	 * reserve action.
	 */
	public static void SendCoffeeReserve2STR1(String data)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendCoffeeReserve2STR1("+data+")\r\n");

		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetCoffeeReserveStatus2);
		intent.putExtra("RSTR1", data);
		CTX.sendBroadcast(intent);
	}
	
	


	/**
	 * Bare request on the brew coffee-status action.
	 */
	public static void SendReqCoffeeStatus()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendReqCoffeeStatus()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastBrewActionCoffeeStatus);
		CTX.sendBroadcast(intent);
	}

	
	/**
	 * Bare request on the sleep-mode action.
	 */
	public static void SendReqSleepMode()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendReqSleepMode()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetSleepMode);
		CTX.sendBroadcast(intent);
	}
	
	
	/**
	 * Asks for the box id. SendMyBoxID is the sender that answers on the brew side.
	 */
	public static void SendReqBoxID()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendReqBoxID()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetGetBoxId);
		CTX.sendBroadcast(intent);
	}
	
	
	
	/**
	 * Answers with an int BoxID on the brew action and writes no log line.
	 */
	public static void SendMyBoxID(int boxid)
	{
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastBrewActionMyBoxID);
		intent.putExtra("BoxID", boxid);
		CTX.sendBroadcast(intent);
	}
	
	
	
	/**
	 * MatID goes under MATID, cause under CAUSE and materialMode under an int MODE. Only MatID is
	 * logged.
	 */
	public static void SendMaterialBlock(String MatID,String cause,int materialMode)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendMaterialBlock("+MatID+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastBrewActionMaterialBlock);
		intent.putExtra("MATID", MatID);
		intent.putExtra("CAUSE", cause);
		intent.putExtra("MODE", materialMode);
		CTX.sendBroadcast(intent);
	}

	
	/**
	 * PhoneNumber goes under AccountID; ReplyAccInfo answers on the reply action.
	 */
	public static void SendGetAccountInfo(String PhoneNumber)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendGetAccountInfo("+PhoneNumber+")\r\n");
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastNetGetAccountInfo);
		intent.putExtra("AccountID", PhoneNumber);
		CTX.sendBroadcast(intent);
	}

	/**
	 * TID goes under TargetID, st under ServiceType and sa under ServiceParam. Only the phone
	 * number is logged.
	 */
	public static void SendGetPayInfo(String PhoneNumber,String TID,String st,String sa)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendGetPayInfo("+PhoneNumber+")\r\n");
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastNetGetPayInfo);
		intent.putExtra("AccountID", PhoneNumber);
		intent.putExtra("TargetID", TID);
		intent.putExtra("ServiceType",st);
		intent.putExtra("ServiceParam",sa);
		CTX.sendBroadcast(intent);
	}

	/**
	 * id goes under Cid, cmd under Cmd and dbid under Dbid, with both numbers as ints.
	 */
	public static void SendFwCmd(int id,String cmd,int dbid)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendFwCmd("+id+","+cmd+","+dbid+")\r\n");
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastNetFwCmd);
		intent.putExtra("Cid", id);
		intent.putExtra("Cmd",cmd);
		intent.putExtra("Dbid",dbid);
		CTX.sendBroadcast(intent);
	}

	
	/**
	 * ServiceAmount is a double extra and rep goes under SessionID.
	 */
	public static void SendCashlessPay(double sa,String rep)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendCashlessPay("+sa+","+rep+")\r\n");
				
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastXCoinCardless);
		intent.putExtra("ServiceAmount", sa);
		intent.putExtra("SessionID", rep);
		CTX.sendBroadcast(intent);
	}
	
	

	/**
	 * Same action and first two extras as SendCashlessPay, plus a double PromoAmount. Its log line
	 * also reads SendCashlessPay and is told apart only by the third value.
	 */
	public static void SendCashlessPayV2(double sa,String rep,double promo_service_amount)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendCashlessPay("+sa+","+rep+","+promo_service_amount+")\r\n");
				
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastXCoinCardless);
		intent.putExtra("ServiceAmount", sa);
		intent.putExtra("SessionID", rep);
		intent.putExtra("PromoAmount", promo_service_amount);
		CTX.sendBroadcast(intent);
	}
	
	

	/**
	 * Report counterpart on the Rep action; id goes under SessionID, next to the double
	 * ServiceAmount.
	 */
	public static void SendCashlessReport(double sa,String id)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendCashlessReport("+sa+","+id+")\r\n");
				
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastXCoinCardlessRep);
		intent.putExtra("ServiceAmount", sa);
		intent.putExtra("SessionID", id);
		CTX.sendBroadcast(intent);
	}
	
	
	/**
	 * Bare request for a new reference; ReplyCreateRef1 sends the answer.
	 */
	public static void SendCreateTxRef1()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.CreateTxRef1()\r\n");
				
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastNetCreateRef1);
		CTX.sendBroadcast(intent);
	}
	
	
	/**
	 * Bare flush request on the reference flush action.
	 */
	public static void SendFlushTxRef1()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.FlushTxRef1()\r\n");
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastNetFlushRef1);
		CTX.sendBroadcast(intent);
	}

	/**
	 * The seventeen parameters map one-to-one onto extras, mostly under their own names, but
	 * tmpTxRef1 goes under TxRef1. serviceAmount is a double; serviceChange, tmpPdpaAccept,
	 * tmpVendingDiscount and tmpVendingCampaign are ints; the rest are strings. Because every
	 * argument is positional and many are strings, swapping two string arguments still compiles
	 * and sends them under each other's keys.
	 */
	public static void SendUpdateTxRef1(String tmpTxRef1,String serviceType,String accountID,String targetID,String optionID, String sessionID, double serviceAmount, int serviceChange, String option, String option2, int tmpPdpaAccept, int tmpVendingDiscount, int tmpVendingCampaign, String tmpPayReference, String PayType, String tmpCreditReference, String PayDetail)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.UpdateTxRef1()\r\n");
				
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastNetUpdateRef1);
		intent.putExtra("TxRef1", tmpTxRef1);
		intent.putExtra("serviceType", serviceType);
		intent.putExtra("accountID", accountID);
		intent.putExtra("targetID", targetID);
		intent.putExtra("optionID", optionID);
		intent.putExtra("sessionID", sessionID);
		intent.putExtra("serviceAmount", serviceAmount);
		intent.putExtra("serviceChange", serviceChange);
		intent.putExtra("option", option);
		intent.putExtra("option2", option2);
		intent.putExtra("tmpPdpaAccept", tmpPdpaAccept);
		intent.putExtra("tmpVendingDiscount", tmpVendingDiscount);
		intent.putExtra("tmpVendingCampaign", tmpVendingCampaign);
		intent.putExtra("tmpPayReference", tmpPayReference);
		intent.putExtra("PayType", PayType);
		intent.putExtra("tmpCreditReference", tmpCreditReference);
		intent.putExtra("PayDetail", PayDetail);
		CTX.sendBroadcast(intent);
		
	}

	
	
	
	/**
	 * Parameters land under keys that differ from their names: TID under ServiceType, PN under
	 * AccountID, sa under TSID, st under Detail and sp under Detail2. Callers and receivers must
	 * follow this mapping.
	 */
	public static void SendPayExt(String TID,String PN,String sa,String st,String sp)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendPayExt("+TID+", "+PN+", "+sa+", ... )\r\n");
		
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastNetPayExt);
		intent.putExtra("ServiceType", TID);
		intent.putExtra("AccountID", PN);
		intent.putExtra("TSID", sa);
		intent.putExtra("Detail", st);
		intent.putExtra("Detail2", sp);
		CTX.sendBroadcast(intent);
	}
	
	
	
	/**
	 * data goes under Msg on the net log action, after being written to logcat.
	 */
	public static void SendLog(String data)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendLog("+data+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetLog);
		intent.putExtra("Msg", data);
		CTX.sendBroadcast(intent);
	}

	/**
	 * Bare request on the money-status action.
	 */
	public static void SendXCoinGetMoneyStatus()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendXCoinGetMoneyStatus()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastXCoinGetMoneyStatus);
		CTX.sendBroadcast(intent);
	}

	/**
	 * Bare request on the bill-counter action.
	 */
	public static void SendXCoinGetBillCtr()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendXCoinGetBillCtr()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastXCoinGetBillCtr);
		CTX.sendBroadcast(intent);
	}


	/**
	 * SendMidNight and SendNewDay broadcast two separate sync actions, neither with extras.
	 */
	public static void SendMidNight()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendMidNight()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastSyncMidNight);
		CTX.sendBroadcast(intent);
	}

	public static void SendNewDay()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendNewDay()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastSyncNewDay);
		CTX.sendBroadcast(intent);
	}

	
	/**
	 * SendSetAlarm and SendClearAlarm put the alarm name under Alarm, on two separate actions.
	 */
	public static void SendSetAlarm(String alarm)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendSetAlarm("+alarm+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetAlarm);
		intent.putExtra("Alarm", alarm);
		CTX.sendBroadcast(intent);
	}

	public static void SendClearAlarm(String alarm)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendClearAlarm("+alarm+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetClearAlarm);
		intent.putExtra("Alarm", alarm);
		CTX.sendBroadcast(intent);
	}
	

	/**
	 * Clear action with an added int ErrorCode. Its log line reads SendClearAlarm and leaves out
	 * the code.
	 */
	public static void SendClearAlarmWithErrorCode(String alarm,int code)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendClearAlarm("+alarm+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetClearAlarm);
		intent.putExtra("Alarm", alarm);
		intent.putExtra("ErrorCode", code);
		CTX.sendBroadcast(intent);
	}
	
	/**
	 * Fixes Alarm to "coffee". SendSetXcoinErrorCode sends the same action with "xcoin", so the
	 * receiver tells the source apart by the Alarm extra.
	 */
	public static void SendSetErrorCode(int code)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendSetErrorCode("+code+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetErrorCode);
		intent.putExtra("Alarm", "coffee");
		intent.putExtra("ErrorCode", code);
		CTX.sendBroadcast(intent);
	}

	
	/**
	 * Its log line reads SendSetErrorCode, the same as the coffee variant.
	 */
	public static void SendSetXcoinErrorCode(int code)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendSetErrorCode("+code+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetErrorCode);
		intent.putExtra("Alarm", "xcoin");
		intent.putExtra("ErrorCode", code);
		CTX.sendBroadcast(intent);
	}

	
	/**
	 * Broadcasts the text under Msg to the log-save action without writing to logcat.
	 */
	public static void LogSave(String data)
	{
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastKioskLogSave);
		intent.putExtra("Msg", data);
		CTX.sendBroadcast(intent);
	}

	/**
	 * Key and Value go out on mBroadcastKioskVar, a different action from the VarStr one used by
	 * SendVarStr.
	 */
	public static void SendSetVar(String key,String data)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendSetVar("+key+","+data+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastKioskVar);
		intent.putExtra("Key", key);
		intent.putExtra("Value", data);
		CTX.sendBroadcast(intent);
	
	}
	
	/**
	 * AN goes under AccountID and st under an int ServiceID.
	 */
	public static void SendGetAccExt(String AN,int st)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendGetAccExt("+AN+","+st+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastNetGetAccountExtra);
		intent.putExtra("AccountID", AN);
		intent.putExtra("ServiceID", st);
		CTX.sendBroadcast(intent);
	}


	//******************* CATALOG : mBroadcastKioskKill ******************	
	public static void SendKioskKill()
	{
		// Kill signals are bare broadcasts; whether a module stops depends on its receiver.
		Log.d(OWN+"/"+TAG, "IntentCore.SendKioskKill()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastKioskKill);
		CTX.sendBroadcast(intent);
	}

	public static void SendChainKill()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendChainKill()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastChainModuleKill);
		CTX.sendBroadcast(intent);
	}

	/**
	 * Makes four start requests by explicit ComponentName, in order: Network, Netcore, ChainCore,
	 * XCoin. mode decides where the first two come from: CHINA uses the separate
	 * com.calmeria.rd.kiosk.net package, and any other value uses the engine package's net
	 * subpackage. Nothing here waits for a service to come up.
	 */
	public static void Bootup()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.Bootup()\r\n");
		Log.d(OWN+"/"+TAG, "IntentCore.BootupKioskCore()\r\n");
		Intent intent ;
        // A fresh Intent is built for each service because setComponent fixes a single target.
        if (mode == KIOSK_MODE.KIOSK_MODE_ANDROID_CHINA)
        {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.calmeria.rd.kiosk.net", "com.calmeria.rd.kiosk.net.Network"));
            CTX.startService(intent);

            intent = new Intent();
            intent.setComponent(new ComponentName("com.calmeria.rd.kiosk.net", "com.calmeria.rd.kiosk.net.Netcore"));
            CTX.startService(intent);
        }
        else
        {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.calmeria.rd.kiosk.engine", "com.calmeria.rd.kiosk.engine.net.Network"));
            CTX.startService(intent);

            intent = new Intent();
            intent.setComponent(new ComponentName("com.calmeria.rd.kiosk.engine", "com.calmeria.rd.kiosk.engine.net.Netcore"));
            CTX.startService(intent);
        }
        // ChainCore and XCoin are started in either mode.
        intent = new Intent();
		intent.setComponent(new ComponentName("com.calmeria.rd.kiosk.engine", "com.calmeria.rd.kiosk.engine.module.chain.ChainCore"));
		CTX.startService(intent);

		intent = new Intent();
		intent.setComponent(new ComponentName("com.calmeria.rd.kiosk.engine", "com.calmeria.rd.kiosk.engine.module.vending.XCoin"));
		CTX.startService(intent);
	
	}
	
	/**
	 * Starts only the engine package's Netcore, whatever mode is set.
	 */
	public static void BootupNetCore()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.BootupNetCore()\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setComponent(new ComponentName("com.calmeria.rd.kiosk.engine", "com.calmeria.rd.kiosk.engine.net.Netcore"));
		CTX.startService(intent);
	}
	

	/**
	 * Only writes a log line; it starts nothing.
	 */
	public static void BootupAll()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.BootupAll()\r\n");
	}

	/**
	 * id goes under Id on the add-event-tag action.
	 */
	public static void SendAddEventTag(String id )
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendAddEventTag("+id+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastJXMLAddEventTag);
		intent.putExtra("Id", id);
		CTX.sendBroadcast(intent);
	
	}

	/**
	 * id goes under Id on the evaluate action; the constant name spells it Evalute.
	 */
	public static void SendEventEvaluate(String id)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendEventEvaluate("+id+")\r\n");
		Intent intent ;
		intent = new Intent();
		intent.setAction(mBroadcastJXMLEventEvalute);
		intent.putExtra("Id", id);
		CTX.sendBroadcast(intent);
	
	}
	
	
	




/**
 * refId goes under RefId, cashtype under Type, cashless_amount under Amount and cashpromo under
 * Promo. All are ints except the id.
 */
public static void SendUsbCashlessData(String refId,int cashtype,int cashless_amount,int cashpromo)
{
	Log.d(OWN+"/"+TAG, "IntentCore.SendUsbCashlessData("+refId+")\r\n");
	Intent intent ;
	intent = new Intent();
	intent.setAction(mBroadcastXCoinUsbCashless);
	intent.putExtra("RefId", refId);
	intent.putExtra("Type", cashtype);
	intent.putExtra("Amount", cashless_amount);
	intent.putExtra("Promo", cashpromo);
	CTX.sendBroadcast(intent);

}

/**
 * The action is whatever des holds, so any receiver can be targeted; data goes under JSON. The log
 * evaluates data.length(), so a null data throws before sending.
 */
public static void SendVarList(String des,String data)
{
	Log.d(OWN+"/"+TAG, "IntentCore.SendVarList("+des+", LEN="+data.length()+")\r\n");
	Intent intent ;
	intent = new Intent();
	intent.setAction(des);
	intent.putExtra("JSON", data);
	CTX.sendBroadcast(intent);

}

/**
 * Call counters for the throttled loggers below; they only decide when to log and never change
 * what is sent. count_IntentUpdateVar and count_IntentVarGlobalStr are not changed anywhere in
 * this class.
 */
public static int count_SendUpdateVar=0;
public static int count_IntentUpdateVar=0;
public static int count_SendVarGlobalStr=0;
public static int count_SendDlpCmd=0;
public static int count_RecvChainCmd=0;
public static int count_IntentVarGlobalStr=0;
/**
 * Logs only every hundredth call. The counter is incremented first, so calls 100, 200 and so on
 * log and calls 1 to 99 do not. The broadcast goes out on every call.
 */
public static void SendVarGlobalStr(String key,String data)
{
	count_SendVarGlobalStr++;
	if(((count_SendVarGlobalStr%100)==0))
	{
	    Log.d(OWN+"/"+TAG, "IntentCore.SendVarGlobalStr("+key+", "+data+") c="+count_SendVarGlobalStr+"\r\n");
	}
	Intent intent ;
	intent = new Intent();
	intent.setAction(mBroadcastJXMLVarGlobal);
	intent.putExtra("Key", key);
	intent.putExtra("Value", data);
	CTX.sendBroadcast(intent);

}



/**
 * Same shape as SendVarList, but it logs only every thousandth call, and data.length() is
 * evaluated only on those calls.
 */
public static void SendUpdateVar(String des,String data)
{
	count_SendUpdateVar++;
	if((count_SendUpdateVar%1000)==0)
	{
	  Log.d(OWN+"/"+TAG, "IntentCore.SendUpdateVar("+des+", LEN="+data.length()+") c="+count_SendUpdateVar+"\r\n");
	}
	Intent intent ;
	intent = new Intent();
	intent.setAction(des);
	intent.putExtra("JSON", data);
	CTX.sendBroadcast(intent);

}






/**
 * data goes under Input on the vending-access action, with no log line.
 */
public static void SendVendingAccess(String data)
{
	Intent intent ;
	intent = new Intent();
	intent.setAction(mBroadcastNativeUIActionVendingAccess);
	intent.putExtra("Input", data);
	CTX.sendBroadcast(intent);

}



/**
 * The action comes from des. act travels as a Serializable under Act and action_value as a String
 * array under Var, so the receiving process needs the class of act to read it back.
 */
public static void SendAction(String des,Serializable act,String[] action_value)
{
	Log.d(OWN+"/"+TAG, "IntentCore.SendAction("+des+", ... , ... )\r\n");
	Intent intent ;
	intent = new Intent();
	intent.setAction(des);
	intent.putExtra("Act", act);
	intent.putExtra("Var",action_value );
	CTX.sendBroadcast(intent);

}



/**
 * C1, C2, C5 and C10 go out as ints under keys equal to their names.
 */
public static void SendNativeCoinIn(int C1,int C2,int C5,int C10)
{
	Log.d(OWN+"/"+TAG, "IntentCore.SendNativeCoinIn("+C1+","+C2+","+C5+","+C10+")\r\n");
	Intent intent ;
	intent = new Intent();
	intent.setAction(mBroadcastNativeUICassetteCoinIn);
	intent.putExtra("C1", C1);
	intent.putExtra("C2", C2);
	intent.putExtra("C5", C5);
	intent.putExtra("C10", C10);
	CTX.sendBroadcast(intent);

}


/**
 * Bare broadcast on the cassette-removed action.
 */
public static void SendNativeCassetteRemoved()
{
	Log.d(OWN+"/"+TAG, "IntentCore.SendNativeCassetteRemoved()\r\n");
	Intent intent ;
	intent = new Intent();
	intent.setAction(mBroadcastNativeUICassetteRemoved);
	CTX.sendBroadcast(intent);

}





/**
 * data goes under OPMSG on the open-service action; the log line omits it.
 */
public static void SendOpenService(String data)
{
	Log.d(OWN+"/"+TAG, "IntentCore.SendOpenService()\r\n");
	Intent intent ;
	intent = new Intent();
	intent.setAction(mBroadcastNetOpenService);
	intent.putExtra("OPMSG", data);
	CTX.sendBroadcast(intent);

}


/**
 * Eighteen ints, each under a key equal to its parameter name. There is no logging, and argument
 * order alone decides which count lands under which key.
 */
public static void SendOpenMoney(int GotMoney_ChangerOpen_C1,int GotMoney_ChangerOpen_C2,int GotMoney_ChangerOpen_C5,int GotMoney_ChangerOpen_C10,
		int GotMoney_ChangerCoinIn_C1,int GotMoney_ChangerCoinIn_C2,int GotMoney_ChangerCoinIn_C5,int GotMoney_ChangerCoinIn_C10,
		int GotMoney_Cashbox_C1,int GotMoney_Cashbox_C2,int GotMoney_Cashbox_C5,int GotMoney_Cashbox_C10,
		int GotMoney_Cashbox_B10,int GotMoney_Cashbox_B20,int GotMoney_Cashbox_B50,int GotMoney_Cashbox_B100,int GotMoney_Cashbox_B500,int GotMoney_Cashbox_B1000)
{
	Intent intent ;
	intent = new Intent();
	intent.setAction(mBroadcastNetOpen);
	intent.putExtra("GotMoney_ChangerOpen_C1", GotMoney_ChangerOpen_C1 );
	intent.putExtra("GotMoney_ChangerOpen_C2", GotMoney_ChangerOpen_C2 );
	intent.putExtra("GotMoney_ChangerOpen_C5", GotMoney_ChangerOpen_C5 );
	intent.putExtra("GotMoney_ChangerOpen_C10", GotMoney_ChangerOpen_C10 );
	intent.putExtra("GotMoney_ChangerCoinIn_C1", GotMoney_ChangerCoinIn_C1 );
	intent.putExtra("GotMoney_ChangerCoinIn_C2", GotMoney_ChangerCoinIn_C2 );
	intent.putExtra("GotMoney_ChangerCoinIn_C5", GotMoney_ChangerCoinIn_C5 );
	intent.putExtra("GotMoney_ChangerCoinIn_C10", GotMoney_ChangerCoinIn_C10 );
	intent.putExtra("GotMoney_Cashbox_C1", GotMoney_Cashbox_C1 );
	intent.putExtra("GotMoney_Cashbox_C2", GotMoney_Cashbox_C2 );
	intent.putExtra("GotMoney_Cashbox_C5", GotMoney_Cashbox_C5 );
	intent.putExtra("GotMoney_Cashbox_C10", GotMoney_Cashbox_C10 );
	intent.putExtra("GotMoney_Cashbox_B10", GotMoney_Cashbox_B10 );
	intent.putExtra("GotMoney_Cashbox_B20", GotMoney_Cashbox_B20 );
	intent.putExtra("GotMoney_Cashbox_B50", GotMoney_Cashbox_B50 );
	intent.putExtra("GotMoney_Cashbox_B100", GotMoney_Cashbox_B100 );
	intent.putExtra("GotMoney_Cashbox_B500", GotMoney_Cashbox_B500 );
	intent.putExtra("GotMoney_Cashbox_B1000", GotMoney_Cashbox_B1000 );
	CTX.sendBroadcast(intent);

}


/**
 * Nineteen ints under keys equal to the parameter names, on the Malay open action. The Singa and
 * Dubai variants below send the identical key set and differ only in the action.
 */
public static void SendOpenMoneyV3Malay(int GotMoney_ChangerOpen_C01,int GotMoney_ChangerOpen_C02,int GotMoney_ChangerOpen_C05,int GotMoney_ChangerOpen_C1,
		int GotMoney_ChangerCoinIn_C01,int GotMoney_ChangerCoinIn_C02,int GotMoney_ChangerCoinIn_C05,int GotMoney_ChangerCoinIn_C1,
		int GotMoney_Cashbox_C01,int GotMoney_Cashbox_C02,int GotMoney_Cashbox_C05,int GotMoney_Cashbox_C1,
		int GotMoney_Cashbox_B1,int GotMoney_Cashbox_B2,int GotMoney_Cashbox_B5,int GotMoney_Cashbox_B10,int GotMoney_Cashbox_B20,int GotMoney_Cashbox_B50,int GotMoney_Cashbox_B100)
{
	Intent intent ;
	intent = new Intent();
	intent.setAction(mBroadcastNetOpenV3Malay);
	intent.putExtra("GotMoney_ChangerOpen_C01", GotMoney_ChangerOpen_C01 );
	intent.putExtra("GotMoney_ChangerOpen_C02", GotMoney_ChangerOpen_C02 );
	intent.putExtra("GotMoney_ChangerOpen_C05", GotMoney_ChangerOpen_C05 );
	intent.putExtra("GotMoney_ChangerOpen_C1", GotMoney_ChangerOpen_C1 );
	intent.putExtra("GotMoney_ChangerCoinIn_C01", GotMoney_ChangerCoinIn_C01 );
	intent.putExtra("GotMoney_ChangerCoinIn_C02", GotMoney_ChangerCoinIn_C02 );
	intent.putExtra("GotMoney_ChangerCoinIn_C05", GotMoney_ChangerCoinIn_C05 );
	intent.putExtra("GotMoney_ChangerCoinIn_C1", GotMoney_ChangerCoinIn_C1 );
	intent.putExtra("GotMoney_Cashbox_C01", GotMoney_Cashbox_C01 );
	intent.putExtra("GotMoney_Cashbox_C02", GotMoney_Cashbox_C02 );
	intent.putExtra("GotMoney_Cashbox_C05", GotMoney_Cashbox_C05 );
	intent.putExtra("GotMoney_Cashbox_C1", GotMoney_Cashbox_C1 );
	intent.putExtra("GotMoney_Cashbox_B1", GotMoney_Cashbox_B1 );
	intent.putExtra("GotMoney_Cashbox_B2", GotMoney_Cashbox_B2 );
	intent.putExtra("GotMoney_Cashbox_B5", GotMoney_Cashbox_B5 );
	intent.putExtra("GotMoney_Cashbox_B10", GotMoney_Cashbox_B10 );
	intent.putExtra("GotMoney_Cashbox_B20", GotMoney_Cashbox_B20 );
	intent.putExtra("GotMoney_Cashbox_B50", GotMoney_Cashbox_B50 );
	intent.putExtra("GotMoney_Cashbox_B100", GotMoney_Cashbox_B100 );

	CTX.sendBroadcast(intent);

}



/**
 * Identical to SendOpenMoneyV3Malay except for the Singa action.
 */
public static void SendOpenMoneyV3Singa(int GotMoney_ChangerOpen_C01,int GotMoney_ChangerOpen_C02,int GotMoney_ChangerOpen_C05,int GotMoney_ChangerOpen_C1,
		int GotMoney_ChangerCoinIn_C01,int GotMoney_ChangerCoinIn_C02,int GotMoney_ChangerCoinIn_C05,int GotMoney_ChangerCoinIn_C1,
		int GotMoney_Cashbox_C01,int GotMoney_Cashbox_C02,int GotMoney_Cashbox_C05,int GotMoney_Cashbox_C1,
		int GotMoney_Cashbox_B1,int GotMoney_Cashbox_B2,int GotMoney_Cashbox_B5,int GotMoney_Cashbox_B10,int GotMoney_Cashbox_B20,int GotMoney_Cashbox_B50,int GotMoney_Cashbox_B100)
{
	Intent intent ;
	intent = new Intent();
	intent.setAction(mBroadcastNetOpenV3Singa);
	intent.putExtra("GotMoney_ChangerOpen_C01", GotMoney_ChangerOpen_C01 );
	intent.putExtra("GotMoney_ChangerOpen_C02", GotMoney_ChangerOpen_C02 );
	intent.putExtra("GotMoney_ChangerOpen_C05", GotMoney_ChangerOpen_C05 );
	intent.putExtra("GotMoney_ChangerOpen_C1", GotMoney_ChangerOpen_C1 );
	intent.putExtra("GotMoney_ChangerCoinIn_C01", GotMoney_ChangerCoinIn_C01 );
	intent.putExtra("GotMoney_ChangerCoinIn_C02", GotMoney_ChangerCoinIn_C02 );
	intent.putExtra("GotMoney_ChangerCoinIn_C05", GotMoney_ChangerCoinIn_C05 );
	intent.putExtra("GotMoney_ChangerCoinIn_C1", GotMoney_ChangerCoinIn_C1 );
	intent.putExtra("GotMoney_Cashbox_C01", GotMoney_Cashbox_C01 );
	intent.putExtra("GotMoney_Cashbox_C02", GotMoney_Cashbox_C02 );
	intent.putExtra("GotMoney_Cashbox_C05", GotMoney_Cashbox_C05 );
	intent.putExtra("GotMoney_Cashbox_C1", GotMoney_Cashbox_C1 );
	intent.putExtra("GotMoney_Cashbox_B1", GotMoney_Cashbox_B1 );
	intent.putExtra("GotMoney_Cashbox_B2", GotMoney_Cashbox_B2 );
	intent.putExtra("GotMoney_Cashbox_B5", GotMoney_Cashbox_B5 );
	intent.putExtra("GotMoney_Cashbox_B10", GotMoney_Cashbox_B10 );
	intent.putExtra("GotMoney_Cashbox_B20", GotMoney_Cashbox_B20 );
	intent.putExtra("GotMoney_Cashbox_B50", GotMoney_Cashbox_B50 );
	intent.putExtra("GotMoney_Cashbox_B100", GotMoney_Cashbox_B100 );

	CTX.sendBroadcast(intent);
	
}



/**
 * Identical to SendOpenMoneyV3Malay except for the Dubai action.
 */
public static void SendOpenMoneyV3Dubai(int GotMoney_ChangerOpen_C01,int GotMoney_ChangerOpen_C02,int GotMoney_ChangerOpen_C05,int GotMoney_ChangerOpen_C1,
		int GotMoney_ChangerCoinIn_C01,int GotMoney_ChangerCoinIn_C02,int GotMoney_ChangerCoinIn_C05,int GotMoney_ChangerCoinIn_C1,
		int GotMoney_Cashbox_C01,int GotMoney_Cashbox_C02,int GotMoney_Cashbox_C05,int GotMoney_Cashbox_C1,
		int GotMoney_Cashbox_B1,int GotMoney_Cashbox_B2,int GotMoney_Cashbox_B5,int GotMoney_Cashbox_B10,int GotMoney_Cashbox_B20,int GotMoney_Cashbox_B50,int GotMoney_Cashbox_B100)
{
	Intent intent ;
	intent = new Intent();
	intent.setAction(mBroadcastNetOpenV3Dubai);
	intent.putExtra("GotMoney_ChangerOpen_C01", GotMoney_ChangerOpen_C01 );
	intent.putExtra("GotMoney_ChangerOpen_C02", GotMoney_ChangerOpen_C02 );
	intent.putExtra("GotMoney_ChangerOpen_C05", GotMoney_ChangerOpen_C05 );
	intent.putExtra("GotMoney_ChangerOpen_C1", GotMoney_ChangerOpen_C1 );
	intent.putExtra("GotMoney_ChangerCoinIn_C01", GotMoney_ChangerCoinIn_C01 );
	intent.putExtra("GotMoney_ChangerCoinIn_C02", GotMoney_ChangerCoinIn_C02 );
	intent.putExtra("GotMoney_ChangerCoinIn_C05", GotMoney_ChangerCoinIn_C05 );
	intent.putExtra("GotMoney_ChangerCoinIn_C1", GotMoney_ChangerCoinIn_C1 );
	intent.putExtra("GotMoney_Cashbox_C01", GotMoney_Cashbox_C01 );
	intent.putExtra("GotMoney_Cashbox_C02", GotMoney_Cashbox_C02 );
	intent.putExtra("GotMoney_Cashbox_C05", GotMoney_Cashbox_C05 );
	intent.putExtra("GotMoney_Cashbox_C1", GotMoney_Cashbox_C1 );
	intent.putExtra("GotMoney_Cashbox_B1", GotMoney_Cashbox_B1 );
	intent.putExtra("GotMoney_Cashbox_B2", GotMoney_Cashbox_B2 );
	intent.putExtra("GotMoney_Cashbox_B5", GotMoney_Cashbox_B5 );
	intent.putExtra("GotMoney_Cashbox_B10", GotMoney_Cashbox_B10 );
	intent.putExtra("GotMoney_Cashbox_B20", GotMoney_Cashbox_B20 );
	intent.putExtra("GotMoney_Cashbox_B50", GotMoney_Cashbox_B50 );
	intent.putExtra("GotMoney_Cashbox_B100", GotMoney_Cashbox_B100 );

	CTX.sendBroadcast(intent);
	
}





	/**
	 * Stops the shutter service by explicit component; no broadcast is involved.
	 */
	public static void SendShutterKill()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendShutterKill()\r\n");
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(mComponentPackageShutter, mComponentClassShutter));
		CTX.stopService(intent);
	}
	
	/**
	 * Starts the service with mStartServiceShutterActionStart under the mStartServiceShutterAction
	 * extra. If the service is already running, startService delivers another start command to it
	 * rather than creating a second instance.
	 */
	public static void SendShutterStart()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendShutterStart()\r\n");
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(mComponentPackageShutter, mComponentClassShutter));
		intent.putExtra(mStartServiceShutterAction, mStartServiceShutterActionStart);
		CTX.startService(intent);
	}
	
	
	
	/**
	 * tt goes under BoxID, tran under Directory, mm under Filename and var under Cmd. V2 differs
	 * only in the value under mStartServiceShutterAction.
	 */
	public static void SendShutterTakePictureV1(String tt,String tran,String mm,String var)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendShutterTakePicture()\r\n");
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(mComponentPackageShutter, mComponentClassShutter));
		intent.putExtra(mStartServiceShutterAction, mStartServiceShutterActionTakePictureV1); 
		intent.putExtra("BoxID", tt);
		intent.putExtra("Directory", tran);
		intent.putExtra("Filename", mm);
		intent.putExtra("Cmd", var);
    	CTX.startService(intent);		
	}
	
	/**
	 * Both take-picture methods write the same SendShutterTakePicture log text.
	 */
	public static void SendShutterTakePictureV2(String tt,String tran,String mm,String var)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendShutterTakePicture()\r\n");
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(mComponentPackageShutter, mComponentClassShutter));
		intent.putExtra(mStartServiceShutterAction, mStartServiceShutterActionTakePictureV2); 
		intent.putExtra("BoxID", tt);
		intent.putExtra("Directory", tran);
		intent.putExtra("Filename", mm);
		intent.putExtra("Cmd", var);
    	CTX.startService(intent);		
	}


	
	/**
	 * Starts a service in another package by explicit component, with no extras.
	 */
	public static void SendIDCardRead()
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendIDCardRead()\r\n");
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.calmeria.rd.kiosk.engine.netcore", "com.calmeria.rd.kiosk.engine.netcore.util.IDCardReader"));
		CTX.startService(intent);
	}
	
	
	/**
	 * Bare sync broadcast with no log line, like SendSyncInHour.
	 */
	public static void SendSyncMin20to50()
	{
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastSyncMin20to50);
		CTX.sendBroadcast(intent);		
	}


	public static void SendSyncInHour()
	{
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastSyncInHour);
		CTX.sendBroadcast(intent);		
	}

	/**
	 * Copies the first sz bytes so the extra holds exactly Size bytes. With a 10-byte msg: sz 4
	 * sends bytes 0 to 3, sz 12 sends 12 bytes whose last two are zero, and sz 0 sends an empty
	 * array. A negative sz throws IllegalArgumentException from copyOfRange.
	 */
	public static void SendDlpCmdToDevboxUsbSerial(byte[] msg,int sz)
	{
		byte[] msg_send=Arrays.copyOfRange(msg, 0, sz);
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastChainModuleUsbSerialSend);
		intent.putExtra("DlpMsg", msg_send);
		intent.putExtra("Size",sz);
		CTX.sendBroadcast(intent);
	}
	
	/**
	 * Logs every two-hundredth call and copies sz bytes the same way as
	 * SendDlpCmdToDevboxUsbSerial. It always sends on the mux send action plus ".CHAIN"; the
	 * caller's id travels in the Id extra, not in the action.
	 */
	public static void SendDlpCmdFromChainApp(String id,byte[] msg,int sz)
	{
		count_SendDlpCmd++;
		if(((count_SendDlpCmd%200)==0))
		{
		    Log.d(OWN+"/"+TAG, "IntentCore.SendDlpCmdFromChainApp("+id+", ...,  LEN="+sz+") (all)c="+count_SendDlpCmd+"\r\n");
		}
		byte[] msg_send=Arrays.copyOfRange(msg, 0, sz);
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastChainModuleMuxSend+".CHAIN");
		intent.putExtra("Id",id);
		intent.putExtra("DlpMsg", msg_send);
		intent.putExtra("Size",sz);
		CTX.sendBroadcast(intent);
	
	}
	
	/**
	 * Routes a received frame to one app by building the action from the recv prefix, ".", and id.
	 * For example, id "XC" gives "com.calmeria.rd.kiosk.engine.chain.mux.recv.XC", and only
	 * receivers registered for that exact string get it. It logs every two-hundredth call under
	 * the fixed CHAIN-ONLY prefix instead of OWN.
	 */
	public static void SendChainRecvForApp(String id,byte[] msg,int sz)
	{
		count_RecvChainCmd++;
		if(((count_RecvChainCmd%200)==0))
		{
		Log.d("CHAIN-ONLY"+"/"+TAG, "IntentCore.SendChainRecvForApp("+id+", ..., LEN="+sz+") (all)c="+count_RecvChainCmd+"\r\n");
		}
		byte[] msg_send=Arrays.copyOfRange(msg, 0, sz);
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastChainModuleMuxRecv+"."+id);
		intent.putExtra("Id", id);
		intent.putExtra("DlpMsg", msg_send);
		intent.putExtra("Size",sz);
		CTX.sendBroadcast(intent);
	}

	/**
	 * The parameter mode shadows the static KIOSK_MODE field inside this method, so mode here is
	 * the String placed under Mode; signal goes under Signal.
	 */
	public static void SendDevBoxGpioSetNetMode(String mode,int signal)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendDevBoxGpioSetNetMode("+mode+", "+signal+")\r\n");
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastDevBoxGpioSetNetMode);
		intent.putExtra("Mode", mode);
		intent.putExtra("Signal",signal);
		CTX.sendBroadcast(intent);
	}
	
	/**
	 * signal goes under an int Value on the net-light action.
	 */
	public static void SendDevBoxGpioSetNetLight(int signal)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendDevBoxGpioSetNetLight("+signal+")\r\n");
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastDevBoxGpioSetNetLight);
		intent.putExtra("Value", signal);
		CTX.sendBroadcast(intent);
	}
	
	
	/**
	 * cid goes under Cid, board under Tid, rev under Sid and slot under SlotCfg. Heartbeat and
	 * command result reuse the first three keys.
	 */
	public static void SendSpiralRegister(int cid,String board,String rev,String slot)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendSpiralRegister("+cid+", "+board+", "+rev+", "+slot+")\r\n");
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastHWSpiralRegister);
		intent.putExtra("Cid", cid);
		intent.putExtra("Tid",board);
		intent.putExtra("Sid",rev);
		intent.putExtra("SlotCfg",slot);
		CTX.sendBroadcast(intent);
	}
	
	/**
	 * Same Cid, Tid and Sid keys as SendSpiralRegister, without SlotCfg.
	 */
	public static void SendSpiralHeartbeat(int cid,String board,String rev)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendSpiralHeartbeat("+cid+", "+board+", "+rev+")\r\n");
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastHWSpiralHeartbeat);
		intent.putExtra("Cid", cid);
		intent.putExtra("Tid",board);
		intent.putExtra("Sid",rev);
		CTX.sendBroadcast(intent);
	}
	
	
	/**
	 * Adds ref under Ref and status under Res to the heartbeat's three keys.
	 */
	public static void SendSpiralCommandResult(int cid,String board,String rev,String ref,String status)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendSpiralCommandResult("+cid+", "+board+", "+rev+", "+ref+", "+status+")\r\n");
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastHWSpiralCmdResult);
		intent.putExtra("Cid", cid);
		intent.putExtra("Tid",board);
		intent.putExtra("Sid",rev);
		intent.putExtra("Ref",ref);
		intent.putExtra("Res",status);
		CTX.sendBroadcast(intent);
	}
	
	
	/**
	 * ref goes under Ref and result under Result on the spiral result action.
	 */
	public static void SendSpiralResult(String ref,String result)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendSpiralResult("+ref+", "+result+")\r\n");
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastHWSpiralResult);
		intent.putExtra("Ref",ref);
		intent.putExtra("Result",result);
		CTX.sendBroadcast(intent);
	}
	
	/**
	 * cache goes under an int Cache.
	 */
	public static void SendSpiralCatalogUpdate(int cache)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendSpiralCatalogUpdate("+cache+")\r\n");
		Intent intent;
		intent = new Intent();
		intent.setAction(mBroadcastHWSpiralCatalogUpdate);
		intent.putExtra("Cache",cache);
		CTX.sendBroadcast(intent);
	}
	
	
	
	
	/**
	 * Publishes one product as kiosk variables named from pc, each sent through SendVarStr or
	 * SendVarInt and only when present. Example: pc "A1", pname "Tea", price 0 and status "" send
	 * $A1.image = A1.png and $A1.Name = Tea, and skip price and button. A null string argument
	 * throws at its length() check, after any earlier variables have already been sent.
	 */
	public static void SendSpiralCatalog(String pc,String pname,int price,String status)
	{
		Log.d(OWN+"/"+TAG, "IntentCore.SendSpiralCatalog("+pc+", "+pname+", "+price+", "+status+")\r\n");
		String tmpstr;
		// An empty pc skips the image variable, but later keys are still built from it, e.g.
		// "$.Name".
		if(pc.length()>0)
		{
			tmpstr="$"+pc+".image";
			SendVarStr(tmpstr, pc+".png");
		}
		if(pname.length()>0)
		{
			tmpstr="$"+pc+".Name";
			SendVarStr(tmpstr, pname);
		}
		// Zero and negative prices are not sent.
		if(price>0)
		{
			tmpstr="$"+pc+".Price";
			SendVarInt(tmpstr,price);
		}
		if(status.length()>0)
		{
			tmpstr="$"+pc+".Button";
			SendVarStr(tmpstr, status);
		}
	}
	
	
	
	/**
	 * Puts msg in whole rather than copying sz bytes as the DLP senders do, and sends sz
	 * separately under Size, so the array length and Size can differ.
	 */
	public static void SendEPOPUsbSerial(byte[] msg,int sz)
	{
		Intent intent=new Intent();
		intent.setAction(mBroadcastEPOPModuleUsbSerialSend);
		intent.putExtra("DlpMsg",msg);
		intent.putExtra("Size",sz);
		CTX.sendBroadcast(intent);
	}
	

	

}
