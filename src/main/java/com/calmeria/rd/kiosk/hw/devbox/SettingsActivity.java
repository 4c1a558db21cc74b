/*
 * Fills a settings screen with hardware values read through native calls, then counts down and
 * sends the device to the Home screen. onCreate stores the application context, checks and
 * requests the package's declared permissions, starts RunAfterBootService and attaches
 * SettingsFragment. The fragment's onCreatePreferences registers itself in the static hwPref and
 * calls ReloadHwPref, which reads the dip switch, version and tty through JNI, fills the
 * preferences and starts a one-second Timer. Each tick reaches the static handler, which updates
 * the version title and country codes and calls gotoHome on the twentieth tick. All of this works
 * through static state, so CTX must be set before the fragment is created and hwPref before
 * ReloadHwPref runs.
 */
package com.calmeria.rd.kiosk.hw.devbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.calmeria.rd.kiosk.hw.devbox.module.vending.XCoin;
import com.calmeria.rd.kiosk.hw.devbox.util.RunAfterBootService;
import com.calmeria.rd.kiosk.intent.IntentCore;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity extends AppCompatActivity {

    private static final String  TAG = "NLIB/DX/SETTING";
    private static final int PERMISSION_REQUEST_CODE = 200;
    /**
     * Last dip switch reading; the starting 99 is replaced at the start of every ReloadHwPref
     * before it is read.
     */
    private static int SC20_CFG=99;
    /**
     * The fragment most recently created; ReloadHwPref, SetLocData and the handler look up
     * preferences through it.
     */
    private static SettingsFragment hwPref=null;
    /**
     * Application context set in onCreate; gotoHome and the permission helpers depend on it being
     * set first.
     */
    private static Context CTX;

    /**
     * Also serves as the sign that a screen is live: it is set in ReloadHwPref and cleared in the
     * fragment's onDestroy.
     */
    public static Preference versionPref;
    public static EditTextPreference countrymodePref;
    public static Timer myTimer;

    @SuppressLint("HandlerLeak")
    public static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int counter = msg.arg1;
            // Ticks may arrive before ReloadHwPref has looked up versionPref or after the screen
            // has left; those ticks are ignored.
            if (versionPref != null) {
                // The first tick comes with no delay, so the title shows "(1s)" at once and
                // "(20s)" about 19 seconds later.
                versionPref.setTitle(hwPref.getString(R.string.version_title)+" ("+counter+"s)");
                countrymodePref.setText(XCoin.JNIXCoinGetAllCountryCode());
                Log.d(TAG, "Countdown "+counter+"s to Home");
                if (counter == 20) {
                    // gotoHome cancels myTimer, so no tick after the twentieth is sent.
                    gotoHome();
                }
            }
        }
    };

    public static void SetLocData(String dat)
    {
        // Requires a live fragment in hwPref whose preferences contain the key "locdata".
        EditTextPreference locdataPref = hwPref.findPreference("locdata");
        locdataPref.setText(dat);
    }

    public static void gotoHome()
    {
        // Requires ReloadHwPref to have run at least once, since myTimer is created there.
        myTimer.cancel();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // The intent is started from the application context rather than an Activity, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CTX.startActivity(intent);
    }

    /**
     * Requires hwPref to be set and the preferences from root_preferences loaded, since every
     * findPreference result is used without a null check.
     */
    public static void ReloadHwPref()
    {
        SC20_CFG = JNIGpioReadDipSwitch();
        versionPref = hwPref.findPreference("version");
        versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                gotoHome();
                Log.d(TAG, "Touch to Home.");
                return true;
            }
        });
        EditTextPreference dipswitchPref = hwPref.findPreference("dipswitch");
        EditTextPreference devmodePref = hwPref.findPreference("devmode");
        EditTextPreference ledmodePref = hwPref.findPreference("ledmode");
        EditTextPreference mcumodePref = hwPref.findPreference("mcumode");

        EditTextPreference ttymodePref = hwPref.findPreference("ttymode");

        countrymodePref = hwPref.findPreference("countrymode");

        dipswitchPref.setText(""+SC20_CFG);
        versionPref.setTitle(hwPref.getString(R.string.version_title));
        versionPref.setSummary(JNIGetVersion() + " (Go to Home)");

        // Reading 0 gives TEST/AUTO/ECHO and readings 1 to 4 give COFFEE/INTENT/CAN; any other
        // value, such as 5 or -1, shows UNKNOWN in all three fields.
        if (SC20_CFG == 0) {
            devmodePref.setText("TEST");
            ledmodePref.setText("AUTO");
            mcumodePref.setText("ECHO");
        } else if (SC20_CFG == 1 || SC20_CFG == 2 || SC20_CFG == 3 || SC20_CFG == 4)  {
            devmodePref.setText("COFFEE");
            ledmodePref.setText("INTENT");
            mcumodePref.setText("CAN");
        } else {
            devmodePref.setText("UNKNOWN");
            ledmodePref.setText("UNKNOWN");
            mcumodePref.setText("UNKNOWN");
        }

        ttymodePref.setText(JNIGetTTY());
        countrymodePref.setText(XCoin.JNIXCoinGetAllCountryCode());

        // Tick once per second; the handler returns to Home after 20 ticks
        if (myTimer != null) myTimer.cancel();
        myTimer = new Timer();
        // No initial delay, then one tick per 1000 ms. Each call cancels the previous Timer and
        // creates a new one whose counter starts again at 0.
        myTimer.schedule(new TimerTask() {
            int counter = 0;
            @Override
            public void run() {
                counter++;
                Message msg = new Message();
                msg.arg1 = counter;
                handler.sendMessage(msg);
            }
        }, 0, 1000);
    }

    /**
     * Returns false at the first requested permission not granted. It returns true when the
     * package lists no permissions or its info cannot be found.
     */
    private static boolean checkPermission(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;
            if (permissions != null) {
                for (String p : permissions) {
                    if (ContextCompat.checkSelfPermission(ctx, p) != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, p+","+(ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED));
                        return false;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Asks for every permission the package declares, granted or not; the answer arrives in
     * onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
     */
    private static void requestPermission(AppCompatActivity act, Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;
            if (permissions != null) {
                ActivityCompat.requestPermissions(act, permissions, PERMISSION_REQUEST_CODE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (permissions != null) {
                    for (String p : permissions) {
                        Log.d(TAG, p+","+(ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED));
                    }
                    // The service starts whatever the grant results were. Once everything is
                    // granted the activity is relaunched with the same intent; a denial is not
                    // asked again.
                    Intent startServiceIntent = new Intent(CTX, RunAfterBootService.class);
                    CTX.startService(startServiceIntent);
                    if (checkPermission(CTX)) {
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }
                }
                break;
            default:
                break;
        }
    }

    /* for allowUsbPermission()
     * Usage : look up the USB id ("%04x:%04x" of pID and dID) in /sdcard/usb.rules, one id per line.
     * Return: 0 --> not listed or read error, 1 --> listed.
     */
    public int allowUsbPermission(int pID, int dID) {
        String target = null;
        String fname = "/sdcard/usb.rules";
        int retval = 0;
        // Lowercase hex padded to four digits, so pID 1 and dID 255 give "0001:00ff". Lines are
        // compared whole and case-sensitively, so "0001:00FF" or a trailing space does not match.
        String idStr = String.format("%04x:%04x", pID, dID);

        Log.d(TAG, " IDSTR "+idStr);
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(fname));
            target = bufferedReader.readLine();
            while(target != null) {
                if ( idStr.equals(target) ) {
                    Log.d(TAG, "USB: "+target+" Test OK!");
                    retval = 1;
                    break;
                }
                target = bufferedReader.readLine();
            }
            bufferedReader.close();
            // target is null here when no line matched.
            Log.d(TAG, "USB: "+target+" Test!");
            return retval;
        } catch (IOException ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Must come before the fragment transaction, because the fragment's onCreatePreferences
        // passes CTX to checkPermission.
        CTX = getApplicationContext();

        IntentCore.setCTX(CTX);

        allowUsbPermission(3034, 8497);
        allowUsbPermission(3034, 8498);

        // The service is started here only when all permissions are already held; otherwise
        // onRequestPermissionsResult starts it after the user answers.
        if (!checkPermission(CTX)) {
            requestPermission(this, CTX);
        } else {
            Intent startServiceIntent = new Intent(CTX, RunAfterBootService.class);
            CTX.startService(startServiceIntent);
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            // Set before ReloadHwPref, which reads every preference through hwPref.
            hwPref = this;
            ReloadHwPref();
            if (!checkPermission(CTX)) {
                Log.d(TAG, "Pls. Restart DEVBOX.");
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // A screen that has left stops the countdown, unless a newer screen already owns it.
            if (hwPref == this) {
                myTimer.cancel();
                versionPref = null;
            }
        }
    }

    /**
     * These methods resolve against the libraries loaded by the static block below; ReloadHwPref
     * calls JNIGpioReadDipSwitch, JNIGetVersion and JNIGetTTY.
     */
    public native static int JNIGpioReadDipSwitch();

    public native static String JNIGetVersion();

    public native static String JNIGetTTY();

    public native static int JNILedLightSetStatus(int nLight);

    public native static int JNILedLightSetNetMode(int mode);

    public native static int JNILedLightSetNetLight(int onoff);

    public native static int JNILedLightAuto();

    /* load the native libraries */
    static {
        // Runs once, when the class is initialised, so the libraries are loaded before any native
        // method here can be called.
        System.loadLibrary("crypto_rdx");
        System.loadLibrary("ssl_rdx");
        System.loadLibrary("native-lib");
    }
}
