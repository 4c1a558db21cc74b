/*
 * Replacement for the USB serial driver library's FtdiSerialDriver (no registry here serves the
 * library). Its class name is what DevService's serial profiles match.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class FtdiSerialDriver extends CommonUsbSerialDriver {
    public FtdiSerialDriver(UsbDevice device) {
        super(device);
    }
}
