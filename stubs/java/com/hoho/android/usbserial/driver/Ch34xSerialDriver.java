/*
 * Replacement for the USB serial driver library's Ch34xSerialDriver (no registry here serves the
 * library). Its class name is what DevService's serial profiles match.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class Ch34xSerialDriver extends CommonUsbSerialDriver {
    public Ch34xSerialDriver(UsbDevice device) {
        super(device);
    }
}
