/*
 * Bridges kiosk broadcasts to a native library that drives coin, bill and cashless payment
 * hardware, and reports money state back to the kiosk as broadcasts. Once onStartCommand registers
 * mReceiver, each incoming action is dispatched to a native call, to one of the Action…OnRequest
 * handlers, or to an external card terminal (EPOP, DX8000, A80) when one is online. Static fields
 * hold payment variables set by earlier broadcasts; SendPay reads them, broadcasts the payment,
 * then resets most of them. CoinChanging and CoinChanging_Next form a two-slot stash of pending
 * change that JNIXCoinInforPause2 and JNIXCoinInforBack2 rotate around the native pause and back
 * calls. ReadID and BypassCardlessID decide how a cardless session ID is turned into the product
 * number passed to native code.
 */
package com.calmeria.rd.kiosk.hw.devbox.module.vending;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.calmeria.rd.kiosk.hw.devbox.DevService;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.AppEdcA80;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.AppEdcDX8000;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.AppExtEPOP;
import com.calmeria.rd.kiosk.intent.ActionIntent;
import com.calmeria.rd.kiosk.intent.IntentCore;
import com.calmeria.rd.kiosk.intent.IntentFactory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A started, unbound service: onCreate does nothing, and its work runs when broadcasts reach
 * mReceiver after onStartCommand has registered it.
 */
public class XCoin extends Service
{
    private static final String TAG_BOOT_SERVICE = "DEVBOX";
    private static final boolean DEBUG = true;
	private static final String TAG = "XCOIN";
    
    /**
     * Set to the running service in onStartCommand and passed to IntentCore; it stays null until
     * the first start.
     */
    public static Context CTX = null;

    static 
	{
		// Runs once when the class is initialised, so the native methods are bound before
		// onStartCommand or the receiver can call any of them.
		System.loadLibrary("native-lib");

	}
	public XCoin() 
	{
    }

    /**
     * SendPay writes its cashless-override note through this native log call.
     */
    public native int JNIXCoinLog(String log);
    /**
     * onStartCommand passes this value to the filter factory, and the receiver builds its mux
     * receive action from it, so both must get the same string for mux messages to arrive.
     */
    public native String JNIXCoinName();

    public static native String JNIXCoinServiceTask();
    /**
     * These are static so the receiver can call them without an instance; the receiver discards
     * the strings they return.
     */
    public static native String JNIXCoinGetBillCtr();
    public static native String JNIXCoinGetMoneyStatus();
    public native String JNIXCoinCard();
    public native String JNIXCoinCardOn();
    public native String JNIXCoinCardOff();
    public native String JNIXCoinCardAuto();
    public native String JNIXCoinCashlessFail();
    public native String JNIXCoinCashlessCancel();
    public native String JNIXCoinCashlessVendingCancel();
	public native String JNIXCoinCashlessOff();
    public native String JNIXCoinCashlessSuccess();
    /**
     * Fed by the cashless.coin broadcast with its Type, Amount and Promo extras, each of which
     * defaults to 0.
     */
    public native int JNIXCoinCashlessData(int type, int amount, int promo);
    public native int JNIXCoinCashlessPay(int amount, int productId);
    public native int JNIXCoinCashlessPayV2(int amount, int productId, int promo);
    /**
     * Only the EPOP branch of the cardless flow calls this, always with type 5, after the terminal
     * sale has been started.
     */
    public native int JNIXCoinCashlessSetAmount(int type, int amount, int promo);
    public native int JNIXCoinCashlessReport(int amount, int productId); 


    public native String JNIXCoinBillReject();
    public native String JNIXCoinBillStack();
    public native String JNIXCoinBillStackAll();
    public native String JNIXCoinChange(int changingAmount);
    public native int JNIXCoinClear();
    /**
     * The clr.keep.coin handler treats a return of 1 from either this call or the Next variant as
     * a pending credit and reports it through SendPay.
     */
    public native int JNIXCoinClearCurrent();
    public native int JNIXCoinClearCurrentNext();
    public native String JNIXCoinCassetteClear();
    public native String JNIXCoinOn();
    public native String JNIXCoinOnVending();
    public native String JNIXCoinOnXBill();
    public native String JNIXCoinStandby();
    public native String JNIXCoinOpenStart();
    public native String JNIXCoinOpenEnd();

    /**
     * Called only through JNIXCoinInforPause2 and JNIXCoinInforBack2, which rotate the Java change
     * slots before these native calls run.
     */
    public native int JNIXCoinInforPause();
    public native int JNIXCoinInforBack();
    /**
     * Called after a new transaction reference is stored and again at the end of every SendPay
     * that gets past building its intent.
     */
    public native int JNIXCoinSaveInfo();

    public native int JNIXCoinInforCountryCode();
    public native int JNIXCoinInforSetTxRef(String txref);
    public native int JNIXCoinInforC1();
    public native int JNIXCoinInforC2();
    public native int JNIXCoinInforC5();
    public native int JNIXCoinInforC10();
    public native int JNIXCoinInforC01();
    public native int JNIXCoinInforC02();
    public native int JNIXCoinInforC05();
    public native int JNIXCoinInforB1();
    public native int JNIXCoinInforB2();
    public native int JNIXCoinInforB5();
    public native int JNIXCoinInforB10();
    public native int JNIXCoinInforB20();
    public native int JNIXCoinInforB50();
    public native int JNIXCoinInforB100();
    public native int JNIXCoinInforB500();
    public native int JNIXCoinInforB1K();
    public native int JNIXCoinInforB2K();
    public native int JNIXCoinInforB5K();
    public native int JNIXCoinInforB10K();
    public native int JNIXCoinInforB20K();
    public native int JNIXCoinInforB50K();
    public native int JNIXCoinInforB100K();
    public native int JNIXCoinInforCC1();
    public native int JNIXCoinInforCC2();
    public native int JNIXCoinInforCC5();
    public native int JNIXCoinInforCC10();
    public native int JNIXCoinInforCC01();
    public native int JNIXCoinInforCC02();
    public native int JNIXCoinInforCC05();
    public native int JNIXCoinInforCashType();
    public native int JNIXCoinInforCashless();
    public native int JNIXCoinInforCashPromo();
    /**
     * SendPay calls JNIXCoinInforBack2 when this is above 0, bringing a paused entry back to
     * current after the current one is reported.
     */
    public native int JNIXCoinInforHaveNext();

