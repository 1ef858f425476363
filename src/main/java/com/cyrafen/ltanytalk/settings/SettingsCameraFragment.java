/*
 * Shows camera settings from an XML resource, stored in the shared preferences file "data".
 */
package com.cyrafen.ltanytalk.settings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.cyrafen.ltanytalk.R;

public class SettingsCameraFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must precede inflation so the preferences read and write "data" instead of the default
        // shared preferences file.
        getPreferenceManager().setSharedPreferencesName("data");
        setPreferencesFromResource(R.xml.camera_preferences, rootKey);
    }
}
