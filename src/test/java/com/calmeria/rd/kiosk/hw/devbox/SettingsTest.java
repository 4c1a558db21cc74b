/*
 * Checks the launcher settings activity on DIP switch 0. It covers the version summary and
 * preference texts, the service start once permissions are settled, the once-a-second Version
 * title countdown that goes home at 20, the permission request flow and the usb.rules allow list.
 * The activity exposes versionPref and handler as statics, so the helpers read them after each
 * open. AndroidHost.run flushes posted work, and the countdown tests add short real sleeps to show
 * that no timer is left running.
 */
package com.calmeria.rd.kiosk.hw.devbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Message;

import androidx.preference.EditTextPreference;

import com.calmeria.rd.kiosk.hw.devbox.util.RunAfterBootService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The settings screen (SettingsActivity, the launcher activity), DIP switch 0. */
public class SettingsTest extends AppTestBase {

    /**
     * setup() drives create, start and resume. The run afterwards flushes work those callbacks
     * posted, such as the service start.
     */
    static SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AndroidHost.run();
        return activity;
    }

    /**
     * Preferences are found through the static versionPref's manager. The cast assumes every key
     * asked for is an EditTextPreference.
     */
    static String text(String key) {
        return ((EditTextPreference) SettingsActivity.versionPref.getPreferenceManager().findPreference(key)).getText();
    }

    /**
     * Going home means an ACTION_MAIN intent in the HOME category whose flags equal exactly
     * FLAG_ACTIVITY_NEW_TASK, with no other flag allowed.
     */
    private static void assertWentHome() {
        Intent home = shadowOf(AndroidHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
    }

    /**
     * The test waits until the title shows a counted second, for example "Version (3s)", which
     * proves the timer is ticking.
     */
    private static void waitForTheFirstTick() throws InterruptedException {
        waitFor("the first tick", () -> SettingsActivity.versionPref.getTitle().toString().matches("Version \\(\\d+s\\)"));
    }

    /**
     * This posts a message with arg1 = 20 straight to the handler instead of waiting twenty
     * seconds. The handler shows arg1 as the count and sends the device home at 20.
     */
    private static void tick20GoesHome() {
        Message twentieth = SettingsActivity.handler.obtainMessage();
        twentieth.arg1 = 20;
        twentieth.sendToTarget();
        AndroidHost.run();
        assertWentHome();
    }

    @Test
    public void theScreenShowsTheBoardAndStartsTheService() throws Exception {
        // Permissions are granted before opening, so the activity starts the service instead of
        // asking.
        AndroidHost.grantPermissions();
        open();

        // The summary joins the board's version string with the tap hint.
        assertEquals("DevBox JNI stand-in 1.0 (Go to Home)", SettingsActivity.versionPref.getSummary());
        // These are the mode texts the activity fills in for DIP switch 0.
        assertEquals("0", text("dipswitch"));
        assertEquals("TEST", text("devmode"));
        assertEquals("AUTO", text("ledmode"));
        assertEquals("ECHO", text("mcumode"));
        assertEquals("/dev/ttyS0", text("ttymode"));
        assertEquals("764", text("countrymode"));
        assertNotNull(AndroidHost.service(RunAfterBootService.class));
    }

    @Test
    public void theVersionCountsSecondsAndGoesHomeAt20() throws Exception {
        AndroidHost.grantPermissions();
        open();
        waitForTheFirstTick();

        tick20GoesHome();
        assertEquals("Version (20s)", SettingsActivity.versionPref.getTitle());

        // Waiting 1.5 s covers more than one tick, so an unchanged title and no second home intent
        // show that the timer stopped at 20.
        Thread.sleep(1500); // the timer stopped
        AndroidHost.run();
        assertEquals("Version (20s)", SettingsActivity.versionPref.getTitle());
        assertNull(shadowOf(AndroidHost.app()).getNextStartedActivity());
    }

    @Test
    public void aRecreatedScreenKeepsOneCountdown() throws Exception {
        AndroidHost.grantPermissions();
        // The controller is kept so the same screen can be recreated.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        AndroidHost.run();
        // Recreating builds a second activity. If both kept a timer, ticks would continue after
        // tick 20 and change the title.
        screen.recreate();
        AndroidHost.run();
        waitForTheFirstTick();

        tick20GoesHome();
        Thread.sleep(1500); // no timer left
        AndroidHost.run();
        assertEquals("Version (20s)", SettingsActivity.versionPref.getTitle());
    }

    @Test
    public void leavingTheScreenStopsTheCountdown() throws Exception {
        AndroidHost.grantPermissions();
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        AndroidHost.run();
        waitForTheFirstTick();

        // After a full teardown, waiting past a tick shows that no countdown sent the device home.
        screen.pause().stop().destroy();
        Thread.sleep(1500);
        AndroidHost.run();
        assertNull(shadowOf(AndroidHost.app()).getNextStartedActivity());
    }

    @Test
    public void tappingTheVersionGoesHome() throws Exception {
        AndroidHost.grantPermissions();
        open();
        SettingsActivity.versionPref.performClick();
        assertWentHome();
    }

    @Test
    public void aMissingPermissionIsAskedForThenTheServiceStarts() throws Exception {
        // Permissions are not granted, so opening the screen asks for them.
        SettingsActivity activity = open();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The result callbacks below reply with this same request code.
        assertEquals(200, request.requestCode);
        String[] declared = AndroidHost.app().getPackageManager().getPackageInfo(AndroidHost.app().getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        // The request covers every permission the package declares.
        assertArrayEquals(declared, request.requestedPermissions);
        assertNull(AndroidHost.service(RunAfterBootService.class));
        // This discards the activity start the request produced, so later checks see only new
        // starts.
        shadowOf(activity).getNextStartedActivity(); // the request

        // If every permission is denied, the service still starts, and the screen neither finishes
        // nor asks again.
        int[] denied = new int[declared.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(200, declared, denied);
        AndroidHost.run();
        assertNotNull(AndroidHost.service(RunAfterBootService.class));
        assertFalse(activity.isFinishing()); // not asked again
        assertNull(shadowOf(activity).getNextStartedActivity());

        AndroidHost.grantPermissions();
        // A fresh int array is all zeros, and 0 is PERMISSION_GRANTED. So this reply grants
        // everything, and the activity finishes and restarts itself.
        activity.onRequestPermissionsResult(200, declared, new int[declared.length]);
        AndroidHost.run();
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void usbRulesListTheAllowedIds() throws Exception {
        SettingsActivity activity = open();
        File rules = new File("/sdcard/usb.rules");
        // With no rules file, every id is refused with 0.
        assertEquals(0, activity.allowUsbPermission(3034, 8497)); // no file

        File sdcard = rules.getParentFile();
        // The result of mkdirs is kept so that only a directory this test created is deleted.
        boolean made = sdcard.mkdirs();
        try {
            Files.writeString(rules.toPath(), "1a86:7523\n0bda:2131\n");
            // 3034 is 0x0bda and 8497 is 0x2131, which matches the second rule line. 8498 is
            // 0x2132, which no line lists.
            assertEquals(1, activity.allowUsbPermission(3034, 8497));
            assertEquals(0, activity.allowUsbPermission(3034, 8498));
        } finally {
            rules.delete();
            if (made) {
                sdcard.delete();
            }
        }
    }

    @Test
    public void locationDataShows() {
        open();
        // The static setter writes straight into the locdata preference of the open screen.
        SettingsActivity.SetLocData("13.75,100.5");
        assertEquals("13.75,100.5", text("locdata"));
    }
}
