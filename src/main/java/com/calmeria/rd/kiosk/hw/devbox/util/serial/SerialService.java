/*
 * Relays between one serial port that DevService has already chosen, kept in its static fields,
 * and the listener built by ListenerFactory. Each start command makes a new listener and, if no
 * socket exists yet, opens and configures the port and starts a SerialSocket reading it. The
 * socket's callbacks pass through this service, which forwards them only while connected is true.
 * Bytes from send broadcasts are written to the socket, and onDestroy unregisters the receiver and
 * disconnects.
 */
package com.calmeria.rd.kiosk.hw.devbox.util.serial;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.calmeria.rd.kiosk.hw.devbox.DevService;
import com.calmeria.rd.kiosk.hw.devbox.util.ListenerFactory;
import com.calmeria.rd.kiosk.intent.IntentCore;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Single-port mode: the one USB serial device that DevService.setupUsbSerial selected and opened
 * (usbSerialPort on usbConnection at usbSerial_Baudrate). Its reads go to the listener of
 * ListenerFactory.CreateSerialListener, and send.dlp broadcasts are written to it.
 */
public class SerialService extends Service implements SerialListener {
    private static final String TAG_BOOT_SERVICE = "DEVBOX";
    private static final String TAG = "CHAIN";

    /**
     * Set on every start command, whether or not a port was opened, and never cleared here.
     */
    public static boolean started = false;

    private SerialSocket socket;
    private SerialListener listener;
    private boolean connected;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG + "/SerialService()IC07", intent.toString());
            // A missing DlpMsg extra or a port that is not connected ends in the catch below and
            // is only logged.
            try {
                if (IntentCore.mBroadcastChainModuleUsbSerialSend.equals(intent.getAction())) {
                    byte[] b = intent.getByteArrayExtra("DlpMsg");
                    Log.d(TAG, "Serial GOT!  Write ...  Len=" + b.length);
                    write(b);
                }
            } catch (Exception ioex) {
                Log.e(TAG, "Serial -- BroadcastReceiver()", ioex);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.registerReceiver(mReceiver, new IntentFilter(IntentCore.mBroadcastChainModuleUsbSerialSend),
                IntentCore.mKioskPermission, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG_BOOT_SERVICE, "SerialService.onStartCommand() with STICKY=" + DevService.ENABLE_STICKY);

        // Replaced on every start command, so callbacks from an already running socket go to the
        // newest listener.
        listener = ListenerFactory.CreateSerialListener(TAG_BOOT_SERVICE, this);
        if (DevService.usbSerialPort == null || DevService.usbConnection == null) {
            Log.w(TAG, "USB " + DevService.usbSerial_DeviceName + ": no port selected");
        } else if (socket == null) {
            try {
                DevService.usbSerialPort.open(DevService.usbConnection);
                // 8 data bits, 1 stop bit, no parity
                DevService.usbSerialPort.setParameters(DevService.usbSerial_Baudrate, 8, 1, 0);
                // Built only after open and setParameters succeed; on failure socket stays null
                // and the next start command tries again.
                socket = new SerialSocket(this, DevService.usbConnection, DevService.usbSerialPort);
                socket.connect(this);
                // Set before onSerialConnect, which forwards nothing while connected is false.
                connected = true;
                onSerialConnect();
            } catch (Exception e) {
                // Called on the listener directly, because this service's own onSerialConnectError
                // drops errors while connected is false.
                listener.onSerialConnectError(e);
            }
        }

        started = true;
        if (DevService.ENABLE_STICKY == 1)
            return START_STICKY;
        else
            return START_NOT_STICKY;
    }

    public void disconnect() {
        connected = false; // ignore data,errors while disconnecting
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
    }

    public void write(byte[] data) throws IOException {
        if (!connected)
            throw new IOException("not connected");
        socket.write(data);
    }

    /**
     * SerialListener
     */
    @Override
    public void onSerialConnect() {
        if (connected) {
            listener.onSerialConnect();
        }
    }

    @Override
    public void onSerialConnectError(Exception e) {
        if (connected) {
            listener.onSerialConnectError(e);
        }
    }

    @Override
    public void onSerialRead(byte[] data) {
        if (connected) {
            // The listener takes chunks as a deque, so each chunk from the socket is wrapped as a
            // deque of one.
            ArrayDeque<byte[]> datas = new ArrayDeque<>();
            datas.add(data);
            listener.onSerialRead(datas);
        }
    }

    @Override
    public void onSerialRead(ArrayDeque<byte[]> datas) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onSerialIoError(Exception e) {
        if (connected) {
            listener.onSerialIoError(e);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(this.mReceiver);
        // Closes the port and DevService's connection through the socket.
        disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; other code reaches it only by starting it and by broadcast.
        return null;
    }
}
