/*
 * Shows a single text view built from the about_text string. The string is filled with the app
 * name, the installed version name, and a premium line chosen by the launching intent's isPremium
 * extra.
 */
package com.raltetix.android.subwooferbass;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's name, version and whether premium is active. Back closes it.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate, or the orange style would not reach the
        // views this screen creates.
        if (getIntent().getBooleanExtra("isOrangeEnabled", false)) {
            setTheme(R.style.AppTheme_Orange);
        }
        super.onCreate(savedInstanceState);

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version is left blank and the format still gets all
            // three arguments.
            version = "";
        }
        TextView about = new TextView(this);
        about.setText(getString(R.string.about_text, getString(R.string.app_name), version,
                getString(getIntent().getBooleanExtra("isPremium", false) ? R.string.about_premium_active : R.string.about_premium_inactive)));
        setContentView(about);
    }
}
