/*
 * Replacement for the USB serial driver library's Cp21xxSerialDriver (no registry here serves the
 * library). Its class name is what DevService's serial profiles match.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class Cp21xxSerialDriver extends CommonUsbSerialDriver {
    public Cp21xxSerialDriver(UsbDevice device) {
        super(device);
    }
}
