/*
 * Exercises the subscription screen against a billing client that connects, lists no products,
 * owns nothing and ends every purchase flow unpaid, unless a test marks a purchase as owned. Tests
 * open the screen from the main screen's upgrade menu item and check its pager dots, its animated
 * back arrow and the purchase flow. They also check how an owned purchase decides the restart
 * prompt and whether the pro settings survive a start.
 */
package com.raltetix.android.subwooferbass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends AppRun {

    /**
     * Kept so a test can pause and resume the subscription screen, and resume is when it reacts to
     * owned purchases.
     */
    private ActivityController<InAppBillingActivity> screen;

    /**
     * The subscription screen, opened from the main screen's upgrade item, once billing is ready.
     */
    private InAppBillingActivity openFromUpgradeItem() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_inapp);
        // The subscription screen is built from the intent that the menu click started; billing
        // answers arrive as posted main-looper messages, so the screen is settled before it is
        // used.
        screen = Robolectric.buildActivity(InAppBillingActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        settle();
        return screen.get();
    }

    private static int dot(LinearLayout dots, int index) {
        // Gives the resource id the dot's drawable was created from, which tells active_dot from
        // active_dot_non.
        return shadowOf(((ImageView) dots.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theThirdDotSelectsPageThreeAndItsText() {
        InAppBillingActivity pro = openFromUpgradeItem();
        ViewPager pager = pro.findViewById(R.id.pager);
        LinearLayout dots = pro.findViewById(R.id.linearlayout_sliderDots);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        assertEquals(R.drawable.active_dot, dot(dots, 0));
        assertEquals(R.drawable.active_dot_non, dot(dots, 2));

        // Dots and pages are zero-based, so the third dot selects page 2 and shows the text whose
        // resource name ends in 3.
        dots.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.active_dot_non, dot(dots, 0));
        assertEquals(R.drawable.active_dot, dot(dots, 2));
        assertEquals(app.getString(R.string.viewpager_text_bottom_3), ((TextView) pro.findViewById(R.id.textView_pager_stiptitle)).getText().toString());
    }

    @Test
    public void theBackArrowSlidesTheScreenOutAndFinishes() {
        InAppBillingActivity pro = openFromUpgradeItem();
        pro.findViewById(R.id.navi_inapp_back).performClick();
        // The screen does not finish on the click: it slides out first, and only after 600 ms is
        // the top layout gone and the activity finishing.
        assertFalse(pro.isFinishing());
        idleFor(600);
        assertEquals(View.GONE, pro.findViewById(R.id.relativeLayout_top_inapp).getVisibility());
        assertTrue(pro.isFinishing());
    }

    @Test
    public void getProStartsTheYearlyPurchaseThatTheStoreEndsUnpaid() {
        InAppBillingActivity pro = openFromUpgradeItem();
        pro.findViewById(R.id.button_get_pro).performClick();
        settle();
        // Every flow here ends with USER_CANCELED and no purchase, so the screen stays open and no
        // restart is asked for.
        assertEquals("1020", BillingClient.lastLaunchedFlow.getSku());
        assertFalse(pro.isFinishing());
        assertFalse(prefs().getBoolean("restart_checkbox", false));
    }

    @Test
    public void anOwnedSubscriptionAsksForTheRestartButANonRenewingMonthlyDoesNot() {
        InAppBillingActivity pro = openFromUpgradeItem();
        // A subscription purchase of 1010 built with false does not count as pro, so the resume
        // that follows changes nothing.
        BillingClient.setOwnedPurchases(BillingClient.SkuType.SUBS, new Purchase("1010", false));
        screen.pause().resume();
        assertFalse(pro.isFinishing());
        assertFalse(prefs().getBoolean("restart_checkbox", false));

        ownPro();
        screen.pause().resume();
        // Once ownPro makes pro owned, the next resume stores the restart flag, finishes toward
        // the parent screen and shows the buy toast.
        assertTrue(prefs().getBoolean("restart_checkbox", false));
        // Robolectric records no navigateUpTo; the way up it takes is the declared parent.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(pro).getComponent().getClassName());
        assertTrue(pro.isFinishing());
        assertEquals(app.getString(R.string.buy_toast_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStartWithAnOwnedPurchaseKeepsTheProSettings() {
        ownPro();
        prefs().edit().putString("bass_type_list", "High").putBoolean("visualizer_switch", true).commit();
        start();
        assertEquals("High", text(R.id.text_view_bass_type));
        assertEquals(View.VISIBLE, view(R.id.visualizer).getVisibility());
        // The logo is made INVISIBLE, not GONE, while the visualizer is shown.
        assertEquals(View.INVISIBLE, view(R.id.logo_image).getVisibility());
    }

    @Test
    public void aStartWithoutPurchaseResetsTheProSettings() {
        prefs().edit().putString("bass_type_list", "High").putBoolean("visualizer_switch", true).commit();
        start();
        assertEquals("Deep Bass", text(R.id.text_view_bass_type));
        // Without a purchase, the start writes visualizer_switch back to false and restores Deep
        // Bass, and the visualizer is then GONE.
        assertFalse(prefs().getBoolean("visualizer_switch", true));
        assertEquals(View.GONE, view(R.id.visualizer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.logo_image).getVisibility());
    }
}
