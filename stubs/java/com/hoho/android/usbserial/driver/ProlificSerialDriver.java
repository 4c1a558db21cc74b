/*
 * Replacement for the USB serial driver library's ProlificSerialDriver (no registry here serves the
 * library). Its class name is what DevService's serial profiles match.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class ProlificSerialDriver extends CommonUsbSerialDriver {
    public ProlificSerialDriver(UsbDevice device) {
        super(device);
    }
}
