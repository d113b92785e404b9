/*
 * Checks the main screen around its start: the first-run dialogs, the warning about another
 * running sound-effect service and music volume that follows the bar. It also covers the orange
 * theme, the restart prompt, the close sequence, what leaving the screen stops, and the logo pulse
 * driven by captured FFT data. Most tests set audio or preference state before start() and then
 * read the system services back through Robolectric shadows, so the expected volumes trace the
 * app's volume arithmetic.
 */
package com.raltetix.android.subwooferbass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Visualizer;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;

import java.util.Collections;

public class MainScreenTest extends AppRun {

    private AudioManager audio() {
        return app.getSystemService(AudioManager.class);
    }

    /**
     * The immediate volume change runs on its own thread.
     */
    private void awaitVolume(int expected) throws InterruptedException {
        // Polls up to 200 times, 10 ms apart, for about two seconds, after which the final assert
        // reports a value that never came.
        for (int i = 0; i < 200 && audio().getStreamVolume(AudioManager.STREAM_MUSIC) != expected; i++) {
            Thread.sleep(10);
        }
        assertEquals(expected, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void firstRunShowsTheMusicAndNoOutputDialogsOncePerProcess() {
        // A music player is installed.
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        // Registering a resolver for the music-app selector makes the app see an installed music
        // player.
        player.activityInfo.packageName = "org.example.player";
        player.activityInfo.name = "org.example.player.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC), player);
        start();

        // Both dialogs are shown on first start, the music-player prompt first and the no-output
        // message second.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        AlertDialog musicDialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(app.getString(R.string.start_music_player_message), message(musicDialog));
        assertEquals(app.getString(R.string.no_output_message), message(ShadowDialog.getShownDialogs().get(1)));

        // The negative button of the music dialog is the one that opens the player, through a
        // selector intent with CATEGORY_APP_MUSIC.
        musicDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertTrue(opened.getSelector().hasCategory(Intent.CATEGORY_APP_MUSIC));

        // A second setup in the same process.
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // ShadowDialog keeps every dialog shown during the test, so a count still at 2 means the
        // second setup showed neither dialog again.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aRunningSoundEffectServiceShowsTheWarning() {
        // Speakerphone is turned on and a running service with that component name is reported
        // before start; the warning is then the latest dialog.
        audio().setSpeakerphoneOn(true);
        ActivityManager.RunningServiceInfo soundAlive = new ActivityManager.RunningServiceInfo();
        soundAlive.service = new ComponentName("com.sec.android.app.soundalive", "com.sec.android.app.soundalive.SAControlPanelService");
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(soundAlive));
        start();
        assertEquals(app.getString(R.string.sound_effect_service_message), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void autoVolumeMovesTheMusicVolumeWithTheBar() throws InterruptedException {
        shadowOf(audio()).setStreamMaxVolume(40);
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
        start();
        // With the stream at 20 of 40, the bar at 20 raises it to 22 at once on another thread,
        // hence awaitVolume.
        moveBar(20);
        awaitVolume(22);

        // A later move is not applied at once: the volume stays 22 until about 500 ms have passed,
        // then goes to 26, six above the 20 it started from.
        moveBar(80);
        assertEquals(22, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        idleFor(500);
        assertEquals(26, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void withoutAutoVolumeTheMusicVolumeStays() throws InterruptedException {
        prefs().edit().putBoolean("auto_vol_checkbox", false).commit();
        shadowOf(audio()).setStreamMaxVolume(40);
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
        start();
        moveBar(20);
        moveBar(80);
        idleFor(500);
        // The extra sleep gives any volume thread time to run, so an unchanged 20 means no change
        // was made.
        Thread.sleep(100);
        assertEquals(20, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void volumeKeysRefreshTheVolumeTheBarWorksFrom() throws InterruptedException {
        shadowOf(audio()).setStreamMaxVolume(40);
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
        start();
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 30, 0);
        // The volume is changed outside the app to 30, and the key event makes the bar work from
        // that value, so bar 20 gives 32, not 22.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        moveBar(20);
        awaitVolume(32);

        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        // Key-up events refresh it too: from 10, bar 40 gives 12.
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        moveBar(40);
        awaitVolume(12);
    }

    @Test
    public void theOrangeThemeColoursTheScreenAndChangingItRestarts() {
        ownPro();
        prefs().edit().putBoolean("orange_theme_checkbox", true).commit();
        start();
        int orange = app.getColor(R.color.accent_orange);
        TypedValue accent = new TypedValue();
        // The theme's colorAccent resolves to the orange colour itself.
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, accent, true);
        assertEquals(orange, accent.data);
        SeekBar bar = view(R.id.seekbar);
        PorterDuffColorFilter orangeFilter = new PorterDuffColorFilter(orange, PorterDuff.Mode.SRC_IN);
        // Both the first progress layer and the current thumb drawable carry an SRC_IN filter in
        // orange, which compares equal by colour and mode.
        assertEquals(orangeFilter, ((LayerDrawable) bar.getProgressDrawable()).getDrawable(0).getColorFilter());
        assertEquals(orangeFilter, bar.getThumb().getCurrent().getColorFilter());
        assertEquals(orange, ((TextView) view(R.id.text_view_title)).getCurrentTextColor());
        assertEquals(orange, ((TextView) view(R.id.text_view_subtitle)).getCurrentTextColor());
        assertEquals(R.drawable.logo_orange, shadowOf(((ImageView) view(R.id.logo_image)).getDrawable()).getCreatedFromResId());
        // The latest dialog shown on start also uses the orange icon.
        ImageView dialogIcon = ShadowDialog.getLatestDialog().findViewById(android.R.id.icon);
        assertEquals(R.mipmap.dialog_icon_orange, shadowOf(dialogIcon.getDrawable()).getCreatedFromResId());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        prefs().edit().putBoolean("orange_theme_checkbox", false).commit();
        // Turning the theme off in settings and returning with RESULT_OK is expected to end in
        // exit, the restart that applies the theme.
        expectExit(() -> shadowOf(activity).receiveResult(settings, MainActivity.RESULT_OK, null));
    }

    @Test
    public void theRestartPromptRestartsFromEachWayOut() {
        start();
        // Positive, cancel and negative each lead to exit, and each leaves the restarting toast as
        // the latest.
        activity.showRestartPrompt();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        expectExit(() -> {
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
        });
        assertEquals(app.getString(R.string.toast_restarting), ShadowToast.getTextOfLatestToast());

        activity.showRestartPrompt();
        AlertDialog cancelled = (AlertDialog) ShadowDialog.getLatestDialog();
        expectExit(() -> {
            cancelled.cancel();
            settle();
        });
        assertEquals(app.getString(R.string.toast_restarting), ShadowToast.getTextOfLatestToast());

        activity.showRestartPrompt();
        AlertDialog closing = (AlertDialog) ShadowDialog.getLatestDialog();
        expectExit(() -> {
            closing.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            settle();
        });
        // The negative way out also shows the closing toast, ahead of the restarting toast.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_closing)));
        assertEquals(app.getString(R.string.toast_restarting), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCloseSequenceFadesTheVolumeAndStopsEverything() {
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        prefs().edit().putBoolean("close_checkbox", true).commit();
        start();
        assertEquals(app.getString(R.string.toast_closing), ShadowToast.getTextOfLatestToast());
        // close_checkbox is cleared on start, before the fade runs, so the next start does not
        // close again.
        assertFalse(prefs().getBoolean("close_checkbox", true));
        idleFor(300);
        // The volume fades from 5 to 3 by 300 ms and to 1 by 500 ms, and exit comes within the
        // next second.
        assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        idleFor(200);
        assertEquals(1, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        expectExit(() -> idleFor(1000));
        assertThrows(IllegalStateException.class, () -> effect(BassBoost.class).getEnabled());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingForGoodStopsTheAudioOnlyWithoutBackground() {
        start();
        controller.pause().stop().destroy();
        // With background_switch left at its default, destroying the screen leaves the service
        // running.
        assertFalse(shadowOf(service).isStoppedBySelf());

        prefs().edit().putBoolean("background_switch", false).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        controller.pause().stop().destroy();
        // With background_switch off, the same destroy makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void loudLowFrequenciesPulseTheLogo() throws Exception {
        prefs().edit().putBoolean("speaker_response_checkbox", true).commit();
        start();
        byte[] level = {0};
        ShadowVisualizer capture = capture(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // In the Visualizer FFT layout, fft[2] is the real part of the lowest frequency
                // bin above DC, so level sets that bin.
                fft[2] = level[0];
                return Visualizer.SUCCESS;
            }
        });
        ImageView logo = view(R.id.logo_image);
        level[0] = 10;
        capture.triggerDataCapture();
        assertNull(logo.getAnimation());
        level[0] = 40;
        capture.triggerDataCapture();
        // A value of 10 starts no animation while 40 does, so the threshold lies between them.
        assertNotNull(logo.getAnimation());
    }
}