    public static native String JNIXCoinGetAllCountryCode();


    
    /**
     * Dispatches on the action string, tested in order; the first match wins and an action that
     * matches nothing is ignored. Any exception thrown by a branch is caught at the bottom, so one
     * bad intent does not stop later ones.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{
        @Override
        public void onReceive(Context context, Intent intent) 
		{
			if (DEBUG) Log.d(TAG+"/IC07",intent.toString());
            try 
			{
                // The kill and start actions are accepted but have no effect here.
                if (intent.getAction().equals("com.calmeria.rd.kiosk.engine.vending.xcoin.kill") 
				|| intent.getAction().equals("com.calmeria.rd.kiosk.engine.vending.xcoin.start")) 
				{
					
				}
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.net.reply.reference.txref1") 
                || intent.getAction().equals("com.calmeria.rd.kiosk.net.reference.update")) 
				{
                    // The reply and the update action both carry the reference in the TxRef1
                    // extra.
                    String TxRef1 = intent.getStringExtra("TxRef1");

					if (DEBUG) Log.d(TAG+"/IC07","XCoin(" + TxRef1 + ")");

					// A missing or empty reference leaves the native state alone and sends no
					// update broadcast.
					if (TxRef1 != null)
					{
						if (TxRef1.length() > 0)
						{
		                    // The reference is stored and saved before the counters are read, so
		                    // the broadcast describes the state under that reference.
		                    XCoin.this.JNIXCoinInforSetTxRef(TxRef1);
		                    XCoin.this.JNIXCoinSaveInfo();
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.calmeria.rd.kiosk.net.reference.update.xcoin");
							broadcastIntent.putExtra("TxRef1", TxRef1);
							// The snapshot carries a subset of the denominations sent by SendPay:
							// no country code, no small or large bill counts above B1000, and no
							// promo value.
							broadcastIntent.putExtra("CoinInfo_C1",XCoin.this.JNIXCoinInforC1());
							broadcastIntent.putExtra("CoinInfo_C2",XCoin.this.JNIXCoinInforC2());
							broadcastIntent.putExtra("CoinInfo_C5",XCoin.this.JNIXCoinInforC5());
							broadcastIntent.putExtra("CoinInfo_C10",XCoin.this.JNIXCoinInforC10());
							broadcastIntent.putExtra("CoinInfo_C01",XCoin.this.JNIXCoinInforC01());
							broadcastIntent.putExtra("CoinInfo_C02",XCoin.this.JNIXCoinInforC02());
							broadcastIntent.putExtra("CoinInfo_C05",XCoin.this.JNIXCoinInforC05());
							broadcastIntent.putExtra("CoinInfo_B20",XCoin.this.JNIXCoinInforB20());
							broadcastIntent.putExtra("CoinInfo_B50",XCoin.this.JNIXCoinInforB50());
							broadcastIntent.putExtra("CoinInfo_B100",XCoin.this.JNIXCoinInforB100());
							broadcastIntent.putExtra("CoinInfo_B500",XCoin.this.JNIXCoinInforB500());
							broadcastIntent.putExtra("CoinInfo_B1000",XCoin.this.JNIXCoinInforB1K());
							broadcastIntent.putExtra("CoinInfo_C_C1",XCoin.this.JNIXCoinInforCC1());
							broadcastIntent.putExtra("CoinInfo_C_C2",XCoin.this.JNIXCoinInforCC2());
							broadcastIntent.putExtra("CoinInfo_C_C5",XCoin.this.JNIXCoinInforCC5());
							broadcastIntent.putExtra("CoinInfo_C_C10",XCoin.this.JNIXCoinInforCC10());
							broadcastIntent.putExtra("CoinInfo_C_C01",XCoin.this.JNIXCoinInforCC01());
							broadcastIntent.putExtra("CoinInfo_C_C02",XCoin.this.JNIXCoinInforCC02());
							broadcastIntent.putExtra("CoinInfo_C_C05",XCoin.this.JNIXCoinInforCC05());
							broadcastIntent.putExtra("CoinInfo_Cashtype",XCoin.this.JNIXCoinInforCashType());
							broadcastIntent.putExtra("CoinInfo_Cashless",XCoin.this.JNIXCoinInforCashless());

							// Unlike SendPay, this reports CoinChanging without resetting it.
							broadcastIntent.putExtra("CoinChanging",CoinChanging);
							IntentCore.getCTX().sendBroadcast(broadcastIntent);
						}
					}
                }
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.chain.coin.action.cashless.coin")) 
				{
					String refId = intent.getStringExtra("RefId");
    				int type = intent.getIntExtra("Type", 0);
    				int amount = intent.getIntExtra("Amount", 0);
    				int promo = intent.getIntExtra("Promo", 0);
					if (DEBUG) Log.d(TAG+"/IC07","XCoin.UsbCashless(" + refId + "," + type + "," + amount + "," + promo);

                    // RefId is only logged; native code receives just type, amount and promo.
                    XCoin.this.JNIXCoinCashlessData(type, amount, promo);

				}
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.chain.coin.action.clr.keep.coin")) 
				{
                    if (DEBUG) Log.d(TAG+"/IC07","XCoin.ClrKeepCoin()");

                    // A return of 1 leads to a zero-amount "credit" payment with a fixed account
                    // ID and empty references. That SendPay call also resets CoinChanging and the
                    // string payment variables.
                    int flagKeep = XCoin.this.JNIXCoinClearCurrent();
                    if (flagKeep == 1)
                    {
                        if (DEBUG) Log.d(TAG+"/IC07","XCoin.ClrKeepCoin() <> GOT CURRENT with NoTxREF");
                        SendPay("credit","0889999999","","","",0,0,"");
                    }
                    // The next slot is checked on its own, so one broadcast can produce two credit
                    // payments.
                    flagKeep = XCoin.this.JNIXCoinClearCurrentNext();
                    if (flagKeep == 1)
                    {
                        if (DEBUG) Log.d(TAG+"/IC07","XCoin.ClrKeepCoin() <> GOT CURRENT NEXT with NoTxREF");
                        SendPay("credit","0889999999","","","",0,0,"");
                    }

				}
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.chain.coin.action.moneystatus")) 
				{
                    if (DEBUG) Log.d(TAG+"/IC07","Call GetMoneyStatus()\r\n");
                    // The returned status string is discarded here.
                    XCoin.JNIXCoinGetMoneyStatus();

				}
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.chain.coin.action.billctr")) 
				{
                    if (DEBUG) Log.d(TAG+"/IC07","Call GetBillCtr()\r\n");
                    XCoin.JNIXCoinGetBillCtr();

				}
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.chain.coin.action.on")) 
				{
					// Act carries the mode as its first argument name and Var carries the values;
					// both are passed unchecked to the handler.
					ActionIntent Act = (ActionIntent) intent.getSerializableExtra("Act");
			        String[] Var = intent.getStringArrayExtra("Var");
				    XCoin.this.ActionCoinOnRequest(Act, Var);

                }
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.chain.coin.action.on.vending")) 
				{
					ActionIntent Act = (ActionIntent) intent.getSerializableExtra("Act");
			        String[] Var = intent.getStringArrayExtra("Var");
				    XCoin.this.ActionCoinVendingOnRequest(Act, Var);

            	}
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.chain.coin.action.standby")) 
				{
                   XCoin.this.JNIXCoinStandby();
        		}
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.chain.coin.action.clear")) 
				{
		            XCoin.this.JNIXCoinClear();
                }
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.chain.coin.action.door.open")) 
                {
                    String DoorOpen = intent.getStringExtra("Mode");
                    // Matching is exact and case-sensitive; any Mode other than START or END does
                    // nothing.
                    if (DoorOpen.equals("START")) XCoin.this.JNIXCoinOpenStart();
                    else if (DoorOpen.equals("END")) XCoin.this.JNIXCoinOpenEnd();
                }
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.chain.coin.action.cassette.clear")) 
                {
                    XCoin.this.JNIXCoinCassetteClear();
                }
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.engine.vending.xcoin.int")) 
				{
					String key = intent.getStringExtra("Key");
					// Only the key PayAmount is acted on; other keys are logged and dropped.
					int value = intent.getIntExtra("Value",0);

					if (DEBUG) Log.d(TAG+"/IC07","NetCore.SetVarXCoinInt(" + key + "=" + value + ")\r\n");

				   	if (key.equals("PayAmount")) PayAmount = value;
            	}
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.engine.vending.xcoin.str")) 
				{
					String key = intent.getStringExtra("Key");
					String value = intent.getStringExtra("Value");

					
					// An empty value is skipped, so the previous setting stays in place.
					if (value.length() > 0) 
					{
						try
						{
							if (DEBUG) Log.d(TAG+"/IC07","NetCore.SetVarXCoinStr(" + key + "=\"" + value + "\")\r\n");
						
							// VendingCampaign and VendingDiscount must be decimal integers; a
							// parse failure lands in the catch below and the old value is kept.
							if (key.equals("VendingCampaign")) VendingCampaign = Integer.parseInt(value);
							else if (key.equals("VendingDiscount")) VendingDiscount = Integer.parseInt(value);
							else if (key.equals("PayO2")) PayO2 = value;
							else if (key.equals("CreditReference")) CreditReference = value;
							else if (key.equals("PayReference")) PayReference = value;
							else if (key.equals("PayType")) PayType = value;
							else if (key.equals("VendingOrderID")) VendingOrderId = value;
						}
						catch (Exception e)
						{
							// Only a LogSave entry records the rejected pair.
							IntentCore.LogSave("XCOIN: SetVar Error \"" + key + "\"=" + value);
						}
					}
        		}
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.chain.coin.action.change")) 
				{
					ActionIntent Act = (ActionIntent) intent.getSerializableExtra("Act");
			        String[] Var = intent.getStringArrayExtra("Var");
				   	XCoin.this.ActionChangeOnRequest(Act, Var);

				}
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.chain.coin.action.pause")) 
				{
                    // The change slots are rotated before the native pause, then the kiosk's
                    // CoinAmount is cleared to 0.
                    int ok = XCoin.this.JNIXCoinInforPause2();
                    IntentCore.SendVarInt("CoinAmount", 0);
 	                if (DEBUG) Log.d(TAG+"/IC07","Call Pause2 Stk=" + ok +"(" +  CoinChanging + "/" + CoinChanging_Next + ") & ClrCoinAmount\r\n");
                }
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.chain.coin.action.back")) 
				{
                    // Restores the paused change slot before the native back call; CoinAmount is
                    // left untouched here.
                    int ok = XCoin.this.JNIXCoinInforBack2();
	                if (DEBUG) Log.d(TAG+"/IC07","Call Back2 Stk=" + ok +"(" + CoinChanging + "/" + CoinChanging_Next + ")\r\n");

    			}	
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.chain.coin.action.pay")) 
				{
					ActionIntent Act = (ActionIntent) intent.getSerializableExtra("Act");
				    String[] Var = intent.getStringArrayExtra("Var");
	        		XCoin.this.ActionPayOnRequest(Act, Var);

				}
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.chain.coin.cardless.rep")) 
				{
					// The double amount is truncated, not rounded: 45.9 becomes 45.
					double serviceAmount = intent.getDoubleExtra("ServiceAmount",0.0);
					String sessionID = intent.getStringExtra("SessionID");
					int payAmount = (int) serviceAmount;
                    int sId=0;

                    try
                    {
                        // The session ID must split into exactly two parts on "/" for a product
                        // number to be found; otherwise sId stays 0.
                        String sID[] = sessionID.split("/");
                        if(sID.length == 2)
                        {
                            // With bypass on, the second part is used as the number directly
                            // ("S/123" gives 123). Otherwise it is looked up in productCode, which
                            // ReadID fills from a file.
                            if(bypassCardlessID)
                                sId = Integer.parseInt(sID[1]);                          
                            else
                                sId=XCoin.productCode.get(sID[1]);   
                        } 
                    }
                    catch(NullPointerException ex)
                    {
                        // Reached when SessionID is absent or the lookup finds no key, since
                        // unboxing the null Integer throws. sId stays 0 and the report still goes
                        // out. A non-numeric part in bypass mode throws NumberFormatException
                        // instead, which goes to the outer catch and skips the report.
                        ex.printStackTrace();
                    } 

					// Reports the truncated amount together with the resolved product number,
					// which is 0 if none was resolved.
					XCoin.this.JNIXCoinCashlessReport(payAmount,sId);


				}
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.chain.coin.cardless")) 
				{
					double serviceAmount = intent.getDoubleExtra("ServiceAmount",0.0);
					String sessionID = intent.getStringExtra("SessionID");
					double promotionAmount = intent.getDoubleExtra("PromoAmount", 0.0);
					int sId=0;
					// Both values are truncated to int: 99.99 and 10.5 become 99 and 10.
					int payAmount = (int) serviceAmount;
					int promo = (int) promotionAmount;

					
					try
					{
						String sID[] = sessionID.split("/");

                        Log.d(TAG, " >> " +  Arrays.toString(sID));

						// The same two-part rule and lookup as in the rep branch; sId is used only
						// by the native fallback below.
						if(sID.length == 2)
						{
							if(bypassCardlessID)
								sId = Integer.parseInt(sID[1]);                          
							else
								sId=XCoin.productCode.get(sID[1]);   
						} 
					}
					catch(NullPointerException ex)
					{
						ex.printStackTrace();
					} 

                    Log.d(TAG, ">> Serial ? " + AppExtEPOP.getInstance().isOnline() + " || " + AppEdcDX8000.getInstance().isOnline());

                    // The first online terminal wins, in the order EPOP, DX8000, A80. Native
                    // cashless payment runs only when none of them is online.
                    if(AppExtEPOP.getInstance().isOnline()){
                        Log.d("EVENTPOP", "payAmount: "+ payAmount);
                        AppExtEPOP.getInstance().Sale(payAmount, promo);
                        // After starting the EPOP sale, native code is also given the amount with
                        // type 5; the DX8000 and A80 paths skip this step.
                        XCoin.this.JNIXCoinCashlessSetAmount(5,payAmount, promo);
                    } else if(AppEdcDX8000.getInstance().isOnline()){
                      Log.d("AppEdcDX8000", "payAmount: "+ payAmount);
                      AppEdcDX8000.getInstance().Sale(payAmount, promo);
                    } else if(AppEdcA80.getInstance().isOnline()){
                      Log.d("AppEdcA80", "payAmount: "+ payAmount);
                      AppEdcA80.getInstance().Sale(DevService.usbService, payAmount, promo);
                    }
                    else {
						// The choice tests the double, not the truncated int, so PromoAmount 0.5
						// still takes the V2 call, with promo 0.
						if(promotionAmount == 0.0)
							XCoin.this.JNIXCoinCashlessPay(payAmount,sId);
						else
							XCoin.this.JNIXCoinCashlessPayV2(payAmount,sId,promo);
					}

				}
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.chain.coin.cardless.req")) 
				{
					String req = intent.getStringExtra("Req");
					String trackNumber = intent.getStringExtra("TrackingNo");

                    // Req is compared without regard to case; an unknown Req does nothing.
                    if(req.compareToIgnoreCase("SUCCESS")==0){
					    XCoin.this.JNIXCoinCashlessSuccess();
                    }
                    else if(req.compareToIgnoreCase("CANCEL")==0){ 
                        // Only the A80 terminal gets its own cancel; in every other case the
                        // native cashless cancel runs.
                        if(AppEdcA80.getInstance().isOnline()){
                          AppEdcA80.getInstance().Cancel(DevService.usbService);
                        }  else 
                        XCoin.this.JNIXCoinCashlessCancel();
                    }
					else if(req.compareToIgnoreCase("VENDINGCANCEL")==0){
						XCoin.this.JNIXCoinCashlessVendingCancel();
					}
					else if(req.compareToIgnoreCase("FAIL")==0){
                        DevService.serialApp appSerialEpop = DevService.mapApp.get("EPOP");
                        // The EPOP refund needs both a registered "EPOP" serial app in
                        // DevService.mapApp and the terminal online. If either is missing, the
                        // check falls through to the next terminal.
                        if(appSerialEpop != null && AppExtEPOP.getInstance().isOnline()){
                            AppExtEPOP.getInstance().RefundVoid();
                        } else if(AppEdcDX8000.getInstance().isOnline()){
                            AppEdcDX8000.getInstance().Void(trackNumber);
                        } else if(AppEdcA80.getInstance().isOnline()){
                          AppEdcA80.getInstance().Void(DevService.usbService, trackNumber);
                        } else {
                            // The native fail runs only when no external terminal is online.
                            XCoin.this.JNIXCoinCashlessFail();
                        }
					}
					else if(req.compareToIgnoreCase("OFF")==0){
						XCoin.this.JNIXCoinCashlessOff();
					}
                }
                else if (intent.getAction().equals("com.calmeria.rd.kiosk.engine.chain.mux.recv." + JNIXCoinName())) 
				{
					// The raw message bytes and their Id go to native code unchanged.
					String id = intent.getStringExtra("Id");
		    		byte[] b = intent.getByteArrayExtra("DlpMsg");

                    XCoin.this.JNIXCoinRecvDlpCmd(id,b);

                }
            } 
            catch (Exception e)
            {
                // Logs the error and returns; a partly handled action is not retried.
                Log.e(TAG, "BroadcastReceiver()", e);
            }
        }
    };

	/**
	 * The mode is read from the first argument name in act, not from var. The var array only has
	 * to be non-empty for anything to happen.
	 */
	public void ActionCoinOnRequest(ActionIntent act, String[] var)
	{
		if (var.length > 0)
		{
			if (act.ArgvVarNameList[0].compareToIgnoreCase("ON") == 0)
			{
				// ON clears the pending change and the kiosk's CoinAmount before enabling the
				// acceptor, so no earlier amount carries into the new session.
				CoinChanging = 0;
				IntentCore.SendVarInt("CoinAmount", 0);
		        JNIXCoinOn();
			}
			else if (act.ArgvVarNameList[0].compareToIgnoreCase("OFF") == 0)
			{
			    // OFF and STANDBY both put the device into native standby.
			    JNIXCoinStandby();
			}
			else if (act.ArgvVarNameList[0].compareToIgnoreCase("STANDBY") == 0)
			{
			    JNIXCoinStandby();
			}
			else if (act.ArgvVarNameList[0].compareToIgnoreCase("CARD") == 0)
			{
				CoinChanging = 0;
		        // CARD clears pending change. If any external terminal is online, it only
		        // publishes VendingCashless=READY and raises EventCashlessCard; native card mode
		        // starts only when none is online.
		        if(AppEdcDX8000.getInstance().isOnline()){
                    IntentCore.SendVarStr("VendingCashless", "READY");
                    IntentCore.SendEventEvaluate("EventCashlessCard");
                } 
                else
                if(AppEdcA80.getInstance().isOnline()){
                    IntentCore.SendVarStr("VendingCashless", "READY");
                    IntentCore.SendEventEvaluate("EventCashlessCard");
                } 
                else
                if(AppExtEPOP.getInstance().isOnline()){
                    IntentCore.SendVarStr("VendingCashless", "READY");
                    IntentCore.SendEventEvaluate("EventCashlessCard");
                } 
                else
    				JNIXCoinCard();	
			}
			else if (act.ArgvVarNameList[0].compareToIgnoreCase("CARDON") == 0)
			{
			    JNIXCoinCardOn();
			}
			else if (act.ArgvVarNameList[0].compareToIgnoreCase("CARDOFF") == 0)
			{
			    JNIXCoinCardOff();
			}
			else if (act.ArgvVarNameList[0].compareToIgnoreCase("CARDAUTO") == 0)
			{
			    JNIXCoinCardAuto();
			}
		}
	}

