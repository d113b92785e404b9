/*
 * Turns one seek bar into the settings of a bound audio service: each move sends a bass strength,
 * five equalizer band gains chosen by the stored bass type, and optionally a change in music
 * volume. Every command travels to the service as a Bundle with one key, through handleCommand.
 * onCreate applies the theme and, when the permissions are held, initMainScreen starts and binds
 * the service, and resumeServiceAndPrefs loads preferences and finds the views. Each time the
 * service connects, initAll runs: the first time it builds the seek bar, and once per process it
 * also builds the dialogs. A static Visualizer on an audio session feeds a waveform view or pulses
 * the logo, and closing fades the volume, releases the effects and ends the process.
 */
package com.raltetix.android.subwooferbass;

import base.BaseActivity;
import setup.SetupCallback;
import setup.SetupError;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

import startup.init.StartupHook;

import hooks.process.ProcessHook;

import permission.PermissionHelper;

import util.AppHelper;

/**
 * Main screen. It drives the bass, EQ and loudness effects of the bound RaltetixAudioService from
 * one seek bar, can adjust music volume along with it, and shows either a visualizer or a pulsing
 * logo. current points at the started instance.
 */
public class MainActivity extends BaseActivity implements SetupCallback {

    /**
     * Static, so the dialogs and the output and service checks in initAll run once per process.
     * restartApp ends the process, which resets it.
     */
    public static boolean initialized = false;
    /**
     * Set in onStart. onDestroy clears it only when the background preference is off.
     */
    public static MainActivity current;
    /**
     * Static, so a new instance of this screen finds the previous native Visualizer and releases
     * it before creating its own.
     */
    private static Visualizer visualizer;
    /**
     * Null until onServiceConnected. Most senders call handleCommand on it without a null check,
     * so they must run only after the service connects.
     */
    public RaltetixAudioService service;
    /**
     * Assigned in applyThemeColors, which resumeServiceAndPrefs reaches before the service
     * connects, so initSeekBar finds it set.
     */
    private SeekBar volumeBar = null;
    private AudioManager audioManager;
    private String bassType;
    private String theme;
    private boolean speakerResponse;
    private boolean visualizerEnabled;
    private boolean orangeTheme;
    private boolean autoVolume;
    private boolean forceInit;
    private ImageView logoImage;
    private FirebaseAnalytics analytics;
    /**
     * Music volume as last read at init, on resume or on a volume key. Auto-volume adds its
     * changes to this snapshot, and its own writes never update it.
     */
    private int currentVolume = 0;
    /**
     * Seek bar position at the last onProgressChanged. Auto-volume measures each move from it.
     */
    private int referenceProgress = 0;
    private int maxVolume;
    private String analyticsQuery;
    /**
     * Set by initMainScreen and cleared by initAll, so the seek bar is built once per start of the
     * main screen and later reconnections only reapply loudness.
     */
    private boolean needsInit;
    private boolean volumeKeyPressed = false;
    private AlertDialog permissionDialog;
    private AlertDialog warningDialog;
    private AlertDialog musicAppDialog;
    private boolean closeRequested = false;

    /**
     * Set in onCreate for small screens, and reasserted on every configuration change.
     */
    private boolean forcedPortrait = false;

    private boolean loudnessEnabled;
    private int loudnessStrength;
    /**
     * True between onServiceConnected and onStop or a disconnect. resumeServiceAndPrefs rebinds
     * only when it is false and a service was connected before.
     */
    private boolean serviceBound;

    /**
     * Taken from the layout in startVisualizer, which initMainScreen calls before initVisualPrefs
     * needs it.
     */
    private VisualizerView visualizerView;

    private final boolean premiumFlag = false;
    private final int seekStep = 2;

