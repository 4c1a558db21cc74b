/*
 * Checks that a switch value outside the known range starts nothing, neither the device box start
 * nor the automatic LEDs, and that the settings screen then reports every mode as UNKNOWN.
 */
package com.calmeria.rd.kiosk.hw.devbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** DIP switch 7, outside 0 to 4: run by the Maven build with DEVBOX_DIPSWITCH=7. */
public class DipSwitchUnknownTest extends AppTestBase {

    @Test
    public void nothingStartsAndTheScreenShowsUnknown() throws Exception {
        AndroidHost.grantPermissions();
        AndroidHost.boot();
        // There is no event to wait for when nothing should happen, so a fixed half second is
        // given instead; a start on another thread that comes later than that would not be seen.
        Thread.sleep(500);
        assertEquals(0, jniCalls("JNIDevBoxStart("));
        assertEquals(0, jniCalls("JNILedLightAuto("));

        SettingsTest.open();
        assertEquals("7", SettingsTest.text("dipswitch"));
        assertEquals("UNKNOWN", SettingsTest.text("devmode"));
        assertEquals("UNKNOWN", SettingsTest.text("ledmode"));
        assertEquals("UNKNOWN", SettingsTest.text("mcumode"));
    }
}
