/*
 * Drives the DX8000 terminal over a serial link. The outer listener's serial callbacks feed
 * received bytes into the DX8000 singleton, while Sale or Void build a framed request (STX,
 * four-digit length, transport and presentation headers, fields, ETX, LRC) and write it to the
 * serial app registered as "DX8000". A one-second tick on the main looper is started by Init and
 * stopped by Stop. It times out the wait for the ACK byte, resends once after a NACK, times out
 * the whole transaction and runs the delayed auto void. Received frames are parsed byte by byte,
 * checked by XOR LRC, acknowledged, split into fields and turned into OK or ERROR events plus a
 * native amount call.
 */
package com.calmeria.rd.kiosk.hw.devbox.util.serial;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calmeria.rd.kiosk.hw.devbox.DevService;
import com.calmeria.rd.kiosk.intent.IntentCore;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class AppEdcDX8000 implements AppSerialListener {
    /**
     * Filled by the static block from DX8000.getInstance, so it is the same holder-created
     * singleton that the listener callbacks use.
     */
    public static DX8000 dx8000;

    public AppEdcDX8000() {

    }

    /**
     * Fixed six-byte probe packet, built fresh on each call, so callers may modify the returned
     * array.
     */
    public byte[] CheckVersionPacket() {
        return new byte[]{ 16,2,1,16,3,21};
    }

    /**
     * Accepts every reply whatever its content or length, so version validation never rejects the
     * device.
     */
    public boolean ValidateVersionPacket(byte[] data) {
        return true;
    }

    /**
     * Connection resets all DX8000 state and starts its tick loop; without this call no timeouts,
     * retries or auto voids run.
     */
    public void onSerialConnect() {
        Log.d("AppEdcDX8000", "onSerialConnect");
        DX8000.getInstance().Init();
    }

    public void onSerialConnectError(Exception e) {
        Log.d("AppEdcDX8000", "onSerialConnectError");
    }

    /**
     * Each chunk from the port is fed into the receive parser, which keeps its stage between
     * calls, so a frame may span several reads.
     */
    public void onSerialRead(byte[] data) {
        Log.d("AppEdcDX8000", "onSerialRead-1");
        DX8000.getInstance().RecvByteArray(data);
    }

    /**
     * The queued-read variant only logs; bytes delivered this way never reach the parser.
     */
    public void onSerialRead(ArrayDeque<byte[]> datas) {
        Log.d("AppEdcDX8000", "onSerialRead-2");
    }

    /**
     * An I/O error stops the tick loop and marks the device offline; stages are reset only by the
     * next onSerialConnect.
     */
    public void onSerialIoError(Exception e) {
        Log.d("AppEdcDX8000", "onSerialIoError");
        DX8000.getInstance().Stop();
    }

    static {
        // The native library must be loaded before JNIXCoinCashlessSetAmount is called on a
        // successful sale.
        System.loadLibrary("native-lib");
        dx8000 = DX8000.getInstance();
    }

    public static DX8000 getInstance() {
        return dx8000;
    }

    /**
     * Called after a successful sale with type 3 and the amount and promo amount stored by Sale.
     */
    public static native int JNIXCoinCashlessSetAmount(int type, int amount, int promo);

    /**
     * Singleton holding all link and transaction state: requests leave through Sale or Void,
     * replies enter through RecvByteArray, and dx8000_service_task runs once per second to apply
     * timeouts.
     */
    public static class DX8000 {
        public DX8000() {
        }

        public static DX8000 getInstance() {
            return DX8000.staticDeviceManager.instance;
        }

        /**
         * Holder idiom: the instance is created when getInstance first touches this class, and JVM
         * class initialization makes that creation happen once.
         */
        private static class staticDeviceManager {
            private static final DX8000 instance = new DX8000();

            private staticDeviceManager() {
            }
        }

        /**
         * Counted in one-second service-task ticks, so a request unacknowledged for five ticks is
         * dropped.
         */
        private static int DX8000_MAX_TIMEOUT = 5; //1 sec ping
        /**
         * Size of the receive buffer for bytes between the length field and ETX; longer frames are
         * NACKed and dropped.
         */
        private static int DX8000_MAX_DATA = 1024;
        private static int DX8000_MAX_RETRY = 3;
        /**
         * Set by a NACK; the next tick resends if no resend has been made yet for this command.
         */
        private boolean dx8000_set_retry = false;
        private int dx8000_retry = 0;

        /**
         * Ticks spent waiting for ACK on the current command; reset by Sale, Void, Retry and the
         * timeout itself.
         */
        private int dx8000_timer = 0;
        /**
         * Command written but not yet acknowledged; IDLE means the link is free for Sale or Void.
         */
        private DX8000_CMD dx8000_cmd = DX8000_CMD.IDLE;
        private DX8000_STATE dx8000_state = DX8000_STATE.IDLE;
        /**
         * Transaction acknowledged by the terminal and awaiting its result frame; set on ACK,
         * cleared by the result or by the 120-tick timeout.
         */
        private DX8000_MACHINE_STATE dx8000_machine_state = DX8000_MACHINE_STATE.IDLE;
        /**
         * Kept so Retry can resend the exact last request frame.
         */
        private byte[] last_byte_sent = null;
        private byte[] byte_message_data = new byte[DX8000_MAX_DATA];
        /**
         * The two length bytes of the incoming frame, kept because they are part of the LRC.
         */
        private byte[] llll = new byte[2];
        private int msg_length = 0;
        private int byte_count = 0;
        private String result = "-";
        /**
         * Ticks spent in SALE or VOID machine state; held at zero while IDLE.
         */
        private int process_timer = 0;
        private Handler handler = null;
        private Runnable runnableCode = null;
        private boolean online = false;
        /**
         * Remembered from Sale and passed to the native call when the result frame reports
         * success.
         */
        private int dx8000_amount = 0;
        private int dx8000_promoAmount = 0;

        private DX8000_FIELDDATA_STATE msg_state = DX8000_FIELDDATA_STATE.NONE;

        /**
         * Track number of a success that arrived while idle; with the two fields below it
         * schedules an automatic void after a countdown of ticks.
         */
        private String LastTrackNumber = "";
        private boolean NeedVoidLastTrack = false;
        private int CountDownAutoVoid = 0;

        /**
         * Turns each pair of hex digits into one byte, e.g. "021C" gives {0x02, 0x1C}; the input
         * must have even length or charAt throws, and callers pass strings built by Message.
         */
        public byte[] hexStringToByteArray(String s) {
            int len = s.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i+1), 16));
            }
            return data;
        }

        /**
         * Encodes with the platform default charset and writes each byte as two uppercase hex
         * digits, so "40" becomes "3430".
         */
        public static String stringToHex(String string) {
            StringBuilder buf = new StringBuilder();
            byte[] bytes = string.getBytes();
            for (byte b : bytes) {
                buf.append(String.format("%02X", b));
            }
            return buf.toString();
        }
        /**
         * Lowercase hex of at most length bytes, used for logging received bodies.
         */
        public static String bytesToHex(byte[] bytes, int length) {
            StringBuilder result = new StringBuilder();
            int i = 0;
            for (byte byt : bytes) {

                result.append(String.format("%02x", byt));
                i++;
                if (i >= length) {
                    break;
                }
            }
            return result.toString();
        }

        public boolean isOnline() {
            return online;
        }

        /**
         * Starts a sale only when no command awaits ACK, no transaction awaits its result and no
         * auto void is pending; otherwise it reports ERROR to the app at once and returns false.
         */
        public boolean Sale(int amount, int promoAmount) {
            FieldData[] data;

            if (dx8000_cmd == DX8000_CMD.IDLE && dx8000_machine_state == DX8000_MACHINE_STATE.IDLE && NeedVoidLastTrack == false) {
                data = new FieldData[2];
                // Field 40 is the amount with two zeros appended, e.g. 25 gives "000000002500";
                // field 45 is fixed at "000001".
                data[0] = new FieldData("40", String.format("%010d00", amount));
                data[1] = new FieldData("45", String.format("%06d", 1));
                // The body is 46 bytes, giving LLLL "0046": the 18-byte header, plus field 40 (2
                // type + 2 length + 12 data + 1 separator = 17), plus field 45 (2+2+6+1 = 11).
                Message mes = new Message(DX8000_CMD.SALE, data);
                Log.d("DX8000", mes.getHexSTR());
                byte[] byte_send = hexStringToByteArray(mes.getHexSTR());
                // State is armed before writing because the parser must be in ACK stage when the
                // device replies; a failed or skipped write still leaves the command pending until
                // the five-tick ACK timeout reports ERROR.
                last_byte_sent = byte_send;
                dx8000_cmd = DX8000_CMD.SALE;
                dx8000_state = DX8000_STATE.ACK;
                dx8000_timer = 0;
                dx8000_set_retry = false;
                dx8000_retry = 0;
                dx8000_amount = amount;
                dx8000_promoAmount = promoAmount;
                // The serial app registered under "DX8000" owns the port; if it is absent nothing
                // is sent, yet Sale still returns true.
                DevService.serialApp app = DevService.mapApp.get("DX8000");
                if (app != null) {
                    try {
                        app.ssi.write(byte_send);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    Log.e("DX8000","AppSerial(DX8000) is NULL");
                }
                return true;
            } else {
                Log.e("DEVBOX/DX8000","Error! DX8000 is processing...");
                IntentCore.SendVarStr("VendingCashless", "ERROR");
                IntentCore.SendEventError();
                return false;
            }
        }

        /**
         * Unlike Sale, this only checks that no command awaits ACK, so it may be sent while a
         * transaction still awaits its result; a non-numeric track number makes parseInt throw
         * NumberFormatException.
         */
        public boolean Void(String trackNo) {
            if(trackNo==null)
            {
                Log.e("DEVBOX/DX8000","Void Error! trackNo is null...");
                return false;
            }

            int invoidNo=Integer.parseInt(trackNo);
            FieldData[] data;
            if (dx8000_cmd != DX8000_CMD.IDLE) {
                Log.e("DEVBOX/DX8000","Error! DX8000 is processing...");
                return false;
            }
            data = new FieldData[1];
            // The track number is zero-padded to six digits, e.g. "42" gives "000042", making a
            // 29-byte body (18 header + 11 field) and LLLL "0029".
            data[0] = new FieldData("65", String.format("%06d", invoidNo));
            Message mes = new Message(DX8000_CMD.VOID, data);
            Log.d("DX8000", mes.getHexSTR());
            byte[] byte_send = hexStringToByteArray(mes.getHexSTR());
            last_byte_sent = byte_send;
            dx8000_cmd = DX8000_CMD.VOID;
            dx8000_state = DX8000_STATE.ACK;
            dx8000_timer = 0;
            dx8000_set_retry = false;
            dx8000_retry = 0;
            DevService.serialApp app = DevService.mapApp.get("DX8000");
            if (app != null) {
                try {
                    app.ssi.write(byte_send);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } else {
                Log.e("DX8000","AppSerial(DX8000) is NULL");
            }
            return true;
        }

        /**
         * Resends last_byte_sent unchanged and restarts the ACK wait; the counter increment limits
         * the service task to one resend per command.
         */
        public boolean Retry() {
            try {
                Log.d("DX8000", "ReSend " + dx8000_cmd);
                dx8000_state = DX8000_STATE.ACK;
                dx8000_timer = 0;
                dx8000_retry++;
                DevService.serialApp app = DevService.mapApp.get("DX8000");
                if (app != null) {
                    app.ssi.write(last_byte_sent);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return true;
        }

        /**
         * Single-byte acknowledgement sent after a frame passes its LRC check.
         */
        public boolean ACK() {
            byte[] byte_send = { 0x06 };
            try {
                Log.d("DX8000", "Send -> ACK.");
                DevService.serialApp app = DevService.mapApp.get("DX8000");
                if (app != null) {
                    app.ssi.write(byte_send);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return true;
        }

        /**
         * Single-byte negative acknowledgement sent on LRC mismatch or buffer overflow so the
         * device can resend.
         */
        public boolean NACK() {
            byte[] byte_send = { 0x15 };
            try {
                Log.d("DX8000", "Send -> NACK.");
                DevService.serialApp app = DevService.mapApp.get("DX8000");
                if (app != null) {
                    app.ssi.write(byte_send);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return true;
        }

        /**
         * Resets every command, parser and transaction stage, then starts the tick loop; the
         * handler and runnable are created once and reused on later calls.
         */
        public void Init() {
            Log.d("DX8000", "Init...");
            dx8000_timer = 0;
            dx8000_set_retry = false;
            dx8000_retry = 0;
            dx8000_cmd = DX8000_CMD.IDLE;
            dx8000_state = DX8000_STATE.IDLE;
            dx8000_machine_state = DX8000_MACHINE_STATE.IDLE;
            process_timer = 0;
            msg_state = DX8000_FIELDDATA_STATE.NONE;
            NeedVoidLastTrack = false;
            CountDownAutoVoid = 0;
            if (handler == null) {
                // Ticks run on the main looper, so dx8000_service_task executes on the main
                // thread.
                handler = new Handler(Looper.getMainLooper());
            }
            if (runnableCode == null) {
                runnableCode = new Runnable() {
                    @Override
                    public void run() {
                        dx8000_service_task();
                        // Repeat this runnable code block again every second
                        handler.postDelayed(this, 1000);
                    }
                };
            }
            // Posting runs the first tick right away; each run reposts itself one second later.
            handler.post(runnableCode);
            online = true;
        }

        /**
         * Removing callbacks ends the self-reposting chain; stages keep their values until Init.
         */
        public void Stop() {
            online = false;
            if (handler != null && runnableCode != null) {
                handler.removeCallbacks(runnableCode);
                Log.d("DX8000", "Stop runnable code.");
            }
        }

        /**
         * Which request awaits its ACK byte.
         */
        public enum DX8000_CMD {IDLE, SALE, VOID}

        /**
         * Receive parser stage: ACK waits for 0x06 or 0x15, STX for 0x02, LL1 and LL2 take the
         * length bytes, ETX collects body bytes until 0x03, and LRC checks the final byte.
         */
        public enum DX8000_STATE {IDLE, ACK, STX, LL1, LL2, MSG, ETX, LRC}
        /**
         * Which transaction has been acknowledged and awaits its result frame.
         */
        public enum DX8000_MACHINE_STATE {IDLE, SALE, VOID}
        /**
         * Field parser stage used by dx8000_process_msgData.
         */
        public enum DX8000_FIELDDATA_STATE {NONE, CODE, TYPE, LLLL, FIELD,FIELD_SP}

        // Headers are ASCII text written as hex
        static final String PRESENTHEADER_VOID = "313032363030301c";
        /**
         * Each presentation header is eight bytes ending in the 0x1C separator.
         */
        static final String PRESENTHEADER_SALE = "313032303030301c";
        /**
         * Ten-byte transport header that starts every outgoing body, ahead of the presentation
         * header.
         */
        static final String TRANSHEADER = "36303030303030303030";

        /**
         * Runs once per second: the 120-tick transaction timeout comes first, then the five-tick
         * ACK timeout and the single resend, then the auto-void countdown.
         */
        private void dx8000_service_task() {
            switch (dx8000_machine_state) {
                case IDLE:
                    process_timer = 0;
                    break;
                case SALE:
                    Log.d("DX8000", "Sale...");
                    // Post-increment compares the old value, so with the counter starting at zero
                    // the timeout fires on the 122nd tick in this state, about two minutes.
                    if (process_timer++ > 120) {
                        process_timer = 0;
                        dx8000_machine_state = DX8000_MACHINE_STATE.IDLE;
                        Log.d("DX8000", "Error! -> Sale Timeout.");
                        IntentCore.SendVarStr("VendingCashless", "ERROR");
                        // After a sale timeout the parser may still be waiting for the result
                        // frame; a late success then arrives while IDLE and is queued for auto
                        // void.
                        IntentCore.SendEventError();


                    }
                    break;
                case VOID:
                    Log.d("DX8000", "Void...");
                    // Void timeouts only log and free the transaction slot; no event is sent.
                    if (process_timer++ > 120) {
                        process_timer = 0;
                        dx8000_machine_state = DX8000_MACHINE_STATE.IDLE;
                        Log.d("DX8000", "Error! -> Void Timeout.");
                    }
                    break;
            }

            //wait ack!
            if (dx8000_cmd != DX8000_CMD.IDLE) {
                // Only the first NACK of a command triggers a resend, since dx8000_retry is then
                // 1.
                if (dx8000_set_retry && dx8000_retry == 0) {
                    dx8000_set_retry = false;
                    Retry();
                }
                dx8000_timer++;
                // The timer counts from the last send, so with MAX_TIMEOUT 5 an unacknowledged
                // request is abandoned on the fifth tick; only a sale reports ERROR.
                if (dx8000_timer >= DX8000_MAX_TIMEOUT) {
                    Log.d("DX8000", "wait ack!("+ dx8000_timer +")");
                    Log.d("DX8000", "TIMEOUT!!!");
                    if (dx8000_cmd == DX8000_CMD.SALE)
                    {
                        IntentCore.SendVarStr("VendingCashless", "ERROR");
                        IntentCore.SendEventError();
                    }

                    dx8000_cmd = DX8000_CMD.IDLE;
                    dx8000_timer = 0;
                    dx8000_set_retry = false;
                    dx8000_retry = 0;
                }
            }

            // The countdown of 10 set in dx8000_process_result means Void is called on the
            // eleventh tick after the late success, and the flag is cleared after that single
            // attempt.
            if(NeedVoidLastTrack)
            {
                if(CountDownAutoVoid>0)
                {
                    CountDownAutoVoid--;
                    Log.d("DX8000", "Waiting Auto Void... ");
                }
                else
                {
                    Log.d("DX8000", "AutoVoid -> "+ LastTrackNumber);
                    Void(LastTrackNumber);

                    NeedVoidLastTrack=false;
                }


            }


        }

        /**
         * Bytes are consumed one at a time so the parser stage carries across reads.
         */
        public void RecvByteArray(byte[] bRecv) {
            for (byte b : bRecv) {
                dx8000_data_verify(b);
            }
        }

        /**
         * Byte-level receive state machine; the return value is always 0.
         */
        private int dx8000_data_verify(byte b) {
            //compare state
            //LRC
            if (dx8000_state == DX8000_STATE.LRC) {
                //check LLLL+Data+ETX
                byte lrc_check = 0x00;
                // The LRC is the XOR of both length bytes, every body byte and ETX 0x03, excluding
                // STX, the same bytes Message.getLRC covers when sending.
                lrc_check = (byte) (lrc_check ^ llll[0]);
                lrc_check = (byte) (lrc_check ^ llll[1]);
                for (int i = 0; i < byte_count; i++) {
                    lrc_check = (byte) (lrc_check ^ byte_message_data[i]);
                }
                lrc_check = (byte)(lrc_check ^ 0x03);
                Log.d("DX8000", "D " + bytesToHex(byte_message_data, byte_count));
                Log.d("DX8000", String.format("LRC %02x", lrc_check));
                // A good frame is acknowledged before its fields are processed; the parser then
                // goes IDLE and ignores bytes until the next Sale or Void arms ACK.
                if (lrc_check == b) {
                    ACK();
                    HashMap<String, String> fValue = dx8000_process_msgData(byte_message_data, byte_count);
                    dx8000_process_result(fValue);
                    dx8000_state = DX8000_STATE.IDLE;
                } else {
                    NACK();
                    // After NACK the parser waits for a new STX, expecting the device to resend
                    // the frame.
                    dx8000_state = DX8000_STATE.STX;
                }
                byte_count = 0;
            } else if (dx8000_state == DX8000_STATE.ACK) {
                // ACK promotes the pending command into a transaction awaiting its result and
                // frees the command slot; NACK only flags a resend for the next tick.
                if (b == 0x06) {
                    Log.d("DX8000", "ACK!");
                    dx8000_state = DX8000_STATE.STX;
                    if (dx8000_cmd == DX8000_CMD.SALE) {
                        dx8000_machine_state = DX8000_MACHINE_STATE.SALE;
                    } else if (dx8000_cmd == DX8000_CMD.VOID) {
                        dx8000_machine_state = DX8000_MACHINE_STATE.VOID;
                    }

                    dx8000_cmd = DX8000_CMD.IDLE;
                } else if (b == 0x15) {
                    Log.d("DX8000", "NACK!");
                    dx8000_set_retry = true;
                }
            } else if (dx8000_state == DX8000_STATE.STX) {
                if (b == 0x02) {
                    dx8000_state = DX8000_STATE.LL1;
                }
            } else if (dx8000_state == DX8000_STATE.LL1) {
                llll[0] = b;
                dx8000_state = DX8000_STATE.LL2;
            } else if (dx8000_state == DX8000_STATE.LL2) {
                llll[1] = b;
                // The length bytes are BCD: their hex digits are read as a decimal number, e.g.
                // 0x00 0x46 gives 46; the body itself is delimited by ETX.
                msg_length = Integer.parseInt(String.format("%02x%02x", llll[0], llll[1]));
                Log.d("DX8000", String.format("LLLL %02x%02x -> %d", llll[0], llll[1], msg_length));
                // Goes straight to ETX, which collects body bytes until 0x03.
                dx8000_state = DX8000_STATE.ETX;
            } else if (dx8000_state == DX8000_STATE.MSG) {
                dx8000_state = DX8000_STATE.ETX;
            } else if (dx8000_state == DX8000_STATE.ETX) {
                if (b == 0x03) {
                    dx8000_state = DX8000_STATE.LRC;
                } else if (byte_count >= byte_message_data.length) {
                    Log.e("DX8000", "Message exceeds " + byte_message_data.length + " bytes, dropped.");
                    NACK();
                    byte_count = 0;
                    dx8000_state = DX8000_STATE.STX;
                } else {
                    byte_message_data[byte_count] = b;
                    byte_count++;
                }
            }
            return 0;
        }

        /**
         * Maps a parsed result frame to events according to the transaction awaiting it: a VOID
         * result returns early without events, while any other state ends in OK or ERROR.
         */
        private void dx8000_process_result(HashMap<String, String> value) {
            boolean res = false;
            String transCode;
            String v;
            for (Map.Entry<String, String> entry : value.entrySet()) {
                String t = entry.getKey();
                v = entry.getValue();
                Log.d("DX8000", "F " + t + ", " + v);
            }
            switch (dx8000_machine_state) {
                case IDLE:
                    // A successful sale arriving while idle is scheduled for auto void
                    if (value.containsKey("02") && value.containsKey("TransactionCode")) {
                        transCode = value.get("TransactionCode");
                        v = value.get("02");
                        if (v != null&&transCode!=null) {
                            Log.d("DX8000", "Sale Result: " + v);
                            if (v.contains("Transaction succeeded") && transCode.contains("20")) {
                                String trackNumber = value.get("65");
                                if (trackNumber != null) {
                                    Log.d("DX8000", "Need Void: " + trackNumber);
                                    LastTrackNumber = trackNumber;
                                    NeedVoidLastTrack = true;
                                    // Ten ticks of delay before the service task sends the void;
                                    // the IDLE case still falls through to report ERROR below.
                                    CountDownAutoVoid = 10;
                                }
                            }
                        }
                    }
                    break;
                case SALE:
                    // Success needs field 02 to contain "Transaction succeeded" and the
                    // transaction code to contain "20"; a frame lacking either key leaves the
                    // state at SALE and is reported as ERROR below.
                    if (value.containsKey("02") && value.containsKey("TransactionCode")) {
                        transCode = value.get("TransactionCode");
                        v = value.get("02");
                        if (v != null&&transCode!=null) {
                            Log.d("DX8000", "Sale Result: " + v);
                            if (v.contains("Transaction succeeded") && transCode.contains("20")) {
                                dx8000_machine_state = DX8000_MACHINE_STATE.IDLE;
                                res = true;
                                String trackNumber = value.get("65");
                                if (trackNumber != null) {
                                    // Field 65 carries the track number that Void takes; it is
                                    // forwarded to the app before the OK event.
                                    IntentCore.SendVarStr("VendingTrackNumber", trackNumber);
                                }
                            } else {
                                dx8000_machine_state = DX8000_MACHINE_STATE.IDLE;
                            }


                        }
                    }

                    break;
                case VOID:
                    // Any result with field 02 ends the void; without it the state stays VOID
                    // until the 120-tick timeout.
                    if (value.containsKey("02")) {
                        v = value.get("02");
                        if(v.contains("Transaction succeeded"))                        {
                            dx8000_machine_state = DX8000_MACHINE_STATE.IDLE;
                            res = true;
                        }
                        else
                        {
                            dx8000_machine_state = DX8000_MACHINE_STATE.IDLE;
                        }
                    }
                    if (res)
                    {
                        Log.v("DX8000", "Void success.");
                    }
                    else
                    {
                        Log.v("DX8000", "Void failed.");
                    }
                    return;
            }
            if (res) {
                // The amount and promo come from the last Sale call.
                JNIXCoinCashlessSetAmount(3, dx8000_amount,dx8000_promoAmount);
                IntentCore.SendVarStr("VendingCashless", "OK");
                IntentCore.SendEventOk();
            }
            else
            {
                IntentCore.SendVarStr("VendingCashless", "ERROR");
                IntentCore.SendEventError();
            }
        }


        /**
         * Splits a frame body into fields keyed by two-character type, plus TransactionCode; the
         * msg_length parameter hides the field of the same name and holds the received byte count.
         */
        private HashMap<String, String> dx8000_process_msgData(byte[] m_data, int msg_length) {
            String hexStr = bytesToHex(m_data, msg_length);
            Log.d("DX8000", "P-> " + hexStr);

            String type = "";
            String length = "";
            String data = "";
            int count = 0;
            String trans_code = "";

            HashMap<String, String> fValue = new HashMap<String, String>();

            for (byte m : m_data) {
                // Skip the fixed-length header; bytes 12-13 hold the transaction code and 0x1C ends it
                if (msg_state == DX8000_FIELDDATA_STATE.NONE) {
                    // If a 0x1C comes before byte 13, the code has fewer than two characters and
                    // parsing stays in the header.
                    if (count == 12 || count == 13) {
                        trans_code += (char) m;
                    }
                    if ((0x1C == m)) {
                        if (trans_code.length() >= 2) {
                            Log.d("DX8000", "TransactionCode:" + trans_code);
                            fValue.put("TransactionCode", trans_code);
                            msg_state = DX8000_FIELDDATA_STATE.TYPE;
                        }

                    }
                } else if (msg_state == DX8000_FIELDDATA_STATE.TYPE) {
                    type += (char) m;
                    if (type.length() >= 2) {
                        msg_state = DX8000_FIELDDATA_STATE.LLLL;
                    }
                } else if (msg_state == DX8000_FIELDDATA_STATE.LLLL) {
                    // Each field's data ends at the next 0x1C, not after this length.
                    length += String.format("%02x", m);
                    if (length.length() >= 4) {
                        msg_state = DX8000_FIELDDATA_STATE.FIELD;
                    }
                } else if (msg_state == DX8000_FIELDDATA_STATE.FIELD) {
                    // A field is stored only when its 0x1C arrives, so a trailing field without a
                    // separator is not kept; a repeated type overwrites the earlier value.
                    if (m == 0x1C) {
                        msg_state = DX8000_FIELDDATA_STATE.TYPE;
                        fValue.put(type, data);
                        type = "";
                        length = "";
                        data = "";
                    } else {
                        data += (char) m;
                    }
                }

                count++;
                // Stops at the received byte count, so bytes left in the 1024-byte buffer from
                // earlier frames are not parsed.
                if (count == msg_length) {
                    break;
                }
            }
            // Resets the shared field-parser stage so the next frame starts in the header.
            msg_state = DX8000_FIELDDATA_STATE.NONE;
            return fValue;
        }


        /**
         * One request field: two-character type, length as four decimal digits of the data's
         * character count, data, and a 0x1C separator.
         */
        class FieldData {
            String type;
            String length;
            String data;

            public FieldData(String t, String d) {
                // The decimal digits go straight into the hex string, so a 12-character value
                // yields length bytes 0x00 0x12.
                length = String.format("%04d", d.length());
                type = t;
                data = d;
            }

            public String getHexSTR() {
                // Type and data are hex-encoded text, while the length is already in hex-digit
                // form and is not encoded again.
                return stringToHex(type) + length + stringToHex(data) + "1c";
            }
        }

        /**
         * Builds a complete request frame as a hex string; the constructor computes length and
         * LRC, so all fields must be given up front.
         */
        class Message {
            String STX = "02";
            String LLLL = "0000";
            String mes_data;
            String ETX = "03";
            String LRC = "00";

            public void printByte() {

            }

            public Message(DX8000_CMD type, FieldData[] fieldData) {
                if (type == DX8000_CMD.SALE) {
                    mes_data = DX8000.TRANSHEADER+DX8000.PRESENTHEADER_SALE;
                } else if (type == DX8000_CMD.VOID) {
                    mes_data = DX8000.TRANSHEADER+DX8000.PRESENTHEADER_VOID;
                }
                for (FieldData f : fieldData) {
                    mes_data = mes_data + f.getHexSTR();
                }
                // Length counts body bytes (two hex characters each) as four decimal digits, e.g.
                // 46 bytes gives "0046".
                LLLL =String.format("%04d", mes_data.length()/2);
                LRC = getLRC();
            }

            public String getHexSTR() {
                return STX + LLLL + mes_data + ETX + LRC;
            }

            /**
             * XOR over the bytes of length, body and ETX, written as two uppercase hex digits; STX
             * is not included.
             */
            public String getLRC() {
                byte[] byte_data = hexStringToByteArray(LLLL + mes_data + ETX);
                byte lrc_check = 0x00;
                for (byte b : byte_data) {
                    lrc_check = (byte) (lrc_check ^ b);
                }
                return String.format("%02X", lrc_check);
            }
        }

    }
}
