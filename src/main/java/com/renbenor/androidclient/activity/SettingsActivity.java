/*
 * Shows a preference screen built from the activity_settings XML resource, with PreferenceActivity
 * holding and saving the values.
 */
package com.renbenor.androidclient.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.renbenor.androidapp.R;

public class SettingsActivity extends PreferenceActivity {

    private static final String LOG_TAG = "SettingsActivity";

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.activity_settings);
    }
}
