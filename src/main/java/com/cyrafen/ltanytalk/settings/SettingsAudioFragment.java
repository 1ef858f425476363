/*
 * Shows the audio settings screen, backed by the shared preferences file named "data", and keeps
 * each list entry's summary showing the label of its chosen value. onCreatePreferences points the
 * preference manager at that file and inflates the screen, then initView reads stored values with
 * resource defaults as fallbacks, fills in the summaries, attaches one shared change listener and
 * wires up the reset entry. Resetting writes the defaults back, inflates the screen again and
 * reruns initView so that the fields and listeners point at the new preference objects. The
 * listener reads fields that only initView sets, so initView must run before any change can be
 * delivered.
 */
package com.cyrafen.ltanytalk.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.cyrafen.ltanytalk.R;
import com.cyrafen.ltanytalk.utils.ToastUtils;

public class SettingsAudioFragment extends PreferenceFragmentCompat {

    /**
     * These references are filled in by initView and replaced each time the screen is inflated
     * again; mChangeListener updates summaries through them, so they must point at the preferences
     * currently shown.
     */
    private ListPreference listPreferenceSrc;
    private ListPreference listPreferenceChannel;
    private ListPreference listPreferenceBitrate;
    private ListPreference listPreferenceSampleRate;
    private CheckBoxPreference checkBoxPreferenceBluetooth;
    private ListPreference listPreferenceBluetoothSrc;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // This must run before setPreferencesFromResource so that the inflated preferences load
        // and save their values in the same "data" file that initView and resetAudioSettings open
        // directly; otherwise the summaries would describe values from a different file.
        getPreferenceManager().setSharedPreferencesName("data");
        setPreferencesFromResource(R.xml.audio_preferences, rootKey);
        initView();
    }

    private void initView() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Same file name as the preference manager uses, so the values read here are the ones
            // the widgets persist.
            SharedPreferences sharedPreferences = activity.getSharedPreferences("data", Context.MODE_PRIVATE);

            // The resource default is used when nothing has been saved yet, such as on first
            // launch, so the summary still shows a label.
            String audioSrc = sharedPreferences.
                    getString(PreferenceConfig.AUDIO_SRC,
                              getString(R.string.audio_src_default_value));

            listPreferenceSrc = findPreference(PreferenceConfig.AUDIO_SRC);
            // findIndexOfValue returns -1 when the string is not among the list's entry values;
            // the guard then leaves the summary as the XML defines it.
            int index = listPreferenceSrc.findIndexOfValue(audioSrc);
            // Entries (labels) and entry values are parallel arrays: if the stored value equals
            // the second entry value, the index is 1 and getEntries()[1] becomes the summary.
            if (index >= 0) listPreferenceSrc.setSummary(listPreferenceSrc.getEntries()[index]);

            String audioChannel = sharedPreferences.
                    getString(PreferenceConfig.AUDIO_CHANNEL,
                              getString(R.string.audio_channel_default_value));

            listPreferenceChannel = findPreference(PreferenceConfig.AUDIO_CHANNEL);
            int indexChannel = listPreferenceChannel.findIndexOfValue(audioChannel);
            if (indexChannel >= 0) listPreferenceChannel.setSummary(listPreferenceChannel.getEntries()[indexChannel]);

            String audioBitrate = sharedPreferences.
                    getString(PreferenceConfig.AUDIO_BITRATE,
                              getString(R.string.audio_bitrate_default_value));

            listPreferenceBitrate = findPreference(PreferenceConfig.AUDIO_BITRATE);
            int bitrateIndex = listPreferenceBitrate.findIndexOfValue(audioBitrate);
            if (bitrateIndex >= 0)
                listPreferenceBitrate.setSummary(listPreferenceBitrate.getEntries()[bitrateIndex]);

            String audioSampleRate = sharedPreferences.
                    getString(PreferenceConfig.AUDIO_SAMPLE_RATE,
                              getString(R.string.audio_sample_rate_default_value));

            listPreferenceSampleRate = findPreference(PreferenceConfig.AUDIO_SAMPLE_RATE);
            int indexSampleRate = listPreferenceSampleRate.findIndexOfValue(audioSampleRate);
            if (indexSampleRate >= 0) listPreferenceSampleRate.setSummary(listPreferenceSampleRate.getEntries()[indexSampleRate]);

            // This key holds a boolean, so it is read with getBoolean and a boolean resource
            // default, matching the putBoolean used in resetAudioSettings.
            boolean useBluetoothAudio = sharedPreferences.
                    getBoolean(PreferenceConfig.AUDIO_BLUETOOTH,
                               getResources().getBoolean(R.bool.audio_bluetooth_default_value));

            checkBoxPreferenceBluetooth = findPreference(PreferenceConfig.AUDIO_BLUETOOTH);
            // This only changes the default used when no value is stored; the checkbox's checked
            // state comes from the value the preference itself persists.
            checkBoxPreferenceBluetooth.setDefaultValue(useBluetoothAudio);


            String blueToothAudioSrc = sharedPreferences.
                    getString(PreferenceConfig.AUDIO_BLUETOOTH_SRC,
                              getString(R.string.audio_bluetooth_src_default_value));

            listPreferenceBluetoothSrc = findPreference(PreferenceConfig.AUDIO_BLUETOOTH_SRC);
            int indexBluetoothSrc = listPreferenceBluetoothSrc.findIndexOfValue(blueToothAudioSrc);
            if (indexBluetoothSrc >= 0)
                listPreferenceBluetoothSrc.setSummary(listPreferenceBluetoothSrc.getEntries()[indexBluetoothSrc]);
        }

        // One listener serves all six preferences and decides what to update from the preference
        // key.
        listPreferenceSrc.setOnPreferenceChangeListener(mChangeListener);
        listPreferenceChannel.setOnPreferenceChangeListener(mChangeListener);
        listPreferenceBitrate.setOnPreferenceChangeListener(mChangeListener);
        listPreferenceSampleRate.setOnPreferenceChangeListener(mChangeListener);
        checkBoxPreferenceBluetooth.setOnPreferenceChangeListener(mChangeListener);
        listPreferenceBluetoothSrc.setOnPreferenceChangeListener(mChangeListener);

        // 重置参数项
        {
            // The reset entry's key comes from a string resource rather than PreferenceConfig; the
            // null check lets the screen work when the XML has no such entry.
            Preference btnResetPref = findPreference(getString(R.string.audio_reset_key));
            if (btnResetPref != null) {
                btnResetPref.setOnPreferenceClickListener(preference -> {
                    Context ctx = getContext();
                    // getContext() is null once the fragment is detached; returning false reports
                    // the click as not handled and shows no dialog.
                    if (ctx == null) {
                        return false;
                    }
                    // A confirmation dialog: only the positive button runs the reset, while the
                    // negative button, back press or an outside tap closes it with nothing
                    // changed.
                    new AlertDialog.Builder(ctx)
                            .setMessage("确定要重置参数吗？")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    resetAudioSettings();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .setCancelable(true)
                            .show();
                    return true;
                });
            }
        }
    }

    /*
     *  设置页面各项参数均重置为默认值
     */
    final void resetAudioSettings() {
        // If the fragment is no longer attached, nothing is written and the screen is left as it
        // is.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        SharedPreferences sharedPreferences = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Each key gets the same default resource that initView falls back to, so a reset value
        // and a never-set value look the same on screen.
        editor.putString(PreferenceConfig.AUDIO_SRC, getString(R.string.audio_src_default_value));
        editor.putString(PreferenceConfig.AUDIO_CHANNEL, getString(R.string.audio_channel_default_value));
        editor.putString(PreferenceConfig.AUDIO_BITRATE, getString(R.string.audio_bitrate_default_value));
        editor.putString(PreferenceConfig.AUDIO_SAMPLE_RATE, getString(R.string.audio_sample_rate_default_value));
        editor.putString(PreferenceConfig.AUDIO_BLUETOOTH_SRC, getString(R.string.audio_bluetooth_src_default_value));
        // Written with putBoolean so the stored type matches the getBoolean read in initView.
        editor.putBoolean(PreferenceConfig.AUDIO_BLUETOOTH, getResources().getBoolean(R.bool.audio_bluetooth_default_value));
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the re-inflated screen and initView already see the defaults.
        editor.apply();
        ToastUtils.showToast(getContext(), "重置成功");
        // 刷新页面
        setPreferencesFromResource(R.xml.audio_preferences, null);
        // The new preference objects have no listeners, click handler or summaries, and the fields
        // still refer to the old ones; initView must run again to restore all of these.
        initView();
    }


    /**
     * Called before the new value is saved, so it works from newValue rather than the stored
     * value; it always returns true, so every change is accepted and saved after the summary is
     * updated.
     */
    private Preference.OnPreferenceChangeListener mChangeListener =new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        int index;
        // Switching on strings works here because the PreferenceConfig keys are compile-time
        // constants.
        switch (key) {
            case PreferenceConfig.AUDIO_SRC:
                // A ListPreference passes the chosen entry value as a String; it is trimmed before
                // the lookup, so an entry value with extra spaces would not match here.
                String audioSrc = ((String) newValue).trim();
                index = listPreferenceSrc.findIndexOfValue(audioSrc);
                // Puts the label of the newly chosen value into the summary the same way initView
                // does for the stored value.
                listPreferenceSrc.setSummary(listPreferenceSrc.getEntries()[index]);
                break;
            case PreferenceConfig.AUDIO_CHANNEL:
                String audioChannel = ((String) newValue).trim();
                index = listPreferenceChannel.findIndexOfValue(audioChannel);
                listPreferenceChannel.setSummary(listPreferenceChannel.getEntries()[index]);
                break;
            case PreferenceConfig.AUDIO_BITRATE:
                String audioBitrate = ((String) newValue).trim();
                index = listPreferenceBitrate.findIndexOfValue(audioBitrate);
                listPreferenceBitrate.setSummary(listPreferenceBitrate.getEntries()[index]);
                break;

            case PreferenceConfig.AUDIO_SAMPLE_RATE:
                String audioSampleRate = ((String) newValue).trim();
                index = listPreferenceSampleRate.findIndexOfValue(audioSampleRate);
                listPreferenceSampleRate.setSummary(listPreferenceSampleRate.getEntries()[index]);
                break;
            case PreferenceConfig.AUDIO_BLUETOOTH:
                // A CheckBoxPreference passes a Boolean, which is unboxed here; only the default
                // value changes, and no summary is set.
                boolean useBluetoothAudio = (boolean) newValue;
                checkBoxPreferenceBluetooth.setDefaultValue(useBluetoothAudio);
                break;
            case PreferenceConfig.AUDIO_BLUETOOTH_SRC:
                String bluetoothAudioSrc = ((String) newValue).trim();
                int indexBluetoothSrc = listPreferenceBluetoothSrc.findIndexOfValue(bluetoothAudioSrc);
                listPreferenceBluetoothSrc.setSummary(listPreferenceBluetoothSrc.getEntries()[indexBluetoothSrc]);
                break;
            // Other keys need no summary update and are still accepted by the true returned below.
            default:
                break;
        }

        return true;
        }
    };

}
