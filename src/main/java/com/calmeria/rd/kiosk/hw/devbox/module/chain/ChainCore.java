/*
 * Runs as an Android service that bridges broadcasts to the native library. When started, it
 * builds an intent filter from a name returned by native code and registers a receiver with it.
 * The receiver hands each "mux.send" broadcast's Id and DlpMsg extras to native code through
 * JNIMuxSend. The service also publishes itself as the shared static context, both here and in
 * IntentCore. It unregisters the receiver in onDestroy.
 */
package com.calmeria.rd.kiosk.hw.devbox.module.chain;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.calmeria.rd.kiosk.hw.devbox.DevService;
import com.calmeria.rd.kiosk.intent.IntentCore;
import com.calmeria.rd.kiosk.intent.IntentFactory;

import java.util.Timer;

public class ChainCore extends Service {
    private static final boolean DEBUG = true;
    static {
        // The native methods below resolve against this library, so it is loaded when the class is
        // initialized, before any of them can be called.
        System.loadLibrary("native-lib");
    }

    /********** Android Service Section   *************/
    private static final String TAG = "CHAIN";
    private static final String TAG_BOOT_SERVICE = "DEVBOX";
    private IntentFilter mIntentFilter;

    /**
     * Any exception is caught and logged, so a bad broadcast cannot crash the service. For
     * example, an intent with no action makes getAction() return null, and the resulting
     * NullPointerException lands in the catch.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (DEBUG) Log.d(TAG + "/IC07", intent.toString());
            try {
                if      (   intent.getAction().equals("com.calmeria.rd.kiosk.engine.chain.kill2")
                    ||      intent.getAction().equals("com.calmeria.rd.kiosk.engine.chain.start")) {
                } else if (intent.getAction().equals("com.calmeria.rd.kiosk.engine.chain.mux.send." + JNIChainCoreName())) {
                    // Extras that are absent come back as null and are passed to native code
                    // unchanged.
                    String      mId     = intent.getStringExtra("Id");
                    byte [] mDlpMsg = intent.getByteArrayExtra("DlpMsg");
                    JNIMuxSend(mId, mDlpMsg);
                }
            } catch (Exception e) {
                Log.e(TAG, "BroadcastReceiver()", e);
            }
        }
    };

    /********** Native (JNI) Section  *************/
    public native String JNIChainCoreName();
    public native int JNIChainIsReadyToService();
    public native int JNIMuxSend(String mId, byte [] mDlpMsg);
    public static native String JNIChainServiceTask();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Static context, replaced with this service on every onStartCommand and shared through
     * IntentCore.
     */
    public static Context CTX;

    public static Timer tServiceTask;

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG_BOOT_SERVICE, "ChainCore.onStartCommand() with STICKY=" + DevService.ENABLE_STICKY);

        // The filter depends on the native core name, so it must be built before registerReceiver
        // is called.
        mIntentFilter = IntentFactory.CreateIntentFilterForChain(JNIChainCoreName());
        // Passing the kiosk permission means only broadcasters holding that permission reach the
        // receiver.
        registerReceiver(mReceiver, mIntentFilter, IntentCore.mKioskPermission, null);
        CTX = this;
        IntentCore.setCTX(CTX);
        // Only the value 1 asks the system to recreate the service after it is killed; any other
        // value leaves it stopped.
        if(DevService.ENABLE_STICKY == 1) {
            return START_STICKY;
        } else {
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG_BOOT_SERVICE, "ChainCore.onDestroy() ...");
        // Undoes the registration made in onStartCommand.
        unregisterReceiver(mReceiver);
    }

    public ChainCore() {
    }
}
