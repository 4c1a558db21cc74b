package com.calmeria.rd.kiosk.hw.devbox;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Each test runs as a freshly started app process, with Android's part done by AndroidHost. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void freshProcess() throws Exception {
        AndroidHost.reset();
    }

    @After
    public void endProcess() throws Exception {
        AndroidHost.reset();
    }

    /** A line the JNI stand-in printed, such as "JNILedLightSetNetMode(3)". */
    protected static void assertJni(String call) {
        assertTrue("JNI call " + call + " in:\n" + AndroidHost.printed(),
                AndroidHost.printed().contains("[JNI] " + call));
    }

    protected static List<Intent> broadcasts(String action) {
        return shadowOf(AndroidHost.app()).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }

    /** Runs the app (main looper and services) until the condition holds, for up to 5 s. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            AndroidHost.run();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
