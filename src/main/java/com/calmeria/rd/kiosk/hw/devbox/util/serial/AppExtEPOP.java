/*
 * Drives a newline-terminated, comma-separated text protocol over a serial link through one shared
 * instance. onSerialConnect starts a one-thread scheduler and sends ACTIVATE. Each reply line goes
 * through getActionFromString into OnStatge, which advances INIT to ACTIVATED to VERSIONSTATE to
 * READY by sending VERSION and then STATUS. From READY, Sale and RefundVoid send CHARGE or REFUND
 * and enter ONPROCESS, and the reply's outcome is reported through IntentCore. A once-per-second
 * countdown reports an error when a line stays unfinished for five ticks.
 */
package com.calmeria.rd.kiosk.hw.devbox.util.serial;

import android.util.Log;
import android.util.Pair;

import com.calmeria.rd.kiosk.intent.IntentCore;

import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AppExtEPOP implements AppSerialListener {
    /**
     * Holds the characters of the line being received; it is emptied after each newline and when
     * the countdown expires.
     */
    private StringBuilder receivedString = new StringBuilder();
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledFuture;

    /**
     * Set back to INIT by onSerialConnect and onSerialIoError; isOnline reports true only in
     * READY.
     */
    private stateMachine currentState = stateMachine.INIT;
    /**
     * Set by Sale; only amountEventPOP is put into the CHARGE command, while the promo amount is
     * only stored.
     */
    public int amountEventPOP = 0;
    public int promoAmountEventPOP = 0;
    private static AppExtEPOP instance;
    public enum stateMachine {
        INIT,
        ACTIVATED,
        VERSIONSTATE,
        READY,
        ONPROCESS,
        NOTREADY

    }
    public enum actionEvent {
        ACTIVATE_SUCCESS_ACT,
        ACTIVATE_FAIL_ACT,
        VERSIONCHECK_SUCCESS_ACT,
        VERSIONCHECK_FAIL_ACT,
        STATUSCHECK_SUCCESS_ACT,
        STATUSCHECK_FAIL_ACT,
        SALE_ACT,
        SALE_SUCCESS_ACT,
        SALE_FAIL_ACT,
        REFUNDVOID_ACT,
        REFUNDVOID_SUCCESS_ACT,
        REFUNDVOID_FAIL_ACT
    }

    private static String Tag = "EventPopObj-DEVBOX";
    /**
     * Filled from the third field of a successful CHARGE reply and sent as the last field of
     * REFUND, so a refund targets the most recent successful charge.
     */
    public static String UUIDEVENTPOP = "";

    private AppExtEPOP() {
    }
    /**
     * Lazy singleton behind a private constructor; synchronized so concurrent first calls still
     * create one instance.
     */
    public static synchronized AppExtEPOP getInstance() {
        if (instance == null) {
            instance = new AppExtEPOP();
        }
        return instance;
    }

    @Override
    public byte[] CheckVersionPacket() {
        return null;
    }

    @Override
    public boolean ValidateVersionPacket(byte[] data) {
        return true;
    }

    public boolean isOnline() {
        return (currentState == stateMachine.READY);
    }

    @Override
    public void onSerialConnect() {
        Log.v(Tag,"Event POP is connect !");

        // A scheduler survives reconnects and is only rebuilt after stopTimeoutTask has shut it
        // down and cleared it.
        if(scheduler == null || scheduler.isShutdown()){
            scheduler = Executors.newScheduledThreadPool(1);
            Log.v(Tag,"task time out is create !");
        }
        // Guards against stacking a second countdown task on reconnect; the task starts at once
        // and then runs with a one-second delay between runs.
        if(scheduledFuture == null || scheduledFuture.isCancelled()){
            // Ticks once per second while a message is partially received; reports an error when the countdown runs out
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (!isCounDownError) {
                        Log.v(Tag, "count down is not running : not count down");
                        return;
                    }

                    Log.v(Tag, "count down is running");
                    countDownError--;

                    // Example: a chunk "CHARGE,SUC" arrives with no newline, so ticks take the
                    // counter 5, 4, 3, 2, 1, 0 and the error fires after about five seconds; the
                    // counter is only restored at a newline or here, so one slow line split over
                    // several chunks shares one budget.
                    if (countDownError == 0) {
                        Log.v(Tag, "message timeout ");
                        Log.e("Tag", "Error! EventPop is processing message ...");

                        // Drops the partial line so the next reply is not glued to stale
                        // characters.
                        receivedString.setLength(0);

                        IntentCore.SendVarStr("VendingCashless","ERROR");

                        IntentCore.SendEventError();

                        // Disarming and restoring five ticks gives the next partial line a full
                        // budget.
                        isCounDownError = false;
                        resetTimeout();
                    }
                }
            };
            scheduledFuture = scheduler.scheduleWithFixedDelay(task, 0, 1, TimeUnit.SECONDS);

        }

        // Each connect restarts the handshake, whatever state was reached before.
        currentState = stateMachine.INIT;

        String activation_key = "EVP8SP";
        // The key goes out as the single parameter of ACTIVATE; its reply moves the machine out of
        // INIT.
        Pair<byte[], Integer> result  = packerCommand("ACTIVATE",activation_key);
        IntentCore.SendEPOPUsbSerial(result.first, result.second);
    }

    @Override
    public void onSerialConnectError(Exception e) {
        // Only logs; the state and the scheduler are left as they are.
        Log.v(Tag,"Event POP is Disconnect !");
    }

    private int countDownError = 5;
    private boolean isCounDownError = false;

    @Override
    public void onSerialRead(byte[] bRecv) {
        Log.v(Tag,"bRecv : "+bRecv);

        // Any incoming chunk arms the countdown; a newline disarms it, a byte after one re-arms it.
        isCounDownError = true;

        // Appending received bytes to the string
        for (byte b : bRecv) {
            // The byte is cast straight to char, so ASCII passes unchanged, while bytes above 0x7F
            // become chars in U+FF80 to U+FFFF.
            char receivedChar = (char) b;
            // One chunk may hold several lines. For "STATUS,SUCCESS\nCHA", the STATUS line is
            // processed, and "CHA" stays buffered with the countdown armed.
            if (receivedChar == '\n') {
                // When reaching the end of line (\n), process the complete message
                isCounDownError = false;
                // trim also strips a carriage return left by a CRLF ending.
                processCompleteMessage(receivedString.toString().trim());
                receivedString.setLength(0); // Clear the buffer after processing
                resetTimeout();
            } else {
                // Append character to the string
                receivedString.append(receivedChar);
                isCounDownError = true;
            }
        }

    }
    private void processCompleteMessage(String message) {
        Log.v(Tag,"processCompleteMessage ReadSerial : "+message);

        actionEvent action = getActionFromString(message);
        OnStatge(action);
    }

    /**
     * The first field chooses the command, and only a second field exactly equal to "SUCCESS"
     * yields the success event. "CHARGE,SUCCESS,abc" stores abc and gives SALE_SUCCESS_ACT, while
     * "CHARGE,DECLINED" gives SALE_FAIL_ACT.
     */
    public static actionEvent getActionFromString(String input) {
        String[] parts = input.split(",");

        switch (parts[0]) {
            case "ACTIVATE":
                if(parts[1].equals("SUCCESS")) return actionEvent.ACTIVATE_SUCCESS_ACT;
                return actionEvent.ACTIVATE_FAIL_ACT;
            case "VERSION":
                if(parts[1].equals("SUCCESS")) return actionEvent.VERSIONCHECK_SUCCESS_ACT;
                return actionEvent.VERSIONCHECK_FAIL_ACT;
            case "STATUS":
                if(parts[1].equals("SUCCESS")) return actionEvent.STATUSCHECK_SUCCESS_ACT;
                return actionEvent.STATUSCHECK_FAIL_ACT;
            case "CHARGE":
                if(parts[1].equals("SUCCESS")) {
                    // Stored here, before any state check, so the id is recorded whatever state
                    // the machine is in.
                    UUIDEVENTPOP = parts[2];
                    return actionEvent.SALE_SUCCESS_ACT;
                }
                return actionEvent.SALE_FAIL_ACT;
            case "REFUND":
                if(parts[1].equals("SUCCESS")) return actionEvent.REFUNDVOID_SUCCESS_ACT;
                return actionEvent.REFUNDVOID_FAIL_ACT;
            default:
                // An unknown first field reports the error immediately and returns null, which
                // OnStatge then receives as the event.
                Log.e("Tag", "Error! EventPop is processing message not found action...");

                IntentCore.SendVarStr("VendingCashless", "ERROR");
                IntentCore.SendEventError();
                return null;
        }
    }

    public void Sale(int amount ,int promoAmount) {
        amountEventPOP = amount;
        promoAmountEventPOP = promoAmount;
        OnStatge(actionEvent.SALE_ACT);
    }

    public void RefundVoid() {
        OnStatge(actionEvent.REFUNDVOID_ACT);
    }

    /**
     * In the handshake states and READY, events with no matching branch leave the state unchanged.
     * NOTREADY has no exit in this method; only onSerialConnect or onSerialIoError set INIT again.
     */
    private void OnStatge(actionEvent act) {
        Log.v(Tag,"---------------------------------------------------");
        Log.v(Tag,"OnStatge from "+currentState);
        Log.v(Tag,"act : "+act);
        switch (currentState) {
            case INIT -> {
                if (act == actionEvent.ACTIVATE_SUCCESS_ACT) {
                    currentState = stateMachine.ACTIVATED;
                    Pair<byte[], Integer> result = packerCommand("VERSION");
                    IntentCore.SendEPOPUsbSerial(result.first, result.second);
                } else if (act == actionEvent.ACTIVATE_FAIL_ACT) {
                    currentState = stateMachine.NOTREADY;
                }

                Log.v(Tag," to "+currentState);
            }

            case ACTIVATED -> {
                if (act == actionEvent.VERSIONCHECK_SUCCESS_ACT) {
                    currentState = stateMachine.VERSIONSTATE;
                    Pair<byte[], Integer> result = packerCommand("STATUS");
                    IntentCore.SendEPOPUsbSerial(result.first, result.second);
                } else if (act == actionEvent.VERSIONCHECK_FAIL_ACT) {
                    currentState = stateMachine.NOTREADY;
                }

                Log.v(Tag," to "+currentState);
            }

            case VERSIONSTATE -> {
                if (act == actionEvent.STATUSCHECK_SUCCESS_ACT) {
                    currentState = stateMachine.READY;
                } else if (act == actionEvent.STATUSCHECK_FAIL_ACT) {
                    currentState = stateMachine.NOTREADY;
                }

                Log.v(Tag," to "+currentState);
            }

            // Any event reaching ONPROCESS, including null or a Sale call, ends in READY after
            // this block, but only the four sale and refund outcomes publish results.
            case ONPROCESS -> {
                if (act == actionEvent.SALE_SUCCESS_ACT) {
                    IntentCore.SendVarStr("VendingCashless","OK");
                    IntentCore.SendEventOk();
                    Log.v(Tag,"SALE_SUCCESS_ACT UUIDEVENTPOP : "+UUIDEVENTPOP);
                } else if (act == actionEvent.SALE_FAIL_ACT) {
                    IntentCore.SendVarStr("VendingCashless","ERROR");
                    IntentCore.SendEventError();
                    Log.v(Tag,"SALE_FAIL_ACT UUIDEVENTPOP");
                } else if (act == actionEvent.REFUNDVOID_SUCCESS_ACT) {
                    // Both refund outcomes clear the cashless variables and set the session to
                    // IDLE with VendingCashless "FAIL"; they differ only in sending the Ok or the
                    // Error event.
                    IntentCore.SendVarInt("CashlessType",0);
                    IntentCore.SendVarInt("CashlessAmount",0);
                    IntentCore.SendVarInt("CashlessPromo",0);
                    IntentCore.SendVarStr("VendingCashlessSession","IDLE");
                    IntentCore.SendVarStr("VendingCashless","FAIL");
                    IntentCore.SendEventOk();

                    Log.v(Tag,"REFUNDVOID_SUCCESS_ACT : "+UUIDEVENTPOP);
                }else if (act == actionEvent.REFUNDVOID_FAIL_ACT) {
                    IntentCore.SendVarInt("CashlessType",0);
                    IntentCore.SendVarInt("CashlessAmount",0);
                    IntentCore.SendVarInt("CashlessPromo",0);
                    IntentCore.SendVarStr("VendingCashlessSession","IDLE");
                    IntentCore.SendVarStr("VendingCashless","FAIL");
                    IntentCore.SendEventError();

                    Log.v(Tag,"REFUNDVOID_FAIL_ACT : "+UUIDEVENTPOP);
                }

                currentState = stateMachine.READY;

                Log.v(Tag," to "+currentState);
            }

            case NOTREADY -> {
                Log.v(Tag," to "+currentState);
            }

            case READY -> {
                if (act == actionEvent.SALE_ACT) {
                    currentState = stateMachine.ONPROCESS;

                    // Amount 150 becomes the command "CHARGE,150\n".
                    String amountString = String.valueOf(amountEventPOP);
                    Log.v(Tag,"SALE_ACT amount : "+amountString);

                    Pair<byte[], Integer> result = packerCommand("CHARGE", amountString);
                    IntentCore.SendEPOPUsbSerial(result.first, result.second);
                } else if (act == actionEvent.REFUNDVOID_ACT) {
                    currentState = stateMachine.ONPROCESS;

                    Log.v(Tag,"REFUNDVOID_ACT UUIDEVENTPOP : "+UUIDEVENTPOP);
                    // Sends "REFUND,1," followed by the stored id and a newline.
                    Pair<byte[], Integer> result = packerCommand("REFUND", "1",UUIDEVENTPOP);
                    IntentCore.SendEPOPUsbSerial(result.first, result.second);
                }

                Log.v(Tag," to "+currentState);
            }
        }
        Log.v(Tag,"---------------------------------------------------");
    }

    private void onTimeout() {
        System.out.println("Timeout: ไม่พบ '\n' ภายใน 5 วินาที");
    }

    @Override
    public void onSerialRead(ArrayDeque<byte[]> datas) {
    }

    @Override
    public void onSerialIoError(Exception e) {
        Log.v(Tag,"Event POP is Disconnect !");
        // Together with stopTimeoutTask, this makes the next onSerialConnect rebuild the scheduler
        // and redo the whole handshake.
        currentState = stateMachine.INIT;
        stopTimeoutTask();
    }

    /**
     * Fields are nulled after cancel and shutdownNow so that the null checks in onSerialConnect
     * create fresh ones.
     */
    public void stopTimeoutTask() {
        if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
            scheduledFuture.cancel(true); // Cancel the task
            scheduledFuture = null;
        }

        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }


    /**
     * Joins the command and its parameters with commas and ends them with a newline, returning the
     * bytes and their count. For example, ("REFUND","1","X") gives "REFUND,1,X\n", which is 11
     * bytes, and ("VERSION") gives 8 bytes.
     */
    public Pair<byte[], Integer> packerCommand(String command, String... params) {
        StringBuilder message = new StringBuilder(command);

        // A call with no parameters passes an empty array, so no trailing comma is written.
        if (params != null && params.length > 0) {
            message.append(",").append(String.join(",", params));
        }

        message.append("\n");

        byte[] data = message.toString().getBytes();
        return new Pair<>(data, data.length);
    }

    /**
     * Called after each complete line and after a timeout, this restores the full five-tick
     * budget.
     */
    private void resetTimeout() {
        countDownError = 5;
    }
}
