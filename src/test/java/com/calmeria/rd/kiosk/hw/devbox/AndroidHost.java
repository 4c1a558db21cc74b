/*
 * Stands in for Android's service lifecycle under Robolectric. prepare builds one controller per
 * manifest service and registers its binder up front. run then keeps draining the recorded starts
 * and stops into those controllers and idling the main looper until a full pass finds nothing
 * left, since each of these can trigger the others. reset ends the created services and puts the
 * app's static fields, two singletons and captured stdout back to their first state, then prepares
 * again. The controllers, the created set and the stdout capture are static state shared by every
 * test in the JVM.
 */
package com.calmeria.rd.kiosk.hw.devbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import com.calmeria.rd.kiosk.hw.devbox.module.chain.ChainCore;
import com.calmeria.rd.kiosk.hw.devbox.module.vending.XCoin;
import com.calmeria.rd.kiosk.hw.devbox.util.ListenerFactory;
import com.calmeria.rd.kiosk.hw.devbox.util.RunAfterBootService;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.AppEdcA80;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.AppEdcDX8000;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.AppExtEPOP;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.MultiPortSerialService;
import com.calmeria.rd.kiosk.hw.devbox.util.serial.SerialService;
import com.calmeria.rd.kiosk.intent.IntentCore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

/**
 * Android's part of running the app under Robolectric, which only records startService,
 * stopService and bindService: it creates and starts each service the app starts, stops those it
 * stops and hands bindService the bound service's binder. Used by the start command and the tests.
 */
public final class AndroidHost {
    /**
     * Every non-final static field declared in these classes is snapshotted at the first reset and
     * restored at each one.
     */
    private static final Class<?>[] APP_CLASSES = {DevService.class, SettingsActivity.class,
            ListenerFactory.class, RunAfterBootService.class, ChainCore.class, XCoin.class,
            MultiPortSerialService.class, SerialService.class, AppExtEPOP.class, AppEdcDX8000.class,
            AppEdcA80.class, IntentCore.class};
    /**
     * Values captured at the first reset, in declaration order; object values are kept by
     * reference, not copied.
     */
    private static final Map<Field, Object> initialStatics = new LinkedHashMap<>();
    /**
     * Controllers by service class name, filled by prepare; a stopped service gets a new
     * controller and so a new instance.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Names of services created and not yet stopped or reset, in creation order.
     */
    private static final Set<String> created = new LinkedHashSet<>();
    /**
     * Written by Tee from whatever thread prints, so every access locks on it.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Not cleared by reset, so start ids keep growing across tests.
     */
    private static int startId = 0;

