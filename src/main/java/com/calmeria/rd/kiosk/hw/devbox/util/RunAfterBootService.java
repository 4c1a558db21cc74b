/*
 * A foreground service started at boot that owns the device box's broadcast handling.
 * onStartCommand first shows the notification and then registers a receiver for device-box
 * actions, USB attach and the USB grant action. It publishes the application context and runs the
 * DevService service task. The receiver passes LED commands to SettingsActivity natives. It also
 * switches between SerialService and MultiPortSerialService: it stops the other one if its static
 * started flag is set, reconfigures DevService, then starts the chosen one.
 */
package com.calmeria.rd.kiosk.hw.devbox.util;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.util.Log;

import com.calmeria.rd.kiosk.hw.devbox.DevService;
import com.calmeria.rd.kiosk.hw.devbox.SettingsActivity;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.MultiPortSerialService;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.SerialService;
import com.calmeria.rd.kiosk.intent.IntentCore;
import com.calmeria.rd.kiosk.intent.IntentFactory;

public class RunAfterBootService extends Service {
    /********** Constants *****************************/
    static {
        // Loads the native library when the class is initialized, before the service runs.
        System.loadLibrary("native-lib");
    }
    /**
     * Action handled by the receiver below, which reads UsbManager.EXTRA_PERMISSION_GRANTED from
     * it.
     */
    public  static final String INTENT_ACTION_GRANT_USB = "com.calmeria.rd.kiosk.hw.devbox.GRANT_USB";
    /**
     * This string matches the platform's UsbManager.ACTION_USB_DEVICE_ATTACHED.
     */
    public  static final String INTENT_ACTION_USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    /********** Android Service Section   *************/
    public static Context CTX;
    private static final String TAG = "DEVBOX";
    private static final boolean DEBUG = true;
    private static final String TAG_BOOT_EXECUTE_SERVICE = "DEVBOX";
    private IntentFilter mIntentFilter;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (DEBUG) Log.d(TAG + "/IC07", intent.toString());
            try {
                if        (intent.getAction().equals("com.calmeria.rd.kiosk.hw.devbox.gpio.set.netmode")) {
                    // A missing extra yields 0, which is passed on unchanged.
                    int Value = intent.getIntExtra("Signal", 0);
                    SettingsActivity.JNILedLightSetNetMode(Value);

                } else if (intent.getAction().equals("com.calmeria.rd.kiosk.hw.devbox.gpio.set.netlight")) {
                    int Value = intent.getIntExtra("Value", 0);
                    SettingsActivity.JNILedLightSetNetLight(Value);

                } else if (INTENT_ACTION_USB_ATTACHED.equals(intent.getAction())) {
                    // The multi-port check comes first, so when both device kinds are present only
                    // the multi-port path runs. On attach, nothing happens if neither kind is
                    // found.
                    if (DevService.isMultiPortUsbSerialExists()) {
                        if (SerialService.started) {
                            // The flag is cleared before stopService, so a later event does not
                            // try to stop the same service again.
                            SerialService.started = false;
                            Intent intentSS = new Intent(context, SerialService.class);
                            context.stopService(intentSS);
                        }
                        // Order matters: a fresh UsbManager, then a reloaded device list, then
                        // setup with a null grant before any permission result, and only then the
                        // service start.
                        DevService.newUsbManager(context);
                        DevService.loadMultiPortUsbSerialExists();
                        DevService.setupMultiPortUsbSerial(context, null);
                        Intent intentMPSS = new Intent(context, MultiPortSerialService.class);
                        context.startService(intentMPSS);
                    }
                    else if (DevService.isUsbSerialExists()) {  /////////////// PLEASE TAKE NOTE THAT IT'S "else if"
                        if (MultiPortSerialService.started) {
                            MultiPortSerialService.started = false;
                            Intent intentMPSS = new Intent(context, MultiPortSerialService.class);
                            context.stopService(intentMPSS);
                        }
                        DevService.newUsbManager(context);
                        DevService.setupUsbSerial(context, null);
                        Intent intentSS = new Intent(context, SerialService.class);
                        context.startService(intentSS);
                    }
                } else if (INTENT_ACTION_GRANT_USB.equals(intent.getAction())) {
                    if (DEBUG) Log.d(TAG, " FLAG-SS/MPSS=" + SerialService.started + "/" + MultiPortSerialService.started );
                    // On a grant, unlike on attach, the else branch sets up single-port serial
                    // whenever no multi-port device exists, without checking isUsbSerialExists.
                    if (DevService.isMultiPortUsbSerialExists()) {   ////////// PLEASE TAKE NOTE THAT IT'S "if"
                        if (SerialService.started) {
                            SerialService.started = false;
                            Intent intentSS = new Intent(context, SerialService.class);
                            context.stopService(intentSS);
                        }
                        if (DEBUG) Log.d(TAG, " PERMISSION - GRANT >>> " + INTENT_ACTION_GRANT_USB);
                        // Defaults to false when the extra is absent, so setup is told the
                        // permission was not granted.
                        Boolean grantedS = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        DevService.loadMultiPortUsbSerialExists();
                        DevService.setupMultiPortUsbSerial(context, grantedS);
                        Intent intentMPSS = new Intent(context, MultiPortSerialService.class);
                        context.startService(intentMPSS);
                    } else {
                        if (MultiPortSerialService.started) {
                            MultiPortSerialService.started = false;
                            Intent intentMPSS = new Intent(context, MultiPortSerialService.class);
                            context.stopService(intentMPSS);
                        }
                        if (DEBUG) Log.d(TAG, " PERMISSION - GRANT >>> " + INTENT_ACTION_GRANT_USB);
                        Boolean grantedS = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        DevService.setupUsbSerial(context, grantedS);
                        Intent intentSS = new Intent(context, SerialService.class);
                        context.startService(intentSS);
                    }
                }
            } catch (Exception e) {
                // Logging the exception keeps a failed switch from crashing the service.
                Log.e(TAG, "BroadcastReceiver()", e);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so the service can only be used by starting it.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG_BOOT_EXECUTE_SERVICE, "RunAfterBootService.onStartCommand() with STICKY=" + DevService.ENABLE_STICKY);

        // The channel must exist before startForeground posts a notification on it.
        // startForeground has to follow the startForegroundService call made at boot.
        DevService.setupNotificationChannel(this);
        startForeground(DevService.NOTIFICATION_ID, DevService.buildNotification(this));

        mIntentFilter = IntentFactory.CreateIntentFilterForDevBox();
        // USB attach and grant actions are added to the device-box filter so the same receiver
        // handles them.
        mIntentFilter.addAction(INTENT_ACTION_USB_ATTACHED);
        mIntentFilter.addAction(INTENT_ACTION_GRANT_USB);
        // Only broadcasters holding the kiosk permission are delivered to the receiver.
        registerReceiver(mReceiver, mIntentFilter, IntentCore.mKioskPermission, null);

        // The application context, not the service itself, is what gets stored in the static field
        // and in IntentCore.
        CTX = getApplicationContext();
        IntentCore.setCTX(CTX);
        // Runs after IntentCore has its context, so the task can use it.
        DevService.RunServiceTask(CTX);

        if(DevService.ENABLE_STICKY == 1) {
            return START_STICKY;
        } else {
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        // Removes the receiver registered in onStartCommand before the service is torn down.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
