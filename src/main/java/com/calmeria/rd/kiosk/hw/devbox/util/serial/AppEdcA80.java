/*
 * Drives a card payment terminal over USB serial through one shared A80 instance. Sale, Void and
 * Cancel build framed hex messages, write them and put the receiver into its ACK wait, while
 * RecvByteArray feeds reply bytes to a byte-level frame parser. Frames that pass the check are
 * split into fields and read according to the current machine phase, with results reported through
 * IntentCore and the native amount call. A one-second main-looper task, started by Init and halted
 * by Stop, resends after a NACK, drops unacknowledged commands and long phases, and voids late
 * approvals.
 */
package com.calmeria.rd.kiosk.hw.devbox.util.serial;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calmeria.rd.kiosk.hw.devbox.DevService;
import com.calmeria.rd.kiosk.hw.devbox.util.UsbService;
import com.calmeria.rd.kiosk.intent.IntentCore;

import java.util.HashMap;
import java.util.Map;

public class AppEdcA80
{
    /**
     * Holds the nested holder's instance, so this getInstance and A80.getInstance return the same
     * object.
     */
    public static A80 a80 = A80.getInstance();

    /**
     * Called only after an approved sale result, with type 3 and the amount and promo amount
     * stored by Sale.
     */
    public static native int JNIXCoinCashlessSetAmount(int type, int amount, int promo);

    public static A80 getInstance() {
        return a80;
    }

    public static class A80 {


        /**
         * Holder idiom: the JVM creates the instance once, when the holder class is first touched
         * by getInstance.
         */
        private static class staticDeviceManager {
            private static final A80 instance = new A80();
        }

        public static A80 getInstance() {
            return staticDeviceManager.instance;
        }

        /**
         * These are hex-encoded header fragments. Message joins TRANSHEADER with the matching
         * presentation header before the fields.
         */
        static final String TRANSHEADER = "36303030303030303030";
        static final String PRESENTHEADER_SALE = "313032303030301c";
        static final String PRESENTHEADER_VOID = "313032363030301c";
        static final String PRESENTHEADER_CANCEL = "313044313030301c";

        public static enum A80_CMD {
            IDLE,
            SALE,
            VOID,
            CANCEL
        }

        /**
         * These are the receive parser states. LL2 moves straight to ETX, and the ETX state also
         * collects the body bytes.
         */
        public static enum A80_STATE
        {
            IDLE,
            ACK,
            STX,
            LL1,
            LL2,
            MSG,
            ETX,
            LRC
        }

        /**
         * Terminal phase after a command is acknowledged; it selects how a80_process_result reads
         * frames and which phase timeout the tick applies.
         */
        public static enum A80_MACHINE_STATE
        {
            IDLE,
            SALE,
            VOID
        }

        /**
         * States of the field splitter in a80_process_msgData, kept in msg_state while one body is
         * walked.
         */
        public static enum A80_FIELDDATA_STATE
        {
            NONE,
            CODE,
            TYPE,
            LLLL,
            FIELD,
            FIELD_SP
        }

        /**
         * A80_MAX_TIMEOUT counts service ticks of about one second, and A80_MAX_DATA sizes the
         * receive buffer.
         */
        private static int A80_MAX_TIMEOUT = 5;
        private static int A80_MAX_DATA = 1024;
        private static int A80_MAX_RETRY = 3;

        /**
         * A received NACK raises a80_set_retry and the service task consumes it. The task resends
         * only while a80_retry is 0, so each command gets at most one resend.
         */
        private boolean a80_set_retry = false;
        private int a80_retry=0;
        private int a80_timer = 0;

        private A80_CMD a80_cmd = A80_CMD.IDLE;
        private A80_STATE a80_state = A80_STATE.IDLE;
        private A80_MACHINE_STATE a80_machine_state = A80_MACHINE_STATE.IDLE;

