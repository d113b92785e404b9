/*
 * Base class for Robolectric tests that drive the whole app. Before each test it installs an exit
 * trap, resets MainActivity.initialized and puts a new service behind the bind. After each test it
 * removes the trap, clears Firebase and empties the owned purchases. A test calls launch or start,
 * answers the permission prompt, then uses settle so queued work runs and any service start
 * reaches the service controller. Helpers read effects by reflection, check equalizer bands in
 * percent and assert process exits.
 */
package com.raltetix.android.subwooferbass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVisualizer;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;

/**
 * Runs the app with Robolectric as its host, as Android does: each test is a new process (a new
 * Application), MainActivity starts from the launcher intent, and the real RaltetixAudioService
 * stands behind the bind (Robolectric binds no service by itself) and gets the start command the
 * activity sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    /**
     * State of the current simulated process, replaced for each test.
     */
    Application app;
    ServiceController<RaltetixAudioService> serviceController;
    RaltetixAudioService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * Stops the process exits that restartApp and the close sequence make, so that the test JVM
     * lives on; the exit surfaces as a SecurityException.
     */
    private static final SecurityManager EXIT_TRAP = new SecurityManager() {
        // Every other check is allowed, including setting the manager back to null in endProcess.
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            // The message carries the status, which expectExit compares with "process exit 0".
            throw new SecurityException("process exit " + status);
        }
    };

    @Before
    public void newProcess() {
        // The trap goes in first, so an exit at any later step of the test is caught.
        System.setSecurityManager(EXIT_TRAP);
        // Statics that a new process starts without.
        MainActivity.initialized = false;
        app = RuntimeEnvironment.getApplication();
        // The service exists before launch, so MainActivity's bind reaches it.
        newService();
    }

    /**
     * A new RaltetixAudioService instance stands behind the next bind and gets the next start.
     */
    void newService() {
        // create() runs onCreate, so the effects exist on session 0 and the notification channel
        // has been made.
        serviceController = Robolectric.buildService(RaltetixAudioService.class).create();
        service = serviceController.get();
        // Binds to this component name are answered with this service's LocalBinder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RaltetixAudioService.class), service.onBind(null));
    }

    @After
    public void endProcess() {
        System.setSecurityManager(null);
        // Lets the next test initialise Firebase again through ProcessHook.
        FirebaseApp.clearInstancesForTest();
        // No purchases are owned, so the next test starts as a user without premium.
        BillingClient.setOwnedPurchases(BillingClient.SkuType.SUBS);
    }

    /**
     * The user owns a yearly subscription from the next process start on.
     */
    static void ownPro() {
        // PremiumCheck counts "1020" as premium whatever its renewing state.
        BillingClient.setOwnedPurchases(BillingClient.SkuType.SUBS, new Purchase("1020", true));
    }

    /**
     * The service's effect of that type. Robolectric keeps no list of them on this SDK.
     */
    <T extends AudioEffect> T effect(Class<T> type) {
        try {
            // The field is found by its declared type, so each effect type must appear in only one
            // field; the first match is returned.
            for (Field field : RaltetixAudioService.class.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    return type.cast(field.get(service));
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * The equalizer's band levels, in percent of the smaller end of its range as the seek bar
     * tables give them.
     */
    void assertBands(int... percents) {
        short[] range = service.getBandLevelRange();
        // Example: a range of {-1500, 1500} gives 1500, so 50 percent expects a level of 750 and
        // -100 expects -1500.
        int smaller = Math.min(Math.abs(range[0]), Math.abs(range[1]));
        for (int band = 0; band < percents.length; band++) {
            assertEquals("band " + band, (short) (percents[band] * smaller / 100), effect(Equalizer.class).getBandLevel((short) band));
        }
    }

    /**
     * The capture MainActivity started; its source stands for what plays.
     */
    static ShadowVisualizer capture(ShadowVisualizer.VisualizerSource source) throws ReflectiveOperationException {
        Field field = MainActivity.class.getDeclaredField("visualizer");
        field.setAccessible(true);
        // The visualizer is a static field of MainActivity, hence get(null). Setting the source
        // decides what the capture returns.
        ShadowVisualizer capture = shadowOf((Visualizer) field.get(null));
        capture.setSource(source);
        return capture;
    }

    void moveBar(int progress) {
        ((SeekBar) view(R.id.seekbar)).setProgress(progress);
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Launches MainActivity up to the permission prompt.
     */
    MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // permission request has been made by the time it returns.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Answers the prompt as a user would: grants or refuses every permission it asks for.
     */
    void answerPrompt(boolean grant) {
        // The last permission request the activity made, with its request code and permission
        // names.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granting in the shadow too makes later permission checks agree with the answer.
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        shadowOf(app).getNextStartedActivity(); // the prompt itself
        // The answer is delivered directly to the activity, as the system would deliver it after
        // the prompt closes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /**
     * Launch, grant at the prompt, and let the main looper settle.
     */
    MainActivity start() {
        launch();
        answerPrompt(true);
        return activity;
    }

    /**
     * Runs what the main looper holds, and hands a service start to the service.
     */
    void settle() {
        // idle runs only the tasks that are already due; idleFor is needed for delayed ones.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Only a start aimed at RaltetixAudioService is passed on, and at most one per settle.
        if (started != null && RaltetixAudioService.class.getName().equals(started.getComponent().getClassName())) {
            // startCommand runs onStartCommand, which puts the service in the foreground.
            serviceController.withIntent(started).startCommand(0, 1);
        }
    }

    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs code that must end the process.
     */
    static void expectExit(Runnable code) {
        try {
            // If the code returns normally, the test fails. An exit with any status other than 0
            // fails the assertEquals.
            code.run();
            fail("the process did not exit");
        } catch (SecurityException e) {
            assertEquals("process exit 0", e.getMessage());
        }
    }
}
