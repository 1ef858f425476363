/*
 * Shows and edits the connection settings kept in the "data" SharedPreferences file. After
 * inflating the XML screen, initView looks up each preference and sets its summary from the stored
 * value or a resource default. It also sets keyboard types, disables three fields and attaches one
 * shared change listener. That listener copies each new trimmed value into the summary, and for
 * the app mode it shows a dialog whose dismissal relaunches the app. resetConnectSettings writes
 * the defaults back, re-inflates the screen, runs initView again and repeats the restart prompt
 * when the mode was not "0".
 */
package com.cyrafen.ltanytalk.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.cyrafen.ltanytalk.R;
import com.cyrafen.ltanytalk.utils.ToastUtils;

public class SettingsConFragment extends PreferenceFragmentCompat {
    private static final String TAG = "SettingsConFragment";

    /**
     * Holds the last dialog opened through showDialog, so the next call can close it before
     * showing another.
     */
    protected AlertDialog mAlert;

    /**
     * Each field points to a preference on the current screen and is reassigned by every initView
     * call. The shared change listener writes summaries through these fields, so they must refer
     * to the live hierarchy.
     */
    private ListPreference mAppMode;
    private EditTextPreference mDMAddr;
    private EditTextPreference mMixAddr;
    private EditTextPreference mSRTPort;
    private EditTextPreference mSRTBackPort;
    private EditTextPreference mUsername;
    private EditTextPreference mPassword;
    private EditTextPreference mLatency;
    private ListPreference mPBKLen;
    private EditTextPreference mSRTMaxBW;
    private EditTextPreference mBackLatency;
    private ListPreference mBackPBKLen;
    private EditTextPreference mBackSRTMaxBW;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // This must run before inflation so the preferences read and write the same "data" file
        // that initView and resetConnectSettings open directly.
        getPreferenceManager().setSharedPreferencesName("data");
        setPreferencesFromResource(R.xml.con_preferences, rootKey);

