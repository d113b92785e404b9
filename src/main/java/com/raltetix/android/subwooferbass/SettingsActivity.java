/*
 * Shows the preference screen from R.xml.preferences over the default shared preferences, themed
 * and limited by the intent's extras. Any write to those preferences while this screen is alive
 * marks the result RESULT_OK, which is how the caller learns that something changed.
 */
package com.raltetix.android.subwooferbass;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings MainActivity reads. The result is RESULT_OK once the user changed one, else
 * RESULT_CANCELED. Without premium the settings that MainActivity.resetPreferences resets are
 * disabled.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Each key must exist in the preference XML, because the result of findPreference is used
     * without a null check.
     */
    private static final String[] PREMIUM_KEYS = {"visualizer_switch", "orange_theme_checkbox", "bass_type_list", "loudness_type_list"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().getBooleanExtra("isOrangeEnabled", false)) {
            setTheme(R.style.AppTheme_Orange);
        }
        super.onCreate(savedInstanceState);
        // Inflating stores the defaults of unset keys, before the listener is registered.
        addPreferencesFromResource(R.xml.preferences);
        if (!getIntent().getBooleanExtra("isPremium", false)) {
            for (String key : PREMIUM_KEYS) {
                findPreference(key).setEnabled(false);
            }
        }
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so a closed screen no longer sets results.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key counts. The result stays OK even if the user later sets the value back.
        setResult(RESULT_OK);
    }
}
