/*
 * Builds a USB serial prober whose table matches a single device by its USB vendor and product id
 * and binds it to the CDC ACM driver.
 */
package com.calmeria.rd.kiosk.hw.devbox.util.serial;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialProber;

public class CustomProber {

    public static UsbSerialProber getCustomProber() {
        ProbeTable customTable = new ProbeTable();
        // addProduct takes the vendor id first and the product id second; a device must match both
        // to be matched by this table.
        customTable.addProduct(5840, 2174, CdcAcmSerialDriver.class);
        return new UsbSerialProber(customTable);
    }

}