        /**
         * Kept for Retry, so a resend after a NACK is byte-for-byte the same frame.
         */
        private byte[] last_byte_sent = null;
        /**
         * Body bytes between the length and ETX, valid up to byte_count; llll keeps the two raw
         * length bytes for the LRC.
         */
        private byte[] byte_message_data=new byte[A80_MAX_DATA];
        private byte[] llll = new byte[2];
        private int msg_length = 0;
        private int byte_count = 0;

        /**
         * Stored by Sale so the native amount call can use them when the approval frame arrives.
         */
        int a80_amount;
        int a80_promoAmount;

        private String result = "-";
        /**
         * Ticks spent in a SALE or VOID phase; every IDLE tick resets it to 0.
         */
        private int process_timer = 0;
        private Handler handler = null;
        private Runnable runnableCode = null;
        private boolean online=false;

        /**
         * Field-splitter state, set back to NONE at the end of every parse.
         */
        private A80_FIELDDATA_STATE msg_state = A80_FIELDDATA_STATE.NONE;
        /**
         * Track number of the last approved sale. NeedVoidLastTrack and CountDownAutoVoid schedule
         * a Void for it when the approval arrives while no sale phase is running.
         */
        private String LastTrackNumber = "";
        private boolean NeedVoidLastTrack = false;
        private int CountDownAutoVoid = 0;

        /**
         * Hex of the string's bytes in the platform default charset, two uppercase digits per
         * byte.
         */
        public static String stringToHex(String str) {
            StringBuilder hexString = new StringBuilder();
            for (byte b : str.getBytes())
            {
                hexString.append(String.format("%02X", b));
            }
            return hexString.toString();
        }

        /**
         * Lowercase hex of the first num bytes, or of the whole array if it is shorter. The count
         * is checked after appending, so a non-empty array always yields at least one byte.
         */
        public static String bytesToHex(byte[] bytes, int num) {
            StringBuilder hexString = new StringBuilder();

            int i=0;
            for (byte  b: bytes)
            {
                hexString.append(String.format("%02x", b));
                i++;
                if(i >= num)
                    break;
            }
            return hexString.toString();
        }


        /**
         * Each pair of hex digits becomes one byte, e.g. "1c" to 0x1c. The input must have even
         * length, because an odd one reads past its end at charAt(i+1).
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

        public boolean isOnline() {
            return online;
        }



        /**
         * Starts a sale. It refuses while a command awaits its ACK, a phase is running or an
         * auto-void is pending. Later resends go through DevService.usbService, not through the
         * argument.
         */
        public boolean Sale(UsbService usbService,int amount,int promoAmount)
        {

            if(a80_cmd != A80_CMD.IDLE || a80_machine_state !=  A80_MACHINE_STATE.IDLE || NeedVoidLastTrack==true) {
                Log.e("DEVBOX/A80", "Error! A80 is processing...");
                return false;
            }


            // The amount is padded to ten digits and gets two zeros appended, e.g. 150 becomes
            // 000000015000.
            FieldData f1 = new FieldData("40", String.format("%010d00", amount));
            FieldData f2 = new FieldData("45", "000001");
            Log.d("A80",f1.getHexSTR());
            Log.d("A80",f2.getHexSTR());
            FieldData[] fieldArrays = {f1,f2};
            Message message = new Message(A80_CMD.SALE,fieldArrays);
            Log.d("A80",message.getHexSTR());

            // The parser and timers are armed around the same write, so the reply is matched
            // against this command, and the frame is kept for Retry.
            byte [] byte_send = hexStringToByteArray(message.getHexSTR());
            last_byte_sent = byte_send;
            a80_cmd = A80_CMD.SALE;
            a80_state = A80_STATE.ACK;
            a80_timer = 0;
            a80_set_retry = false;
            a80_retry = 0;
            this.a80_amount = amount;
            this.a80_promoAmount = promoAmount;


            // With a null service the command still counts as sent, so it times out after
            // A80_MAX_TIMEOUT ticks and reports a cashless error.
            if(usbService != null)
                usbService.write(byte_send);
            else
                Log.e("A80","usbService is null!");

            return true;
        }

