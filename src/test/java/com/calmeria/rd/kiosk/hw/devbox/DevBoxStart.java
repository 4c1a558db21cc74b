package com.calmeria.rd.kiosk.hw.devbox;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (not a test; the test command does not run it): the app as Android runs it,
 * with Robolectric as the device. It boots the app, grants what the manifest asks for, opens the
 * launcher activity and keeps the main looper running for 25 s, printing the app's log, then the
 * settings screen's preferences, and saves the screen as target/settings.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h880dp")
public class DevBoxStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        AndroidHost.prepare();
        AndroidHost.grantPermissions();
        AndroidHost.boot();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(AndroidHost.app(), SettingsActivity.class);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, launcher).setup().get();
        long end = System.currentTimeMillis() + 25_000;
        while (System.currentTimeMillis() < end) {
            AndroidHost.run();
            Thread.sleep(50);
        }

        System.out.println("---- settings screen ----");
        PreferenceGroup screen = SettingsActivity.versionPref.getPreferenceManager().getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            print(screen.getPreference(i), "");
        }

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/settings.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print(Preference preference, String indent) {
        String text = preference instanceof EditTextPreference ? ((EditTextPreference) preference).getText() : null;
        System.out.println(indent + preference.getTitle() + (preference.getSummary() == null ? "" : " | " + preference.getSummary())
                + (text == null ? "" : " | text: " + text));
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) preference;
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                print(group.getPreference(i), indent + "  ");
            }
        }
    }
}
