/*
 * Starts the kiosk's device-side services and keeps their shared state in static fields. The first
 * RunServiceTask call starts the background services and binds the USB service. It then registers
 * a USB broadcast receiver and the location and sensor listeners, and detects USB serial adapters.
 * It starts either the single-port or the multi-port serial service, and finally reads the DIP
 * switch into CPU_CFG. USB detection matches each driver's class name, and optionally a USB bus
 * path, against mapProfile. For several adapters it fills mapInstance with serialModule entries
 * that setupMultiPortUsbSerial opens; for one adapter it fills the usbSerial_* fields that
 * setupUsbSerial opens. A periodic caller drives SendCTimer100MS, which handles uptime logging,
 * LED blinking and native service polling.
 */
package com.calmeria.rd.kiosk.hw.devbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.calmeria.rd.kiosk.hw.devbox.module.chain.ChainCore;
import com.calmeria.rd.kiosk.hw.devbox.module.vending.XCoin;
import com.calmeria.rd.kiosk.hw.devbox.util.ListenerFactory;
import com.calmeria.rd.kiosk.hw.devbox.util.RunAfterBootService;
import com.calmeria.rd.kiosk.hw.devbox.util.UsbService;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.AppAotRcCode;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.AppEdcA80;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.AppEdcDX8000;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.AppExtEPOP;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.AppExtWeightScale;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.AppSerialListener;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.CustomProber;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.MultiPortSerialService;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.SerialService;
import com.calmeria.rd.kiosk.intent.IntentCore;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so the class acts as process-wide state shared by the services and
 * activities that call into it.
 */
public class DevService {

    /**
     * These natives, with the ones below, are resolved from the library loaded in the static
     * block, which runs when the class is first initialised and so before any of them can be
     * called.
     */
    public static native String JNIDevBoxStart(int baseCfg); /* JNI invoker; return message from device */
    public static native String JNILogDevSave(String pmsg); /* JNI invoker; save message into Kiosk's log file(Java->JNI) */
    public static native String JNILogUptime(String pmsg); /* JNI invoker; save message into Kiosk's log file @uptime */

    public static boolean centerTaskRunning = false;
    private static final String TAG = "DEVBOX";

    static {
        // If the library cannot be found, class initialisation fails with an UnsatisfiedLinkError
        // and every static member of DevService becomes unusable.
        System.loadLibrary("native-lib");
    }

    public static int ENABLE_STICKY = 1;

    private static int CPU_CFG = 99; /* [DEVBOX] Device configuration read from DIP switch; 99 = not started yet */
    /**
     * Tick counter for SendCTimer100MS; it wraps after 10 ticks to trigger one uptime log write.
     */
    private static int CPU_100MS_COUNTER = 0;
    /**
     * Second tick counter for SendCTimer100MS; it wraps after 7 ticks to toggle the status LED.
     */
    private static int CPU_100MS_COUNTER_x7 = 0;

    /**
     * Holds whatever RunSensorListener registered, which is the default accelerometer; it stays
     * null when the device has none.
     */
    public static Sensor sGyroscope;
    public static SensorManager sensorManager;
    public static LocationListener locationListener;
    public static LocationListener locationListenerGPS;
    public static LocationListener locationListenerGSM;
    public static SensorEventListener sensorEventListner;

    /* [USB] Handle devices/intent */
    public static UsbManager usbManager;
    /**
     * The single-port fields from here through usbSerial_DeviceName are written by
     * isUsbSerialExists (device id, port, baud rate, name) and by setupUsbSerial (port,
     * connection, state). The multi-port path keeps its own copies in each serialModule instead.
     */
    public static UsbDeviceConnection usbConnection = null; /* USB port handle */
    public static UsbSerialPort usbSerialPort = null; /* USB port handle */
    /**
     * Within this class setupUsbSerial only moves this from False to Pending; isUsbSerialConnected
     * reports 1 only when it is True.
     */
    public static UsbSerialConnectType usbSerialConnected = UsbSerialConnectType.False; /* USB serial device connected */
    public static int usbSerial_DeviceId; /* USB deviceId */
    public static int usbSerial_Port; /* USB port at device */
    public static int usbSerial_Baudrate; /* USB baudrate */
    public static UsbService usbService;
    public static String usbSerial_DeviceName; /* Driver name */
    /**
     * Keys are a driver class name, or a driver class name plus "@" and a sysfs USB bus path.
     * Detection matches them by prefix against the driver's toString() text before its first "@".
     * Filled by RunUsbDeviceListener.
     */
    public static Map<String, serialProfile> mapProfile =
            new HashMap<String, serialProfile>(); /* USB devices */
    /**
     * Maps a profile's usbSerial_DeviceName to a key of mapApp, linking an adapter type to the
     * application protocol that uses it.
     */
    public static Map<String, String> mapProfileApp =
            new HashMap<String, String>(); /* USB devices(Driver name) to APP */
    /**
     * Keyed by the same short app name stored inside each serialApp; isUsbWscSerialConnected looks
     * up the "WSC" entry directly.
     */
    public static Map<String, serialApp> mapApp =
            new HashMap<String, serialApp>(); /* APP(Listener) assigned with APP name */
    public static Map<String, serialModule> mapUsbPort =
            new HashMap<String, serialModule>(); /* Multi-port UsbDevice instance */
    /**
     * Keys are the profile name plus "@" and either the bus path or the Android device id. The map
     * is cleared and rebuilt by each loadMultiPortUsbSerialExists call and then read by
     * setupMultiPortUsbSerial.
     */
    public static Map<String, serialModule> mapInstance =
            new HashMap<String, serialModule>(); /* Multi-port serialInstance(assigned serialInstanceName to UsbDevice) */