        /**
         * Accepted when either a sale frame awaits its ACK or the sale phase is running. Its ACK
         * then returns the machine to IDLE.
         */
        public boolean Cancel(UsbService usbService)
        {
            if(a80_cmd != A80_CMD.SALE && a80_machine_state != A80_MACHINE_STATE.SALE) {
                Log.e("DEVBOX/A80", "Error! A80 is processing...");
                return false;
            }

            FieldData[] fieldArrays = {};
            Message message = new Message(A80_CMD.CANCEL,fieldArrays);
            Log.d("A80",message.getHexSTR());

            byte [] byte_send = hexStringToByteArray(message.getHexSTR());
            last_byte_sent = byte_send;
            a80_cmd = A80_CMD.CANCEL;
            a80_state = A80_STATE.ACK;
            a80_timer = 0;
            a80_set_retry = false;
            a80_retry = 0;

            usbService.write(byte_send);
            return true;
        }

        /**
         * Voids by track number, padded to six digits ("42" becomes 000042). The number is parsed
         * before the busy check, so a non-numeric string throws NumberFormatException. Only a
         * pending command blocks a void, not the machine phase.
         */
        public boolean Void(UsbService usbService,String trackNo)
        {

            if(trackNo == null) {
                Log.e("DEVBOX/A80", "Void Error! trackNo is null...");
                return false;
            }

            int invoidNo = Integer.parseInt(trackNo);

            if(a80_cmd != A80_CMD.IDLE) {
                Log.e("DEVBOX/A80", "Error! A80 is processing...");
                return false;
            }

            FieldData f1 = new FieldData("65", String.format("%06d", invoidNo));

            FieldData[] fieldArrays = {f1};
            Message message = new Message(A80_CMD.VOID,fieldArrays);
            Log.d("A80",message.getHexSTR());

            byte [] byte_send = hexStringToByteArray(message.getHexSTR());
            last_byte_sent = byte_send;
            a80_cmd = A80_CMD.VOID;
            a80_state = A80_STATE.ACK;
            a80_timer = 0;
            a80_set_retry = false;
            a80_retry = 0;

            usbService.write(byte_send);
            return true;
        }

        /**
         * Resends the last frame unchanged, restarts the ACK wait and counts the retry.
         */
        public boolean Retry()
        {

            // Called from the service task. Because it zeroes a80_timer, the increment in the same
            // tick leaves 1 and the full timeout starts over.
            Log.d("A80","ReSend "+a80_cmd);
            a80_state = A80_STATE.ACK;
            a80_timer = 0;
            a80_retry++;
            send(last_byte_sent);
            return true;
        }

        /**
         * Confirms a received frame with the single byte 0x06, written through
         * DevService.usbService.
         */
        public boolean ACK()
        {
            byte [] byte_send = new byte [1];
            byte_send[0]=0x06;
            Log.d("A80","Send -> ACK.");
            send(byte_send);
            return true;
        }

        /**
         * Rejects a frame whose LRC failed or that overflowed the buffer, so the terminal resends
         * it.
         */
        public boolean NACK()
        {
            byte [] byte_send = new byte [1];
            byte_send[0]=0x15;
            Log.d("A80","Send -> NACK.");
            send(byte_send);
            return true;
        }

        /* Through the service that XCoin hands Sale */
        private void send(byte [] byte_send)
        {
            if(DevService.usbService != null)
                DevService.usbService.write(byte_send);
            else
                Log.e("A80","usbService is null!");
        }

        /**
         * XOR of all bytes as two uppercase hex digits, the same sum Message.getLRC computes.
         */
        public String getLRCUnitTest(byte[] byteArray)
        {
            byte result = 0x00;
            for (byte b : byteArray) {
                result ^= b;
            }
            return String.format("%02X", result);
        }