        initView();
    }

    /**
     * Called again after a reset, so it must be safe to run on a freshly inflated hierarchy. It
     * re-finds every preference, because the old references point to the replaced screen. The
     * fields assume the XML types match, and an absent key gives null and fails at the first
     * setSummary.
     */
    private void initView() {
        mAppMode = findPreference("pref_app_mode");
        mDMAddr = findPreference("pref_dm_address");
        mMixAddr = findPreference("pref_serveraddr");
        mSRTPort = findPreference("pref_srtport");
        mSRTBackPort = findPreference("pref_srt_back_port");
        mUsername = findPreference("pref_usrname");
        mPassword = findPreference("pref_passwd");
        mLatency = findPreference("pref_latency");
        mPBKLen = findPreference("pref_srt_pbkeylen");
        mSRTMaxBW = findPreference("pref_srt_maxbw");
        mBackLatency = findPreference("pref_back_latency");
        mBackPBKLen = findPreference("pref_srt_back_pbkeylen");
        mBackSRTMaxBW = findPreference("pref_srt_back_maxbw");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Summaries come from this file, not from the preference objects. An absent key falls
            // back to "0" for the mode and to a string resource for every other field.
            SharedPreferences sp = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
            String app_mode = sp.getString("pref_app_mode", "0");
            String dmAddr = sp.getString("pref_dm_address", getResources().getString(R.string.connection_dm_address_default_value));
            String mixAddr = sp.getString("pref_serveraddr", getResources().getString(R.string.connection_server_address_default_value));
            String port = sp.getString("pref_srtport", getResources().getString(R.string.connection_srt_port_default_value));
            String backPort = sp.getString("pref_srt_back_port", getResources().getString(R.string.connection_srt_back_port_default_value));
            String user = sp.getString("pref_usrname", getResources().getString(R.string.connection_username_default_value));
            String passwd = sp.getString("pref_passwd", getResources().getString(R.string.connection_password_default_value));
            String latency = sp.getString("pref_latency", getResources().getString(R.string.connection_latency_default_value));
            String pbkeyLen = sp.getString("pref_srt_pbkeylen", getResources().getString(R.string.connection_srt_pbkeylen_default_value));
            String srtMaxBW = sp.getString("pref_srt_maxbw", getResources().getString(R.string.connection_srt_maxbw_default_value));
            String backLatency = sp.getString("pref_back_latency", getResources().getString(R.string.connection_srt_back_latency_default_value));
            String backPbkeyLen = sp.getString("pref_srt_back_pbkeylen", getResources().getString(R.string.connection_srt_back_pbkeylen_default_value));
            String backMaxBW = sp.getString("pref_srt_back_maxbw", getResources().getString(R.string.connection_srt_back_maxbw_default_value));

            // findIndexOfValue gives -1 when the stored value is not among the list's entry
            // values. For example, an unknown stored value falls to the else branch, and the
            // summary shows the label of entry 0.
            int app_mode_idx = mAppMode.findIndexOfValue(app_mode);
            if (app_mode_idx >= 0) {
                mAppMode.setSummary(mAppMode.getEntries()[app_mode_idx]);
            } else {
                mAppMode.setSummary(mAppMode.getEntries()[0]);
            }
            // Unlike the fields below, the DM address summary is set even when the stored string
            // is empty. The other fields keep their XML summary in that case.
            mDMAddr.setSummary(dmAddr);
            if (!TextUtils.isEmpty(mixAddr)) {
                mMixAddr.setSummary(mixAddr);
            }
            if (!TextUtils.isEmpty(port)) {
                mSRTPort.setSummary(port);
            }
            if (!TextUtils.isEmpty(backPort)) {
                mSRTBackPort.setSummary(backPort);
            }
            if (!TextUtils.isEmpty(user)) {
                mUsername.setSummary(user);
            }
            if (!TextUtils.isEmpty(passwd)) {
                mPassword.setSummary(passwd);
            }
            if (!TextUtils.isEmpty(latency)) {
                mLatency.setSummary(latency);
            }
            if (!TextUtils.isEmpty(pbkeyLen)) {
                mPBKLen.setSummary(pbkeyLen);
            }
            if (!TextUtils.isEmpty(srtMaxBW)) {
                mSRTMaxBW.setSummary(srtMaxBW);
            }
            if (!TextUtils.isEmpty(backLatency)) {
                mBackLatency.setSummary(backLatency);
            }
            if (!TextUtils.isEmpty(backPbkeyLen)) {
                mBackPBKLen.setSummary(backPbkeyLen);
            }
            if (!TextUtils.isEmpty(backMaxBW)) {
                mBackSRTMaxBW.setSummary(backMaxBW);
            }

            // addresses use the phone keypad, other fields plain numbers
            mDMAddr.setOnBindEditTextListener((editText) -> {
                // setSelection runs after the input type change and puts the cursor at the end of
                // the existing text, so editing starts by appending.
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                editText.setSelection(editText.getText().length());
            });

            mMixAddr.setOnBindEditTextListener((editText) -> {
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                editText.setSelection(editText.getText().length());
            });
            // disable manual input
            mMixAddr.setEnabled(false);

            mSRTPort.setOnBindEditTextListener((editText) -> {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setSelection(editText.getText().length());
            });
            // Disabled preferences cannot be clicked, so the two port values change on this screen
            // only through resetConnectSettings.
            mSRTPort.setEnabled(false);

            mSRTBackPort.setOnBindEditTextListener((editText) -> {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setSelection(editText.getText().length());
            });
            mSRTBackPort.setEnabled(false);

            mLatency.setOnBindEditTextListener((editText) -> {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setSelection(editText.getText().length());
            });

            mSRTMaxBW.setOnBindEditTextListener((editText) -> {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setSelection(editText.getText().length());
            });

            mBackLatency.setOnBindEditTextListener((editText) -> {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setSelection(editText.getText().length());
            });

            mBackSRTMaxBW.setOnBindEditTextListener((editText) -> {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setSelection(editText.getText().length());
            });
        }

        // These listeners are attached outside the activity check. With a null activity, summaries
        // and keyboard setup are skipped, but changes are still mirrored.
        mAppMode.setOnPreferenceChangeListener(mChangeListener);
        mDMAddr.setOnPreferenceChangeListener(mChangeListener);
        mMixAddr.setOnPreferenceChangeListener(mChangeListener);
        mSRTPort.setOnPreferenceChangeListener(mChangeListener);
        mSRTBackPort.setOnPreferenceChangeListener(mChangeListener);
        mUsername.setOnPreferenceChangeListener(mChangeListener);
        mPassword.setOnPreferenceChangeListener(mChangeListener);
        mLatency.setOnPreferenceChangeListener(mChangeListener);
        mPBKLen.setOnPreferenceChangeListener(mChangeListener);
        mSRTMaxBW.setOnPreferenceChangeListener(mChangeListener);
        mBackLatency.setOnPreferenceChangeListener(mChangeListener);
        mBackPBKLen.setOnPreferenceChangeListener(mChangeListener);
        mBackSRTMaxBW.setOnPreferenceChangeListener(mChangeListener);

        // The reset entry is found through a string-resource key and is optional. When it is
        // absent, no reset handler is installed.
        Preference connectReset = findPreference(getString(R.string.connect_reset_key));
        if (connectReset != null) {
            connectReset.setOnPreferenceClickListener(preference -> {
                Context context = getContext();
                if (context == null) {
                    // Returning false when the fragment has no context leaves the click unhandled,
                    // and no dialog appears.
                    return false;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage("确定要重置参数吗？")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The reset runs only on the positive button. The negative button
                                // has no listener and just closes the dialog.
                                resetConnectSettings();
                            }
                        }).setNegativeButton(android.R.string.no, null)
                        .setCancelable(true);
                builder.show();
                return true;
            });
        }
    }

    /**
     * Writes resource defaults for every connection key except username and password, which keep
     * their stored values. apply() writes to disk later but updates the in-memory values at once,
     * so the initView call below already reads the defaults.
     */
    final void resetConnectSettings() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            SharedPreferences sp = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // This must be read before apply(), because afterwards the stored mode is always "0"
            // and a change could no longer be detected.
            boolean bModeChanged = !sp.getString("pref_app_mode", "0").equals("0");
            editor.putString("pref_app_mode", "0");
            editor.putString("pref_dm_address", getResources().getString(R.string.connection_dm_address_default_value));
            editor.putString("pref_serveraddr", getResources().getString(R.string.connection_server_address_default_value));
            editor.putString("pref_srtport", getResources().getString(R.string.connection_srt_port_default_value));
            editor.putString("pref_srt_back_port", getResources().getString(R.string.connection_srt_back_port_default_value));
            editor.putString("pref_latency", getResources().getString(R.string.connection_latency_default_value));
            editor.putString("pref_srt_pbkeylen", getResources().getString(R.string.connection_srt_pbkeylen_default_value));
            editor.putString("pref_srt_maxbw", getResources().getString(R.string.connection_srt_maxbw_default_value));
            editor.putString("pref_back_latency", getResources().getString(R.string.connection_srt_back_latency_default_value));
            editor.putString("pref_srt_back_pbkeylen", getResources().getString(R.string.connection_srt_back_pbkeylen_default_value));
            editor.putString("pref_srt_back_maxbw", getResources().getString(R.string.connection_srt_back_maxbw_default_value));
            editor.apply();

            ToastUtils.showToast(getContext(), "重置成功");

            // Re-inflating with a null root key rebuilds the whole screen, so the edit fields
            // reload the values just written. initView then rebinds the fields to the new objects.
            setPreferencesFromResource(R.xml.con_preferences, null);
            initView();
            if (bModeChanged) {
                // Calling the listener directly with "0" sets the mode summary to the matching
                // entry and opens the same restart dialog a user change would.
                mChangeListener.onPreferenceChange(mAppMode, "0"); // restart prompt
            }
        }
    }

    /**
     * Casts every new value to String, which holds because only list and edit-text preferences are
     * registered here. The trim affects only the summary: the persisted value is what the user
     * entered, so " 8080 " is saved with its spaces but shown as "8080". Returning true always
     * lets the framework save the value.
     */
    private Preference.OnPreferenceChangeListener mChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            int nValue;

            String trimVal = ((String) newValue).trim();

            boolean bRestart = false;
            String key = preference.getKey();
            switch (key) {
                case "pref_app_mode":
                    // A mode value not in the list leaves the old summary in place, but the
                    // restart prompt still follows.
                    nValue = mAppMode.findIndexOfValue(trimVal);
                    if (nValue >= 0) {
                        CharSequence title = mAppMode.getEntries()[nValue];
                        mAppMode.setSummary(title);
                    }
                    bRestart = true;
                    break;
                case "pref_dm_address":
                    mDMAddr.setSummary(trimVal);
                    break;
                case "pref_serveraddr":
                    mMixAddr.setSummary(trimVal);
                    break;
                case "pref_srtport":
                    mSRTPort.setSummary(trimVal);
                    break;
                case "pref_srt_back_port":
                    mSRTBackPort.setSummary(trimVal);
                    break;
                case "pref_usrname":
                    mUsername.setSummary(trimVal);
                    break;
                case "pref_passwd":
                    mPassword.setSummary(trimVal);
                    break;
                case "pref_latency":
                    mLatency.setSummary(trimVal);
                    break;
                case "pref_srt_pbkeylen":
                    mPBKLen.setSummary(trimVal);
                    break;
                case "pref_srt_maxbw":
                    mSRTMaxBW.setSummary(trimVal);
                    break;
                case "pref_back_latency":
                    mBackLatency.setSummary(trimVal);
                    break;
                case "pref_srt_back_pbkeylen":
                    mBackPBKLen.setSummary(trimVal);
                    break;
                case "pref_srt_back_maxbw":
                    mBackSRTMaxBW.setSummary(trimVal);
                    break;

            }

            // The OK button has no listener of its own. The relaunch runs in the dismiss listener,
            // so OK, the back button and a tap outside all restart the app.
            if (bRestart) {
                //Restart apps for change configuration
                AlertDialog.Builder builder = new AlertDialog.Builder(getCtx())
                        .setTitle(R.string.devopts_restart_title)
                        .setMessage(R.string.service_restart_info)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(true)
                        .setOnDismissListener(dialog -> {
                            // The launch intent for the app's own package carries
                            // FLAG_ACTIVITY_NEW_TASK. With CLEAR_TASK added, the existing task is
                            // cleared and the launch activity starts fresh, picking up the new
                            // mode.
                            Intent launchIntent = getCtx().getPackageManager().getLaunchIntentForPackage(getCtx().getPackageName());
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(launchIntent);
                        });
                // Going through showDialog skips the dialog when the activity is gone or
                // finishing, and closes any dialog that is still open first.
                showDialog(builder);
            }

            return true;
        }
    };

    /**
     * On API 23 and above this returns the fragment's context, otherwise the hosting activity.
     * Both can be null while the fragment is detached.
     */
    protected Context getCtx() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return getContext();
        else
            return getActivity();
    }

    /**
     * At most one dialog tracked by mAlert is open at a time: the previous one is dismissed before
     * the new one is shown and stored.
     */
    protected void showDialog(AlertDialog.Builder builder) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }

        dismissDialog();
        mAlert = builder.show();
    }

    /**
     * Does nothing when no dialog has been shown yet or when the stored one is already closed.
     */
    private void dismissDialog() {
        if (mAlert != null) {
            if (mAlert.isShowing()) {
                mAlert.dismiss();
            }
        }
    }
}