    public static final int NOTIFICATION_ID = 1177;
    /**
     * Shared by setupNotificationChannel and buildNotification; both must use the same id or the
     * built notification targets a channel that does not exist.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "com.calmeria.rd.kiosk.hw.devbox";

    /* [NOTIFICATION] Create the notification channel for DevBox */
    public static void setupNotificationChannel(Context ctx) {
        CharSequence name = "DevBox";
        String description = "Notifications from DevBox";
        // Low importance means the channel's notifications appear without sound or heads-up
        // display.
        int importance = NotificationManager.IMPORTANCE_LOW;
        // Creating a channel whose id already exists does not duplicate it, so calling this more
        // than once is harmless.
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /* [NOTIFICATION] Build ongoing notification for DevBox */
    public static Notification buildNotification(Context ctx) {
        Notification.Builder notificationBuilder = new Notification.Builder(ctx);
        notificationBuilder.setContentTitle("DevBox");
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        // Ongoing notifications cannot be swiped away by the user.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setShowWhen(false);
        // On Android 8 and later the notification is only posted if setupNotificationChannel has
        // already created this channel.
        notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        return notificationBuilder.build();
    }

    /**
     * One entry per matched USB serial device and port in multi-port mode.
     * loadMultiPortUsbSerialExists fixes the device, driver, port index and profile at
     * construction. setupMultiPortUsbSerial later fills usbSerialPort and usbConnection and sets
     * Connected to Pending.
     */
    public static class serialModule {
        public serialProfile profile;
        UsbDevice device = null;
        UsbSerialDriver driver = null;
        public UsbDeviceConnection usbConnection = null;
        public UsbSerialPort usbSerialPort = null;
        public UsbSerialConnectType Connected = UsbSerialConnectType.False;
        int usbSerial_DeviceId = -99;
        public int usbSerial_Port = -99;

        public serialModule(serialProfile profile, int deviceId, int port, UsbDevice dev, UsbSerialDriver dri) {
            this.profile = profile;
            this.usbSerial_DeviceId = deviceId;
            this.usbSerial_Port = port;
            device = dev;
            driver = dri;
        }
    }

    /* [USB] Serial device, driver name, baudrate */
    public static class serialProfile {
        public String usbSerial_DeviceName;
        public int usbSerial_Baudrate;
        /**
         * A true value makes isMultiPortUsbSerialExists report multi-port mode as soon as any
         * attached driver matches this profile.
         */
        public boolean usbSerial_MultiPort = false;

        public serialProfile(String devName, int baudRate, boolean multiPort) { /* [USB] New UsbSerialDevice profile(as Driver name) */
            this.usbSerial_DeviceName = devName;
            this.usbSerial_Baudrate = baudRate;
            this.usbSerial_MultiPort = multiPort;
        }
    }

    /* [USB] Connection status */
    public static enum UsbSerialConnectType {
        /**
         * False is the initial state. Pending is set once a port object and an open connection
         * have both been obtained.
         */
        False, Pending, True
    }

    /**
     * Binds an application protocol name to its listener, the device names it serves and, in
     * multi-port mode, the serial service instance assigned to it.
     */
    public static class serialApp {
        public String usbSerial_AppName;
        public MultiPortSerialService.SerialServiceInstance ssi;
        public AppSerialListener useSerial_AppListener;
        public boolean skipVersionCheck = false;
        public ArrayList<String> usbSerial_DeviceName;

        public serialApp(String appName, AppSerialListener listener, boolean check) {
            this.usbSerial_AppName = appName;
            this.useSerial_AppListener = listener;
            this.skipVersionCheck = check;
            this.usbSerial_DeviceName = new ArrayList<String>();
        }

        /**
         * Returns true only when the name was appended. A null name or one already in the list
         * returns false and leaves the list unchanged; for example, adding "Cp21xx" twice gives
         * true and then false.
         */
        public boolean AddSerialDevice(String deviceName) {
            if (deviceName != null) {
                if (!this.usbSerial_DeviceName.contains(deviceName)) {
                    this.usbSerial_DeviceName.add(deviceName);
                    return true;
                }
            }
            return false;
        }

        /**
         * Until this is called ssi stays null, and isUsbWscSerialConnected then falls back to the
         * single-port status.
         */
        public void setSerialInstance(MultiPortSerialService.SerialServiceInstance instance) {
            this.ssi = instance;
        }
    }

    private static void setFilters(Context ctx) {  /* Start listening notifications from UsbService */
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED");
        filter.addAction("com.felhr.usbservice.NO_USB");
        filter.addAction("com.felhr.usbservice.USB_DISCONNECTED");
        filter.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
        // The receiver is registered with a broadcast permission, so only senders that hold
        // IntentCore.mKioskPermission can deliver these actions to mUsbReceiver.
        ctx.registerReceiver(mUsbReceiver, filter, IntentCore.mKioskPermission, null);
    }

    /**
     * Sends both GPS and network fixes to one listener; RunServiceTask uses the separate GPS and
     * GSM variants instead.
     */
    public static void RunLocationListener(Context ctx) {
        locationListener = ListenerFactory.CreateLocationListener("DEVBOX/LOC");
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.d(TAG, "GPS.Loc's enabled");
        } else {
            Log.d(TAG, "GPS.Loc's disabled");
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Log.d(TAG, "GSM.Loc's enabled");
        } else {
            Log.d(TAG, "GSM.Loc's disabled");
        }
        // Updates are requested at most once per 1000 ms with no minimum distance. They are
        // requested even when a provider is reported disabled, because the checks above only log.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
    }