        /**
         * Resets command, phase, field and auto-void state and starts the one-second tick; it does
         * not clear the receive buffer count.
         */
        public void Init()
        {
            Log.d("A80","Init...");

            a80_timer = 0;
            a80_set_retry = false;
            a80_retry = 0;
            a80_cmd = A80_CMD.IDLE;
            a80_state = A80_STATE.IDLE;
            a80_machine_state = A80_MACHINE_STATE.IDLE;
            process_timer = 0;
            msg_state = A80_FIELDDATA_STATE.NONE;
            NeedVoidLastTrack = false;
            CountDownAutoVoid = 0;

            // The handler and runnable are created once. The runnable runs on the main looper and
            // reposts itself 1000 ms after each run.
            if(handler == null)
                handler = new Handler(Looper.getMainLooper());


            if(runnableCode == null) {
                runnableCode = new Runnable() {
                    @Override
                    public void run() {

                        a80_service_task();

                        handler.postDelayed(this, 1000);
                    }
                };
            }

            // Each call posts the runnable once more; Stop removes every pending copy.
            handler.post(runnableCode);

            online = true;
        }


        /**
         * Stops only the tick. Command, phase and parser state stay as they are until the next
         * Init.
         */
        public void Stop()
        {
            online = false;

            if(handler != null) {
                if(runnableCode != null) {
                    handler.removeCallbacks(runnableCode);
                    Log.d("A80","Stop runnable code.");
                }
            }

        }


        /**
         * Runs once per tick: first the phase timeout, then the ACK wait with its NACK resend and
         * timeout, then the auto-void countdown.
         */
        private void a80_service_task()
        {


            switch (a80_machine_state)
            {
                case IDLE:
                    process_timer = 0;
                    break;
                case SALE:
                    Log.d("A80","Sale...");

                    // The post-increment compares the old count, so the phase is dropped on the
                    // 122nd tick, about two minutes.
                    if(process_timer++ > 120)
                    {
                        process_timer = 0;
                        a80_machine_state = A80_MACHINE_STATE.IDLE;
                        Log.d("A80","Error! -> Sale Timeout.");
                    }
                    break;
                case VOID:
                    Log.d("A80","Void...");
                    if(process_timer++ > 120)
                    {
                        process_timer = 0;
                        a80_machine_state = A80_MACHINE_STATE.IDLE;
                        Log.d("A80","Error! -> Void Timeout.");
                    }
                    break;
            }

            if(a80_cmd != A80_CMD.IDLE)
            {
                // A NACK flagged by the parser is resent here, but only while no resend has been
                // made for this command.
                if(a80_set_retry && a80_retry == 0)
                {
                    a80_set_retry = false;
                    Retry();
                }
                a80_timer++;

                // The counter is reset on send, so an unacknowledged command is abandoned after
                // about five ticks. Only a sale reports an error to IntentCore.
                if(a80_timer >= A80_MAX_TIMEOUT)
                {
                    Log.d("A80","wait ack!("+a80_timer+")");
                    Log.d("A80","TIMEOUT!!!");

                    if(a80_cmd == A80_CMD.SALE)
                    {
                        IntentCore.SendVarStr("VendingCashless", "ERROR");
                        IntentCore.SendEventError();
                    }
                    a80_cmd = A80_CMD.IDLE;
                    a80_timer = 0;
                    a80_set_retry = false;
                    a80_retry = 0;
                }
            }
            if(NeedVoidLastTrack == true)
            {
                // Starting from 10, this waits ten ticks and issues Void on the next, roughly
                // eleven seconds after the late approval.
                if(CountDownAutoVoid > 0)
                {
                    CountDownAutoVoid--;
                    Log.d("A80","Waiting Auto Void... ");
                }
                else
                {
                    Log.d("A80","AutoVoid -> "+LastTrackNumber);
                    // NeedVoidLastTrack is cleared whatever Void returns.
                    Void(DevService.usbService,LastTrackNumber);
                    NeedVoidLastTrack = false;
                }

            }


        }

        /**
         * Entry point for bytes read from the terminal. State is kept per byte, so a chunk may
         * split or join frames.
         */
        public void RecvByteArray(byte [] bRecv)
        {
            for(byte b: bRecv)
            {
                a80_data_verify(b);
            }
        }

