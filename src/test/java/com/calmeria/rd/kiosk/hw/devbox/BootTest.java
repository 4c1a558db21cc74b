/*
 * Checks the two boot entry points. AndroidHost.boot must leave the boot service in the foreground
 * with an icon on its notification, and must create the ChainCore and XCoin services.
 * BootDeviceReceiver, given any other action, must start no service.
 */
package com.calmeria.rd.kiosk.hw.devbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calmeria.rd.kiosk.hw.devbox.module.chain.ChainCore;
import com.calmeria.rd.kiosk.hw.devbox.module.vending.XCoin;
import com.calmeria.rd.kiosk.hw.devbox.util.BootDeviceReceiver;
import com.calmeria.rd.kiosk.hw.devbox.util.RunAfterBootService;

import org.junit.Test;

public class BootTest extends AppTestBase {

    @Test
    public void bootCompletedStartsTheServices() {
        AndroidHost.boot();

        assertNotNull(shadowOf(AndroidHost.service(RunAfterBootService.class)).getLastForegroundNotification().getSmallIcon());
        assertNotNull(AndroidHost.service(ChainCore.class));
        assertNotNull(AndroidHost.service(XCoin.class));
    }

    @Test
    public void anotherBroadcastStartsNothing() {
        // The locked-boot action goes straight to the receiver rather than through
        // AndroidHost.boot, so a count of zero started services shows that the receiver filters on
        // the action.
        new BootDeviceReceiver().onReceive(AndroidHost.app(), new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertEquals(0, shadowOf(AndroidHost.app()).getAllStartedServices().size());
    }
}