	/**
	 * Same gating as ActionCoinOnRequest: the mode is the first argument name in act, and var must
	 * be non-empty.
	 */
	public void ActionCoinVendingOnRequest(ActionIntent act, String[] var)
	{
		if (var.length > 0)
		{
			if (act.ArgvVarNameList[0].compareToIgnoreCase("ON") == 0)
			{
				CoinChanging = 0;
				IntentCore.SendVarInt("CoinAmount", 0);
		        JNIXCoinOnVending();
			}
			else if (act.ArgvVarNameList[0].compareToIgnoreCase("XBILL") == 0)
			{
				// XBILL clears CoinAmount but, unlike ON, keeps CoinChanging.
				IntentCore.SendVarInt("CoinAmount", 0);
                JNIXCoinOnXBill();
			}
			else if (act.ArgvVarNameList[0].compareToIgnoreCase("CLEAR") == 0)
			{
				// CLEAR resets only the Java-side change and CoinAmount; nothing is sent to the
				// device.
				CoinChanging = 0;
				IntentCore.SendVarInt("CoinAmount", 0);
			}
			else if (act.ArgvVarNameList[0].compareToIgnoreCase("BILLSTACK") == 0)
			{
			    JNIXCoinBillStack();
			}
			else if (act.ArgvVarNameList[0].compareToIgnoreCase("BILLSTACKALL") == 0)
			{
				JNIXCoinBillStackAll();
			}
			else if (act.ArgvVarNameList[0].compareToIgnoreCase("BILLREJECT") == 0)
			{
			    JNIXCoinBillReject();
			}
			else if (act.ArgvVarNameList[0].compareToIgnoreCase("OFF") == 0)
			{
			    JNIXCoinStandby();
			}
			else if (act.ArgvVarNameList[0].compareToIgnoreCase("STANDBY") == 0)
			{
			    JNIXCoinStandby();
			}
		}
	}