    /* [DEVCONTROL] Location tracking(GPS) */
    public static void RunLocationGPSListener(Context ctx) {
        // Uses its own listener tag so GPS fixes can be told apart from network fixes in the
        // listener's output.
        locationListenerGPS = ListenerFactory.CreateLocationListener("DEVBOX/GPS");
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.d(TAG, "GPS.Loc's enabled");
        } else {
            Log.d(TAG, "GPS.Loc's disabled");
        }
        // Same rate as the combined listener: at most one update per second, with no distance
        // filter.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListenerGPS);
    }

    public static void RunLocationGSMListener(Context ctx) {
        locationListenerGSM = ListenerFactory.CreateLocationListener("DEVBOX/GSM");
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Log.d(TAG, "GSM.Loc's enabled");
        } else {
            Log.d(TAG, "GSM.Loc's disabled");
        }
        // Requested even when the network provider is disabled, because the check above only logs.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListenerGSM);
    }

    /* [DEVCONTROL] Sensor listener --- @see ListenerFactory */
    public static void RunSensorListener(Context ctx) {
        sensorEventListner = ListenerFactory.CreateSensorEventListener("DEVBOX");
        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        sGyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); /* 3:Orientation; 2:MagneticField */
        // getDefaultSensor returns null when the hardware lacks the sensor; the status string is
        // recorded in ListenerFactory either way.
        if (sGyroscope != null) {
            sensorManager.registerListener(sensorEventListner, sGyroscope, SensorManager.SENSOR_DELAY_NORMAL);
            ListenerFactory.SetSensorStatus("registered");
        } else {
            ListenerFactory.SetSensorStatus("not supported");
        }
    }

    /* [USB] Register serial profiles/apps, then set up the attached single- or multi-port USB serial device(s) */
    public static void RunUsbDeviceListener(Context ctx) {

        // The two Ch34x keys carry a USB bus path, so two adapters of the same chip type can
        // receive different profiles by physical port. HashMap put replaces an existing key, so
        // repeated calls do not add duplicates.
        mapProfile.put("com.hoho.android.usbserial.driver.Cp21xxSerialDriver", new serialProfile("Cp21xx", 115200, false));
        mapProfile.put("com.hoho.android.usbserial.driver.FtdiSerialDriver", new serialProfile("FtdiSerial", 115200, false));
        mapProfile.put("com.hoho.android.usbserial.driver.Ch34xSerialDriver@1-1.1", new serialProfile("Ch34x/EventPop", 115200, true));
        // The only profile whose baud rate differs from 115200.
        mapProfile.put("com.hoho.android.usbserial.driver.Ch34xSerialDriver@1-1.2", new serialProfile("Ch34x/DX8000", 9600, true));
        mapProfile.put("com.hoho.android.usbserial.driver.ProlificSerialDriver", new serialProfile("ProlificSerial", 115200, true));

        // EPOP reuses a shared instance from getInstance, while the other apps get a new listener
        // object on each call.
        mapApp.put("EPOP", new serialApp("EPOP", AppExtEPOP.getInstance(), true));
        mapApp.put("WSC", new serialApp("WSC", new AppExtWeightScale(), false));
        mapApp.put("DX8000", new serialApp("DX8000", new AppEdcDX8000(), true));
        mapApp.put("AOT", new serialApp("AOT", new AppAotRcCode(), true));

        // Example chain: a Cp21xx adapter has profile name "Cp21xx", which maps here to "WSC",
        // which mapApp maps to the serialApp holding an AppExtWeightScale.
        mapProfileApp.put("Cp21xx", "WSC");
        mapProfileApp.put("FtdiSerial", "WSC");
        mapProfileApp.put("Ch34x/EventPop", "EPOP");
        mapProfileApp.put("ProlificSerial", "AOT");
        mapProfileApp.put("Ch34x/DX8000", "DX8000");

        // Must run before the detection methods below, because each of them dereferences
        // usbManager.
        newUsbManager(ctx);

        // Multi-port mode is chosen when any matched profile is multi-port or more than one driver
        // port matches a profile. Otherwise the single-port path runs only if a known driver type
        // is attached.
        if (isMultiPortUsbSerialExists()) {
            loadMultiPortUsbSerialExists();
            setupMultiPortUsbSerial(ctx, null);
        } else if (isUsbSerialExists()) {
            setupUsbSerial(ctx, null);
        }
    }

    public static void newUsbManager(Context ctx) {
        usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Walks mapInstance and opens each entry. Any failure, including a pending permission request,
     * returns from the whole method, so entries after it stay unopened until the method is called
     * again. Entries already handled keep their connection and Pending state.
     */
    public static void setupMultiPortUsbSerial(Context ctx, Boolean granted) {
        for (Map.Entry<String, serialModule> entry : mapInstance.entrySet()) {
            if (entry.getValue().device == null) {
                Log.e(TAG, "USB(S) " + entry.getValue().profile.usbSerial_DeviceName + " -- connection failed: device not found");
                return;
            }
            if (entry.getValue().driver == null) {
                Log.e(TAG, "USB(S) " + entry.getValue().profile.usbSerial_DeviceName + " -- connection failed: no driver for device");
                return;
            }

            // Several entries can share one driver and differ only by port index, so the index
            // stored in the serialModule picks the port.
            entry.getValue().usbSerialPort = entry.getValue().driver.getPorts().get(entry.getValue().usbSerial_Port);
            if (!usbManager.hasPermission(entry.getValue().driver.getDevice())) {
                // PendingIntent needs an explicit mutability flag on Android 12 and later. The
                // grant outcome comes back as a broadcast with the GRANT_USB action.
                int flags = PendingIntent.FLAG_IMMUTABLE;
                PendingIntent usbPermissionIntent =
                        PendingIntent.getBroadcast(ctx, 0, new Intent("com.calmeria.rd.kiosk.hw.devbox.GRANT_USB"), flags);
                usbManager.requestPermission(entry.getValue().driver.getDevice(), usbPermissionIntent);
                return;
            }

            // openDevice returns null on failure. Permission is checked again so the log can tell
            // a denial from an open error.
            entry.getValue().usbConnection = usbManager.openDevice(entry.getValue().driver.getDevice());
            if (entry.getValue().usbConnection == null) {
                if (!usbManager.hasPermission(entry.getValue().driver.getDevice())) {
                    Log.e(TAG, "USB(S) " + entry.getValue().profile.usbSerial_DeviceName + " -- connection failed: permission denied");
                } else {
                    Log.e(TAG, "USB(S) " + entry.getValue().profile.usbSerial_DeviceName + " -- connection failed:: open failed");
                }
                return;
            }

            // Pending marks an entry whose port object and connection are both ready.
            entry.getValue().Connected = UsbSerialConnectType.Pending;
            Log.d(TAG, "USB(S) " + entry.getKey() + " = " + entry.getValue().profile.usbSerial_DeviceName
                    + " -- OK (" + entry.getValue().usbSerialPort + "/" + entry.getValue().usbConnection + "/" + entry.getValue().Connected + ")");
        }
    }

    /* [USB] Open the single-port USB serial device selected by isUsbSerialExists() (usbSerial_DeviceId/usbSerial_Port) */
    public static void setupUsbSerial(Context ctx, Boolean granted) {
        UsbDevice device = null;

        // Android device ids are unique among attached devices, so at most one device matches the
        // id chosen by isUsbSerialExists.
        for (UsbDevice v : usbManager.getDeviceList().values()) {
            if (v.getDeviceId() == usbSerial_DeviceId) {
                device = v;
            }
        }

        if (device == null) {
            Log.e(TAG, "USB " + usbSerial_DeviceName + " -- connection failed: device not found");
            return;
        }

        // The default prober recognises the library's known vendor and product ids; the custom
        // prober is tried only when that returns null.
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device); /* [USB]  Get serial port driver abstract object from device */
        if (driver == null) {
            driver = CustomProber.getCustomProber().probeDevice(device); /* [USB]  Apply specific driver for device */
        }

        if (driver == null) {
            Log.e(TAG, "USB " + usbSerial_DeviceName + " -- connection failed: no driver for device");
            return;
        }
        // Guards the port lookup below against an index beyond the driver's reported port count.
        if (driver.getPorts().size() < usbSerial_Port) {
            Log.e(TAG, "USB " + usbSerial_DeviceName + " -- connection failed: not enough ports at device");
            return;
        }

        // Stored before the permission check, so usbSerialPort is already set when the method
        // returns early to wait for a grant.
        usbSerialPort = driver.getPorts().get(usbSerial_Port);

        // Without permission the method requests it and returns, so it must be called again once
        // permission is granted to open the connection.
        if (!usbManager.hasPermission(driver.getDevice())) {
            int flags = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent("com.calmeria.rd.kiosk.hw.devbox.GRANT_USB"), flags);
            usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
            return;
        }

        usbConnection = usbManager.openDevice(driver.getDevice());
        if (usbConnection == null) {
            if (!usbManager.hasPermission(driver.getDevice())) {
                Log.e(TAG, "USB " + usbSerial_DeviceName + " -- connection failed: permission denied");
            } else {
                Log.e(TAG, "USB " + usbSerial_DeviceName + " -- connection failed:: open failed");
            }
            return;
        }

        Log.d(TAG, "USB " + usbSerial_DeviceName + " -- OK");
        // Set only after both the port and the connection were obtained; any earlier return leaves
        // the previous state untouched.
        usbSerialConnected = UsbSerialConnectType.Pending;
    }

    /**
     * Counts every pair of driver port and profile whose key starts with the driver text, and
     * returns true at once if a matched profile is multi-port. Otherwise it returns true only when
     * the count exceeds one. Example: a single one-port FTDI adapter counts 1 and gives false, two
     * such adapters count 2 and give true, and any Ch34x adapter returns true on its first match.
     * Only reads the device list; no static state changes.
     */
    public static boolean isMultiPortUsbSerialExists() {
        UsbSerialProber defProber = UsbSerialProber.getDefaultProber(); /* [USB]  Get serial port driver abstract object from device */
        UsbSerialProber cusProber = CustomProber.getCustomProber(); /* [USB]  Get serial port driver abstract object from device */
        UsbSerialDriver driver;
        int deviceCnt = 0;

        for (UsbDevice device : usbManager.getDeviceList().values()) {
            driver = defProber.probeDevice(device);
            if (driver == null) {
                driver = cusProber.probeDevice(device); /* [USB]  Apply specific driver for device */
            }
            if (driver != null) {
                for (int port = 0; port < driver.getPorts().size(); port++) { /* Get associated serialPort */
                    if (driver != null) {
                        for (Map.Entry<String, serialProfile> item : mapProfile.entrySet()) {
                            if (item.getKey().startsWith(driver.toString().split("@")[0])) {
                                deviceCnt++;
                                if (item.getValue().usbSerial_MultiPort == true) { /* profile marked as multi-port */
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return (deviceCnt > 1);
    }

    /**
     * Returns null for null input. Each line is split on "=", and only lines with exactly two
     * parts are kept, with later duplicate keys overwriting earlier ones. Example:
     * "DEVNAME=bus/usb/001/003\nA=B=C\nX=" gives {DEVNAME=bus/usb/001/003}, because "A=B=C" splits
     * into three parts and "X=" into one.
     */
    public static Map<String, String> extractKeyValue(String multiLineString) {
        if (multiLineString == null) {
            return null;
        }
        Map<String, String> keyValuePairs = new HashMap<String, String>();
        String[] lines = multiLineString.split("\n");
        for (String line : lines) {
            String[] keyValue = line.split("=");
            if (keyValue.length == 2) {
                String key = keyValue[0].trim();
                String value = keyValue[1].trim();
                keyValuePairs.put(key, value);
            }
        }
        return keyValuePairs;
    }

    /**
     * Appends "\n" after every line, so the result ends with a newline. Any IOException, including
     * a missing file, yields null, which extractKeyValue then passes through as null. The reader
     * is closed by try-with-resources on every path.
     */
    public static String readTextFromFile(final String path) {
        if (path == null) {
            Log.w(TAG, "readTextFromFile(Null)");
            return null;
        }
        final StringBuilder text = new StringBuilder();
        try (
                final BufferedReader bufferedReader = new BufferedReader(new FileReader(new File(path))))
        {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                text.append(line).append('\n');
            }
        } catch (final IOException e) {
            return null;
        }
        return text.toString();
    }

    /**
     * Rebuilds mapInstance from the attached devices. For each driver port, profiles whose key has
     * a bus path match only when /dev/ plus the DEVNAME read from that path's sysfs uevent file
     * equals the driver's device name. Profiles without a bus path match on the driver class
     * alone. Returns true for more than one instance, but RunUsbDeviceListener ignores the result.
     */
    public static boolean loadMultiPortUsbSerialExists() {
        UsbSerialProber defProber = UsbSerialProber.getDefaultProber(); /* [USB]  Get serial port driver abstract object from device */
        UsbSerialProber cusProber = CustomProber.getCustomProber(); /* [USB]  Get serial port driver abstract object from device */
        UsbSerialDriver driver;

        // Clearing first means instances for detached devices do not survive into
        // setupMultiPortUsbSerial.
        mapInstance.clear();

        for (UsbDevice device : usbManager.getDeviceList().values()) {
            driver = defProber.probeDevice(device);
            if (driver == null) {
                driver = cusProber.probeDevice(device); /* [USB]  Apply specific driver for device */
            }
            if (driver != null) {
                for (int port = 0; port < driver.getPorts().size(); port++) { /* Get associated serialPort */

                    Log.d(TAG, "USB DEVICE(S) -- [" + port + ":" + driver.getDevice().getDeviceId() + "] "
                            + device.toString() + " " + driver.getDevice().toString());

                    if (driver != null) {
                        for (Map.Entry<String, serialProfile> item : mapProfile.entrySet()) {
                            // Profile key is either driverClass or driverClass@usbBusPath (/sys/bus/usb/devices/<usbBusPath>)
                            String[] currentDevice = item.getKey().split("@");
                            // Example: key "...Ch34xSerialDriver@1-1.2" reads
                            // /sys/bus/usb/devices/1-1.2/uevent. If that file gives
                            // DEVNAME=bus/usb/001/005 and the driver's device is
                            // /dev/bus/usb/001/005, the entry is stored as "Ch34x/DX8000@1-1.2".
                            if (currentDevice.length == 2) {
                                // Match the device node named in the uevent file of the bus path against the driver's device
                                String deviceId = currentDevice[1];
                                String path =
                                        "/sys/bus/usb/devices/" + deviceId + "/uevent";
                                Map<String, String> keyValuePairs =
                                        extractKeyValue(readTextFromFile(path));
                                // An unreadable uevent file produces null here, so that profile is
                                // skipped for this device instead of matching.
                                if (keyValuePairs != null) {
                                    if (item.getKey().startsWith(driver.toString().split("@")[0]) &&
                                            ("/dev/" + keyValuePairs.get("DEVNAME")).equals(driver.getDevice().getDeviceName())) {
                                        Log.d(TAG, "PUT " + item.getValue().usbSerial_DeviceName + "@" + deviceId);
                                        mapInstance.put(item.getValue().usbSerial_DeviceName + "@" + deviceId,
                                                new serialModule(item.getValue(), device.getDeviceId(), port, device, driver));
                                    }
                                }
                            } else {
                                if (item.getKey().startsWith(driver.toString().split("@")[0])) {
                                    Log.d(TAG, "PUT " + item.getValue().usbSerial_DeviceName + "@" + driver.getDevice().getDeviceId());
                                    mapInstance.put(item.getValue().usbSerial_DeviceName + "@" + driver.getDevice().getDeviceId(),
                                            new serialModule(item.getValue(), device.getDeviceId(), port, device, driver));
                                }
                            }
                        } /* FOREACH */
                    } /* driver != null */
                } /* FOR */
            } /* driver != null */
        }

        return (mapInstance.size() > 1);
    }

    /**
     * Takes the first port of the first device whose driver class is one of four known types, and
     * records its id, port, a fixed 115200 baud and a short name. The order follows the device
     * list's iteration order. Returns false and leaves the fields unchanged when no known driver
     * is found.
     */
    public static boolean isUsbSerialExists() {
        UsbSerialProber defProber = UsbSerialProber.getDefaultProber(); /* [USB]  Get serial port driver abstract object from device */
        UsbSerialProber cusProber = CustomProber.getCustomProber(); /* [USB]  Get serial port driver abstract object from device */

        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = defProber.probeDevice(device);
            if (driver == null) {
                driver = cusProber.probeDevice(device); /* [USB]  Apply specific driver for device */
            }
            if (driver != null) {
                for (int port = 0; port < driver.getPorts().size(); port++) { /* Get associated serialPort */
                    Log.d(TAG, "USB DEVICE -- [" + port + "] " + device.toString() + " " + driver.getDevice().toString());
                    if (driver != null) {
                        if (driver.toString().startsWith("com.hoho.android.usbserial.driver.Cp21xxSerialDriver")) {
                            usbSerial_DeviceId = device.getDeviceId();
                            usbSerial_Port = port;
                            usbSerial_Baudrate = 115200;
                            usbSerial_DeviceName = "Cp21xx"; /* [USB] */
                            Log.d(TAG, "[x] ... " + driver.toString());
                            return (true);
                        }
                        if (driver.toString().startsWith("com.hoho.android.usbserial.driver.FtdiSerialDriver")) {
                            usbSerial_DeviceId = device.getDeviceId();
                            usbSerial_Port = port;
                            usbSerial_Baudrate = 115200;
                            usbSerial_DeviceName = "FtdiSerial"; /* [USB] */
                            Log.d(TAG, "[x] ... " + driver.toString());
                            return (true);
                        }
                        if (driver.toString().startsWith("com.hoho.android.usbserial.driver.Ch34xSerialDriver")) {
                            usbSerial_DeviceId = device.getDeviceId();
                            usbSerial_Port = port;
                            usbSerial_Baudrate = 115200;
                            usbSerial_DeviceName = "Ch34x"; /* [USB] */
                            Log.d(TAG, "[x] ... " + driver.toString());
                            return (true);
                        }
                        if (driver.toString().startsWith("com.hoho.android.usbserial.driver.ProlificSerialDriver")) {
                            usbSerial_DeviceId = device.getDeviceId();
                            usbSerial_Port = port;
                            usbSerial_Baudrate = 115200;
                            usbSerial_DeviceName = "ProlificSerial"; /* [USB] */
                            Log.d(TAG, "[x] ... " + driver.toString());
                            return (true);
                        }
                        // An unrecognised driver is only logged; the loops continue with its next
                        // port and then the next device.
                        Log.d(TAG, "[?] ... " + driver.toString());
                    }
                }
            }
        }

        return (false);
    }

    /* [USB] Handler for data from UsbService; the bytes are forwarded to AppEdcA80 */
    private static class MyHandler extends Handler {

        public MyHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 0 carries the serial data as a String of one char per byte. It is turned back
            // into bytes (ISO-8859-1), and each byte is logged in hex before being passed on. Other
            // message codes are ignored.
            switch (msg.what) {
                case 0: /* data from serial device */
                    String data = (String) msg.obj;

                    // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the bytes
                    // round-trip unchanged. For example, char 0xE9 becomes the single byte e9,
                    // whereas UTF-8 would produce two bytes.
                    byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
                    for (byte b : bytes) {
                        Log.d("A80", "ByteHex: " + String.format("%02x", b));
                    }
                    AppEdcA80.getInstance().RecvByteArray(bytes);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Created during class initialisation and handed to UsbService in onServiceConnected; the
     * no-argument Handler constructor binds to the Looper of the thread that creates it.
     */
    public static MyHandler mHandler = new MyHandler();

    /**
     * Only two actions have an effect: a granted permission initialises AppEdcA80, and a
     * disconnect stops it. The other three registered actions are received and ignored.
     */
    private static final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() { /* [USB] MessageId from UsbService/ServiceConnection */
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.felhr.usbservice.USB_PERMISSION_GRANTED": // USB PERMISSION GRANTED
                    Log.d("UsbService", "USB Ready!");
                    AppEdcA80.getInstance().Init();
                    break;
                case "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED": // USB PERMISSION NOT GRANTED
                    break;
                case "com.felhr.usbservice.NO_USB": // NO USB CONNECTED
                    break;
                case "com.felhr.usbservice.USB_DISCONNECTED": // USB DISCONNECTED
                    Log.d("UsbService", "USB disconnected!");
                    AppEdcA80.getInstance().Stop();
                    break;
                case "com.felhr.usbservice.USB_NOT_SUPPORTED": // USB NOT SUPPORTED
                    break;
            }
        }
    };

    /**
     * usbService is only non-null between onServiceConnected and onServiceDisconnected, so code
     * that reads it must allow for null.
     */
    private static final ServiceConnection usbfelHR85Connection = new ServiceConnection() {  /* [COMM] Code to connect to handle usbService */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            usbService = ((UsbService.UsbBinder) service).getService();
            Log.d("UsbService", "Service Connected!");
            // The handler is attached only after the binder connects, so serial data sent before
            // that point does not reach MyHandler.
            usbService.setHandler(mHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            usbService = null;
        }
    };

    /**
     * Runs startup once, guarded by the CPU_CFG starting value of 99. The order is: start services
     * and bind the USB service, register the receiver, start location and sensor listeners, detect
     * USB serial hardware, pick the serial service, and finally read the DIP switch. Because
     * CPU_CFG is replaced by the DIP switch value, later calls only show a toast, unless the read
     * itself returns 99.
     */
    public static void RunServiceTask(Context ctx) {
        if (CPU_CFG == 99) {
            Intent startServiceIntent = new Intent(ctx, RunAfterBootService.class);
            ctx.startService(startServiceIntent);

            Intent ccServiceIntent = new Intent(ctx, ChainCore.class);
            ctx.startService(ccServiceIntent);

            Intent xcServiceIntent = new Intent(ctx, XCoin.class);
            ctx.startService(xcServiceIntent);

            Intent usbServiceIntent = new Intent(ctx, UsbService.class);
            ctx.startService(usbServiceIntent);
            // BIND_AUTO_CREATE keeps the USB service alive while bound; the result arrives
            // asynchronously through usbfelHR85Connection.
            ctx.bindService(usbServiceIntent, usbfelHR85Connection, Context.BIND_AUTO_CREATE);

            setFilters(ctx); /* Start listening notifications from UsbService */

            RunLocationGPSListener(ctx); /* Location tracking(GPS) */
            RunLocationGSMListener(ctx); /* Location tracking(GSM) */
            RunSensorListener(ctx); /* [DEVCONTROL] Sensor listener --- @see ListenerFactory */
            RunUsbDeviceListener(ctx); /* [USB] Set up USB serial device(s) */

            // Probes the devices again with the same rule RunUsbDeviceListener used. Whichever
            // mode is chosen, the other service's static flag is cleared and that service is
            // stopped, so only one serial service runs.
            if (isMultiPortUsbSerialExists()) {
                if (SerialService.started) { /* Only one of single/multiport service shall be started up */
                    SerialService.started = false;
                    Intent serialSeviceIntent = new Intent(ctx, SerialService.class);
                    ctx.stopService(serialSeviceIntent);
                }
                Intent mulipPortSerialSeviceIntent = new Intent(ctx, MultiPortSerialService.class);
                ctx.startService(mulipPortSerialSeviceIntent);
            } else {
                if (MultiPortSerialService.started) { /* Only one of single/multiport service shall be started up */
                    MultiPortSerialService.started = false;
                    Intent mulipPortSerialSeviceIntent = new Intent(ctx, MultiPortSerialService.class);
                    ctx.stopService(mulipPortSerialSeviceIntent);
                }
                Intent serialSeviceIntent = new Intent(ctx, SerialService.class);
                ctx.startService(serialSeviceIntent);
            }

            // Value 0 switches the LED to automatic mode, and values 1 to 4 start the native
            // device code. Any other value does nothing further.
            CPU_CFG = SettingsActivity.JNIGpioReadDipSwitch(); /* Read DIP Switch settings before JNIDevBoxStart */
            if (CPU_CFG == 0) {
                SettingsActivity.JNILedLightAuto();
            }
            else if (CPU_CFG == 1 || CPU_CFG == 2 || CPU_CFG == 3 || CPU_CFG == 4) {
                /* JNI invoker; return message from device */
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        DevService.JNIDevBoxStart(DevService.CPU_CFG);
                    }
                };
                thread.start();
            }

        } else {
            Toast.makeText(ctx, "DevDevice.isReady() => " + CPU_CFG, Toast.LENGTH_LONG).show();
            Log.d(TAG, "DevService's ready start!");
        }
    }

    /**
     * Only logs; the timing depends entirely on whoever calls it.
     */
    public static void SendCTimer1S() { /* 1 Second timer */
        Log.d(TAG, "1s");
    }

    /**
     * Alternates between 0 and 1 on each LED step of SendCTimer100MS.
     */
    static int ledFlag = 0;

    /**
     * Each call is one tick. With 100 ms ticks, JNILogUptime runs every 10 ticks (once per
     * second), and the LED toggles every 7 ticks (700 ms on, 700 ms off, a 1.4 s blink period).
     */
    public static void SendCTimer100MS() { /* 1/10 Second timer */
        CPU_100MS_COUNTER++;
        if (CPU_100MS_COUNTER >= 10) {
            CPU_100MS_COUNTER = 0;
            JNILogUptime(""); /* Periodically save log message into Kiosk's log file(Java-JNI-C) */
        }

        CPU_100MS_COUNTER_x7++;
        if (CPU_100MS_COUNTER_x7 >= 7) {
            CPU_100MS_COUNTER_x7 = 0;
            SettingsActivity.JNILedLightSetStatus(ledFlag); /* Blink status LED */
            ledFlag = (ledFlag == 0) ? 1 : 0;
        }

        // Both native polls run on every tick, independent of the two counters.
        ChainCore.JNIChainServiceTask(); /* native JNI invoker to receive message from CHAINCORE */
        XCoin.JNIXCoinServiceTask(); /* native JNI invoker to receive message from COINPAYOUT */
    }

    /**
     * Pending counts as not connected; only True yields 1.
     */
    public static int isUsbSerialConnected() {
        return (usbSerialConnected == UsbSerialConnectType.True) ? 1 : 0;
    }

    /**
     * mapApp must already hold "WSC" from RunUsbDeviceListener, because the lookup result is
     * dereferenced directly. When a serial instance has been assigned, its isUnknown flag decides
     * the result; otherwise the single-port status is returned.
     */
    public static int isUsbWscSerialConnected() {
        if (mapApp.get("WSC").ssi != null) {
            return (mapApp.get("WSC").ssi.isUnknown == false) ? 1 : 0;
        }

        return isUsbSerialConnected();
    }

}
