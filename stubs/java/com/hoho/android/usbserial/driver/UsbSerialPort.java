/*
 * Replacement for the USB serial driver library's UsbSerialPort (no registry here serves the
 * library): only what DevService, the serial services and UsbService call.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    /** Claims the port's interface on a connection to its device. */
    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Waits up to timeout ms (0: no limit) for data; returns the count read, 0 on timeout. */
    int read(byte[] dest, int timeout) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    /** Releases the interface; the connection stays with its owner. */
    void close() throws IOException;
}