        /**
         * Byte-level frame parser driven by a80_state. In IDLE every byte is ignored until a
         * command arms the ACK wait, and the return value is always 0.
         */
        private int a80_data_verify(byte b)
        {

            if(a80_state == A80_STATE.LRC)
            {
                // LRC covers the length bytes, the message data and ETX
                byte _lrc=0x00;
                _lrc ^= llll[0];
                _lrc ^= llll[1] ;
                for(int i=0 ; i<byte_count ; i++)
                {
                    _lrc ^= byte_message_data[i];
                }
                _lrc ^= 0x03;
                Log.d("A80","D "+bytesToHex(byte_message_data,byte_count));
                Log.d("A80",String.format("LRC %02x",_lrc));

                // On a match the frame is acknowledged, split into fields and interpreted. The
                // result decides whether another frame is expected (STX) or input is ignored
                // (IDLE).
                if(_lrc == b)
                {
                    ACK();
                    HashMap<String,String> fValue = a80_process_msgData(byte_message_data,byte_count);
                    boolean wait_stx = a80_process_result(fValue);
                    if(wait_stx == true)
                        a80_state = A80_STATE.STX;
                    else
                        a80_state = A80_STATE.IDLE;

                }
                else
                {
                    // Waits for the terminal's resend, which begins again at 0x02.
                    NACK();
                    a80_state = A80_STATE.STX;
                }
                byte_count = 0;
            }
            else if(a80_state == A80_STATE.ACK)
            {
                // 0x06 moves the acknowledged command into its phase, with CANCEL going back to
                // IDLE, and clears a80_cmd, which ends the ACK timeout. Any byte other than 0x06
                // or 0x15 is ignored here.
                if(b == 0x06)
                {
                    Log.d("A80","ACK!");
                    a80_state = A80_STATE.STX;

                    if(a80_cmd == A80_CMD.SALE)
                        a80_machine_state = A80_MACHINE_STATE.SALE;
                    else if(a80_cmd == A80_CMD.VOID)
                        a80_machine_state = A80_MACHINE_STATE.VOID;
                    else if(a80_cmd == A80_CMD.CANCEL)
                        a80_machine_state = A80_MACHINE_STATE.IDLE;

                    a80_cmd = A80_CMD.IDLE;

                }
                else if(b == 0x15)
                {
                    Log.d("A80","NACK!");
                    a80_set_retry = true;
                }
            }
            else if(a80_state == A80_STATE.STX)
            {
                if(b == 0x02)
                    a80_state = A80_STATE.LL1;

            }
            else if(a80_state == A80_STATE.LL1)
            {
                llll[0] = b;
                a80_state = A80_STATE.LL2;

            }
            else if(a80_state == A80_STATE.LL2)
            {
                llll[1] = b;
                // The length bytes are read as BCD: their hex digits are parsed as decimal, so
                // 0x01 0x23 gives 123, matching Message's LLLL. A nibble above 9 makes parseInt
                // throw.
                String length = String.format("%02x%02x",llll[0],llll[1]);
                msg_length = Integer.parseInt(length);
                Log.d("A80",String.format("LLLL %02x%02x -> %d",llll[0],llll[1] ,msg_length));
                a80_state = A80_STATE.ETX;
            }
            else if(a80_state == A80_STATE.MSG)
            {
                a80_state = A80_STATE.ETX;
            }
            else if(a80_state == A80_STATE.ETX)
            {
                // The body ends at the first 0x03 byte, not after the declared length.
                if(b == 0x03)
                {
                    a80_state = A80_STATE.LRC;
                }
                else if(byte_count >= byte_message_data.length)
                {
                    Log.e("A80","Error! -> Message exceeds "+byte_message_data.length+" bytes.");
                    NACK();
                    byte_count = 0;
                    a80_state = A80_STATE.STX;
                }
                else
                {
                    byte_message_data[byte_count] = b;
                    byte_count++;
                }
            }

            return 0;
        }

