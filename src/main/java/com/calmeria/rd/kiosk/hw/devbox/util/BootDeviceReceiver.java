/*
 * Starts the device-box services when the device finishes booting. A boot-completed broadcast
 * launches RunAfterBootService, ChainCore and XCoin as foreground services, in that order. Every
 * other action is only logged.
 */
package com.calmeria.rd.kiosk.hw.devbox.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calmeria.rd.kiosk.hw.devbox.module.chain.ChainCore;
import com.calmeria.rd.kiosk.hw.devbox.module.vending.XCoin;

public class BootDeviceReceiver extends BroadcastReceiver {

    private static final String TAG_BOOT_BROADCAST_RECEIVER = "DEVBOX";

    private void startServiceDirectly(Context context){
        Intent intent = new Intent(context, RunAfterBootService.class);
        Intent chainCoreIntent = new Intent(context, ChainCore.class);
        Intent xCoinIntent = new Intent(context, XCoin.class);

        // With startForegroundService, each started service must call startForeground soon after.
        // RunAfterBootService does this in its onStartCommand.
        context.startForegroundService(intent);     	// Start run-after-boot-complete service
        context.startForegroundService(chainCoreIntent);
        context.startForegroundService(xCoinIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.d(TAG_BOOT_BROADCAST_RECEIVER, "BootDeviceReceiver() => Started");
        // Calling equals on the constant tolerates a null action, which simply falls through.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            startServiceDirectly(context);
        }
    }
}