    private AndroidHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the app (and the JNI stand-in) printed to stdout since the last reset. */
    public static String printed() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    /** As the kiosk's installation does: every permission the manifest asks for. */
    public static void grantPermissions() throws PackageManager.NameNotFoundException {
        String[] permissions = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app()).grantPermissions(permissions);
    }

    public static void boot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs so the boot receiver, the services it starts and everything they trigger finish
        // before boot returns.
        run();
    }

    /** Runs the main looper and the services the app started or stopped until nothing is left. */
    public static void run() {
        ShadowApplication host = shadowOf(app());
        boolean busy = true;
        // Any pass that started, stopped or ran something is followed by another, since a started
        // service can post messages and a message can start or stop a service.
        while (busy) {
            busy = false;
            Intent intent;
            while ((intent = host.getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
            while ((intent = host.getNextStoppedService()) != null) {
                stop(intent);
                busy = true;
            }
            // Done every pass so receivers registered by services just created are de-duplicated
            // before the looper runs.
            dropRepeatedRegistrations();
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
        }
    }

    /** Android keeps one registration of a receiver per equal filter, Robolectric each one. */
    private static void dropRepeatedRegistrations() {
        // Per receiver, the registrations kept: the first one for each distinct set of actions.
        Map<BroadcastReceiver, List<ShadowApplication.Wrapper>> kept = new LinkedHashMap<>();
        Set<BroadcastReceiver> repeated = new HashSet<>();
        for (ShadowApplication.Wrapper registration : shadowOf(app()).getRegisteredReceivers()) {
            List<ShadowApplication.Wrapper> same = kept.computeIfAbsent(registration.broadcastReceiver, r -> new ArrayList<>());
            // Filters are compared by their action sets only; for example, registrations {A}, {A}
            // and {B} of one receiver leave {A} and {B}.
            if (same.stream().anyMatch(k -> actions(k.intentFilter).equals(actions(registration.intentFilter)))) {
                repeated.add(registration.broadcastReceiver);
            } else {
                same.add(registration);
            }
        }
        for (BroadcastReceiver receiver : repeated) {
            // Unregistering removes every registration of the receiver, so the kept ones are
            // registered again below.
            app().unregisterReceiver(receiver);
            for (ShadowApplication.Wrapper registration : kept.get(receiver)) {
                registration.context.registerReceiver(receiver, registration.intentFilter);
            }
        }
    }

    private static Set<String> actions(IntentFilter filter) {
        Set<String> actions = new HashSet<>();
        filter.actionsIterator().forEachRemaining(actions::add);
        return actions;
    }

    private static void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        // Created once; a later start of a running service only delivers another start command.
        if (!created.contains(name)) {
            controller.create();
            created.add(name);
        }
        // Flags 0 and the next start id, with the intent the app used.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private static void stop(Intent intent) {
        String name = intent.getComponent().getClassName();
        // A stop for a service that is not running does nothing.
        if (created.remove(name)) {
            end(services.get(name));
            // A fresh controller, so a later start creates a new instance instead of reusing the
            // destroyed one, and bindService gets that instance's binder.
            prepare(name);
        }
    }

    /**
     * A service object for each service of the manifest, ready before the app runs: a bindService
     * (BIND_AUTO_CREATE) gets its binder, a start creates it.
     */
    public static void prepare() throws PackageManager.NameNotFoundException {
        for (ServiceInfo info : app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_SERVICES).services) {
            prepare(info.name);
        }
    }

    @SuppressWarnings("unchecked")
    private static void prepare(String name) {
        ServiceController<? extends Service> controller;
        try {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        services.put(name, controller);
        ComponentName component = new ComponentName(app(), name);
        Intent intent = new Intent().setComponent(component);
        try {
            // onBind runs before the service is created, so only a binder that needs no onCreate
            // can be handed out; null means the service is not bindable.
            IBinder binder = controller.get().onBind(intent);
            if (binder != null) {
                shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
            }
        } catch (UnsupportedOperationException e) {
            // not bindable
        }
    }

    /** The running instance of a service the app started, else null. */
    public static <T extends Service> T service(Class<T> type) {
        // A service that was prepared but never started gives null.
        return created.contains(type.getName()) ? type.cast(services.get(type.getName()).get()) : null;
    }

    /** Back to the state of a freshly started process. */
    public static void reset() throws Exception {
        captureStdout();
        // Services are ended before the statics are restored, so their onDestroy still sees the
        // state they ran with.
        for (String name : created) {
            end(services.get(name));
        }
        created.clear();
        services.clear();
        // The snapshot is taken only at the first reset in the JVM.
        if (initialStatics.isEmpty()) {
            for (Class<?> type : APP_CLASSES) {
                // Forces static initializers to run so the snapshot holds initialized values, not
                // defaults.
                Class.forName(type.getName(), true, type.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                        field.setAccessible(true);
                        initialStatics.put(field, field.get(null));
                    }
                }
            }
        }
        AppExtEPOP.getInstance().stopTimeoutTask();
        for (Map.Entry<Field, Object> entry : initialStatics.entrySet()) {
            Object now = entry.getKey().get(null);
            // A Timer left in a static is cancelled so its thread does not outlive the reset.
            if (now instanceof Timer) {
                ((Timer) now).cancel();
            }
            // The snapshot holds the very Map object the field started with, which the app may
            // have filled since, so it is emptied before being put back.
            if (entry.getValue() instanceof Map) {
                ((Map<?, ?>) entry.getValue()).clear();
            }
            entry.getKey().set(null, entry.getValue());
        }
        // These singletons keep their identity, so their instance fields are overwritten from
        // fresh objects rather than the objects being replaced.
        renew(AppEdcDX8000.DX8000.getInstance(), new AppEdcDX8000.DX8000());
        renew(AppEdcA80.A80.getInstance(), new AppEdcA80.A80());
        new XCoin().JNIXCoinClear();
        synchronized (printed) {
            printed.reset();
        }
        // Controllers are rebuilt after the statics are restored, so new service instances start
        // from the initial state.
        prepare();
    }

    /** The singleton as newly made: its fields copied from a fresh instance. */
    private static void renew(Object singleton, Object fresh) throws IllegalAccessException {
        // Only fields declared by the singleton's own class are copied, by reference, so the
        // singleton then shares those objects with the fresh instance.
        for (Field field : singleton.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(singleton, field.get(fresh));
            }
        }
    }

    /** Destroys a service; its timers end as they would with its process. */
    private static void end(ServiceController<? extends Service> controller) {
        // Fetched before destroy so the instance's fields can still be reached afterwards.
        Service service = controller.get();
        controller.destroy();
        for (Field field : service.getClass().getDeclaredFields()) {
            // Only instance Timer fields; static ones are handled by reset.
            if (Timer.class.isAssignableFrom(field.getType()) && !Modifier.isStatic(field.getModifiers())) {
                try {
                    field.setAccessible(true);
                    ((Timer) field.get(service)).cancel();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static void captureStdout() {
        // Wrapping a Tee again would capture each write twice.
        if (System.out instanceof Tee) {
            return;
        }
        System.setOut(new Tee(System.out));
    }

    private static final class Tee extends PrintStream {
        Tee(OutputStream original) {
            super(new OutputStream() {
                @Override
                public void write(int b) {
                    // Routed through the array form so single bytes reach both destinations too.
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    // Locked because the app may print from several threads while a test reads
                    // printed.
                    synchronized (printed) {
                        printed.write(b, off, len);
                    }
                    try {
                        original.write(b, off, len);
                    } catch (java.io.IOException e) {
                        // This override cannot throw IOException, so a failure of the real stdout
                        // is rethrown unchecked.
                        throw new IllegalStateException(e);
                    }
                }
            }, true);
        }
    }

    /** Every started service still running, by class name. */
    public static List<String> running() {
        // A copy, so callers get a snapshot and cannot change created.
        return new ArrayList<>(created);
    }
}