        /**
         * Interprets a frame's fields according to the machine phase. It returns true when another
         * frame should follow.
         */
        private boolean a80_process_result(HashMap<String,String> value)
        {
            boolean wait_stx = false;

            for (Map.Entry<String,String> mapElement : value.entrySet()) {
                String t = mapElement.getKey();
                String v = mapElement.getValue();

                Log.d("A80","F "+t+", "+v);
            }

            switch (a80_machine_state){
                case IDLE:

                    // In IDLE, an approved result with code 20 and a track number is queued for an
                    // automatic Void after 10 ticks.
                    if(value.containsKey("02") && value.containsKey("TransactionCode"))
                    {
                        String transCode = value.get("TransactionCode");
                        String v = value.get("02");

                        if(v != null && transCode != null) {
                            Log.d("A80","Sale Result: "+v);
                            if (v.contains("APPROVED") && transCode.contains("20")) {

                                String trackNumber = value.get("65");
                                if (trackNumber != null) {

                                    Log.d("A80","Need Void: "+trackNumber);

                                    LastTrackNumber = trackNumber;
                                    NeedVoidLastTrack = true;
                                    CountDownAutoVoid = 10;
                                }
                            }
                        }

                    }
                    break;
                case SALE:

                    // The code is the two bytes at offsets 12 and 13, so each contains check acts
                    // as an equality test. C0 to C2 keep waiting for frames, and C3 ends the
                    // phase.
                    if(value.containsKey("TransactionCode")) {
                        String transCode = value.get("TransactionCode");
                        Log.d("A80","transCode: "+transCode);
                        if (transCode.contains("C0")) {
                            Log.d("A80","card insert.");
                            wait_stx = true;
                        } else if (transCode.contains("C1")) {
                            Log.d("A80","card inserted.");
                            wait_stx = true;
                        } else if (transCode.contains("C2")) {
                            Log.d("A80","card removed.");
                            wait_stx = true;
                        } else if (transCode.contains("C3")) {
                            Log.d("A80","card removeded.");
                            wait_stx = false;
                            a80_machine_state = A80_MACHINE_STATE.IDLE;
                        } else if (transCode.contains("20")) {
                            Log.d("A80","card sale.");
                            // The outcome is reported only when field 02 is present. Approval
                            // needs APPROVED in it, and a missing field 65 still counts as success
                            // but sends no track number.
                            if(value.containsKey("02"))
                            {


                                String v = value.get("02");
                                boolean suc = false;
                                if(v.contains("APPROVED")){
                                    suc = true;
                                    String trackNumber = value.get("65");
                                    if (trackNumber != null) {
                                        IntentCore.SendVarStr("VendingTrackNumber", trackNumber);
                                        LastTrackNumber = trackNumber;
                                        Log.d("A80","Sale Result: Successfully!");

                                    }
                                }else{
                                    Log.d("A80","Sale Result: Failed!");
                                }

                                if(suc == true)
                                {
                                    JNIXCoinCashlessSetAmount(3,a80_amount,a80_promoAmount);
                                    IntentCore.SendVarStr("VendingCashless", "OK");
                                    IntentCore.SendEventOk();
                                }
                                else
                                {
                                    IntentCore.SendVarStr("VendingCashless", "ERROR");
                                    IntentCore.SendEventError();
                                }


                            }
                            // After the result the parser keeps waiting for a further frame, such
                            // as the card codes.
                            wait_stx = true;
                        }
                    }
                    break;
                // Any field 02 ends the phase. Without it the phase stays VOID until the tick
                // timeout.
                case VOID:
                {
                    boolean res = false;
                    if(value.containsKey("02"))
                    {
                        String v = value.get("02");

                        if(v.contains("APPROVED")){
                            res = true;
                            a80_machine_state = A80_MACHINE_STATE.IDLE;
                        }else{
                            a80_machine_state = A80_MACHINE_STATE.IDLE;
                        }
                    }

                    if(res)
                        Log.v("A80","Void success.");
                    else
                        Log.v("A80","Void failed.");
                    break;
                }

            }

            return wait_stx;
        }


