/*
 * Holds three effects on one audio session: bass boost, equalizer and loudness enhancer. They
 * start on session 0 when the service is created and are released in onDestroy. onStartCommand
 * puts the service in the foreground with an ongoing notification. A caller binds through
 * LocalBinder to reach the instance and then calls handleCommand with Bundles. One Bundle may
 * carry several keys, which are handled in a fixed order: settings first, then a session move,
 * then the notification, and releases and stop last.
 */
package com.raltetix.android.subwooferbass;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground service that holds the bass boost, equalizer and loudness enhancer. MainActivity binds
 * it and sends every change as a command Bundle to handleCommand.
 */
public class RaltetixAudioService extends Service {

    /**
     * Every command key starts with this prefix; handleCommand ignores any key that lacks it.
     */
    private static final String KEY = "com.raltetix.android.subwooferbass.";
    private static final String CHANNEL_ID = "bass_boost";
    /**
     * The same id serves startForeground and every later notify, so an update replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new LocalBinder();
    private BassBoost bassBoost;
    private Equalizer equalizer;
    private LoudnessEnhancer loudnessEnhancer;
    /**
     * Text for the next notification that is built. It starts empty and only a notify command
     * replaces it, so a later startForeground reuses the last text.
     */
    private CharSequence notificationText = "";

    /**
     * Returned from onBind, so a caller in the same process gets the service object itself and
     * calls its public methods directly.
     */
    public class LocalBinder extends Binder {
        public RaltetixAudioService getService() {
            return RaltetixAudioService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Session 0 is the output mix, as in MainActivity.startVisualizer(0).
        attachEffects(0);
        // Channels exist only from Android O on, and this one must exist before startForeground
        // posts to CHANNEL_ID. Low importance keeps the ongoing notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Started with startForegroundService, so it goes into the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification());
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        releaseEffects();
        super.onDestroy();
    }

    /**
     * Gives the minimum and maximum band level in millibels as the equalizer reports them; callers
     * scale their levels into this range.
     */
    public short[] getBandLevelRange() {
        return equalizer.getBandLevelRange();
    }

    /**
     * Carries out each command key the Bundle holds; the keys are prefixed with KEY.
     */
    public void handleCommand(Bundle command) {
        if (command.containsKey(KEY + "bassstrength")) {
            // Setting a strength also turns the boost on, so one key both sets and enables it.
            bassBoost.setStrength(command.getShort(KEY + "bassstrength"));
            bassBoost.setEnabled(true);
        }
        if (command.containsKey(KEY + "eqenabled")) {
            equalizer.setEnabled(command.getBoolean(KEY + "eqenabled"));
        }
        if (command.containsKey(KEY + "eqsingle")) {
            // The array is {band, level}. For example, {2, -300} sets band 2 to -300 millibels.
            short[] bandLevel = command.getShortArray(KEY + "eqsingle");
            equalizer.setBandLevel(bandLevel[0], bandLevel[1]);
        }
        if (command.containsKey(KEY + "loudnessenchancerenabled")) {
            loudnessEnhancer.setEnabled(command.getBoolean(KEY + "loudnessenchancerenabled"));
        }
        if (command.containsKey(KEY + "loudnessenchancerstrength")) {
            // The target gain is in millibels, and like the bass strength it also enables the
            // enhancer.
            loudnessEnhancer.setTargetGain(command.getInt(KEY + "loudnessenchancerstrength"));
            loudnessEnhancer.setEnabled(true);
        }
        if (command.containsKey(KEY + "new_session")) {
            // The move runs after the setting keys above. Settings sent in the same Bundle are
            // therefore applied to the old effects first and then carried over to the new session.
            moveEffects(command.getInt(KEY + "new_session"));
        }
        if (command.containsKey(KEY + "notify")) {
            // The notify text is shown unless an orange key comes with it. In that case the orange
            // text replaces it, coloured accent_orange over its whole length.
            notificationText = command.getString(KEY + "notify");
            if (command.containsKey(KEY + "orange")) {
                SpannableString orangeText = new SpannableString(command.getString(KEY + "orange"));
                orangeText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.accent_orange)),
                        0, orangeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                notificationText = orangeText;
            }
            // Posting again under NOTIFICATION_ID updates the foreground notification in place.
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification());
        }
        // getBoolean returns false for a missing key, so the release and stop keys act only when
        // they are present and true.
        if (command.getBoolean(KEY + "bassrelease")) {
            bassBoost.release();
        }
        if (command.getBoolean(KEY + "eqrelease")) {
            equalizer.release();
        }
        if (command.getBoolean(KEY + "loudnessenchancerrelease")) {
            loudnessEnhancer.release();
        }
        if (command.getBoolean(KEY + "stop")) {
            // Passing true removes the notification as the service leaves the foreground.
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Both effects use priority 0. Each construction overwrites its field, so the previous effects
     * must already be released, as moveEffects does.
     */
    private void attachEffects(int audioSession) {
        bassBoost = new BassBoost(0, audioSession);
        equalizer = new Equalizer(0, audioSession);
        loudnessEnhancer = new LoudnessEnhancer(audioSession);
    }

    private void releaseEffects() {
        bassBoost.release();
        equalizer.release();
        loudnessEnhancer.release();
    }

    /**
     * Releases the effects and attaches new ones to audioSession, with the same settings.
     */
    private void moveEffects(int audioSession) {
        // Every setting is read before releaseEffects, because a released effect can no longer be
        // queried.
        short strength = bassBoost.getRoundedStrength();
        short[] bandLevels = new short[equalizer.getNumberOfBands()];
        for (short band = 0; band < bandLevels.length; band++) {
            bandLevels[band] = equalizer.getBandLevel(band);
        }
        float targetGain = loudnessEnhancer.getTargetGain();
        // The enabled flags are applied last, after strength, bands and gain are in place on the
        // new session.
        boolean[] enabled = {bassBoost.getEnabled(), equalizer.getEnabled(), loudnessEnhancer.getEnabled()};
        releaseEffects();

        attachEffects(audioSession);
        bassBoost.setStrength(strength);
        for (short band = 0; band < bandLevels.length; band++) {
            equalizer.setBandLevel(band, bandLevels[band]);
        }
        // getTargetGain gives a float in millibels; the cast drops any fraction.
        loudnessEnhancer.setTargetGain((int) targetGain);
        bassBoost.setEnabled(enabled[0]);
        equalizer.setEnabled(enabled[1]);
        loudnessEnhancer.setEnabled(enabled[2]);
    }

    private android.app.Notification buildNotification() {
        // The notification is ongoing, so the user cannot swipe it away while the service runs in
        // the foreground.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.dialog_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .build();
    }
}
