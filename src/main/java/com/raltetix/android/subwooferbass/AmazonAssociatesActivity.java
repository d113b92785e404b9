package com.raltetix.android.subwooferbass;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Full-screen WebView that shows the page for the locale passed in the intent. Tapping toggles the
 * action bar and system bars. Leaving through a close icon, Back or an outside link stores
 * "close_checkbox" when the exit extra was true.
 */
public class AmazonAssociatesActivity extends Activity {

    private String locale;
    private boolean finishOnExit;
    private ProgressBar progressBar;

    /**
     * Delay between hiding or showing the action bar and changing the system bars.
     */
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * Created during construction on the main thread, so every show/hide step runs there and can
     * be cancelled with removeCallbacks.
     */
    private final Handler handler = new Handler();
    private View fullscreenContent;
    private boolean systemUiVisible;
    /**
     * Posted UI_ANIMATION_DELAY (300 ms) after the action bar is hidden, so the system bars go
     * after the bar's own animation.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Delayed removal of status and navigation bar

            // Note that some of these constants are new as of API 16 (Jelly Bean)
            // and API 19 (KitKat). It is safe to use them, as they are inlined
            // at compile-time and do nothing on earlier devices.
            fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };
    private final Runnable showActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };
    private final Runnable hideActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    /**
     * Schedules a call to hideControls() in delayMillis milliseconds, canceling any
     * previously scheduled calls.
     */
    private void scheduleHide(int delayMillis) {
        // Removing first keeps at most one pending hide, so a repeated call restarts the delay
        // instead of queuing a second hide.
        handler.removeCallbacks(hideActionBarRunnable);
        handler.postDelayed(hideActionBarRunnable, delayMillis);
    }

    /**
     * Hides the action bar at once and cancels any pending show so it cannot reappear. The system
     * bars follow 300 ms later.
     */
    private void hideControls() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        systemUiVisible = false;
        handler.removeCallbacks(showActionBarRunnable);
        handler.postDelayed(hideSystemUiRunnable, UI_ANIMATION_DELAY);
    }

    /**
     * Reverse order of hideControls: system bars return at once, a pending bar hide is cancelled,
     * and the action bar follows 300 ms later.
     */
    @SuppressLint("InlinedApi")
    private void showControls() {
        // Show the system bars by removing all the flags
        // except for the ones that make the content appear under the system bars.
        fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        systemUiVisible = true;
        handler.removeCallbacks(hideSystemUiRunnable);
        handler.postDelayed(showActionBarRunnable, UI_ANIMATION_DELAY);
    }

    /**
     * systemUiVisible is the last state this class requested, not one read back from the system.
     * Bars revealed by a swipe do not change it.
     */
    private void toggleControls() {
        if (systemUiVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * Writes only when the exit extra was true, so a false flag leaves any stored value as it is.
     * commit() writes synchronously, before the caller finishes the activity.
     */
    public void saveCloseCheckbox(Context context)
    {
        if (finishOnExit)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("close_checkbox", true);
            editor.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Save the close flag on back pressed
        saveCloseCheckbox(this);
        // Saved before super, because the default Back handling finishes the activity.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amazon_associates);

        // Configure the web view
        WebView mWebView = findViewById(R.id.fullscreen_content);

        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setScrollContainer(false);

        // Always load the Amazon Associates content from the network, bypassing the cache
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Hardware layer from KitKat on, software layer on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Get the intent data for the locale and the exit checkbox information
        Bundle extras = getIntent().getExtras();
        // With no extras, locale stays null and finishOnExit stays false. String concatenation
        // then turns a null locale into the text "null" in the URL.
        if (extras != null) {
            if (extras.containsKey("com.raltetix.android.subwooferbass.locale")) {
                locale = extras.getString("com.raltetix.android.subwooferbass.locale");
            }

            if (extras.containsKey("com.raltetix.android.subwooferbass.exit")) {
                finishOnExit = extras.getBoolean("com.raltetix.android.subwooferbass.exit");
            }
        }

        final ImageView imageCloseTop = findViewById(R.id.imageViewClose);
        imageCloseTop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveCloseCheckbox(v.getContext());
                AmazonAssociatesActivity.this.finish();
            }
        });

        final ImageView imageCloseFirst = findViewById(R.id.imageViewCloseFirst);
        imageCloseFirst.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveCloseCheckbox(v.getContext());
                AmazonAssociatesActivity.this.finish();
            }
        });

        final ImageView imagePairs = findViewById(R.id.imageViewPairs);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                // The progress bar is looked up and tinted on the first resource load only. Later
                // loads reuse the same reference.
                if (progressBar == null) {
                    progressBar = findViewById(R.id.progressBar);
                    progressBar.setIndeterminate(false);
                    progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.accent_orange), PorterDuff.Mode.SRC_IN);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Once a page finishes, the top close icon replaces the first one, and the web
                // view replaces the placeholder image.
                imageCloseTop.setVisibility(View.VISIBLE);
                imageCloseFirst.setVisibility(View.INVISIBLE);

                mWebView.setVisibility(View.VISIBLE);
                imagePairs.setVisibility(View.GONE);

                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                // A navigation stays in this WebView only when its host is the host of this link
                // (link plus locale), which is what gets loaded at start. A link without a host,
                // such as a mail link, is handed on.
                String amazonassociateslink = getString(R.string.amazon_associates_single_link) + locale;

                if (Uri.parse(amazonassociateslink).getHost().equals(host)) {
                    // This is my web site, so do not override; let my WebView load the page
                    return false;
                } else {
                    // Otherwise, the link is not for my site, so launch another Activity that handles URLs
                    saveCloseCheckbox(view.getContext());
                    // finish() after handing off the URL means returning from the other app does
                    // not land back on this screen.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app handles the link, so this page stays.
                        return true;
                    }
                    AmazonAssociatesActivity.this.finish();
                    return true;
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {

                // Progress reported before the first onLoadResource is dropped, because the bar is
                // not looked up until then.
                if (progressBar != null) {
                    progressBar.setProgress(progress);
                }
            }
        });

        // Load the Amazon Associates page for the locale
        mWebView.loadUrl(getString(R.string.amazon_associates_single_link) + locale);

        // Must match the initial on-screen state so the first toggle hides rather than shows.
        systemUiVisible = true; // the system UI starts out visible

        // Set up the user interaction to manually show or hide the system UI.
        fullscreenContent = findViewById(R.id.fullscreen_content);
        // Same view id as the WebView, so taps on the page itself toggle the controls.
        fullscreenContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleControls();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hides the controls 100 ms after creation. hideControls sets systemUiVisible to false, so
        // the first tap shows them again.
        scheduleHide(100);
    }
}
