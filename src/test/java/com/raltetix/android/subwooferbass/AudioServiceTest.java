/*
 * Drives the main screen and its bound audio service, then checks what reaches the audio effects,
 * the service notification and the visualizer view. Each test starts the app, moves the bar or
 * edits preferences, and then reads the created effects back. The expected numbers therefore pin
 * down how the bar percent maps onto effect settings.
 */
package com.raltetix.android.subwooferbass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Visualizer;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.robolectric.shadows.ShadowVisualizer;

import java.util.Arrays;

public class AudioServiceTest extends AppRun {

    /**
     * Reads the text of the notification with id 1, which the tests check only after the screen is
     * paused.
     */
    private CharSequence notificationText() {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void theSeekBarSetsBassAndTheBassTypesBands() {
        start();
        // At 40 the strength is ten times the percent, 400, and Deep Bass raises the first band
        // and lowers the second.
        moveBar(40);
        assertEquals(400, effect(BassBoost.class).getRoundedStrength());
        assertTrue(effect(BassBoost.class).getEnabled());
        assertBands(34, -14, 0, 0, 0);
        assertEquals("40 %", text(R.id.text_view_percent));

        prefs().edit().putString("bass_type_list", "High").commit();
        activity.loadPreferences();
        // With High at 60 the bands are 9, 24 and 36; at 40 the same type gives two thirds of
        // each, 6, 16 and 24.
        moveBar(60);
        assertBands(9, 0, 0, 24, 36);
    }

    @Test
    public void loudnessFollowsItsSwitchAndStrength() {
        ownPro();
        prefs().edit().putBoolean("loudness_switch", true).putString("loudness_type_list", "2x").commit();
        start();
        assertEquals(1500f, effect(LoudnessEnhancer.class).getTargetGain(), 0f);
        assertTrue(effect(LoudnessEnhancer.class).getEnabled());

        prefs().edit().putBoolean("loudness_switch", false).commit();
        activity.loadPreferences();
        // The enhancer then answers getEnabled with false instead of throwing, so switching
        // loudness off disables it without releasing it.
        activity.initAll();
        assertFalse(effect(LoudnessEnhancer.class).getEnabled());
    }

    @Test
    public void leavingTheScreenPutsBassTypeAndLevelIntoTheNotification() {
        start();
        moveBar(40);
        controller.pause();
        assertEquals("Deep Bass - 40 %", notificationText().toString());
    }

    @Test
    public void withTheOrangeThemeTheNotificationTextIsOrange() {
        ownPro();
        prefs().edit().putBoolean("orange_theme_checkbox", true).commit();
        start();
        moveBar(40);
        controller.pause();
        Spanned text = (Spanned) notificationText();
        assertEquals("Deep Bass - 40 %", text.toString());
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(app.getColor(R.color.accent_orange), spans[0].getForegroundColor());
    }

    @Test
    public void aNewSessionMovesTheEffectsWithTheirSettings() {
        start();
        moveBar(40);
        BassBoost before = effect(BassBoost.class);
        // A released effect throws IllegalStateException from getEnabled, which shows the old
        // BassBoost was let go, while the new one keeps strength 400 and the bands.
        activity.sendNewSession(42);
        assertThrows(IllegalStateException.class, before::getEnabled);
        assertEquals(400, effect(BassBoost.class).getRoundedStrength());
        assertBands(34, -14, 0, 0, 0);
    }

    @Test
    public void theCloseSequenceReleasesTheEffectsAndStopsTheService() {
        prefs().edit().putBoolean("close_checkbox", true).commit();
        start();
        // With close_checkbox set, the app exits within 3 seconds of starting, leaving all three
        // effects released and the service stopped by itself.
        expectExit(() -> idleFor(3000));
        assertThrows(IllegalStateException.class, () -> effect(BassBoost.class).getEnabled());
        assertThrows(IllegalStateException.class, () -> effect(Equalizer.class).getEnabled());
        assertThrows(IllegalStateException.class, () -> effect(LoudnessEnhancer.class).getEnabled());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void capturedWaveformIsDrawnByTheVisualizerView() throws Exception {
        ownPro();
        prefs().edit().putBoolean("visualizer_switch", true).commit();
        start();
        VisualizerView visualizerView = view(R.id.visualizer);

        capture(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // (byte) 128 is the unsigned midpoint of an 8-bit sample, and (byte) 255 at index
                // 1 is the highest sample.
                Arrays.fill(waveform, (byte) 128);
                waveform[1] = (byte) 255;
                return Visualizer.SUCCESS;
            }
        }).triggerDataCapture();

        // A one-element array lets the anonymous Canvas pass the points out, since it can capture
        // only effectively final locals.
        float[][] drawn = new float[1][];
        visualizerView.layout(0, 0, 256, 100);
        visualizerView.draw(new Canvas() {
            @Override
            public void drawLines(float[] points, Paint paint) {
                drawn[0] = points;
            }
        });
        assertNotNull(drawn[0]);
        // Points come as x, y pairs, so indexes 1 and 3 are the y of the first two samples: 128
        // sits at half the 100-pixel height, 50, and 255 lies 127/128 of that half above it, about
        // 0.39.
        assertEquals(50f, drawn[0][1], 0.01f);
        assertEquals(50f - 127 * 50f / 128, drawn[0][3], 0.01f);
    }
}
