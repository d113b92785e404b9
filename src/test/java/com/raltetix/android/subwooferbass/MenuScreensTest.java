/*
 * Follows the menu items and the screens they open: share, the menu dialog and its web page,
 * settings, about, and the exit page reached by back. Screens started by the main activity are
 * built by hand from the started intent, and their result is fed back with receiveResult. Each
 * test thus replays the round trip the app would make through the system.
 */
package com.raltetix.android.subwooferbass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuScreensTest extends AppRun {

    /**
     * Extra keys of the web page intent: the locale appended to the page address, and whether
     * closing the page should close the app.
     */
    private static final String LOCALE = "com.raltetix.android.subwooferbass.locale";
    private static final String EXIT = "com.raltetix.android.subwooferbass.exit";

    /**
     * Clicks a menu item, lets posted work run and returns the activity it started.
     */
    private Intent openFromMenu(int item) {
        shadowOf(activity).clickMenuItem(item);
        settle();
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertMenuDialogShown() {
        assertEquals(app.getString(R.string.menu_dialog_message), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void shareOpensTheChooserWithTheShareText() {
        start();
        Intent chooser = openFromMenu(R.id.action_share);
        // Share goes through the system chooser, which wraps the share intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theMenuDialogOpensTheWebPage() {
        start();
        openFromMenu(R.id.action_menu);
        assertMenuDialogShown();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(AmazonAssociatesActivity.class.getName(), page.getComponent().getClassName());
        // Opened from the menu dialog, the page gets locale us and exit false.
        assertEquals("us", page.getStringExtra(LOCALE));
        assertFalse(page.getBooleanExtra(EXIT, true));
    }

    @Test
    public void aChangedBassTypeRebuildsTheScreenAndReachesTheReboundService() {
        ownPro();
        start();
        moveBar(40);
        Intent intent = openFromMenu(R.id.action_settings);
        // The main screen is stopped while settings is open, as when the settings activity covers
        // it.
        controller.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((ListPreference) settings.findPreference("bass_type_list")).setValue("High");
        settings.finish();
        newService(); // the stopped service comes back as a new instance

        // The result code is whatever settings set on finishing; with the bass type changed, the
        // main screen rebuilds and reaches the new service.
        shadowOf(activity).receiveResult(intent, shadowOf(settings).getResultCode(), null);
        controller.restart().resume();
        settle();
        // Right after the return the strength reads 410, and only after 300 ms does it settle at
        // 400 with High shown; the High bands at 40 are two thirds of those at 60.
        assertEquals(410, effect(BassBoost.class).getRoundedStrength());
        idleFor(300);
        assertEquals("High", text(R.id.text_view_bass_type));
        assertEquals(400, effect(BassBoost.class).getRoundedStrength());
        assertBands(6, 0, 0, 16, 24);
    }

    @Test
    public void withoutPremiumTheProSettingsAreDisabledAndClosingUnchangedShowsTheMenuDialog() {
        start();
        Intent intent = openFromMenu(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Without a purchase every pro preference is disabled, while the loudness switch itself
        // stays enabled.
        for (String key : new String[] {"visualizer_switch", "orange_theme_checkbox", "bass_type_list", "loudness_type_list"}) {
            assertFalse(key, settings.findPreference(key).isEnabled());
        }
        assertTrue(settings.findPreference("loudness_switch").isEnabled());
        settings.finish();
        shadowOf(activity).receiveResult(intent, shadowOf(settings).getResultCode(), null);
        settle();
        // Closing settings with nothing changed leads to the menu dialog.
        assertMenuDialogShown();
    }

    @Test
    public void aboutShowsTheVersionAndClosingShowsTheMenuDialog() {
        start();
        Intent intent = openFromMenu(R.id.action_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The about text is the first child of the content view.
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().contains("3.5.9"));
        about.onBackPressed();
        assertTrue(about.isFinishing());
        // Fed RESULT_CANCELED, which a finished activity returns by default, the main screen still
        // shows the menu dialog.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        settle();
        assertMenuDialogShown();
    }

    @Test
    public void backOpensTheExitPageAndClosingItClosesTheAppAtTheNextStart() {
        start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Intent page = shadowOf(app).getNextStartedActivity();
        // Back finishes the main screen and opens the web page with exit true.
        assertTrue(page.getBooleanExtra(EXIT, false));

        AmazonAssociatesActivity web = Robolectric.buildActivity(AmazonAssociatesActivity.class, page).setup().get();
        web.findViewById(R.id.imageViewCloseFirst).performClick();
        assertTrue(web.isFinishing());
        // Closing that page by its first close button stores close_checkbox, which the next main
        // start clears and acts on by closing within 2 seconds.
        assertTrue(prefs().getBoolean("close_checkbox", false));

        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertFalse(prefs().getBoolean("close_checkbox", true));
        assertEquals(app.getString(R.string.toast_closing), ShadowToast.getTextOfLatestToast());
        expectExit(() -> idleFor(2000));
    }

    @Test
    public void theWebPageLoadsTogglesItsBarsAndHandsOtherLinksOn() {
        Intent page = new Intent(app, AmazonAssociatesActivity.class).putExtra(LOCALE, "uk").putExtra(EXIT, false);
        AmazonAssociatesActivity web = Robolectric.buildActivity(AmazonAssociatesActivity.class, page).setup().get();
        WebView webView = web.findViewById(R.id.fullscreen_content);
        // The page address is the single-link string with the locale appended.
        assertEquals(app.getString(R.string.amazon_associates_single_link) + "uk", shadowOf(webView).getLastLoadedUrl());
        idleFor(500);
        // The bars hide by themselves within 500 ms, and a tap on the page brings them back within
        // 300 ms.
        assertFalse(web.getActionBar().isShowing());
        webView.performClick();
        idleFor(300);
        assertTrue(web.getActionBar().isShowing());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A link under the same address stays in the page, and the screen keeps running.
        assertFalse(client.shouldOverrideUrlLoading(webView, app.getString(R.string.amazon_associates_single_link) + "uk/2"));
        assertFalse(web.isFinishing());
        client.shouldOverrideUrlLoading(webView, "https://other.example.org/item");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example.org/item", view.getDataString());
        // Any other link is handed to the system as ACTION_VIEW and the page finishes; with exit
        // false it leaves close_checkbox unwritten.
        assertTrue(web.isFinishing());
        assertFalse(prefs().contains("close_checkbox"));
        client.shouldOverrideUrlLoading(webView, "mailto:gear@example.org");
        // Non-web links such as mailto are handed on the same way.
        assertEquals("mailto:gear@example.org", shadowOf(app).getNextStartedActivity().getDataString());

        AmazonAssociatesActivity closed = Robolectric.buildActivity(AmazonAssociatesActivity.class, page).setup().get();
        // The plain close button also finishes the page.
        closed.findViewById(R.id.imageViewClose).performClick();
        assertTrue(closed.isFinishing());
    }
}
