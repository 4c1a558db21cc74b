/*
 * Replacement for the USB serial driver library's ProbeTable (no registry here serves the
 * library): USB vendor and product ids mapped to driver classes.
 */
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

public class ProbeTable {
    private final Map<String, Class<? extends UsbSerialDriver>> drivers = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driver) {
        drivers.put(vendorId + ":" + productId, driver);
        return this;
    }

    Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return drivers.get(vendorId + ":" + productId);
    }
}
