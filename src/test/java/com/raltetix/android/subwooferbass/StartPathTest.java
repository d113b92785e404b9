/*
 * Follows the first start through the permission prompt. Granting sets up the foreground service
 * and the main screen, refusing ends with a toast and finish, and a cancelled prompt leaves
 * everything as it was. A restart flag left set from before is also checked.
 */
package com.raltetix.android.subwooferbass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartPathTest extends AppRun {

    @Test
    public void firstStartAsksForThePermissionsAndGrantingSetsUpTheMainScreen() {
        launch();
        // Both permissions are asked for in one request, record audio first.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.isServiceBound());

        answerPrompt(true);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(activity.isServiceBound());
        assertEquals("Deep Bass", ((TextView) activity.findViewById(R.id.text_view_bass_type)).getText().toString());
        // The first setup shows 0% with no space, unlike the "40 %" shown after the bar moves.
        assertEquals("0%", ((TextView) activity.findViewById(R.id.text_view_percent)).getText().toString());
    }

    @Test
    public void refusingShowsTheFailureToastAndFinishes() {
        launch();
        answerPrompt(false);
        assertEquals(app.getString(R.string.setup_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingSetsNothingUp() {
        launch();
        // Empty arrays are how Android reports an interrupted request, and the app then neither
        // sets up nor finishes.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        settle();
        assertFalse(activity.isServiceBound());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aLeftRestartFlagIsClearedAtTheFirstStartWithoutRestarting() {
        prefs().edit().putBoolean("restart_checkbox", true).commit();
        start();
        // The flag is cleared and the start carries on to bind the service.
        assertFalse(prefs().getBoolean("restart_checkbox", true));
        assertTrue(activity.isServiceBound());
    }
}
