/*
 * Builds listener objects for location, sensor and USB serial events. Each listener records its
 * events in shared static fields or forwards them elsewhere. Location fixes are converted to
 * strings and sent through IntentCore. The multi-port serial listener treats the first data after
 * a connect as a version packet. Only after the mapped app validates that packet is later data
 * routed to the app's listener. Until then, or once disconnected, data is dropped. The single-port
 * serial listener forwards every read to the "WSC" app through IntentCore. It tracks connection
 * state in DevService statics.
 */
package com.calmeria.rd.kiosk.hw.devbox.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.calmeria.rd.kiosk.hw.devbox.DevService;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.MultiPortSerialService;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.SerialListener;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.SerialService;
import com.calmeria.rd.kiosk.intent.IntentCore;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Iterator;

public class ListenerFactory {

    /**
     * These statics are shared by every listener created here, so they hold whichever event
     * arrived last across all of them.
     */
    static private SensorEvent currentSensor;
    static private Location currentLocation;
    static private String sensorStatus = "";
    static private String locationStatus = "";

    public static void SetSensorStatus(String Status){
        sensorStatus = Status;
    }

    /**
     * LId is used only as the log tag, both for this listener and its status messages.
     */
    public static LocationListener CreateLocationListener(String LId){
        return new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                currentLocation = location;

                // Values go out as decimal strings from String.valueOf; for example, a latitude of
                // 25.5 is sent as "25.5".
                String sLA = String.valueOf(location.getLatitude());
                String sLG = String.valueOf(location.getLongitude());
                String sACC= String.valueOf(location.getAccuracy());
                Log.d(LId, "Got LA:"+sLA+", LG:"+sLG+", ACC:"+sACC);

                IntentCore.SendLocation(sLA, sLG, sACC);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                String realtimeLocationUpdate = LId + "Status ("+provider+","+status+"): ";
                Log.d(LId, realtimeLocationUpdate);
            }

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
    }

    public static SensorEventListener CreateSensorEventListener(String LId){
        return new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                currentSensor = sensorEvent;

                Sensor sensor = sensorEvent.sensor;
                if (sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                    sensor.getType();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
            }
        };
    }

    /**
     * The returned listener keeps its state in the captured ssi. ssi.module.Connected says whether
     * the port is up. ssi.isUnknown says whether the device still has to pass version validation.
     */
    public static SerialListener CreateMultiPortSerialListener(String LId, MultiPortSerialService.SerialServiceInstance ssi){
        class SerialInstance implements SerialListener {
            /**
             * Each message goes both to logcat and to the native device log.
             */
            private void logging(String msg) {
                Log.d(LId, msg);
                DevService.JNILogDevSave(msg);
            }
            private void logging(String msg, Exception e) {
                // The exception message is appended as-is; a null message shows up as the text
                // "null".
                msg = msg + e.getMessage();
                Log.e(LId, msg);
                DevService.JNILogDevSave(msg);
            }

            @Override
            public void onSerialConnect() {
                logging("USB(S) " + ssi.module.profile.usbSerial_DeviceName + ": connected");
                ssi.module.Connected = DevService.UsbSerialConnectType.True;
                // Marks the device as unidentified, so the next read is treated as its version
                // packet rather than as data.
                ssi.isUnknown = true;
            }
            @Override
            public void onSerialConnectError(Exception e) {
                logging("USB(S) " + ssi.module.profile.usbSerial_DeviceName + ": connection failed = ", e);
                // With Connected False, onSerialRead matches neither branch, so data arriving
                // afterwards is discarded.
                ssi.module.Connected = DevService.UsbSerialConnectType.False;
            }
            @Override
            public void onSerialRead(byte[] data) {
                // Only the length is logged here; payloads are handled by the deque overload
                // below.
                logging("USB(S) " + ssi.module.profile.usbSerial_DeviceName + ": onSerialRead() \"UnsupportedOperationException\" Len=" + data.length);
            }
            /**
             * Concatenates the queued chunks in iteration order; chunks of 3 and 5 bytes give one
             * 8-byte array.
             */
            public void onSerialRead(ArrayDeque<byte[]> datas) {
                Iterator<byte[]> iterator = datas.iterator();
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while (iterator.hasNext()) {
                        byte[] b = iterator.next();
                        baos.write(b);
                    }
                    byte[] merged = baos.toByteArray();

                    logging("USB(S) " + ssi.module.profile.usbSerial_DeviceName + ": onSerialRead() Len=" + merged.length);

                    // Device name maps to an app type, and the type maps to an app. If no app is
                    // found, or validation fails, isUnknown stays true and the next read is
                    // checked as a version packet again.
                    if        (ssi.isUnknown && ssi.module.Connected == DevService.UsbSerialConnectType.True) {
                        // Validate the version packet to see if the subscribing device is legit
                        String typeApp = DevService.mapProfileApp.get(ssi.module.profile.usbSerial_DeviceName);
                        DevService.serialApp app = DevService.mapApp.get(typeApp);
                        if (app != null) {
                            if (app.useSerial_AppListener.ValidateVersionPacket(merged)) {
                                ssi.isUnknown = false;      // Turn the unknown-flag to false
                                logging("SerialApp(" + typeApp + ") " + ssi.module.profile.usbSerial_DeviceName + ": ValidateVersionPacket() OK");
                                // The instance is handed to the app before onSerialConnect, so the
                                // app already holds it when notified.
                                app.setSerialInstance(ssi); // Set the serial status (down/up)
                                app.useSerial_AppListener.onSerialConnect();  // notify the application of up status
                            } else {
                                logging("SerialApp(" + typeApp + ") " + ssi.module.profile.usbSerial_DeviceName + ": ValidateVersionPacket() FAIL");
                            }
                        }
                        return;
                    }
                    else if (!ssi.isUnknown && ssi.module.Connected == DevService.UsbSerialConnectType.True) {
                        String typeApp = DevService.mapProfileApp.get(ssi.module.profile.usbSerial_DeviceName);
                        DevService.serialApp app = DevService.mapApp.get(typeApp);
                        if (app != null) {
                            app.useSerial_AppListener.onSerialRead(merged);
                        } else {
                            logging("SerialApp(" + typeApp + ") " + ssi.module.profile.usbSerial_DeviceName + ": onSerialRead() UNKNOWN");
                        }
                        return;
                    }

                } catch (Exception e) {
                    logging("USB(S) " + ssi.module.profile.usbSerial_DeviceName + ": onSerialRead() \"" + e.toString() + "\"");
                }
            }

            @Override
            public void onSerialIoError(Exception e) {
                logging("USB(S) " + ssi.module.profile.usbSerial_DeviceName + ": connection lost = ", e);

                // Only devices that passed validation notify their app; an unidentified device is
                // just marked disconnected.
                if (!ssi.isUnknown && ssi.module.Connected == DevService.UsbSerialConnectType.True) {
                    String typeApp = DevService.mapProfileApp.get(ssi.module.profile.usbSerial_DeviceName);
                    DevService.serialApp app = DevService.mapApp.get(typeApp);
                    if (app != null) {
                        logging("SerialApp(" + typeApp + ") " + ssi.module.profile.usbSerial_DeviceName + ": connection lost = ", e);
                        app.setSerialInstance(ssi); // Set the serial status (down/up)
                        app.useSerial_AppListener.onSerialIoError(e);  // notify the application of down status
                    }
                }
                // Set last, after the app has been notified. isUnknown is left as is; the next
                // onSerialConnect resets it to true.
                ssi.module.Connected = DevService.UsbSerialConnectType.False;
            }
        }
        return new SerialInstance();
    }

    /**
     * The single-port listener records connection state in the static
     * DevService.usbSerialConnected rather than in a per-port object.
     */
    public static SerialListener CreateSerialListener(String LId, SerialService scService){
        class SerialInstance implements SerialListener {
            private void logging(String msg) {
                Log.d(LId, msg);
                DevService.JNILogDevSave(msg);
            }
            private void logging(String msg, Exception e) {
                msg = msg + e.getMessage();
                Log.e(LId, msg);
                DevService.JNILogDevSave(msg);
            }

            @Override
            public void onSerialConnect() {
                logging("Usb " + DevService.usbSerial_DeviceName + ": connected");
                DevService.usbSerialConnected = DevService.UsbSerialConnectType.True;
            }
            @Override
            public void onSerialConnectError(Exception e) {
                logging("Usb " + DevService.usbSerial_DeviceName + ": connection failed = ", e);
                // Disconnects the service before marking the state False, on both connect failure
                // and I/O error.
                scService.disconnect();
                DevService.usbSerialConnected = DevService.UsbSerialConnectType.False;
            }
            @Override
            public void onSerialRead(byte[] data) {
                logging("Usb " + DevService.usbSerial_DeviceName + ": onSerialRead() \"UnsupportedOperationException\" Len=" + data.length);
            }
            public void onSerialRead(ArrayDeque<byte[]> datas) {
                Iterator<byte[]> iterator = datas.iterator();
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while (iterator.hasNext()) {
                        byte[] b = iterator.next();
                        baos.write(b);
                    }
                    byte[] merged = baos.toByteArray();
                    // Every read is forwarded to the "WSC" app, with no version check. Its length
                    // is passed alongside the merged bytes.
                    IntentCore.SendChainRecvForApp("WSC", merged, merged.length);
                } catch (Exception e) {
                    logging("Usb " + DevService.usbSerial_DeviceName + ": onSerialRead() \"" + e.toString() + "\"");
                }
            }
            @Override
            public void onSerialIoError(Exception e) {
                logging("Usb " + DevService.usbSerial_DeviceName + ": connection lost = ", e);
                scService.disconnect();
                DevService.usbSerialConnected = DevService.UsbSerialConnectType.False;
            }
        }
        return new SerialInstance();
    }
}
