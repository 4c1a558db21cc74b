/*
 * Exercises the device start through RunAfterBootService and DevService.RunServiceTask, reading
 * the results from Robolectric shadows and from the JNI calls that AndroidHost records as printed
 * text. The first test checks what one start leaves behind: the foreground notification and its
 * channel, the services started or bound, the location requests, the sensor status and the LED
 * call. Later tests drive the running app by hand with sensors, repeated starts, network LED
 * intents, 100 ms timer ticks and simulated location fixes. ListenerFactory's private sensorStatus
 * is read by reflection rather than through any accessor.
 */
package com.calmeria.rd.kiosk.hw.devbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;

import com.calmeria.rd.kiosk.hw.devbox.module.chain.ChainCore;
import com.calmeria.rd.kiosk.hw.devbox.module.vending.XCoin;
import com.calmeria.rd.kiosk.hw.devbox.util.ListenerFactory;
import com.calmeria.rd.kiosk.hw.devbox.util.RunAfterBootService;
import com.calmeria.rd.kiosk.hw.devbox.util.UsbService;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.MultiPortSerialService;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.SerialService;
import com.calmeria.rd.kiosk.intent.IntentCore;

import org.junit.Test;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Boot and the device start (RunAfterBootService, DevService.RunServiceTask), DIP switch 0. */
public class DeviceStartTest extends AppTestBase {

    /**
     * Reads a private static field by name, so renaming sensorStatus in ListenerFactory makes
     * these tests fail at run time with NoSuchFieldException instead of at compile time.
     */
    private static String sensorStatus() throws Exception {
        Field status = ListenerFactory.class.getDeclaredField("sensorStatus");
        status.setAccessible(true);
        return (String) status.get(null);
    }

    @Test
    public void theDeviceStarts() throws Exception {
        // Starts the boot service directly rather than through the boot receiver, so this test
        // covers only what RunAfterBootService does once it is started.
        AndroidHost.app().startService(new android.content.Intent(AndroidHost.app(), RunAfterBootService.class));
        AndroidHost.run();

        RunAfterBootService boot = AndroidHost.service(RunAfterBootService.class);
        assertEquals(1177, shadowOf(boot).getLastForegroundNotificationId());
        Notification notification = shadowOf(boot).getLastForegroundNotification();
        assertEquals("DevBox", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationManager notifications = AndroidHost.app().getSystemService(NotificationManager.class);
        assertEquals("DevBox", notifications.getNotificationChannel(DevService.NOTIFICATION_CHANNEL_ID).getName());

        assertNotNull(AndroidHost.service(ChainCore.class));
        assertNotNull(AndroidHost.service(XCoin.class));
        assertSame(AndroidHost.service(UsbService.class), DevService.usbService); // started and bound
        LocationManager location = (LocationManager) AndroidHost.app().getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(location).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(shadowOf(location).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        // No accelerometer was added to the shadow SensorManager here, so the factory records that
        // sensors are not supported instead of registering a listener.
        assertEquals("not supported", sensorStatus());
        assertNotNull(AndroidHost.service(SerialService.class)); // no USB device
        // MultiPortSerialService needs a CH340 plugged as plugCh340 does it, so with nothing
        // attached it is never created.
        assertNull(AndroidHost.service(MultiPortSerialService.class));
        assertJni("JNILedLightAuto()");
        // At switch 0 the device box start call must not appear at all; the nonzero switch case is
        // checked in DipSwitchCoffeeTest.
        assertEquals(0, jniCalls("JNIDevBoxStart("));
    }

    @Test
    public void anAccelerometerGetsTheListener() throws Exception {
        SensorManager sensors = (SensorManager) AndroidHost.app().getSystemService(Context.SENSOR_SERVICE);
        // The sensor has to exist before boot, because the start looks for it then and registers
        // DevService.sensorEventListner only if it is found.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        AndroidHost.boot();

        assertTrue(shadowOf(sensors).hasListener(DevService.sensorEventListner));
        assertEquals("registered", sensorStatus());
    }

    @Test
    public void aSecondRunOnlyShowsTheToast() {
        AndroidHost.boot();
        // These counts, taken after the first run, are the baseline: a second RunServiceTask must
        // leave both unchanged, showing that it only toasts and neither rereads the switch nor
        // starts services.
        int reads = jniCalls("JNIGpioReadDipSwitch(");
        int started = AndroidHost.running().size();

        DevService.RunServiceTask(AndroidHost.app());
        AndroidHost.run();

        assertEquals("DevDevice.isReady() => 0", ShadowToast.getTextOfLatestToast());
        assertEquals(reads, jniCalls("JNIGpioReadDipSwitch("));
        assertEquals(0, shadowOf(AndroidHost.app()).getAllStartedServices().size());
        assertEquals(started, AndroidHost.running().size());
    }

    @Test
    public void theNetworkLedsGetTheirSendersValues() {
        AndroidHost.boot();
        // The mode name "4G" is passed as well, but only the signal value 3 reaches the LED call,
        // as the expected JNI line shows.
        IntentCore.SendDevBoxGpioSetNetMode("4G", 3);
        IntentCore.SendDevBoxGpioSetNetLight(1);
        AndroidHost.run();

        // The expected text includes the result printed after the call, so a call that returns
        // something other than 0 fails here.
        assertJni("JNILedLightSetNetMode(3) = 0");
        assertJni("JNILedLightSetNetLight(1) = 0");
    }

    @Test
    public void theJnisTimerBlinksLogsAndRunsTheServiceTasks() {
        AndroidHost.boot();
        // Fourteen ticks of 100 ms span 1.4 s. The expected counts are one uptime log, two status
        // LED writes (values 0 and 1), and one chain and one coin service task for every tick.
        for (int tick = 1; tick <= 14; tick++) {
            DevService.SendCTimer100MS();
        }

        assertEquals(1, jniCalls("JNILogUptime("));
        assertEquals(2, jniCalls("JNILedLightSetStatus("));
        assertJni("JNILedLightSetStatus(0)");
        assertJni("JNILedLightSetStatus(1)");
        assertEquals(14, jniCalls("JNIChainServiceTask("));
        assertEquals(14, jniCalls("JNIXCoinServiceTask("));
    }

    @Test
    public void aLocationUpdateIsBroadcast() {
        AndroidHost.boot();
        LocationManager manager = (LocationManager) AndroidHost.app().getSystemService(Context.LOCATION_SERVICE);
        // The accuracy is set to the provider name's length so that each pass expects its own
        // value: "gps" gives 3 and "network" gives 7, which come back as the strings "3.0" and
        // "7.0".
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            android.location.Location fix = new android.location.Location(provider);
            fix.setLatitude(13.75);
            fix.setLongitude(100.5);
            fix.setAccuracy(provider.length());
            shadowOf(manager).simulateLocation(fix);
            AndroidHost.run();

            // Taking index 0 finds this pass's fix only because the broadcast list is cleared at
            // the end of every pass.
            android.content.Intent sent = broadcasts(IntentCore.mBroadcastSetLocation).get(0);
            assertEquals("13.75", sent.getStringExtra("lat"));
            assertEquals("100.5", sent.getStringExtra("lng"));
            assertEquals(provider.length() + ".0", sent.getStringExtra("acc"));
            shadowOf(AndroidHost.app()).clearBroadcastIntents();
        }
    }
}
