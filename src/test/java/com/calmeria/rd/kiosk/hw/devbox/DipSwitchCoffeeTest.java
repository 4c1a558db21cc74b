/*
 * Checks the start at DIP switch 2: the device box start call runs once, the automatic LED call is
 * skipped, and the settings screen shows the modes that switch selects.
 */
package com.calmeria.rd.kiosk.hw.devbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** DIP switch 2 (one of 1 to 4): run by the Maven build with DEVBOX_DIPSWITCH=2. */
public class DipSwitchCoffeeTest extends AppTestBase {

    @Test
    public void theDeviceBoxStartsAndTheScreenShowsCoffee() throws Exception {
        AndroidHost.grantPermissions();
        AndroidHost.boot();
        // The start call is made on another thread, so the test polls for it rather than asserting
        // right after boot.
        waitFor("JNIDevBoxStart(2) on its thread", () -> jniCalls("JNIDevBoxStart(2)") == 1);
        assertEquals(0, jniCalls("JNILedLightAuto("));

        SettingsTest.open();
        assertEquals("2", SettingsTest.text("dipswitch"));
        assertEquals("COFFEE", SettingsTest.text("devmode"));
        assertEquals("INTENT", SettingsTest.text("ledmode"));
        assertEquals("CAN", SettingsTest.text("mcumode"));
    }
}
