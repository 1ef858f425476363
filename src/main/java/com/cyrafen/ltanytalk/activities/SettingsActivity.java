/*
 * Hosts preference fragments in the activity's content view. onCreate installs the headers list
 * once, and onPreferenceStartFragment swaps in the fragment class named by a tapped preference. Up
 * navigation is routed to back handling, so both pop the same back stack.
 */
package com.cyrafen.ltanytalk.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.cyrafen.ltanytalk.R;

/**
 * Lists the settings pages of settings_headers; a tapped entry opens its fragment on the back
 * stack, and up or back returns to the list, then closes the screen.
 */
public class SettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Only on first creation: after recreation the fragment manager restores the shown
        // fragment and its back stack, and adding the list again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new HeadersFragment())
                    .commit();
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // The fragment factory builds the fragment from the class name in the preference's
        // fragment attribute.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), pref.getFragment());
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
        // True tells the calling fragment that this activity handled the change.
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public static class HeadersFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings_headers, rootKey);
        }
    }
}
