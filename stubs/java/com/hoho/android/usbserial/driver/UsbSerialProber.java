/*
 * Replacement for the USB serial driver library's UsbSerialProber (no registry here serves the
 * library): finds the driver class for a device in a ProbeTable and makes the driver.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialProber {
    private final ProbeTable table;

    public UsbSerialProber(ProbeTable table) {
        this.table = table;
    }

    /** Knows the common ids of the CP210x, FTDI, CH340 and PL2303 chips. */
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(new ProbeTable()
                .addProduct(0x10C4, 0xEA60, Cp21xxSerialDriver.class)
                .addProduct(0x0403, 0x6001, FtdiSerialDriver.class)
                .addProduct(0x0403, 0x6010, FtdiSerialDriver.class)
                .addProduct(0x1A86, 0x7523, Ch34xSerialDriver.class)
                .addProduct(0x067B, 0x2303, ProlificSerialDriver.class));
    }

    /** A driver for a device the table knows, else null. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driver = table.findDriver(device.getVendorId(), device.getProductId());
        if (driver == null) {
            return null;
        }
        try {
            return driver.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(driver.getName(), e);
        }
    }
}
