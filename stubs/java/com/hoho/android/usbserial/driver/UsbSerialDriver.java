/*
 * Replacement for the USB serial driver library's UsbSerialDriver (no registry here serves the
 * library): only what DevService, CustomProber, the serial services and UsbService call.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