        /**
         * Splits a frame body. Bytes at offsets 12 and 13 form the transaction code. After the
         * first later 0x1c, each field is two type characters, two skipped length bytes, then data
         * up to the next 0x1c, stored under its type. A field without a closing 0x1c is dropped,
         * and a repeated type overwrites the earlier one.
         */
        private HashMap<String,String> a80_process_msgData(byte [] m_data,int msg_length)
        {

            String hexStr = bytesToHex(m_data,msg_length);
            Log.d("A80","P-> "+hexStr);

            String type = "";
            String length = "";
            String data = "";
            String trans_code = "";
            int count = 0;

            HashMap<String,String> fValue = new HashMap<>();


            for(byte m: m_data)
            {
                if(msg_state == A80_FIELDDATA_STATE.NONE)
                {
                    if(count == 12 || count == 13)
                        trans_code += (char)m;

                    if(0x1c == m) {
                        if(trans_code.length() >= 2) {
                            Log.d("A80","TransactionCode:"+trans_code);
                            fValue.put("TransactionCode",trans_code);
                            msg_state = A80_FIELDDATA_STATE.TYPE;
                        }
                    }
                }
                else if(msg_state == A80_FIELDDATA_STATE.TYPE)
                {
                    type += (char)m;
                    if(type.length()>=2)
                    {
                        msg_state = A80_FIELDDATA_STATE.LLLL;
                    }
                }
                else if(msg_state == A80_FIELDDATA_STATE.LLLL)
                {
                    length += String.format("%02x",m);
                    if(length.length()>=4) {
                        msg_state = A80_FIELDDATA_STATE.FIELD;
                    }
                }
                else if(msg_state == A80_FIELDDATA_STATE.FIELD)
                {
                    if(m == 0x1c) {
                        msg_state = A80_FIELDDATA_STATE.TYPE;
                        fValue.put(type,data);
                        type = "";
                        length = "";
                        data = "";
                    }
                    else
                        data += (char)m;
                }
                count++;
                // Stops after msg_length bytes, because the 1024-byte buffer still holds older
                // data past that point.
                if(count == msg_length)
                    break;
            }
            msg_state = A80_FIELDDATA_STATE.NONE;



            return fValue;
        }

        /**
         * Builds the frame as a hex string of STX, four decimal length digits, body, ETX and LRC,
         * which hexStringToByteArray then turns into bytes.
         */
        class Message {
            String STX = "02";
            String LLLL = "0000";
            String message_data;
            String ETX = "03";
            String LRC = "00";


            public Message(A80_CMD type,FieldData [] fieldData)
            {
                if(type == A80_CMD.SALE)
                    message_data = TRANSHEADER+PRESENTHEADER_SALE;
                else if(type == A80_CMD.VOID)
                    message_data = TRANSHEADER+PRESENTHEADER_VOID;
                else if(type == A80_CMD.CANCEL)
                    message_data = TRANSHEADER+PRESENTHEADER_CANCEL;

                for(FieldData f: fieldData)
                    message_data += f.getHexSTR();



                // The decimal byte count is written as hex digits, e.g. a 30-byte body gives 0030,
                // sent as 0x00 0x30, which LL2 reads back as BCD.
                LLLL = String.format("%04d",message_data.length()/2);

                LRC = getLRC();
            }

            public void printByte()
            {
            }

            public String getHexSTR()
            {
                return STX + LLLL + message_data + ETX + LRC;
            }

            /**
             * XOR over the length, body and ETX bytes, the same span the receive side checks.
             */
            public String getLRC()
            {
                String d = LLLL + message_data + ETX;
                byte [] byte_array = hexStringToByteArray(d);
                byte lrc = 0x00;
                for (int i = 0; i < byte_array.length; i++)
                    lrc ^= byte_array[i];

                return String.format("%02X", lrc);
            }
        }

        /**
         * One field: ASCII type, four-digit BCD length of the data, ASCII data and a closing 0x1c.
         */
        class FieldData
        {
            String length = "0000";
            String type;
            String data;


            public FieldData(String Type,String Data)
            {
                // The length counts characters, e.g. "000001" gives 0006, which equals the encoded
                // byte count for digit-only data.
                length = String.format("%04d", Data.length());
                type = Type;
                data = Data;
            }

            public String getHexSTR()
            {
                return stringToHex(type) + length + stringToHex(data) + "1c";
            }
        }

    }
}
