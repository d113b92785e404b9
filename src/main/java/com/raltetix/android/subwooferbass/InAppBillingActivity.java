/*
 * Shows a paid-upgrade screen: a four-page image pager with tappable dot indicators and a
 * subtitle, an animated sliding header, and a button that starts a subscription purchase through
 * BillingHelper. onCreate builds the UI and the billing helper. The helper reports back through
 * PurchaseListener: onBillingReady sets billingReady, and onPurchasesUpdated recomputes purchased.
 * startPurchase launches the flow for SKU 1020 only while billingReady is true and purchased is
 * false. When an update finds a qualifying purchase, a restart flag is stored in the default
 * shared preferences and the activity navigates up to its parent and finishes. Analytics events
 * are logged on entry, on page changes, on purchase clicks and for each purchase found.
 */
package com.raltetix.android.subwooferbass;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltetix.android.subwooferbass.billing.BillingHelper;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingActivity extends AppCompatActivity {

    /**
     * Header background, cast from the top layout's background in onCreate. It is started in
     * onResume and stopped in onPause, so it runs only while the activity is in the foreground.
     */
    private AnimationDrawable backgroundAnimation;
    private RelativeLayout topLayout;
    private FirebaseAnalytics analytics;

    /**
     * Set in onCreate for screens no larger than normal. onConfigurationChanged then asks for
     * portrait again on each configuration change.
     */
    private boolean forcedPortrait = false;

    // Play Billing related objects
    private BillingHelper billing;
    private PurchaseListener listener;
    /**
     * Recomputed from scratch on each purchases update. While it is true, startPurchase does not
     * launch a flow.
     */
    private boolean purchased = false;
    /**
     * False until the billing helper calls onBillingReady. Until then a tap on the purchase button
     * only logs the click.
     */
    private boolean billingReady = false;

    // UI
    private View waitScreen;
    private View pagerLayout;
    private View bottomLayout;
    private View dotsLayout;
    private TextView pagerSubtitle;

    private ViewPager pager;
    private PagerAdapter adapter;
    private LinearLayout sliderDots;
    /**
     * Set to adapter.getCount(), so there is one dot per pager page.
     */
    private int dotCount;
    private ImageView[] dots;

    /**
     * Image for each pager page, indexed by position. Its length sets the page count, so
     * pagerTexts needs at least as many entries, or instantiateItem and onPageSelected index past
     * its end.
     */
    public int[] pagerImages = new int[] {
            R.mipmap.sub_cloudy_1024_1_logo,
            R.mipmap.sub_cloudy_1024_2_logo,
            R.mipmap.sub_cloudy_1024_3_logo,
            R.mipmap.sub_cloudy_1024_4
    };

    /**
     * Bottom text for each page, also copied into the activity's subtitle when that page is
     * selected. Indexes match pagerImages.
     */
    public int[] pagerTexts = new int[] {
            R.string.viewpager_text_bottom_1,
            R.string.viewpager_text_bottom_2,
            R.string.viewpager_text_bottom_3,
            R.string.viewpager_text_bottom_4
    };

    /**
     * Builds each page on demand from the two arrays. The page view itself serves as the key
     * object ViewPager tracks, which is why isViewFromObject compares by identity.
     */
    private class ViewPagerAdapter extends PagerAdapter
    {
        LayoutInflater inflater;

        public ViewPagerAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return pagerImages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // attachToRoot is false because under the PagerAdapter contract the adapter adds the
            // view itself, which happens below with container.addView.
            View pagerItem = inflater.inflate(R.layout.pager_item_inapp_purchase, container, false);

            // Set image
            ImageView image = pagerItem.findViewById(R.id.imageView_pager_item);
            image.setImageResource(pagerImages[position]);

            // Set text
            TextView top = pagerItem.findViewById(R.id.textView_pager_item_top);
            top.setText(getString(R.string.viewpager_text_top));

            TextView bottom = pagerItem.findViewById(R.id.textView_pager_item_bottom);
            bottom.setText(pagerTexts[position]);

            container.addView(pagerItem);

            return pagerItem;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned for this position.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Must run after adapter and pager are assigned, because it reads the adapter's count and
     * registers a listener on the pager.
     */
    private void setupSliderDots() {
        sliderDots = findViewById(R.id.linearlayout_sliderDots);
        dotCount = adapter.getCount();
        dots = new ImageView[dotCount];

        for ( int i = 0; i < dotCount; i++){

            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot_non));
            // Copied into a final local so each click listener captures its own index.
            final int dotPosition = i;
            dots[i].setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               pager.setCurrentItem(dotPosition, true);
                                           }
                                       }
            );

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            // setMargins takes raw pixels, not dp, so this spacing shrinks on denser screens.
            params.setMargins(6, 0, 6, 0);

            sliderDots.addView(dots[i], params);
        }

        // Highlights the first dot to match the pager's starting page. The guard prevents reading
        // dots[0] when there are no pages.
        if (dotCount > 0) {
            dots[0].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));
        }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Bundle bundle = new Bundle();
                bundle.putString("origin", "onPageSelected");
                analytics.logEvent("in_app_purchase_scroll_page_scrolled", bundle);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

                // Clears every dot before lighting the selected one, so exactly one stays active.
                // For example, moving from page 0 to page 2 clears dot 0 and lights dot 2.
                for (int i = 0; i < dotCount; i++) {
                    dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot_non));
                }

                dots[position].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));

                pagerSubtitle.setText(getString(pagerTexts[position]));

                Bundle bundle = new Bundle();
                bundle.putString("origin", "onPageSelected");
                analytics.logEvent("in_app_purchase_scroll_page_selected", bundle);
            }
        });
    }

    /**
     * Sent once billing is ready. It requests details for SKUs 1010 and 1020 of type subs, and the
     * listener branches on the response code and on a non-empty result list.
     */
    private void querySubscriptions() {
        List<String> skuTypeSubs = new ArrayList<>();
        skuTypeSubs.add("1010");
        skuTypeSubs.add("1020");

        billing.querySkuDetails("subs", skuTypeSubs, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                if(responseCode!= BillingClient.BillingResponse.OK) {
                    String errorMessage = "Unsuccessful query for type: subs. Error code: " + responseCode;
                } else if(skuDetailsList!= null && skuDetailsList.size()>0) {
                    String successMessage = "Succesful query for type: subs. Response Code: " + responseCode;
                }
            }
        });
    }

    /**
     * Must run before any logEvent call, because analytics is null until then. onCreate calls it
     * right after setting the layout.
     */
    public void initAnalytics() {
        // Turn on Firebase Analytics
        analytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Stores restart_checkbox as true with a synchronous commit, so the write has finished before
     * the parent activity is brought up.
     */
    private void restartApp() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("restart_checkbox", true);
        editor.commit();

        // Goes back to the parent activity declared for this one, then finishes this one.
        Intent intent = NavUtils.getParentActivityIntent(this);
        NavUtils.navigateUpTo(this, intent);
        finish();
    }

    private void setupNavigation() {

        ImageView backIcon = findViewById(R.id.navi_inapp_back);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slides the header down by the display height over 500 ms. The activity finishes
                // only in onAnimationEnd, so the slide plays out before the screen closes.
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0, InAppBillingActivity.this.getWindowManager().getDefaultDisplay().getHeight());
                animation.setDuration(500);
                animation.setAnimationListener( new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hiding the layout first keeps it from jumping back to its starting
                        // position when the animation ends and before the activity closes.
                        findViewById(R.id.relativeLayout_top_inapp).setVisibility(View.GONE);
                        InAppBillingActivity.this.finish();
                    }
                });

                RelativeLayout slidingLayout = findViewById(R.id.relativeLayout_top_inapp);
                slidingLayout.startAnimation(animation);
            }
        });
        backIcon.setVisibility(View.VISIBLE);

        final TextView text = findViewById(R.id.textView_settings);
        text.setText(getString(R.string.title_activity_inappbilling));
        text.setVisibility(View.VISIBLE);
     }

    public boolean isSmallScreen()
    {
        // Masks out the screen size class. Anything above NORMAL (large or xlarge) counts as
        // large, so small, normal and undefined sizes all count as small.
        boolean isLargeScreen = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL;
        boolean isSmallScreen = !isLargeScreen;

        return isSmallScreen;
    }

    public void startPurchase() {
        // Log activity
        final Bundle startBundle = new Bundle();
        // The click is logged even when the purchase flow is not launched.
        startBundle.putString("origin", "onPurchaseButtonClicked");
        analytics.logEvent("in_app_purchase_first_subscribe_clicked", startBundle);

        // Start only if not already purchased a subscription and billing is ready
        if (!purchased && billingReady) {
            // Launch the billing flow with the Yearly product
            billing.launchPurchaseFlow("1020", BillingClient.SkuType.SUBS);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On small screens, portrait is requested again on every configuration change before the
        // change is passed on.
        if (forcedPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The portrait request is made before super.onCreate and setContentView, so the
        // orientation lock is in place before the activity sets itself up.
        if (isSmallScreen())
        {
            forcedPortrait = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp_purchase);

        // Analytics
        initAnalytics();

        Toolbar toolbar = findViewById(R.id.toolbar_inapp_purchase);
        toolbar.setBackgroundColor(Color.TRANSPARENT);

        // Google play billing
        listener = new PurchaseListener();
        // The listener is created first because the helper receives it and reports billing
        // readiness and purchases through it.
        billing = new BillingHelper(this, listener);

        // UI
        waitScreen = findViewById(R.id.screen_wait);
        pagerLayout = findViewById(R.id.relativelayout_pager);
        bottomLayout = findViewById(R.id.relativelayout_bottom);
        dotsLayout = findViewById(R.id.relativelayout_dots);

        pagerSubtitle = findViewById(R.id.textView_pager_stiptitle);
        // Starts the subtitle on the first page's text. onPageSelected replaces it as pages
        // change.
        pagerSubtitle.setText(getString(pagerTexts[0]));

        View getProButton = findViewById(R.id.button_get_pro);
        getProButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPurchase();
            }
        });

        // Navigation
        setupNavigation();

        // Wire up and show images
        adapter = new ViewPagerAdapter(this);
        pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // Runs only after the pager has its adapter, as setupSliderDots requires.
        setupSliderDots();

        // Slide in the top layout
        TranslateAnimation slideInAnimation = new TranslateAnimation(-600, 0, 0, 0);
        slideInAnimation.setDuration(500);
        topLayout = findViewById(R.id.relativeLayout_top_inapp);
        topLayout.startAnimation(slideInAnimation);

        // Colored background animation
        backgroundAnimation = (AnimationDrawable) topLayout.getBackground();
        backgroundAnimation.setEnterFadeDuration(3000);
        backgroundAnimation.setExitFadeDuration(2000);

        // Log activity
        final Bundle startBundle = new Bundle();
        startBundle.putString("origin", "onCreate");
        analytics.logEvent("in_app_purchase_screen_entered", startBundle);
    }

    @Override
    public void onDestroy() {

        // Releases the billing helper as the activity is destroyed. The null check covers the case
        // where onCreate never reached its creation.
        if (billing != null) {
            billing.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (backgroundAnimation != null && backgroundAnimation.isRunning()) {
            backgroundAnimation.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On each return to the foreground, purchases are queried again, but only when the helper
        // reports an OK response code. Any result comes back through onPurchasesUpdated.
        if (billing != null && billing.getResponseCode() == BillingClient.BillingResponse.OK) {
            billing.queryPurchases();
        }

        if (backgroundAnimation != null && !backgroundAnimation.isRunning()) {
            backgroundAnimation.start();
        }
    }

    /**
     * Receives callbacks from the billing helper and sets the purchased and billingReady flags
     * that startPurchase reads.
     */
    private class PurchaseListener implements BillingHelper.BillingEventListener
    {
        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Reset first, so the flag reflects only this list. For example, a list holding only
            // 1010 with auto-renew off leaves it false, while any 1020 or 1001 entry sets it true.
            purchased = false;

            for (Purchase p : purchases) {
                String message = "OnPurchaseUpdated SKU " + p.getSku();
                switch (p.getSku()) {
                    case "1010":
                        if (p.isAutoRenewing()) {
                            // An auto-renewing monthly subscription counts as purchased
                            purchased = true;
                        }

                        // Log subscription monthly
                        final Bundle subsMonthlyBundle = new Bundle();
                        subsMonthlyBundle.putString("origin", "onPurchasesUpdated");
                        analytics.logEvent("in_app_purchase_subs_monthly", subsMonthlyBundle);

                        break;

                    case "1020":
                        purchased = true;

                        // Log subscription yearly
                        final Bundle subsYearlyBundle = new Bundle();
                        subsYearlyBundle.putString("origin", "onPurchasesUpdated");
                        analytics.logEvent("in_app_purchase_subs_yearly", subsYearlyBundle);
                        break;

                    // There is no break here, so control falls into default, which breaks. The
                    // result is the same as breaking here.
                    case "1001":
                        purchased = true;

                        // Log one-off
                        final Bundle oneOffBundle = new Bundle();
                        oneOffBundle.putString("origin", "onPurchasesUpdated");
                        analytics.logEvent("in_app_purchase_one_off", oneOffBundle);

                    default:
                        break;
                }
            }

            // restartApp finishes this activity before the toast is shown, so the toast uses the
            // application context rather than this activity.
            if (purchased) {

                restartApp();

                Toast.makeText(getApplicationContext(), getString(R.string.buy_toast_message), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onBillingReady() {
            // The subscription query is sent before billingReady is set. Both happen in this one
            // callback, so startPurchase can only see billing as ready after the query has been
            // issued.
            querySubscriptions();

            billingReady = true;
        }
    }
}
