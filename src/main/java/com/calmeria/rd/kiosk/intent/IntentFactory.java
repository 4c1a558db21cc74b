/*
 * Builds Android IntentFilter objects, each listing the broadcast actions one kind of component
 * listens for. Most methods also store a tag in the static IntentCore.OWN, and two also hand a
 * Context to IntentCore.setCTX. OWN is one shared value, so each such call overwrites it and the
 * last one made wins. CoinBill, BrewMachine, NativeUI, the no-argument JXML form and the two forms
 * taking a filter leave it unchanged. Those two-argument Chain and XCoin forms add to the caller's
 * filter and return that same object, so several action sets can be merged into one registration.
 */
package com.calmeria.rd.kiosk.intent;

import android.content.Context;
import android.content.IntentFilter;

public class IntentFactory {

	/**
	 * Stores the given context and the caller's own tag in IntentCore before building the filter,
	 * so whatever tag is passed, null included, replaces any earlier OWN. The actions cover net
	 * events, ok and error results, string and int variables, and the account, pay and txref1
	 * replies.
	 */
	public static final IntentFilter CreateIntentFilterForNetPeer(
			String own,
			Context ctx) {
		IntentCore.setCTX(ctx);
		IntentCore.OWN = own;

		// Each call builds a new filter, so changes a caller makes to the returned object do not
		// affect later calls.
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.event");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.action.ok");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.action.error");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.action.var.str");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.action.var.int");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.reply.account.info");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.reply.pay.info");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.reply.reference.txref1");
		return mIntentFilter;
	}
	/**
	 * Sets the context and the fixed tag JXML, then delegates to the no-argument form, so both
	 * forms yield the same four actions.
	 */
	public static IntentFilter CreateIntentFilterForJXML(Context ctx) {
		IntentCore.setCTX(ctx);
		IntentCore.OWN = "JXML";
		return CreateIntentFilterForJXML();
	}
	/**
	 * Builds the same four-action filter without touching IntentCore, so OWN and the stored
	 * context keep whatever an earlier call set.
	 */
	public static IntentFilter CreateIntentFilterForJXML() {
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.xmlengineCore.eventtag.addeventtag");
		mIntentFilter.addAction("com.xmlengineCore.eventtag.evalute");

		mIntentFilter.addAction("com.xmlengineCore.var.module.brew");
		mIntentFilter.addAction("com.xmlengineCore.var.module.brew.update");
		return mIntentFilter;
	}
	/**
	 * Sets OWN to NC but, unlike NetPeer, does not call setCTX, so the context stays as an earlier
	 * call left it. The list overlaps others: the chain.coin action.on, cardless, cardless.req,
	 * pause and back actions also appear in both XCoin forms, so one broadcast of any of them
	 * reaches receivers registered with either filter.
	 */
	public static IntentFilter CreateIntentFilterForNetCore() {
		IntentCore.OWN = "NC";
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.kill");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.var");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.start");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.start.test");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.log.save");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.log");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.cmd.upgrade");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.cmd.syscall");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.cmd.clr.reboot");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.open.service");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.alarm");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.alarm.clear");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.error");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.get.account.info");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.get.pay.info");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.pay");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.pay.ext");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.open");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.open.v3.malay");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.open.v3.singa");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.open.v3.dubai");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.service.status");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.sms");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.problem");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.problem2");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.promotion");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.catlog");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.get.account.extra");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.add.data.offline");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.add.data");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.coffee.status");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.coffee.status.ext");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.coffee.status.extstr");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.money.status");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.sleep.mode");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.coffee.reserve.status");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.coffee.reserve.status2");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.coffee.disable");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.fwcmd");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.permit");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.permit.new");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.refill");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.refill.spiral");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.get.boxid");
		// Unlike every other entry in this class, this action has no dotted prefix, so it matches
		// only a broadcast whose action is exactly setboxid.
		mIntentFilter.addAction("setboxid");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.cmd.location");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.next.payment.sync");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.reference.create");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.reference.update");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.reference.update.xcoin");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.reference.flush");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.coin.action.payout");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.coin.action.payout.v3");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.on");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.cardless");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.cardless.req");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.pause");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.back");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.kyc.taobin.facecompare");

		return mIntentFilter;
	}

	/**
	 * Lists five mdbcontrol actions and leaves IntentCore untouched, so OWN keeps its earlier
	 * value.
	 */
	public static IntentFilter CreateIntentFilterForCoinBill() {
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.forthvending.forthlib.mdbcontrol.action.coin");
		mIntentFilter.addAction("com.forthvending.forthlib.mdbcontrol.action.coin.vending");
		mIntentFilter.addAction("com.forthvending.forthlib.mdbcontrol.action.change");
		mIntentFilter.addAction("com.forthvending.forthlib.mdbcontrol.action.pay");

		mIntentFilter.addAction("com.forthvending.forthlib.mdbcontrol.action.open");

		return mIntentFilter;
	}

	/**
	 * Leaves IntentCore untouched. Besides the coffeemain device actions it lists the global
	 * engine variable action and the mux receive actions for ICE and BREW, the same names the
	 * XCoin forms build from their pattern, so pattern ICE there gives mux.recv.ICE here as well.
	 */
	public static IntentFilter CreateIntentFilterForBrewMachine() {
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.forthvending.coffeemain.devicemanager.machine");
		mIntentFilter.addAction("com.forthvending.coffeemain.devicemanager.make.drinkv1");
		mIntentFilter.addAction("com.forthvending.coffeemain.devicemanager.test");
		mIntentFilter.addAction("com.forthvending.coffeemain.devicemanager.prepare.drink");
		mIntentFilter.addAction("com.forthvending.coffeemain.devicemanager.upgrade.now");
		mIntentFilter.addAction("com.forthvending.coffeemain.devicemanager.topping.update");
		mIntentFilter.addAction("com.forthvending.coffeemain.coffee.status");

		mIntentFilter.addAction("com.forthvending.coffeemain.material.block");
		mIntentFilter.addAction("com.forthvending.coffeemain.my.boxid");

		mIntentFilter.addAction("com.xmlengineCore.var.global");
		// MUX
		mIntentFilter.addAction("com.calmeria.rd.kiosk.engine.chain.mux.recv.ICE");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.engine.chain.mux.recv.BREW");

		mIntentFilter.addAction("com.forthvending.coffeemain.devicemanager.netcore.result");
		return mIntentFilter;
	}

	/**
	 * Lists three mainxml actions, for vending access and cassette coin-in and removal, without
	 * changing OWN.
	 */
	public static IntentFilter CreateIntentFilterForNativeUI() {
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.forthvending.coffeemain.mainxml.action.vendingaccess");
		mIntentFilter.addAction("com.forthvending.coffeemain.mainxml.cassette.coin.in");
		mIntentFilter.addAction("com.forthvending.coffeemain.mainxml.cassette.removed");
		return mIntentFilter;
	}

	/**
	 * The pattern is appended to the mux send action, so "BREW" yields
	 * com.calmeria.rd.kiosk.engine.chain.mux.send.BREW. A null pattern becomes the text "null"
	 * through string concatenation. Also sets OWN to "CHAIN".
	 */
	public static IntentFilter CreateIntentFilterForChain(String pattern) {
		IntentCore.OWN = "CHAIN";
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.calmeria.rd.kiosk.engine.chain.kill2");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.engine.chain.start");
		// Only this entry depends on the argument; kill2 and start are the same for every chain
		// filter whatever the pattern.
		mIntentFilter.addAction("com.calmeria.rd.kiosk.engine.chain.mux.send." + pattern);
		return mIntentFilter;
	}

	/**
	 * Adds the same three chain actions as the one-argument form to the given filter and returns
	 * that same object, but does not set OWN. A null filter throws NullPointerException at the
	 * first addAction. Passing the filter from CreateIntentFilterForXCoin("BREW") with pattern
	 * BREW yields one filter that holds both mux.send.BREW and mux.recv.BREW.
	 */
	public static IntentFilter CreateIntentFilterForChain(IntentFilter ifilter, String pattern) {
		ifilter.addAction("com.calmeria.rd.kiosk.engine.chain.kill2");
		ifilter.addAction("com.calmeria.rd.kiosk.engine.chain.start");
		ifilter.addAction("com.calmeria.rd.kiosk.engine.chain.mux.send." + pattern);
		return ifilter;
	}

	/**
	 * Sets OWN to HWSpiral and lists eight spiral actions, from verify and sell to heartbeat and
	 * catalogupdate.
	 */
	public static IntentFilter CreateIntentFilterForHWSpiral() {
		IntentCore.OWN = "HWSpiral";
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.calmeria.rd.kiosk.hw.spiral.verify");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.hw.spiral.result");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.hw.spiral.sell");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.hw.spiral.command");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.hw.spiral.register");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.hw.spiral.heartbeat");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.hw.spiral.cmdresult");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.hw.spiral.catalogupdate");

		return mIntentFilter;
	}

	/**
	 * Sets OWN to "XCOIN". The pattern picks the receive channel, so "ICE" gives
	 * com.calmeria.rd.kiosk.engine.chain.mux.recv.ICE, an action the BrewMachine filter also lists.
	 */
	public static IntentFilter CreateIntentFilterForXCoin(String pattern) {
		IntentCore.OWN = "XCOIN";
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.calmeria.rd.kiosk.engine.vending.xcoin.kill");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.engine.vending.xcoin.start");
		// Pattern BREW gives mux.recv.BREW, the name the Chain filter uses for BREW with send
		// replaced by recv.
		mIntentFilter.addAction("com.calmeria.rd.kiosk.engine.chain.mux.recv." + pattern);

		mIntentFilter.addAction("com.calmeria.rd.kiosk.engine.vending.xcoin.int");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.engine.vending.xcoin.str");

		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.on");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.on.vending");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.standby");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.clear");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.change");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.pause");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.back");
		// This action and clr.keep.coin, like the two net reference actions below, are not added
		// by the two-argument form.
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.moneystatus");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.billctr");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.clr.keep.coin");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.pay");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.door.open");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.cassette.clear");

		// The txref1 reply also appears in the NetPeer filter and reference.update in the NetCore
		// filter, so a broadcast of either reaches receivers built from any of those filters.
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.reply.reference.txref1");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.net.reference.update");

		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.cardless");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.cardless.req");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.cardless.rep");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.cashless.coin");

		return mIntentFilter;
	}

	/**
	 * Adds to the caller's filter without setting OWN. Its list matches the one-argument form
	 * except that moneystatus, clr.keep.coin, the txref1 reply and reference.update are not added,
	 * so a merged filter gains no entries for those. A null filter throws NullPointerException at
	 * the first addAction.
	 */
	public static IntentFilter CreateIntentFilterForXCoin(IntentFilter mIntentFilter,String pattern) {
		mIntentFilter.addAction("com.calmeria.rd.kiosk.engine.vending.xcoin.kill");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.engine.vending.xcoin.start");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.engine.chain.mux.recv." + pattern);

		mIntentFilter.addAction("com.calmeria.rd.kiosk.engine.vending.xcoin.int");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.engine.vending.xcoin.str");

		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.on");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.on.vending");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.standby");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.clear");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.change");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.pause");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.back");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.billctr");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.pay");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.door.open");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.cassette.clear");

		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.cardless");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.cardless.req");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.cardless.rep");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.chain.coin.action.cashless.coin");
		return mIntentFilter;
	}

	/**
	 * Sets OWN to DEVBOX and lists only the two devbox gpio set actions, netmode and netlight.
	 */
	public static IntentFilter CreateIntentFilterForDevBox(){
		IntentCore.OWN = "DEVBOX";
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.calmeria.rd.kiosk.hw.devbox.gpio.set.netmode");
		mIntentFilter.addAction("com.calmeria.rd.kiosk.hw.devbox.gpio.set.netlight");
		return mIntentFilter;
	}
}