	/**
	 * var[0] must be a decimal integer of the change to pay out: "25" works, while "2.5" or a
	 * missing entry goes to the catch.
	 */
	public void ActionChangeOnRequest(ActionIntent act, String[] var)
	{
		try
		{
			int changingAmount = Integer.parseInt(var[0]);
			JNIXCoinChange(changingAmount);
	       	// The amount is recorded only after the native call returns without throwing, so the
	       	// next SendPay reports it as CoinChanging.
	       	CoinChanging = changingAmount;
		}
		catch (Exception e)
		{
			if (DEBUG) Log.d(TAG,e.toString());
			// The failure is written to the kiosk log with the action's first argument name and
			// raw value.
			IntentCore.LogSave("XCOIN: Action Change Error \"" + act.ArgvVarNameList[0] + "\"=" + var[0]);
    	}
	}

	/**
	 * Expects positional values in var: 0 to 4 are service type, account, target, option and
	 * session IDs; 5 is the amount (double); 6 is the change (int); 7 is the option text.
	 */
	public void ActionPayOnRequest(ActionIntent act, String[] var)
	{
        boolean parseFlag = true;
		// Logs every name/value pair; act's name list must be at least as long as var.
		for (int x = 0;x < var.length;x++)
   		{
   			Log.v("XML-DBG","Var " + act.ArgvVarNameList[x] + " = " + var[x]);
   		}
		// CoinAmount and CoinCounter are cleared before parsing, even when the payment is later
		// skipped.
		IntentCore.SendVarInt("CoinAmount", 0);
		IntentCore.SendVarInt("CoinCounter", 0);
        double serviceAmount = 0;
        int serviceChange = 0;
        try
        {
            // "120.50" parses to 120.5; a bad value is logged and marks the request unsendable.
            serviceAmount = Double.parseDouble(var[5]);
        }
        catch (Exception e)
        {
            IntentCore.LogSave("XCOIN: Action Pay Error \"" + act.ArgvVarNameList[5] + "\"=" + var[5]);
            parseFlag = false;
        }
        try
        {
            serviceChange = Integer.parseInt(var[6]);
        }
        catch (Exception e)
        {
            IntentCore.LogSave("XCOIN: Action Pay Error \"" + act.ArgvVarNameList[6] + "\"=" + var[6]);
            parseFlag = false;
        }

        // SendPay runs only if both the amount and the change parsed.
        if(parseFlag)
        {
            SendPay(var[0],var[1],var[2],var[3],var[4],serviceAmount,serviceChange,var[7]);
        }

    }

