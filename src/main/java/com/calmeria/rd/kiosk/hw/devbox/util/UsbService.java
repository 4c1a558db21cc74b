/*
 * Finds the one attached USB device that CustomProber gives a driver for, opens its first port and
 * keeps a daemon thread reading it while the service lives. The permission answer, attach and
 * detach all arrive through one receiver registered in onCreate, so connect and close run on the
 * main thread. The reader thread and write callers only see the volatile serialPort. A bound
 * client gets the service through UsbBinder and must call setHandler to receive reads; chunks read
 * while no handler is set are dropped. Each outcome of finding, opening or losing the device is
 * announced with one of the public ACTION broadcasts.
 */
package com.calmeria.rd.kiosk.hw.devbox.util;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.calmeria.rd.kiosk.hw.devbox.DevService;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.CustomProber;
import com.calmeria.rd.kiosk.intent.IntentCore;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The USB link to the A80 payment terminal, the device that CustomProber knows. It opens the
 * terminal's first port at 115200 8N1, hands each chunk read to the handler as message 0 (the
 * bytes as an ISO-8859-1 String, one char per byte) and tells DevService its state through the
 * com.felhr.usbservice broadcasts.
 */
public class UsbService extends Service {
    public static final String ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED";
    public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
    public static final String ACTION_NO_USB = "com.felhr.usbservice.NO_USB";
    public static final String ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED";
    public static final String ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED";

    private static final String TAG = "UsbService";
    private static final int MESSAGE_FROM_SERIAL_PORT = 0; /* what DevService's handler takes */
    private static final String ACTION_USB_PERMISSION = "com.calmeria.rd.kiosk.hw.devbox.USB_PERMISSION";
    private static final int BAUD_RATE = 115200;
    private static final int WRITE_WAIT_MILLIS = 2000;

    private final IBinder binder = new UsbBinder();
    private Handler mHandler;
    private UsbManager usbManager;
    private UsbSerialDriver driver;
    private UsbDeviceConnection connection;
    /**
     * Set only after the port is open and configured, and cleared first in close. The reader
     * thread compares against it to know when to stop, and write takes one snapshot of it.
     */
    private volatile UsbSerialPort serialPort;

    /**
     * Returned by onBind so a client in this process can call setHandler and write on the service
     * object itself.
     */
    public class UsbBinder extends Binder {
        public UsbService getService() {
            return UsbService.this;
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice changed = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    // A denial leaves driver set but no port open; a later attach broadcast
                    // searches again because serialPort is still null.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        connect();
                    } else {
                        sendBroadcast(new Intent(ACTION_USB_PERMISSION_NOT_GRANTED));
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    // Ignored while a port is open, so a second matching device plugged in does
                    // not replace the connected one.
                    if (serialPort == null) {
                        findSerialPortDevice();
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    // Device names are compared, so detaching any other USB device leaves the
                    // terminal connected.
                    if (driver != null && changed != null
                            && driver.getDevice().getDeviceName().equals(changed.getDeviceName())) {
                        close();
                        // Cleared so the next attach starts from a fresh probe.
                        driver = null;
                        sendBroadcast(new Intent(ACTION_USB_DISCONNECTED));
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, filter, IntentCore.mKioskPermission, null);
        // A terminal already plugged in when the service is created gets connected or asked for
        // permission here, since no attach broadcast comes for it.
        findSerialPortDevice();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky only when DevService.ENABLE_STICKY is exactly 1; any other value lets the system
        // leave the service stopped after killing it.
        return DevService.ENABLE_STICKY == 1 ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Unregistering before close means no attach or permission answer can reopen the port once
        // the service is going away.
        unregisterReceiver(usbReceiver);
        close();
        super.onDestroy();
    }

    /**
     * The reader thread reads this once per chunk, so a new handler takes effect from the next
     * chunk on.
     */
    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    public void write(byte[] data) {
        // One snapshot of the volatile field, so a close on the main thread between the check and
        // the write cannot swap the port underneath; a write to a port being closed fails and is
        // only logged.
        UsbSerialPort port = serialPort;
        if (port == null) {
            Log.e(TAG, "write: no terminal connected");
            return;
        }
        try {
            port.write(data, WRITE_WAIT_MILLIS);
        } catch (IOException e) {
            Log.e(TAG, "write", e);
        }
    }

    /* The terminal is the device that the custom prober gives a driver for */
    private void findSerialPortDevice() {
        // Stops at the first device the prober accepts. Each probe overwrites driver, so when
        // nothing matches it ends null and ACTION_NO_USB is sent; with an empty device list that
        // happens at once.
        for (UsbDevice candidate : usbManager.getDeviceList().values()) {
            driver = CustomProber.getCustomProber().probeDevice(candidate);
            if (driver != null) {
                if (usbManager.hasPermission(candidate)) {
                    connect();
                } else {
                    // The answer comes back as ACTION_USB_PERMISSION to usbReceiver, which calls
                    // connect on a grant; setPackage keeps that broadcast inside this app.
                    Intent answer = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
                    usbManager.requestPermission(candidate,
                            PendingIntent.getBroadcast(this, 0, answer, PendingIntent.FLAG_MUTABLE));
                }
                // No broadcast while permission is pending, so ACTION_NO_USB goes out only when no
                // device matched.
                return;
            }
        }
        sendBroadcast(new Intent(ACTION_NO_USB));
    }

    /**
     * Needs driver already set by findSerialPortDevice.
     */
    private void connect() {
        UsbDevice device = driver.getDevice();
        connection = usbManager.openDevice(device);
        // A driver with no ports is treated like a device that cannot be opened.
        UsbSerialPort port = driver.getPorts().isEmpty() ? null : driver.getPorts().get(0);
        try {
            if (connection == null || port == null) {
                throw new IOException("cannot open " + device.getDeviceName());
            }
            port.open(connection);
            port.setParameters(BAUD_RATE, 8, 1, 0);
        } catch (IOException e) {
            Log.e(TAG, "connect", e);
            // Releases the connection opened above even though serialPort was never set.
            close();
            sendBroadcast(new Intent(ACTION_USB_NOT_SUPPORTED));
            return;
        }
        // Published only after open and setParameters succeed, so write never reaches a half set
        // up port.
        serialPort = port;
        // The reader is bound to this port, so once close or a later connect changes serialPort
        // the old reader leaves its loop instead of reading a replaced port.
        Thread reader = new Thread(() -> read(port), "UsbService");
        reader.setDaemon(true);
        reader.start();
        // Doubles as the signal that the terminal is connected, whether permission was just
        // granted or held already.
        sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
    }

    private void read(UsbSerialPort port) {
        byte[] buffer = new byte[4096];
        try {
            while (serialPort == port) {
                // A timeout of 0 blocks until data arrives; closing the port makes it throw, which
                // ends the thread through the catch below.
                int len = port.read(buffer, 0);
                Handler handler = mHandler;
                if (len > 0 && handler != null) {
                    handler.obtainMessage(MESSAGE_FROM_SERIAL_PORT,
                            new String(buffer, 0, len, StandardCharsets.ISO_8859_1)).sendToTarget();
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "read ended: " + e.getMessage());
        }
    }

    private void close() {
        UsbSerialPort port = serialPort;
        // Cleared before the port closes so the reader's loop condition already fails when its
        // blocked read throws.
        serialPort = null;
        try {
            if (port != null) {
                port.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "close", e);
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
