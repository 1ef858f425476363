/*
 * Shows the recording and snapshot settings kept in the same "data" SharedPreferences file.
 * initView sets the format and quality summaries to the labels of the stored values and copies the
 * stored record flag into the checkbox default. It locks the custom-directory entry with a fixed
 * summary and registers one listener for all three editable preferences. That listener keeps the
 * list summaries in step with each new choice and accepts every change.
 */
package com.cyrafen.ltanytalk.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.cyrafen.ltanytalk.R;

public class SettingsRecordFragment extends PreferenceFragmentCompat {
    private CheckBoxPreference mMp4rec;
    private ListPreference mSnapshotFormat;
    private ListPreference mSnapshotQuality;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The file name must be set before inflation so the preferences persist into the same file
        // that initView reads.
        getPreferenceManager().setSharedPreferencesName("data");
        setPreferencesFromResource(R.xml.record_preferences, rootKey);

        initView();
    }

    private void initView() {
        mMp4rec = findPreference("pref_mp4rec");
        mSnapshotFormat = findPreference("pref_snapshot_format");
        mSnapshotQuality = findPreference("pref_snapshot_quality");
        Preference customDir = findPreference("pref_custom_dir");
        if (getActivity() != null) {
            SharedPreferences sp = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
            boolean bSaveStream = sp.getBoolean("pref_mp4rec", getResources().getBoolean(R.bool.record_stream_default_value));
            // The stored flag, or the resource default when the key is absent, becomes the
            // checkbox's default value.
            mMp4rec.setDefaultValue(bSaveStream);

            String format = sp.getString("pref_snapshot_format", getString(R.string.screenshot_format_default_value));
            int formatIdx = mSnapshotFormat.findIndexOfValue(format);
            // A stored value that is not among the entry values leaves the summary from the XML.
            if (formatIdx >= 0) {
                mSnapshotFormat.setSummary(mSnapshotFormat.getEntries()[formatIdx]);
            }

            String quality = sp.getString("pref_snapshot_quality", getString(R.string.screenshot_quality_default_value));
            int qualityIdx = mSnapshotQuality.findIndexOfValue(quality);
            if (qualityIdx >= 0) {
                mSnapshotQuality.setSummary(mSnapshotQuality.getEntries()[qualityIdx]);
            }
        }
        // This runs regardless of the activity check, so the directory entry is always disabled
        // and shows the fixed label.
        if (customDir != null) {
            customDir.setEnabled(false);
            customDir.setSummary("内部存储/Pictures");
        }
        mMp4rec.setOnPreferenceChangeListener(mChangeListener);
        mSnapshotFormat.setOnPreferenceChangeListener(mChangeListener);
        mSnapshotQuality.setOnPreferenceChangeListener(mChangeListener);
    }

    private Preference.OnPreferenceChangeListener mChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String value;
            int nValue;
            boolean bValue;

            switch (preference.getKey()) {
                case "pref_mp4rec":
                    // The checkbox delivers a Boolean, which is unboxed here and kept as the new
                    // default.
                    bValue = (boolean) newValue;
                    mMp4rec.setDefaultValue(bValue);
                    break;
                case "pref_snapshot_format":
                    value = ((String) newValue).trim();
                    // The summary shows the entry label, not the raw value. A value matched at
                    // index 1 shows entries[1].
                    nValue = mSnapshotFormat.findIndexOfValue(value);
                    CharSequence title = mSnapshotFormat.getEntries()[nValue];
                    mSnapshotFormat.setSummary(title);
                    break;
                case "pref_snapshot_quality":
                    value = ((String) newValue).trim();
                    nValue = mSnapshotQuality.findIndexOfValue(value);
                    title = mSnapshotQuality.getEntries()[nValue];
                    mSnapshotQuality.setSummary(title);
                    break;
            }

            // Returning true lets the framework persist the new value after the summary update.
            return true;
        }
    };
}
