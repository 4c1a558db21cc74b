/*
 * Android service that opens each USB serial module in DevService.mapInstance that has both a
 * connection and a profile, wraps it in a SerialServiceInstance and stores it by key in the static
 * mapService. Each instance passes socket events to its attached listener, or queues them while
 * none is attached, and attach replays that queue. A broadcast receiver writes intent payloads to
 * the instance of the app named in DevService.mapApp. A timer started once across starts probes
 * connected, still unknown modules every 5 seconds. onDestroy unregisters the receiver, cancels
 * the timer and disconnects every mapped instance.
 */
package com.calmeria.rd.kiosk.hw.devbox.util.serial;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.calmeria.rd.kiosk.hw.devbox.DevService;
import com.calmeria.rd.kiosk.hw.devbox.util.ListenerFactory;
import com.calmeria.rd.kiosk.intent.IntentCore;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MultiPortSerialService extends Service {
    public static Context CTX;

    /**
     * class used for the client Binder.
     */
    class MultiPortSerialBinder extends Binder {
        /**
         * Returns the enclosing service so a client that binds through onBind can call it
         * directly.
         */
        MultiPortSerialService getService() {
            return MultiPortSerialService.this;
        }
    }

    /**
     * Wraps one serial socket. While a listener is attached, callbacks go straight to it;
     * otherwise they are collected in queue2 until attach replays them. Error callbacks with no
     * listener also disconnect the socket.
     */
    public class SerialServiceInstance implements SerialListener {
        private final ArrayDeque<QueueItem> queue1, queue2;
        /**
         * Holds the read chunks not yet handed to the listener; its deque is swapped out, not
         * cleared, on each delivery.
         */
        private final QueueItem lastRead;

        /**
         * Gates every callback and write: false until connect succeeds and again from the start of
         * disconnect.
         */
        private boolean connected;
        private SerialListener listener;
        private SerialSocket socket;
        public DevService.serialModule module;
        /**
         * Stays true until the timer binds this instance to an app that skips the version check;
         * the timer probes only while it is true.
         */
        public boolean isUnknown = true;

        /**
         * The queues and lastRead come from the caller; onStartCommand passes fresh empty ones for
         * each module.
         */
        public SerialServiceInstance(Handler mainLooper, IBinder binder, ArrayDeque<QueueItem> queue1,
                                     ArrayDeque<QueueItem> queue2, QueueItem lastRead,
                                     DevService.serialModule module) {
            this.queue1 = queue1;
            this.queue2 = queue2;
            this.lastRead = lastRead;
            this.module = module;
        }

        /**
         * The socket gets this instance as its listener before the fields are set, so if
         * socket.connect throws, socket stays unset and connected stays false, and later callbacks
         * are dropped.
         */
        public void connect(SerialSocket socket) throws IOException {
            socket.connect(this);
            this.socket = socket;
            connected = true;
        }

        /**
         * Can be called more than once, because socket is nulled after the first disconnect.
         */
        public void disconnect() {
            connected = false; // ignore data,errors while disconnecting
            if (socket != null) {
                socket.disconnect();
                socket = null;
            }
        }

        /**
         * Callers in the receiver and the timer catch this IOException, so a write to a
         * disconnected module is only logged.
         */
        public void write(byte[] data) throws IOException {
            if (!connected)
                throw new IOException("not connected");
            socket.write(data);
        }

        /**
         * The listener is set under the instance lock that the callbacks take, then queue1 and
         * then queue2 are replayed in order and cleared. The replay runs outside that lock, so an
         * event arriving during it goes straight to the new listener. In onStartCommand attach
         * runs before connect, so both queues are still empty and nothing is replayed.
         */
        public void attach(SerialListener listener) {
            synchronized (this) {
                this.listener = listener;
            }
            for (QueueItem item : queue1) {
                switch (item.type) {
                    case Connect:
                        listener.onSerialConnect();
                        break;
                    case ConnectError:
                        listener.onSerialConnectError(item.e);
                        break;
                    case Read:
                        listener.onSerialRead(item.datas);
                        break;
                    case IoError:
                        listener.onSerialIoError(item.e);
                        break;
                }
            }
            for (QueueItem item : queue2) {
                switch (item.type) {
                    case Connect:
                        listener.onSerialConnect();
                        break;
                    case ConnectError:
                        listener.onSerialConnectError(item.e);
                        break;
                    case Read:
                        listener.onSerialRead(item.datas);
                        break;
                    case IoError:
                        listener.onSerialIoError(item.e);
                        break;
                }
            }
            queue1.clear();
            queue2.clear();
        }

        /**
         * After this, callbacks queue into queue2 again, and error callbacks also disconnect.
         */
        public void detach() {
            listener = null;
        }

        /**
         * SerialListener
         */
        @Override
        public void onSerialConnect() {
            // onStartCommand calls this itself right after connect, so the attached listener is
            // told once the port is open.
            if (connected) {
                synchronized (this) {
                    if (listener != null) {
                        listener.onSerialConnect();
                    } else {
                        queue2.add(new QueueItem(QueueType.Connect));
                    }
                }
            }
            Log.d(TAG, "onSerialConnect() => " + connected);
        }

        @Override
        public void onSerialConnectError(Exception e) {
            // If this comes from the catch in onStartCommand before connect finished, connected is
            // still false and the error is dropped; after a successful connect it reaches the
            // listener.
            if (connected) {
                synchronized (this) {
                    if (listener != null) {
                        listener.onSerialConnectError(e);
                    } else {
                        queue2.add(new QueueItem(QueueType.ConnectError, e));
                        disconnect();
                    }
                }
            }
        }

        @Override
        public void onSerialRead(byte[] data) {
            // Each chunk is added to lastRead and delivered by the call that found lastRead empty.
            // Example: chunk A arrives while lastRead is empty, so first is true, the deque [A]
            // goes to the listener and lastRead gets a new empty deque. Because the whole block
            // holds the instance lock, the next chunk also starts a fresh batch.
            if (connected) {
                synchronized (this) {
                    if (listener != null) {
                        boolean first;
                        synchronized (lastRead) {
                            first = lastRead.datas.isEmpty();
                            lastRead.add(data);
                        }
                        if (first) {
                            ArrayDeque<byte[]> datas;
                            synchronized (lastRead) {
                                datas = lastRead.datas;
                                lastRead.init();
                            }
                            listener.onSerialRead(datas);
                        }
                    } else {
                        // Consecutive reads merge into the last queued Read item, and any other
                        // event between them starts a new one. Example: reads a and b, then a
                        // connect, then read c give [Read[a,b], Connect, Read[c]].
                        if (queue2.isEmpty() || queue2.getLast().type != QueueType.Read)
                            queue2.add(new QueueItem(QueueType.Read));
                        queue2.getLast().add(data);
                    }
                }
            }
        }

        /**
         * This instance only produces batches for its listener and never receives them.
         */
        @Override
        public void onSerialRead(ArrayDeque<byte[]> datas) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void onSerialIoError(Exception e) {
            if (connected) {
                synchronized (this) {
                    if (listener != null) {
                        listener.onSerialIoError(e);
                    } else {
                        queue2.add(new QueueItem(QueueType.IoError, e));
                        disconnect();
                    }
                }
            }
        }
    }

    /**
     * The dlp action is routed by the AppSerial extra: a missing or empty value or "WSC" goes to
     * the WSC app, "AOT" goes to AOT, and any other value is ignored. The epop action always goes
     * to EPOP. A missing DlpMsg extra or a failed write ends in the catch below and is only
     * logged.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG + "/AppSerial()IC07", intent.toString());
            try {
                if ("com.calmeria.rd.kiosk.engine.usb.serial.send.dlp".equals(intent.getAction())) {
                    String app_serial = intent.getStringExtra("AppSerial");
                    if ((app_serial == null) || (app_serial.equals("")) || (app_serial.equals("WSC"))) {
                        DevService.serialApp appSerial = DevService.mapApp.get("WSC");
                        if (appSerial != null) {
                            byte[] b = intent.getByteArrayExtra("DlpMsg");
                            Log.d(TAG, "AppSerial(WSC) GOT!  Write ...  Len=" + b.length);
                            appSerial.ssi.write(b);
                        } else {
                            Log.e(TAG, "AppSerial(WSC) is NULL");
                        }
                    } else if (app_serial.equals("AOT")) {
                        DevService.serialApp appSerial = DevService.mapApp.get("AOT");
                        if (appSerial != null) {
                            byte[] b = intent.getByteArrayExtra("DlpMsg");
                            Log.d(TAG, "AppSerial(AOT) GOT!  Write ...  Len=" + b.length);
                            appSerial.ssi.write(b);
                        } else {
                            Log.e(TAG, "AppSerial(AOT) is NULL");
                        }
                    }
                } else if ("com.calmeria.rd.kiosk.engine.usb.serial.send.epop".equals(intent.getAction())) {
                    DevService.serialApp appSerial = DevService.mapApp.get("EPOP");
                    if (appSerial != null) {
                        byte[] b = intent.getByteArrayExtra("DlpMsg");
                        Log.d(TAG, "AppSerial(EPOP) GOT!  Write ...  Len=" + b.length);
                        appSerial.ssi.write(b);
                    } else {
                        Log.e(TAG, "AppSerial(EPOP) is NULL");
                    }
                }
            } catch (Exception ioex) {
                Log.e(TAG, "MultiPort -- BroadcastReceiver()", ioex);
            }
        }
    };

    /**
     * Kinds of events an instance buffers while no listener is attached.
     */
    private enum QueueType {Connect, ConnectError, Read, IoError}

    private static final boolean DEBUG = true;

    private static final String TAG_BOOT_SERVICE = "DEVBOX";
    private static final String TAG = "CHAIN";

    /**
     * Set to true at the end of each onStartCommand.
     */
    public static boolean started = false;
    Timer centerTask = new Timer();
    /**
     * Static, so it outlives the service object. Only modules that opened and connected get an
     * entry, and a later start replaces entries by key. The timer thread, onStartCommand and
     * onDestroy all iterate it.
     */
    static Map<String, SerialServiceInstance> mapService = new HashMap<>();

    private final Handler mainLooper;
    private final IBinder binder;

    /**
     * Read items carry their chunks in datas, and error items carry e. The one-argument
     * constructor gives a Read item an empty deque, while other types leave datas null.
     */
    private static class QueueItem {
        QueueType type;
        ArrayDeque<byte[]> datas;
        Exception e;

        QueueItem(QueueType type) {
            this.type = type;
            if (type == QueueType.Read) init();
        }

        QueueItem(QueueType type, Exception e) {
            this.type = type;
            this.e = e;
        }

        QueueItem(QueueType type, ArrayDeque<byte[]> datas) {
            this.type = type;
            this.datas = datas;
        }

        /**
         * A new deque is created so that a batch already handed to a listener is not changed by
         * later reads.
         */
        void init() {
            datas = new ArrayDeque<>();
        }

        void add(byte[] data) {
            datas.add(data);
        }
    }

    /**
     * lifecycle
     */
    public MultiPortSerialService() {
        mainLooper = new Handler(Looper.getMainLooper());
        binder = new MultiPortSerialBinder();
    }

    /**
     * Lifecycle Method-1
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Lifecycle Method-2
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // All setup happens here, not in onCreate. Each call registers the receiver and rebuilds
        // one instance per module.
        Log.d(TAG_BOOT_SERVICE, "MultiPortSerialService.onStartCommand() with STICKY=" + DevService.ENABLE_STICKY);

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.calmeria.rd.kiosk.engine.usb.serial.send.dlp");
        mIntentFilter.addAction("com.calmeria.rd.kiosk.engine.usb.serial.send.epop");
        // Only broadcasts from senders holding IntentCore.mKioskPermission reach the receiver.
        this.registerReceiver(mReceiver, mIntentFilter, IntentCore.mKioskPermission, null);

        for (Map.Entry<String, DevService.serialModule> entry : DevService.mapInstance.entrySet()) {
            final DevService.serialModule module = entry.getValue();
            // The instance is built before the null checks, so a skipped module's instance is
            // simply dropped.
            SerialServiceInstance ssi = new SerialServiceInstance(mainLooper, binder,
                    new ArrayDeque<QueueItem>(), new ArrayDeque<QueueItem>(),
                    new QueueItem(QueueType.Read), module);

            try {
                if (module == null) {
                    Log.e("CHAIN", "Module is NULL");
                    continue;
                }

                // A module without a connection or profile is only logged and gets no map entry,
                // so the timer never probes it.
                if (module.usbConnection == null) {
                    Log.e("CHAIN", "USB Connection is NULL");
                } else if (module.profile == null) {
                    Log.e("CHAIN", "USB Serial Port is NULL");
                } else {
                    // The port must be opened before its parameters can be set; the baud rate
                    // comes from the module's profile.
                    module.usbSerialPort.open(module.usbConnection);
                    // 8 data bits, 1 stop bit, no parity
                    module.usbSerialPort.setParameters(module.profile.usbSerial_Baudrate, 8, 1, 0);

                    SerialSocket socket = new SerialSocket(this, module.usbConnection, module.usbSerialPort);
                    // The listener is attached before connect so that the socket's first events go
                    // straight to it rather than into the queue.
                    SerialListener listener = ListenerFactory.CreateMultiPortSerialListener(TAG_BOOT_SERVICE, ssi);
                    ssi.attach(listener);
                    ssi.connect(socket);
                    Log.d(TAG, "USB(S) " + entry.getKey() + ": Test Connect ..." + module.profile.usbSerial_DeviceName);
                    // The instance is mapped only after connect succeeded, and the explicit
                    // onSerialConnect then reaches the listener because connected is now true.
                    mapService.put(entry.getKey(), ssi);
                    ssi.onSerialConnect();
                }
            } catch (Exception e) {
                // Any failure in open, setParameters or connect lands here.
                ssi.onSerialConnectError(e);
            }
        }

        /* Timer Task */
        if (!DevService.centerTaskRunning) {
            // The static DevService.centerTaskRunning flag keeps a single probe timer across
            // starts. It first runs at once, then every 5000 ms.
            centerTask.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // An uncaught exception would end the Timer thread. This catch keeps it alive
                    // but skips the remaining entries of that tick.
                    try {
                        for (Map.Entry<String, SerialServiceInstance> entry : mapService.entrySet()) {
                            // The app is found in two steps, from the profile's device name to an
                            // app name and then to a serialApp. With skipVersionCheck the instance
                            // is marked known and handed over once. Otherwise the app's version
                            // packet is written again on every tick while isUnknown stays true.
                            if (entry.getValue().isUnknown == true && entry.getValue().module.Connected == DevService.UsbSerialConnectType.True) {
                                String appName = DevService.mapProfileApp.get(entry.getValue().module.profile.usbSerial_DeviceName);
                                DevService.serialApp appSerial = DevService.mapApp.get(appName);
                                if (appSerial == null) {
                                    Log.e(TAG, "AppSerial(" + appName + "=>" + entry.getValue().module.profile.usbSerial_DeviceName + ") is NULL");
                                } else if (appSerial.skipVersionCheck == true) {
                                    Log.d(TAG, "AppSerial(" + appName + "=>" + entry.getValue().module.profile.usbSerial_DeviceName + ") SKIP Version Check");
                                    entry.getValue().isUnknown = false;
                                    appSerial.setSerialInstance(entry.getValue());
                                    appSerial.useSerial_AppListener.onSerialConnect();
                                } else {
                                    byte[] b = appSerial.useSerial_AppListener.CheckVersionPacket();
                                    try {
                                        Log.d(TAG, "USB(S) CENTER " + entry.getValue().module.profile.usbSerial_DeviceName + ": Test Write ...  Len=" + b.length);
                                        entry.getValue().write(b);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "TimerTask()", e);
                    }
                }
            }, 0, 5000);
            DevService.centerTaskRunning = true;
        } else {
            Log.w(TAG, "TimerTask() is already running");
        }

        started = true;
        // The restart policy follows DevService.ENABLE_STICKY, where only 1 means sticky.
        if (DevService.ENABLE_STICKY == 1)
            return START_STICKY;
        else
            return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receiver goes first so no new writes arrive, and clearing the flag lets a later
        // start schedule a new timer. The entries stay in the static map, disconnected, so writes
        // through them throw until a later start replaces them.
        unregisterReceiver(this.mReceiver);
        centerTask.cancel();
        DevService.centerTaskRunning = false;
        for (Map.Entry<String, SerialServiceInstance> entry : mapService.entrySet())
            entry.getValue().disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
