/*
 * Owns the read side of a port its caller has already opened and configured: connect starts a
 * daemon thread that reads the port and passes each chunk to the listener, and write goes straight
 * to the port with a 2 second timeout. The volatile connected flag is shared by both threads; it
 * gates writes, stops the reader and decides whether a read failure is reported.
 */
package com.calmeria.rd.kiosk.hw.devbox.util.serial;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * One USB serial port, already opened and set up by its caller: reads it on its own thread and
 * hands each chunk to the listener; writes go straight to the port.
 */
public class SerialSocket implements Runnable {
    private static final String TAG = "DEVBOX";
    private static final int WRITE_WAIT_MILLIS = 2000;

    private final UsbDeviceConnection connection;
    private final UsbSerialPort serialPort;
    private SerialListener listener;
    private volatile boolean connected = false;

    public SerialSocket(Context context, UsbDeviceConnection connection, UsbSerialPort serialPort) {
        this.connection = connection;
        this.serialPort = serialPort;
    }

    public void connect(SerialListener listener) throws IOException {
        if (connected) {
            throw new IOException("already connected");
        }
        // Set before the thread starts, so the reader always sees the listener.
        this.listener = listener;
        connected = true;
        Thread reader = new Thread(this, "SerialSocket");
        reader.setDaemon(true);
        reader.start();
    }

    public void disconnect() {
        connected = false; // the reader stops without reporting the closed port
        try {
            serialPort.close();
        } catch (IOException e) {
            Log.w(TAG, "SerialSocket.disconnect()", e);
        }
        connection.close();
    }

    public void write(byte[] data) throws IOException {
        if (!connected) {
            throw new IOException("not connected");
        }
        serialPort.write(data, WRITE_WAIT_MILLIS);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (connected) {
                // Timeout 0 blocks until data arrives or the port is closed.
                int len = serialPort.read(buffer, 0);
                if (len > 0 && connected) {
                    // Copied because the same buffer is reused by the next read.
                    listener.onSerialRead(Arrays.copyOf(buffer, len));
                }
            }
        } catch (Exception e) {
            // A failure after disconnect is not reported; any other is reported once and leaves
            // the socket rejecting writes.
            if (connected) {
                connected = false;
                listener.onSerialIoError(e);
            }
        }
    }
}
