/*
 * Replacement for the USB serial driver library's CdcAcmSerialDriver (no registry here serves the
 * library). Its class name is what DevService's serial profiles match.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class CdcAcmSerialDriver extends CommonUsbSerialDriver {
    public CdcAcmSerialDriver(UsbDevice device) {
        super(device);
    }
}