    /**
     * These static payment variables are set by the xcoin.str broadcast and copied into every
     * SendPay. SendPay does not reset these two or PayAmount.
     */
    private static int VendingDiscount = 0;
    private static int VendingCampaign = 0;

    /**
     * SendPay resets these strings to "" after each broadcast, so each value applies to one
     * payment.
     */
    private static String PayO2 = "";
    private static String CreditReference = "";
    private static String PayReference = "";
    private static String PayType = "";
    private static String VendingOrderId = "";
    private static int   PayAmount = 0;

    /**
     * Pending change for the current entry and for the paused one. Pause2 and Back2 rotate them,
     * and SendPay reports and clears the current one.
     */
    private static int CoinChanging = 0;
    private static int CoinChanging_Next = 0;

    /**
     * Moves current change into the paused slot and clears current, e.g. 30/0 becomes 0/30. If the
     * paused slot was already filled (20), the two are swapped: 30/20 becomes 20/30, so no value
     * is lost.
     */
    public int JNIXCoinInforPause2()
	{
        int swapChanging = 0;

        if (CoinChanging_Next > 0)
        {
            if (DEBUG) Log.v(TAG,"Call Pause2 with MISS-SEQ, Use swap process! " + swapChanging+"/"+CoinChanging+"/"+CoinChanging_Next);
            swapChanging = CoinChanging_Next;
        }

        CoinChanging_Next = CoinChanging;
        CoinChanging = 0;

        if (swapChanging > 0)
        {
            CoinChanging = swapChanging;
        }

        // Reads the cashless value only to log it; the result does not depend on it.
        if (XCoin.this.JNIXCoinInforCashless() > 0)
        {
            if (DEBUG) Log.d(TAG,"GOT Cashless @Current = " + XCoin.this.JNIXCoinInforCashless());
        }

		// Returns whatever the native pause returns; the receiver only logs it.
		return XCoin.this.JNIXCoinInforPause();
   	}