    private final boolean debugFlag = false;
    private final boolean testFlag = false;

    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * as the result API requires.
     */
    private final ActivityResultLauncher<Intent> settingsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleSettingsResult(result));

    private final ActivityResultLauncher<Intent> aboutLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleAboutResult(result));

    /**
     * One connection object for every bindService and unbindService call, so the unbind in onStop
     * matches the binds made earlier.
     */
    private final ServiceConnection serviceConnection = new AudioServiceConnection();

    /**
     * Needs createDialogs to have built permissionDialog. When the activity is finishing, nothing
     * is shown.
     */
    public void showPermissionDialog() {
        if (!isFinishing()) {
            permissionDialog.setTitle(getString(2131886250));
            permissionDialog.setMessage(getString(2131886247));
            permissionDialog.show();
        }
    }

    /**
     * Reuses permissionDialog with a different message instead of building its own dialog.
     */
    public void showWarningDialog(){
        permissionDialog.setTitle(getString(2131886250));
        permissionDialog.setMessage(getString(2131886258));
        permissionDialog.show();
    }

    /**
     * Builds a new dialog into permissionDialog. Every way it is left, except an unknown button,
     * ends in restartApp.
     */
    public void showRestartPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        permissionDialog = builder.create();
        permissionDialog.setTitle(getString(2131886250));
        permissionDialog.setMessage(getString(2131886260));

        // The orange theme picks the first icon, and any other theme picks the second.
        if (orangeTheme) {
            permissionDialog.setIcon(2131689474);
        } else {
            permissionDialog.setIcon(2131689473);
        }

        // Button text is shrunk in onShow because the buttons exist only once the dialog is shown.
        permissionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(11);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(11);
            }
        });

        // Cancelling, for example with the back key, restarts the app just as a button would.
        permissionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog){
                Toast.makeText(getApplicationContext(), getString(2131886577), Toast.LENGTH_SHORT).show();
                restartApp();
            }
        });

        class RestartChoiceListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button only breaks out and so reaches the toast and restart below.
                // The negative button starts closeApp first and then also reaches the restart. Any
                // other value returns without restarting.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        closeApp();
                        break;

                    default:
                        return;
                }
                Toast.makeText(getApplicationContext(), getString(2131886577), Toast.LENGTH_SHORT).show();
                restartApp();
            }
        }
        permissionDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(2131886254), new RestartChoiceListener());
        permissionDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(2131886248), new RestartChoiceListener());
        if (!isFinishing()) {
            permissionDialog.show();
        }
        permissionDialog = null;
    }

    /**
     * Scales the logo from value back to full size around its centre over 1 ms. With no
     * fill-after, the logo returns to normal size, so each strong bass frame gives a short twitch.
     */
    public void animateVisualizerPulse(float value) {
        Animation logoAnim = new ScaleAnimation(value, 1.00f, value, 1.00f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        logoAnim.setDuration(1);
        logoAnim.setFillAfter(false);
        logoImage.startAnimation(logoAnim);
    }

    /**
     * Passes the new session id to the service when one is bound, and always restarts the
     * visualizer on that session.
     */
    public void sendNewSession(int audioSession) {
        if (service != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("com.raltetix.android.subwooferbass.new_session", audioSession);
            service.handleCommand(bundle);
        }
        startVisualizer(audioSession);
    }

    /**
     * The service must already be connected. The orange key carries the same text, so the service
     * can tell that the orange theme is in use.
     */
    public void sendNotification(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("com.raltetix.android.subwooferbass.notify", value);
        if (orangeTheme) {
            bundle.putString("com.raltetix.android.subwooferbass.orange", value);
        }
        this.service.handleCommand(bundle);
    }

    public boolean isOrangeEnabled() {
        return orangeTheme;
    }

    /**
     * Called from onServiceConnected. It stops if the activity is finishing, because a dialog
     * shown then would have no window.
     */
    public void initAll() {
        if (isFinishing()) return;
        FirebaseCrashlytics.getInstance().log("XXinitAll:Entered");

        if (needsInit) {
            FirebaseCrashlytics.getInstance().log("XXinitAll:FirstCreate");
            // Runs before initUi here, but volumeBar was already set by resumeServiceAndPrefs
            // during setup.
            initSeekBar(0);
            initFontAndTitle();
            initUi();

            // The static flag keeps the dialogs from being rebuilt and the checks from being
            // repeated when the main screen is rebuilt after Settings.
            if(!initialized) {
                initialized = true;
                createDialogs();
                showMusicAppDialog();
                checkAudioOutputs();
                checkSamsungService();
            }
            needsInit = false;
        }

        // Runs on every connection. With forceInit off, this turns loudness off even when
        // initSeekBar has just enabled it.
        applyLoudness();
    }

    private void applyLoudness() {
        // Loudness is applied only when both preferences are on. Strength "2x" is parsed as 2 and
        // sent as 2 * 750 = 1500.
        if (this.loudnessEnabled && forceInit) {
            if (Build.MANUFACTURER.equals("samsung")) {
                setLoudnessEnhancerStrength(this.loudnessStrength * 750);
            } else {
                setLoudnessEnhancerStrength(this.loudnessStrength * 750);
            }
        } else {
            setLoudnessEnhancerEnabled(false);
        }
    }

    /**
     * Runs on every initMainScreen call, so an app_open event is logged again after each Settings
     * change.
     */
    public void initAnalytics() {
        // Obtain the FirebaseAnalytics instance.

        this.analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("origin", "onCreate.initAnalytics");
        this.analytics.logEvent("app_open", bundle);
    }

    /**
     * initialProgress is not read. The bar keeps its own position, and the listener set here reads
     * it.
     */
    public void initSeekBar(int initialProgress) {
        try {
            final TextView textView = findViewById(2131362599);
            // Bass starts at the bar's level, as onProgressChanged sends it: 0 at the first start,
            // the user's level when Settings rebuilt the screen and this is the new service.
            sendBassStrength((short) (volumeBar.getProgress() * 10));

            // The first label reads "N%" with no space, while onProgressChanged writes "N %" with
            // a space.
            textView.setText((volumeBar != null && volumeBar.getProgress() >= 0) ? volumeBar.getProgress() + "%" : "0%");

            // The equalizer is enabled on every build of the bar, before any band value is sent.
            setEqEnabled(true);

            // Loudness follows the preference here regardless of forceInit. applyLoudness in
            // initAll then applies forceInit.
            if (this.loudnessEnabled) {
                setLoudnessEnhancerStrength(this.loudnessStrength * 750);
            } else {
                setLoudnessEnhancerEnabled(false);
            }

            // Both values feed the auto-volume formula. currentVolume is refreshed later on resume
            // and on volume keys.
            this.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            this.currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Replaces any earlier listener. fromUser is not checked, so calls to setProgress from
            // code apply the effects too.
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                    try {

                        final int step = 10;
                        // Bass strength is ten times the position. At position 50 the service gets
                        // 500.
                        sendBassStrength((short) (progress * step));


                        // Each band value is a percentage of the band limit that setEqBand
                        // computes. Integer division truncates toward zero: with Deep Bass at
                        // position 50, band 0 gets 17 * 50 / 20 = 42 and band 1 gets -350 / 20 =
                        // -17. A bassType not listed sends no band changes, and a failure here is
                        // logged without stopping the volume or label steps.
                        try {
                            // Band gains per bass type, scaled by the seek bar position
                            switch (bassType) {
                                // At position 100 this type sends band 0 at 100, the full limit,
                                // and band 1 at -40.
                                case "Sub-Deep Bass":
                                    MainActivity.this.setEqBand(0, 20 * progress / 20);
                                    MainActivity.this.setEqBand(1, -8 * progress / 20);
                                    MainActivity.this.setEqBand(2, 0);
                                    MainActivity.this.setEqBand(3, 0);
                                    MainActivity.this.setEqBand(4, 0);
                                    break;
                                case "Deep Bass":
                                    MainActivity.this.setEqBand(0, 17 * progress / 20);
                                    MainActivity.this.setEqBand(1, -7 * progress / 20);
                                    MainActivity.this.setEqBand(2, 0);
                                    MainActivity.this.setEqBand(3, 0);
                                    MainActivity.this.setEqBand(4, 0);
                                    break;
                                case "Mid Bass":
                                    MainActivity.this.setEqBand(0, 12 * progress / 20);
                                    MainActivity.this.setEqBand(1, -2 * progress / 20);
                                    MainActivity.this.setEqBand(2, 0);
                                    MainActivity.this.setEqBand(3, 0);
                                    MainActivity.this.setEqBand(4, 0);
                                    break;
                                case "Upper Bass":
                                    MainActivity.this.setEqBand(0, 7 * progress / 20);
                                    MainActivity.this.setEqBand(1, -progress / 20);
                                    MainActivity.this.setEqBand(2, 0);
                                    MainActivity.this.setEqBand(3, 0);
                                    MainActivity.this.setEqBand(4, 0);
                                    break;
                                case "Lower Mid":
                                    MainActivity.this.setEqBand(0, 5 * progress / 20);
                                    MainActivity.this.setEqBand(1, 0);
                                    MainActivity.this.setEqBand(2, 10 * progress / 20);
                                    MainActivity.this.setEqBand(3, 5 * progress / 20);
                                    MainActivity.this.setEqBand(4, -2 * progress / 20);
                                    break;
                                case "Mid":
                                    MainActivity.this.setEqBand(0, 4 * progress / 20);
                                    MainActivity.this.setEqBand(1, -progress / 20);
                                    MainActivity.this.setEqBand(2, 14 * progress / 20);
                                    MainActivity.this.setEqBand(3, 10 * progress / 20);
                                    MainActivity.this.setEqBand(4, -progress / 20);
                                    break;
                                case "Upper Mid":
                                    MainActivity.this.setEqBand(0, 4 * progress / 20);
                                    MainActivity.this.setEqBand(1, -progress / 20);
                                    MainActivity.this.setEqBand(2, 10 * progress / 20);
                                    MainActivity.this.setEqBand(3, 14 * progress / 20);
                                    MainActivity.this.setEqBand(4, 2 * progress / 20);
                                    break;
                                case "High":
                                    MainActivity.this.setEqBand(0, 3 * progress / 20);
                                    MainActivity.this.setEqBand(1, 0);
                                    MainActivity.this.setEqBand(2, 0);
                                    MainActivity.this.setEqBand(3, 8 * progress / 20);
                                    MainActivity.this.setEqBand(4, 12 * progress / 20);
                                    break;
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().log("E/TAG: " + "xonProgressChanged" + e);
                        }

                        // Runs only when the auto-volume preference is on, which is its default.
                        if (autoVolume) {
                            // The move is taken now: referenceProgress changes below, before the
                            // delayed or threaded change runs.
                            final int change = progress - MainActivity.this.referenceProgress;
                            // Big jumps are applied with a delay, smaller changes right away
                            if (change > 20) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Adds a quarter of maxVolume per 100 progress points to
                                        // currentVolume, truncated to int. currentVolume is the
                                        // value last read, not the last value set. With maxVolume
                                        // 15, currentVolume 8 and a move of 30, 8 + 0.3 * 15 / 4 =
                                        // 9.125, which is set as 9.
                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                                (int) (currentVolume + (change / 100f) * maxVolume / 4f),
                                                0);
                                    }
                                }, 500);
                            } else if (currentVolume - 1f > maxVolume / 4f
                                    && progress < referenceProgress
                                    || progress > referenceProgress) {

                                // Uses the same formula off the main thread. A move of -10 with
                                // maxVolume 15 and currentVolume 8 sets 8 - 0.375 = 7.625,
                                // truncated to 7.
                                new Thread(() -> {
                                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                                    (int) (currentVolume + (change / 100f) * maxVolume / 4f),
                                                    0);
                                        }
                                ).start();
                            }

                        }

                        // Updated even when auto-volume is off, so turning it on later measures
                        // moves from the last position.
                        referenceProgress = progress;

                        textView.setText(progress + " %");
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().log("E/TAG: " + "xonProgressChanged2:" + e);
                    }
                }


            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("E/TAG: " + "xonSeekBar" + e);
        }
    }

    /**
     * Builds the three dialogs once per process. showPermissionDialog, showWarningDialog and
     * showMusicAppDialog depend on these fields being set.
     */
    public void createDialogs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        permissionDialog = builder.create();
        permissionDialog.setTitle(this.getString(2131886250));
        permissionDialog.setMessage(getString(2131886247));

        if (orangeTheme) {
            permissionDialog.setIcon(2131689474);
        } else {
            permissionDialog.setIcon(2131689473);
        }

        permissionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(11);
            }
        });

        // An empty listener is enough, because an AlertDialog button dismisses its dialog after
        // the listener returns.
        class NoOpClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }
        permissionDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(2131886249), new NoOpClickListener());


        //DIALOG SCREEN 2
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        warningDialog = builder2.create();
        warningDialog.setTitle(getString(2131886257));
        warningDialog.setMessage(getString(2131886256));
        if (orangeTheme) {
            warningDialog.setIcon(2131689474);
        } else {
            warningDialog.setIcon(2131689473);
        }

        warningDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(11);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(11);
            }
        });

        // Positive sends the task to the background and leaves the service running. Negative fades
        // out and ends the process through closeApp.
        class BackgroundChoiceListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        MainActivity.this.moveTaskToBack(true);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        closeApp();
                        break;
                }
            }
        }

        BackgroundChoiceListener backgroundChoiceListener = new BackgroundChoiceListener();

        warningDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(2131886255), backgroundChoiceListener);
        warningDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(2131886248), backgroundChoiceListener);

        //DIALOG SCREEN 3
        AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
        musicAppDialog = builder3.create();
        musicAppDialog.setTitle(getString(2131886250));
        musicAppDialog.setMessage(getString(2131886259));

        if (orangeTheme) {
            musicAppDialog.setIcon(2131689474);
        } else {
            musicAppDialog.setIcon(2131689473);
        }

        musicAppDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(11);
            }
        });

        // Only the negative button is set, and it opens a music player chooser.
        class MusicAppChoiceListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    openMusicApp();
                }
            }
        }
        musicAppDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(2131886251), new MusicAppChoiceListener());
    }

    /**
     * The font comes from the app assets, and a missing file makes createFromAsset throw.
     */
    public void initFontAndTitle() {
        Typeface titleFont = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/marquee_moon.ttf");
        ((TextView) findViewById(2131362600)).setTextSize(20);
        ((TextView) findViewById(2131362604)).setTypeface(titleFont);
    }

    /**
     * A user without premium has four preferences reset on every first build, so loadPreferences
     * then reads the defaults: no visualizer, no orange theme, Deep Bass, and loudness 1x.
     */
    public void initUi() {
        if (!AppHelper.isPremium()) {
            resetPreferences();
        }
        loadPreferences();
        initVisualPrefs();
        invalidateOptionsMenu();
    }

    /**
     * The country code GB becomes "uk" in the locale field, and any other country is lowercased,
     * so US gives "us". Other fields are sent as they are.
     */
    public void buildAnalyticsQuery() {
        this.analyticsQuery = "?locale=" + (
                Locale.getDefault().getCountry().equals("GB") ?
                        "uk" : Locale.getDefault().getCountry().toLowerCase())
                + "&locale_country=" + Locale.getDefault().getCountry()
                + "&locale_lang=" + Locale.getDefault().getLanguage()
                + "&appversion=3.5.9"
                + "&appversioncode=166"
                + "&applicationid=com.raltetix.android.subwooferbass"
                + "&sdkversion=" + Build.VERSION.SDK_INT + "&manufacturer=" + Build.MANUFACTURER + "&model=" + Build.MODEL;
        // Rebuilds the options menu after the query is set.
        invalidateOptionsMenu();
    }

    @Override
    public void onSetupComplete() {
        // Starts the service and the main screen first, then loads preferences and views. The
        // service connection arrives later, so initAll sees both done.
        initMainScreen();
        resumeServiceAndPrefs();
    }

    @Override
    public void onSetupFailed(SetupError error) {
        handleSetupFailure();
    }

    @Override
    public void onSetupCancelled() {
    }

    /**
     * Order matters. The theme is not read again here: onCreate applied it, and
     * resumeServiceAndPrefs restarts when the stored one differs. audioManager must exist before
     * closeApp or resumeServiceAndPrefs use it. needsInit is set last. onServiceConnected is
     * delivered on the main thread after this returns, so initAll sees needsInit true.
     */
    private void initMainScreen() {
        // The analytics query is built before anything else.
        buildAnalyticsQuery();
        // Makes the hardware volume keys on this screen control the music stream that auto-volume
        // changes.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        initAnalytics();
        // Session 0 attaches the visualizer to the global output mix until sendNewSession switches
        // it to a player's session.
        startVisualizer(0);

        Intent intent = new Intent(this.getApplicationContext(), RaltetixAudioService.class);

        // From API 26 on, a background-start limit applies, so the service is started as a
        // foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        // Binding is what delivers the service reference. The start call above keeps the service
        // alive after the unbind in onStop.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Needs the permission to kill background processes. A SecurityException is caught inside,
        // so setup goes on.
        killSamsungProcesses();

        Toolbar toolbar = findViewById(2131362626);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // The toolbar title stays empty, so the screen's own title views show instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        startSlideAnimation();

        needsInit = true;
    }

    private void startSlideAnimation() {
        Animation main_text_anim = new TranslateAnimation(0, 0, 300, 0);
        main_text_anim.setDuration(1000L);
    }

    /**
     * Finds volumeBar and tints its track and thumb, the two title views and the logo with
     * orangeColor or blackColor according to orangeTheme.
     */
    private void applyThemeColors() {
        volumeBar = findViewById(2131362504);
        int orangeColor = getResources().getColor(2131099677);
        int blackColor = getResources().getColor(2131099673);

        TextView subtitleText = findViewById(R.id.text_view_subtitle);
        TextView titleText = findViewById(R.id.text_view_title);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // The orange branch also swaps the logo image. logoImage must have been found in onCreate.
        if (orangeTheme) {
            crashlytics.log("xxinitOrange:Orange enabled");
            volumeBar.getProgressDrawable().setColorFilter(orangeColor, PorterDuff.Mode.SRC_IN);
            volumeBar.getThumb().setColorFilter(orangeColor, PorterDuff.Mode.SRC_IN);
            titleText.setTextColor(orangeColor);
            subtitleText.setTextColor(orangeColor);
            logoImage.setImageResource(2131231044);
        } else {
            crashlytics.log("initOrange:Orange not enabled");
            volumeBar.getProgressDrawable().setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);
            volumeBar.getThumb().setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);
            titleText.setTextColor(blackColor);
            subtitleText.setTextColor(blackColor);
            logoImage.setImageResource(2131231043);
        }
    }

    /**
     * All three flags must be true. Below API 33 the third stays true. RECORD_AUDIO is what the
     * Visualizer needs in order to capture.
     */
    private boolean hasRequiredPermissions() {
        boolean recordAudioGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;

        boolean modifyAudioGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;

        boolean postNotificationGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            postNotificationGranted = PermissionHelper.hasPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }

        return recordAudioGranted && modifyAudioGranted && postNotificationGranted;
    }

    /**
     * Without the permissions nothing starts here. A failure during setup is printed and
     * swallowed, which leaves the screen partly built.
     */
    private void startIfPermitted() {
        if (hasRequiredPermissions()) {
            try {
                onSetupComplete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isBackgroundEnabled() {
        // The default is true, so unless the user turns it off, onDestroy leaves the service
        // playing.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("background_switch", true);
    }

    private boolean isPlayServicesAvailable() {
        // Any result other than SUCCESS counts as unavailable, including states where Play
        // services could be updated.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * The toast appears at once. The process ends about one second after the volume fade finishes.
     */
    private void closeApp() {
        Toast.makeText(getApplicationContext(), getString(2131886576), Toast.LENGTH_SHORT).show();
        runShutdownSequence();
    }

    /**
     * RESULT_OK rebuilds everything: the old service is stopped, a new one is started and bound,
     * and the bar is nudged by one so onProgressChanged reapplies the effects. Any other result
     * only returns to the main screen through AppHelper.
     */
    private void handleSettingsResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            stopAudio();
            initMainScreen();
            resumeServiceAndPrefs();
            // A different value fires onProgressChanged. At position 40 the bar moves to 41 and
            // all effects are sent again.
            volumeBar.setProgress(volumeBar.getProgress() + 1);
            AppHelper.afterSettingsChanged(this, 300);
        } else {
            AppHelper.onReturnToMain(this);
        }
    }

    private void handleAboutResult(ActivityResult result) {
        AppHelper.onReturnToMain(this);
    }

    /**
     * Rebinds after onStop, then applies the theme, restart and close preferences that Settings
     * may have changed.
     */
    private void resumeServiceAndPrefs() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("xxOnStart1:" + "first");

        // The bind is skipped on the first start, where service is still null and initMainScreen
        // has already bound it.
        if ((!serviceBound) && (service != null)) {
            Intent intent = new Intent(getApplicationContext(), RaltetixAudioService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            crashlytics.log("xxOnStart1:" + "ServiceBinded");
        }

        final boolean isOrangeSelected = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("orange_theme_checkbox", false);

        // The theme was applied in onCreate before any view existed, so a changed orange setting
        // needs a restart of the process.
        if ((orangeTheme != isOrangeSelected) || PreferenceManager.getDefaultSharedPreferences(this).getBoolean("restart_checkbox", false)) {
            this.restartApp();
        }

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("close_checkbox", false)) {
            // The flag is cleared before closing, so the next launch does not close itself at
            // once.
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
            edit.putBoolean("close_checkbox", false);
            edit.commit();
            closeRequested = true;
            this.closeApp();
        }

        // The preferences are read again after any restart or close has started, and the volume
        // snapshot is refreshed so auto-volume starts from the real level.
        this.loadPreferences();
        this.initVisualPrefs();
        this.currentVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Capture is disabled before release. Both references are cleared, so later calls skip them.
     */
    private void releaseVisualizerAndView() {
        if (visualizerView != null) {
            visualizerView.cancelPendingInputEvents();
        }
        visualizerView = null;
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
        }
        visualizer = null;
    }


    /**
     * Volume steps start at 100 ms and come 100 ms apart. At originalVolume 3 the levels are 3, 2
     * and 1 at 100, 200 and 300 ms, and delayMs ends at 300. The effects are released at 550 ms,
     * the volume is set at 1050 ms and the process ends at 1300 ms. At volume 0 there are no
     * steps, and the later steps come at 250, 750 and 1000 ms.
     */
    private void runShutdownSequence() {

        // Fade the music volume down step by step before releasing the effects and exiting
        final int originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int delayMs = 0;

        if (originalVolume > 0) {
            for (int step = 0; step < originalVolume; step++) {
                final int volumeLevel = originalVolume - step;
                delayMs = (step + 1) * 100;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
                    }
                }, delayMs);
            }
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.this.service != null) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("com.raltetix.android.subwooferbass.bassrelease", true);
                    bundle.putBoolean("com.raltetix.android.subwooferbass.eqrelease", true);
                    bundle.putBoolean("com.raltetix.android.subwooferbass.loudnessenchancerrelease", true);
                    MainActivity.this.service.handleCommand(bundle);
                }
            }
        }, delayMs + 250);

        // Sets a level lowered in proportion to the bar: with originalVolume 10 at position 50, 10
        // - 0.5 * 10 * 3 / 5 = 7. At position 0 the original level comes back.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        (int) Math.floor(originalVolume - ((volumeBar.getProgress() / 100f) * originalVolume * 3) / 5),
                        0);
            }
        }, delayMs + 750);


        // Releases the visualizer, tells the service to stop, stops it and finishes, then ends the
        // process so no static state outlives the close.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.releaseVisualizerAndView();
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.raltetix.android.subwooferbass.stop", true);
                if ((MainActivity.this.service != null)) {
                    MainActivity.this.service.handleCommand(bundle);
                }
                Intent stopIntent = new Intent(getApplicationContext(), RaltetixAudioService.class);
                stopIntent.setAction("com.raltetix.android.subwooferbass.actionforeground");
                stopService(stopIntent);
                finish();

                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, delayMs + 1000);
    }

    /**
     * Used on destroy without background playback and before a rebuild after Settings. It leaves
     * the service field set.
     */
    private void stopAudio() {

        releaseVisualizerAndView();
        if (service != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.raltetix.android.subwooferbass.stop", true);
            service.handleCommand(bundle);
            stopService(new Intent(getApplicationContext(), RaltetixAudioService.class));
        }

        runGc();
    }

    /**
     * commit writes synchronously, so the values are stored before loadPreferences runs in initUi.
     */
    private void resetPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sharedPreferences.edit();

        edit.putBoolean("visualizer_switch", false);
        edit.putBoolean("orange_theme_checkbox", false);
        edit.putString("bass_type_list", "Deep Bass");
        edit.putString("loudness_type_list", "1x");
        edit.commit();
    }

    public boolean isForceInit() {
        return forceInit;
    }

    /**
     * Offered only when no music is playing, to point the user to a music app.
     */
    public void showMusicAppDialog() {
        if (!(this.audioManager.isMusicActive() || isFinishing())) {
            musicAppDialog.show();
        }
    }

    public boolean isServiceBound() {
        return service != null;
    }

    public boolean isSmallScreen() {
        // Screens in the normal size bucket or smaller count as small, and onCreate locks them to
        // portrait.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /**
     * Scans the running services reported by the system. Each service with the class name given
     * here shows the warning dialog once.
     */
    public void checkSamsungService() {
        ActivityManager manager = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            FirebaseCrashlytics.getInstance().log("XXSERVICE:" + serviceInfo.service.getClassName());
            if ("com.sec.android.app.soundalive.SAControlPanelService".equals(serviceInfo.service.getClassName())) {
                showWarningDialog();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (AppHelper.shouldAllowBack(this)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // The portrait request is repeated on every configuration change, so rotation does not
        // lift the lock.
        if (forcedPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both hooks run before the theme is applied and before super.onCreate.
        ProcessHook.process(this);
        StartupHook.attach(this);

        // setTheme must run before super.onCreate and setContentView to affect the inflated views.
        // That is why resumeServiceAndPrefs restarts the process instead of re-theming in place.
        applyOrangeTheme();

        if (isSmallScreen()) {
            forcedPortrait = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        setContentView(2131558431);
        // logoImage is needed by applyThemeColors and the pulse animation, which both run later.
        this.logoImage = findViewById(2131362195);

        this.startIfPermitted();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131623938, menu);
        // The in-app item is hidden when Play services are unavailable and also for premium users.
        if (!isPlayServicesAvailable()) {
            menu.findItem(R.id.action_inapp).setVisible(false);
        }
        if (AppHelper.isPremium()) {
            menu.findItem(R.id.action_inapp).setVisible(false);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With background playback on, which is the default, the service and visualizer keep
        // running after this screen is destroyed.
        if (!isBackgroundEnabled()) {
            stopAudio();
            current = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The snapshot is refreshed on volume-down when the key is pressed and on volume-up when
        // it is released, so auto-volume starts from the level the keys left.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && this.audioManager != null) {
            currentVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeKeyPressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && this.audioManager != null) {
            currentVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeKeyPressed = true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cases share, open the menu dialog, open Settings, open the upgrade flow, or open
        // About. Settings and About get the premium and orange flags so they can match this
        // screen.
        switch (item.getItemId()) {
            case 2131362306:
                Bundle bundle = new Bundle();
                bundle.putString("origin", "onCreate.onOptionsItemSelected");
                if (analytics != null) {
                    analytics.logEvent("share", bundle);
                }
                AppHelper.shareApp(this);
                return true;
            case 2131362304:
                AppHelper.showMenuDialog(getSupportFragmentManager());
                return true;
            case 2131362305:
                Intent settings = new Intent(this, SettingsActivity.class);

                settings.putExtra("isPremium", AppHelper.isPremium());
                settings.putExtra("isOrangeEnabled", orangeTheme);
                // The result returns to handleSettingsResult.
                settingsLauncher.launch(settings);
                return true;
            case 2131362307:
                AppHelper.openUpgrade(this, "menu-upgrade-to-pro");
                Bundle bundle2 = new Bundle();
                bundle2.putString("origin", "onCreate.onOptionsItemSelected");
                if (analytics != null) {
                    analytics.logEvent("pressed_inapp_button_from_menu_item", bundle2);
                }
                return true;
            case 2131362302:
                Intent about = new Intent(this, AboutActivity.class);
                about.putExtra("isPremium", AppHelper.isPremium());
                about.putExtra("isOrangeEnabled", orangeTheme);
                aboutLauncher.launch(about);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Sends text such as "Deep Bass - 40 %" to the service for its notification. It is skipped
        // before the bar or the service exists.
        if (this.volumeBar != null && this.service != null) {
            sendNotification(this.bassType + " - " + this.volumeBar.getProgress() + " %");
        }

        // Capture stops while the screen is hidden, and onResume turns it back on.
        if ((visualizer != null) && (visualizerView != null)) {
            visualizer.setEnabled(false);
        }
        super.onPause();
        runGc();
    }

    @Override
    public void onResume() {
        try {
            // Capture is re-enabled only if both the visualizer and its view exist. Any failure
            // here is printed, and the resume goes on.
            if (visualizer != null && visualizerView != null) {
                visualizer.setEnabled(true);
            }
            invalidateOptionsMenu();
        } catch (Exception e) {

            e.printStackTrace();
        }
        super.onResume();


    }

    @Override
    protected void onStart() {
        super.onStart();
        // current points at the visible instance from its start.
        current = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The unbind happens only when bound, because unbinding an unbound connection throws
        // IllegalArgumentException.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    public void killSamsungProcesses() {
        try {
            ActivityManager mngr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Each call needs the permission to kill background processes. Without it, the
            // SecurityException is printed and the method returns.
            mngr.killBackgroundProcesses("com.sec.android.app.soundalive");
            mngr.killBackgroundProcesses("com.sec.hearingadjust");
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void openMusicApp() {
        // A selector intent opens the music app category. resolveActivity is checked first, so a
        // device with no match does nothing instead of throwing.
        Intent musicIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);
        musicIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        musicIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (musicIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(musicIntent);
        }
    }

    public void runGc() {
        Runtime.getRuntime().gc();
    }

    /**
     * This and the three senders below call the service without a null check, so they may run only
     * after onServiceConnected.
     */
    private void setEqEnabled(boolean enabled) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.raltetix.android.subwooferbass.eqenabled",
                enabled);
        this.service.handleCommand(bundle);
    }

    private void setLoudnessEnhancerEnabled(boolean enabled) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.raltetix.android.subwooferbass.loudnessenchancerenabled",
                enabled);
        this.service.handleCommand(bundle);
    }

    /**
     * Takes the value already scaled by 750 per step of the loudness preference.
     */
    private void setLoudnessEnhancerStrength(int strength) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.raltetix.android.subwooferbass.loudnessenchancerstrength",
                strength);
        this.service.handleCommand(bundle);
    }

    /**
     * The short keeps the value within 16 bits. Position 100 sends 1000.
     */
    private void sendBassStrength(final short strength) {
        Bundle bundle = new Bundle();
        bundle.putShort("com.raltetix.android.subwooferbass.bassstrength",
                strength);
        this.service.handleCommand(bundle);
    }

    /**
     * Reads the preference early, in onCreate, so the orange theme is set before the views are
     * inflated. Any other value keeps the default theme.
     */
    public void applyOrangeTheme() {
        orangeTheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("orange_theme_checkbox", false);
        if (orangeTheme) {
            setTheme(2131951667);
        }
    }

    /**
     * The visualizer view is shown only when the visualizer preference is on and the user is
     * premium. The two conditions cover every case, so exactly one branch runs.
     */
    public void initVisualPrefs() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("XXinitVisualPref:" + "first");

        applyThemeColors();

        if (visualizerEnabled && AppHelper.isPremium()) {
            crashlytics.log("XXinitVisualPref:" + "second");
            logoImage.setVisibility(View.INVISIBLE);
            visualizerView.setVisibility(View.VISIBLE);
        } else if (!visualizerEnabled || !AppHelper.isPremium()) {
            crashlytics.log("XXinitVisualPref:" + "third");
            logoImage.setVisibility(View.VISIBLE);
            visualizerView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads every effect preference with its default. The loudness value drops its "x" and is
     * parsed, so "3x" gives 3. A stored value that is not digits followed by x throws
     * NumberFormatException, which is not caught here.
     */
    public void loadPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.bassType = sharedPreferences.getString("bass_type_list", "Deep Bass");
        this.theme = sharedPreferences.getString("theme_list", "Black");
        this.speakerResponse = sharedPreferences.getBoolean("speaker_response_checkbox", false);
        this.visualizerEnabled = sharedPreferences.getBoolean("visualizer_switch", false);
        this.orangeTheme = sharedPreferences.getBoolean("orange_theme_checkbox", false);
        this.autoVolume = sharedPreferences.getBoolean("auto_vol_checkbox", true);
        this.forceInit = sharedPreferences.getBoolean("force_init_checkbox", true);
        this.loudnessStrength = Integer.parseInt(sharedPreferences.getString("loudness_type_list", "1x").replace("x", ""));
        this.loudnessEnabled = sharedPreferences.getBoolean("loudness_switch", false);
        ((TextView) findViewById(2131362602)).setText(bassType);
    }

    /**
     * Replaces any existing native Visualizer with one on sessionId. Without the permissions it
     * closes the app instead, and if construction fails it logs the error and leaves visualizer
     * null.
     */
    public void startVisualizer(int sessionId) {
        if (visualizerView != null) {
            visualizerView.cancelPendingInputEvents();
        }
        visualizerView = findViewById(R.id.visualizer);

        if (!this.hasRequiredPermissions()) {
            closeApp();
            return;
        }

        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
        }
        visualizer = null;

        try {
            // The constructor throws a RuntimeException when the session cannot be captured, for
            // example without RECORD_AUDIO.
            visualizer = new Visualizer(sessionId);
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().log("E/TAG: " + "xVisualizer" + e);
            return;
        }

        // setCaptureSize throws while the visualizer is enabled, so it is disabled before
        // configuration and enabled only at the end.
        visualizer.setEnabled(false);
        // Uses the largest capture size the device allows, which is index 1 of the range.
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        final int maxCaptureRate = Visualizer.getMaxCaptureRate();
        // Four fifths of the maximum rate, which is in millihertz: a maximum of 20000 gives 20000
        // / 5 * 4 = 16000.
        int captureRate = maxCaptureRate / 5 * 4;

        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                // Waveform frames reach the view only while the visualizer preference is on.
                if (visualizerEnabled && (visualizerView != null)) {
                    visualizerView.updateVisualizer(bytes);
                }
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                // Pulse the logo when the low frequency bins are loud enough
                if (speakerResponse && ((fft[3] > 10) || (fft[2] > 10) || (fft[1] > 10))) {
                    animateVisualizerPulse(0.995f);
                }
            }
        }, captureRate, true, true);

        visualizer.setEnabled(true);
    }

    /**
     * Shows permissionDialog when none of Bluetooth A2DP, speakerphone or wired headset reports as
     * on.
     */
    public void checkAudioOutputs() {
        if (!(this.audioManager.isBluetoothA2dpOn() ||
                this.audioManager.isSpeakerphoneOn()
                || this.audioManager.isWiredHeadsetOn()
        )) {
            showPermissionDialog();
        }
    }

    private class AudioServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be the service's LocalBinder, or the cast throws ClassCastException.
            MainActivity.this.service = ((RaltetixAudioService.LocalBinder) binder).getService();
            serviceBound = true;

            // initAll runs on every connection, including rebinds after onStop. needsInit limits
            // the full setup to the first connection after initMainScreen.
            initAll();
            FirebaseCrashlytics.getInstance().log("Service_connect:" + "ServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            FirebaseCrashlytics.getInstance().log("Service_disconnect:" + "ServiceDisconnected");
            // The service field keeps its old value, so resumeServiceAndPrefs will try to rebind.
            serviceBound = false;
        }
    }

    /**
     * Starts the launcher activity as a new root task, then ends the process so static state such
     * as initialized and visualizer starts fresh.
     */
    public void restartApp() {
        startActivity(Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName())
                .getComponent()));
        Runtime.getRuntime().exit(0);
    }

    public void setEqBand(int band, int value) {
        // Called for every band on every move, so the range is fetched from the service each time.
        short[] levelRange = this.service.getBandLevelRange();

        // Scale by the smaller absolute limit of the band level range
        short bandLimit;

        // The smaller absolute limit is used, so both positive and negative percentages stay in
        // range. With -1500 to 1200 the limit is 1200.
        if (Math.abs(levelRange[0]) == Math.abs(levelRange[1])) {
            bandLimit = (short) Math.abs(levelRange[0]);
        } else if (Math.abs(levelRange[0]) < Math.abs(levelRange[1])) {
            bandLimit = (short) Math.abs(levelRange[0]);
        } else {
            bandLimit = (short) Math.abs(levelRange[1]);
        }

        // value * bandLimit is computed as an int and then narrowed to short. The band index
        // travels as the first element.
        short[] eqBandArray = new short[]{(short) band, (short) (value * bandLimit / 100)};
        Bundle bundle = new Bundle();

        // Each call sends one band on its own. With a limit of 1500, value 42 becomes 42 * 1500 /
        // 100 = 630.
        bundle.putShortArray("com.raltetix.android.subwooferbass.eqsingle", eqBandArray);
        this.service.handleCommand(bundle);
    }


}