    /**
     * The reverse of Pause2: paused change becomes current, e.g. 0/30 becomes 30/0. If current
     * already held a value (10), it is pushed into the paused slot: 10/30 becomes 30/10.
     */
    public int JNIXCoinInforBack2()
	{
        int swapChanging = 0;

        if (CoinChanging > 0)
        {
            if (DEBUG) Log.v(TAG,"Call Back2 with MISS-SEQ, Use swap process! " + swapChanging+"/"+CoinChanging+"/"+CoinChanging_Next);
            swapChanging = CoinChanging;
        }

        CoinChanging = CoinChanging_Next;
        CoinChanging_Next = 0;

        if (swapChanging > 0)
        {
            CoinChanging_Next = swapChanging;
        }

        if (XCoin.this.JNIXCoinInforCashless() > 0)
        {
            if (DEBUG) Log.d(TAG,"GOT Cashless @Current = " + XCoin.this.JNIXCoinInforCashless());
        }

		return XCoin.this.JNIXCoinInforBack();
   	}

	/**
	 * Builds and broadcasts the payment record, then resets per-payment state, clears the device's
	 * money if coin data was attached, and resumes a paused entry if one exists. Any exception is
	 * only logged, which can leave later steps undone.
	 */
	public void SendPay(String service_type,String account_id,String target_id,String option_id,String session_id,double service_amount,int service_change,String option)
	{
		int sentMoney = 0;

		try
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.calmeria.rd.kiosk.net.pay");

			// With PayType null or "multi", no coin data is attached, sentMoney stays 0 and the
			// device money is not cleared. After a send PayType is "", so the next call attaches
			// counts.
			if (PayType != null)
			{
				if (PayType.equals("multi")) 
				{

				}
				else
				{

					broadcastIntent.putExtra("CoinInfo_CountryCode",XCoin.this.JNIXCoinInforCountryCode());
					broadcastIntent.putExtra("CoinInfo_C1",XCoin.this.JNIXCoinInforC1());
					broadcastIntent.putExtra("CoinInfo_C2",XCoin.this.JNIXCoinInforC2());
					broadcastIntent.putExtra("CoinInfo_C5",XCoin.this.JNIXCoinInforC5());
					broadcastIntent.putExtra("CoinInfo_C10",XCoin.this.JNIXCoinInforC10());
					broadcastIntent.putExtra("CoinInfo_C01",XCoin.this.JNIXCoinInforC01());
					broadcastIntent.putExtra("CoinInfo_C02",XCoin.this.JNIXCoinInforC02());
					broadcastIntent.putExtra("CoinInfo_C05",XCoin.this.JNIXCoinInforC05());
					broadcastIntent.putExtra("CoinInfo_B1",XCoin.this.JNIXCoinInforB1());
					broadcastIntent.putExtra("CoinInfo_B2",XCoin.this.JNIXCoinInforB2());
					broadcastIntent.putExtra("CoinInfo_B5",XCoin.this.JNIXCoinInforB5());
					broadcastIntent.putExtra("CoinInfo_B10",XCoin.this.JNIXCoinInforB10());
					broadcastIntent.putExtra("CoinInfo_B20",XCoin.this.JNIXCoinInforB20());
					broadcastIntent.putExtra("CoinInfo_B50",XCoin.this.JNIXCoinInforB50());
					broadcastIntent.putExtra("CoinInfo_B100",XCoin.this.JNIXCoinInforB100());
					broadcastIntent.putExtra("CoinInfo_B500",XCoin.this.JNIXCoinInforB500());
					broadcastIntent.putExtra("CoinInfo_B1000",XCoin.this.JNIXCoinInforB1K());
					broadcastIntent.putExtra("CoinInfo_B2K",XCoin.this.JNIXCoinInforB2K());
					broadcastIntent.putExtra("CoinInfo_B5K",XCoin.this.JNIXCoinInforB5K());
					broadcastIntent.putExtra("CoinInfo_B10K",XCoin.this.JNIXCoinInforB10K());
					broadcastIntent.putExtra("CoinInfo_B20K",XCoin.this.JNIXCoinInforB20K());
					broadcastIntent.putExtra("CoinInfo_B50K",XCoin.this.JNIXCoinInforB50K());
					broadcastIntent.putExtra("CoinInfo_B100K",XCoin.this.JNIXCoinInforB100K());

					broadcastIntent.putExtra("CoinInfo_C_C1",XCoin.this.JNIXCoinInforCC1());
					broadcastIntent.putExtra("CoinInfo_C_C2",XCoin.this.JNIXCoinInforCC2());
					broadcastIntent.putExtra("CoinInfo_C_C5",XCoin.this.JNIXCoinInforCC5());
					broadcastIntent.putExtra("CoinInfo_C_C10",XCoin.this.JNIXCoinInforCC10());
					broadcastIntent.putExtra("CoinInfo_C_C01",XCoin.this.JNIXCoinInforCC01());
					broadcastIntent.putExtra("CoinInfo_C_C02",XCoin.this.JNIXCoinInforCC02());
					broadcastIntent.putExtra("CoinInfo_C_C05",XCoin.this.JNIXCoinInforCC05());


                    int tmpCashtype = XCoin.this.JNIXCoinInforCashType();

					broadcastIntent.putExtra("CoinInfo_Cashtype",tmpCashtype);
                    
                    int tmpCashless = XCoin.this.JNIXCoinInforCashless();

                    // Only when the cash type is 3 and the country code is 5208 is the reported
                    // cashless value checked against the requested amount. A mismatch sends the
                    // requested amount instead, e.g. 95 read and 100.0 requested sends 100.
                    if (tmpCashtype == 3)
                    {
                        if (XCoin.this.JNIXCoinInforCountryCode() == 5208)
                        {
                            if (tmpCashless != (int)service_amount)
                            {
                                 JNIXCoinLog("XCOIN: CASHLESS HOTFIX " + tmpCashtype + " ? (" + tmpCashless +") != (" +(int)service_amount + ")");
                                broadcastIntent.putExtra("CoinInfo_Cashless",(int)service_amount);

                            }
                            else
                            {
                                 broadcastIntent.putExtra("CoinInfo_Cashless",tmpCashless);
                            }
                        }
                        else
                        {
                             broadcastIntent.putExtra("CoinInfo_Cashless",tmpCashless);
                        }
                    }
                    else
                    {
                         broadcastIntent.putExtra("CoinInfo_Cashless",tmpCashless);
                    }

					broadcastIntent.putExtra("CoinInfo_Cashpromo",XCoin.this.JNIXCoinInforCashPromo());

					// Marks that coin counts went out, so the device money is cleared after the
					// broadcast.
					sentMoney = 1;

					if (DEBUG) Log.d(TAG+"/IC07","Flag SENT <= NetCore.SendPay(PayType=\"" + PayType + "\") "  + XCoin.this.JNIXCoinInforCC01() + "," + XCoin.this.JNIXCoinInforCC02() + "," + XCoin.this.JNIXCoinInforCC05() + "," + XCoin.this.JNIXCoinInforCC1() + "," + XCoin.this.JNIXCoinInforCC2() + "," + XCoin.this.JNIXCoinInforCC5() + "," + XCoin.this.JNIXCoinInforCC10() + "\r\n");
				}
			}

			// These fields are sent whether or not coin data was attached.
			broadcastIntent.putExtra("ServiceType", service_type);
			broadcastIntent.putExtra("AccountID", account_id);
			broadcastIntent.putExtra("TargetID", target_id);
			broadcastIntent.putExtra("OptionID", option_id);
			broadcastIntent.putExtra("SessionID", session_id);
			broadcastIntent.putExtra("ServiceAmount", service_amount);
			broadcastIntent.putExtra("ServiceChange", service_change);
			broadcastIntent.putExtra("Option", option);
			broadcastIntent.putExtra("Option2", PayO2);
			broadcastIntent.putExtra("CreditReference", CreditReference);
			broadcastIntent.putExtra("PayReference", PayReference);
			broadcastIntent.putExtra("PayType", PayType);
			broadcastIntent.putExtra("VendingOrderID", VendingOrderId);
			broadcastIntent.putExtra("VendingDiscount", VendingDiscount);
			broadcastIntent.putExtra("VendingCampaign", VendingCampaign);
			
			// The current change is sent once and then zeroed, so a later SendPay does not report
			// it again.
			broadcastIntent.putExtra("CoinChanging", CoinChanging);
			CoinChanging = 0;

			IntentCore.getCTX().sendBroadcast(broadcastIntent);

			// Reset after the broadcast so the next payment starts without the previous
			// references; PayAmount, VendingDiscount and VendingCampaign are kept.
			PayO2 = "";
			CreditReference = "";
			PayReference = "";
			PayType = "";
			VendingOrderId = "";

			if (sentMoney == 1) JNIXCoinClear();
			
			// A waiting entry is brought back to current once this one is reported, restoring its
			// pending change from the paused slot.
			if (XCoin.this.JNIXCoinInforHaveNext() > 0)
			{
			    if (DEBUG) Log.d(TAG+"/IC07","HAVE NEXT <= NetCore.SendPay(NextSum=\"" + XCoin.this.JNIXCoinInforHaveNext() + "\")\r\n");
			    XCoin.this.JNIXCoinInforBack2();
			}
			// Saves native state last, after the clear and any resume.
			JNIXCoinSaveInfo();
		}
        catch (Exception ex)
        {	 
           // Any failure is only logged; the state resets after the failing step do not run.
           Log.v("XML-DBG","ERROR: " + ex.toString());
        }
	}

	/**
	 * Binding is not supported; the service is used only through start and broadcasts.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		
	}
	
	private IntentFilter mIntentFilter = null;

    /**
     * Maps a product code string to the number sent to native cashless calls; ReadID fills it, and
     * it is shared across instances.
     */
    static HashMap<String, Integer> productCode = new HashMap<>();
    /**
     * Once set by BypassCardlessID it stays true for the process, and session IDs are then parsed
     * as numbers instead of looked up.
     */
    static boolean bypassCardlessID = false;

    /**
     * Reads a tab-separated file line by line. The first column is the trimmed key and the third
     * column is parsed as the value, e.g. "P01\tCola\t17" maps P01 to 17. Rows whose first column
     * is "ProductCode" or "Export ID" are skipped as headers.
     */
    public static void ReadID(String filePath) {
        try
        {
            BufferedReader buf = new BufferedReader(new FileReader(filePath));
            for (String lineJustFetched = null; (lineJustFetched = buf.readLine()) != null;) {
                String[] wordsArray = lineJustFetched.split("\t");

                if (("ProductCode".equals(wordsArray[0])) || ("Export ID".equals(wordsArray[0])))
                    continue;
                // Duplicate keys keep the last value. A row with fewer than three columns or a
                // non-numeric third column throws, and the catch ends the read for the remaining
                // lines.
                productCode.put(wordsArray[0].trim(), Integer.parseInt(wordsArray[2].trim()));
            }
            Log.d(TAG, " ProductCode GOT size(ReadID)=" + productCode.size());
            buf.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Switches cardless handling to take the number straight from the session ID.
     */
    public static void BypassCardlessID() {
        bypassCardlessID = true;
        Log.d(TAG, " BypassCardless GOT bool=" + bypassCardlessID);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (DEBUG) Log.d(TAG_BOOT_SERVICE,"XCoin.onStartCommand() with STICKY=" + DevService.ENABLE_STICKY);

		// The filter comes from the instance name returned by native code, matching the mux action
		// the receiver checks.
		mIntentFilter = IntentFactory.CreateIntentFilterForXCoin(JNIXCoinName());

        // Only senders holding the kiosk permission can reach the receiver.
        registerReceiver(mReceiver, mIntentFilter, IntentCore.mKioskPermission, null);	

        // CTX is published only after the receiver is registered; IntentCore uses it for its own
        // broadcasts.
        CTX = this;
        IntentCore.setCTX(CTX);
        // Whether Android restarts the service after it is killed depends on the DevService flag,
        // where 1 means sticky.
        return DevService.ENABLE_STICKY == 1 ? START_STICKY : START_NOT_STICKY;
	}





	@Override
	public void onDestroy()
	{
        if (DEBUG) Log.d(TAG_BOOT_SERVICE,"XCoin.onDestroy() ...");
        // Unregistering stops all broadcast handling for this instance.
        unregisterReceiver(mReceiver);
	}

	

	/**
	 * Handles a mux message received through the broadcast matching this instance's name.
	 */
	public native int JNIXCoinRecvDlpCmd(String msgId,byte[] b);

}
