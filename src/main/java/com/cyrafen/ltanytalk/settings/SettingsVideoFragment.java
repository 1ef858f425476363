/*
 * Backs the video settings screen. It binds the preference screen to the shared preferences file
 * "data", builds the camera list from detected cameras, and fills each summary from the stored
 * values. One change listener checks edits and turns them into summaries, rejecting values the
 * current camera or the bitrate rules do not allow. Camera detection must run before the summaries
 * are filled, because the cached cameraInfo, which later size and frame-rate checks read, is
 * looked up by the selected camera id. A reset rewrites the stored values, then inflates the
 * screen again and repeats the whole setup.
 */
package com.cyrafen.ltanytalk.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.cyrafen.ltanytalk.R;
import com.cyrafen.ltanytalk.utils.ToastUtils;
import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.CameraInfo;
import com.dorsara.streamer.CameraManager;
import com.dorsara.streamer.SettingsUtils;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Each preference field is looked up by key in initView and assigned again after a reset, because
 * inflating the screen again creates new preference objects.
 */
public class SettingsVideoFragment extends PreferenceFragmentCompat {

    /**
     * Entries and values are replaced by initCamList with the detected cameras. The selected value
     * is the camera id that findCameraInfo matches against mCameraList.
     */
    private ListPreference mCamera;

    /**
     * When initVideoSize fills this list, its values are index strings into the camera's
     * recordSizes and its entries are the size text. The change handler reads the width from the
     * entry text before "x".
     */
    private ListPreference mSize;

    /**
     * Entry values here are parsed as integers by the change handler and compared with the
     * camera's frame-rate ranges.
     */
    private ListPreference mFps;

    /**
     * Turning this on or off triggers the restart dialog. While the stored value is true,
     * initCamList skips camera detection altogether.
     */
    private CheckBoxPreference mUsbCamera;

    /**
     * Enabled only while the stored USB camera flag is true. That state is applied in
     * updateDefaultSummary, not when the checkbox changes.
     */
    private ListPreference mUsbCameraPreType;

    private ListPreference mFocusMode;

    private ListPreference mWhiteBalance;

    private ListPreference mAntiFlicker;

    /**
     * Entries are rebuilt from the camera's exposure range by initExposure, each value being one
     * exposure index.
     */
    private ListPreference mEv;

    private ListPreference mGrid;

    private ListPreference mEis;

    private ListPreference mOis;

    private ListPreference mRotationAngle;

    private CheckBoxPreference mVerticalStream;

    private CheckBoxPreference mLiveRotation;

    private ListPreference mEncoderFormat;

    /**
     * Stored as a digit string in kbps. The summary shows it with bitrateUnit appended.
     */
    private EditTextPreference mBitrate;

    /**
     * Checked against the stored live bitrate so that it never exceeds it.
     */
    private EditTextPreference mMonitorBitrate;

    private EditTextPreference mKeyFrameFrequency;

    /**
     * Falls back to "medium" when nothing is stored, in both updateDefaultSummary and the reset.
     */
    private ListPreference mMonitorWndSize;

    private CheckBoxPreference mAdaptiveFps;

    private ListPreference mAdaptiveBitrate;

    /**
     * Added to the end of the bitrate summaries only. The stored value stays bare digits.
     */
    private String bitrateUnit = " Kbps";

    /**
     * Added to the end of the key-frame summary only.
     */
    private String keyFrameFrequencyUnit = " 秒";

    /**
     * Stays null until initCamList detects cameras, and remains null when the USB camera is on.
     * After detection it is cut down to the first two entries.
     */
    private List<CameraInfo> mCameraList;

    /**
     * Info for the selected camera, cached by updateDefaultSummary. It is null when there is no
     * list or no id matches, and then every size and frame-rate change is rejected.
     */
    private CameraInfo cameraInfo;

    /**
     * Holds the most recent dialog shown through showDialog, so that a new one replaces it instead
     * of stacking.
     */
    protected AlertDialog mAlert;

    /**
     * Shared by every preference on the screen. Returning false rejects the value, so the
     * framework neither stores it nor changes the widget. Cases that break out of the switch fall
     * through to the restart check and are accepted.
     */
    private Preference.OnPreferenceChangeListener mChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            // Only the two USB camera cases set this flag.
            boolean restart = false;
            switch (key) {
                case "pref_camera": {
                    // Trimmed before the lookup so that padded values still match an entry value.
                    // A value with no match keeps the old summary but is still accepted.
                    String value = ((String) newValue).trim();
                    int index = mCamera.findIndexOfValue(value);
                    if (index >= 0) {
                        mCamera.setSummary(mCamera.getEntries()[index]);
                    }
                    break;
                }
                case "pref_videosize": {
                    String value = ((String) newValue).trim();
                    int index = mSize.findIndexOfValue(value);
                    // Values that match no entry are rejected before the entry text is read.
                    if (index < 0||index>=mSize.getEntries().length) {
                        ToastUtils.showLongToast(getContext(), "设备不支持该分辨率");
                        return false;
                    }
                    // Takes the width from the entry label, e.g. "1920x1080" gives 1920.
                    int inputValue = Integer.parseInt(((String) mSize.getEntries()[index]).split("x")[0]);
                    // Without camera info no size can be checked, so the change is refused with no
                    // toast.
                    if (cameraInfo==null)
                        return false;
                    // Accepts if any record size is at least as wide as the request. For a request
                    // of 1280 with sizes {1920x1080, 640x480}, 1920 ≥ 1280 accepts at once. If the
                    // widest size were 640, the loop ends and the toast below is shown.
                    for ( int i = 0;i<cameraInfo.recordSizes.length;i++) {
                        if (Integer.parseInt(cameraInfo.recordSizes[i].toString().split("x")[0])>=inputValue) {
                            mSize.setSummary(mSize.getEntries()[index]);
                            return true;
                        }
                    }
                    ToastUtils.showLongToast(getContext(), "设备不支持该分辨率");
                    return false;
                }
                case "pref_fps": {
                    String value = ((String) newValue).trim();
                    int index = mFps.findIndexOfValue(value);
                    if (index >= 0&&index<mFps.getEntries().length) {
                        if (cameraInfo==null)
                            return false;
                        // The entry value itself is read as a frame rate. For value "30", a range
                        // 15..30 contains it and the change is accepted. If no range contains it,
                        // the loop ends in rejection.
                        for (Streamer.FpsRange fpsRange : cameraInfo.fpsRanges) {
                            if (fpsRange.fpsMin <= Integer.parseInt(value) && fpsRange.fpsMax >= Integer.parseInt(value)) {
                                mFps.setSummary(mFps.getEntries()[index]);
                                return true;
                            }
                        }
                        ToastUtils.showLongToast(getContext(), "设备不支持该帧率");
                        return false;
                    }
                    ToastUtils.showLongToast(getContext(), "设备不支持该帧率");
                    return false;
                }
                case "pref_usb_camera": {
                    // The framework stores the new state itself when the listener returns true.
                    // setDefaultValue only changes the fallback kept on the preference object.
                    boolean value = (Boolean) newValue;
                    mUsbCamera.setDefaultValue(value);
                    restart = true;
                    break;
                }
                case "pref_usb_videotype": {
                    // The default is updated before the value is matched, so it changes even when
                    // no entry fits.
                    mUsbCameraPreType.setDefaultValue(newValue);
                    String value = ((String) newValue).trim();
                    int index = mUsbCameraPreType.findIndexOfValue(value);
                    if (index >= 0) {
                        mUsbCameraPreType.setSummary(mUsbCameraPreType.getEntries()[index]);
                        // The restart dialog is shown only when the chosen type matches a known
                        // entry.
                        restart = true;
                    }
                    break;
                }
                case "pref_focusmode": {
                    String value = ((String) newValue).trim();
                    int index = mFocusMode.findIndexOfValue(value);
                    if (index >= 0) {
                        mFocusMode.setSummary(mFocusMode.getEntries()[index]);
                    }
                    break;
                }
                case "pref_whitebalance": {
                    String value = ((String) newValue).trim();
                    int index = mWhiteBalance.findIndexOfValue(value);
                    if (index >= 0) {
                        mWhiteBalance.setSummary(mWhiteBalance.getEntries()[index]);
                    }
                    break;
                }
                case "pref_antiflicker": {
                    String value = ((String) newValue).trim();
                    int index = mAntiFlicker.findIndexOfValue(value);
                    if (index >= 0) {
                        mAntiFlicker.setSummary(mAntiFlicker.getEntries()[index]);
                    }
                    break;
                }
                case "pref_EV": {
                    String value = ((String) newValue).trim();
                    int index = mEv.findIndexOfValue(value);
                    if (index >= 0) {
                        mEv.setSummary(mEv.getEntries()[index]);
                    }
                    break;
                }
                case "pref_grid": {
                    String value = ((String) newValue).trim();
                    int index = mGrid.findIndexOfValue(value);
                    if (index >= 0) {
                        mGrid.setSummary(mGrid.getEntries()[index]);
                    }
                    break;
                }
                case "pref_EIS": {
                    String value = ((String) newValue).trim();
                    int index = mEis.findIndexOfValue(value);
                    if (index >= 0) {
                        mEis.setSummary(mEis.getEntries()[index]);
                    }
                    break;
                }
                case "pref_OIS": {
                    String value = ((String) newValue).trim();
                    int index = mOis.findIndexOfValue(value);
                    if (index >= 0) {
                        mOis.setSummary(mOis.getEntries()[index]);
                    }
                    break;
                }
                case "pref_rotation_angle": {
                    String value = ((String) newValue).trim();
                    int index = mRotationAngle.findIndexOfValue(value);
                    if (index >= 0) {
                        mRotationAngle.setSummary(mRotationAngle.getEntries()[index]);
                    }
                    break;
                }
                case "pref_vertical_stream": {
                    boolean value = (Boolean) newValue;
                    mVerticalStream.setDefaultValue(value);
                    break;
                }
                case "pref_live_rotation": {
                    boolean value = (Boolean) newValue;
                    mLiveRotation.setDefaultValue(value);
                    break;
                }
                case "pref_video_bitrate": {
                    String value = ((String) newValue).trim();
                    // Values such as "0", "-5", "12a" or "1000000" fail isBitrate and are refused
                    // before any summary changes.
                    if (!isBitrate(value)) {
                        ToastUtils.showLongToast(getContext(), "码率须为正整数");
                        return false;
                    }
                    mBitrate.setSummary(value + bitrateUnit);
                    break;
                }
                case "pref_video_monitor_bitrate": {
                    String value = ((String) newValue).trim();
                    if (!isBitrate(value)) {
                        ToastUtils.showLongToast(getContext(), "码率须为正整数");
                        return false;
                    }
                    FragmentActivity context = getActivity();
                    // The live-bitrate comparison needs the activity. When it is detached, the
                    // value is accepted on the isBitrate check alone.
                    if(context!= null){
                        // Reads the stored live bitrate from the same "data" file that the
                        // preference manager writes to. The monitor bitrate may not exceed it, and
                        // 2000 is assumed when nothing is stored.
                        SharedPreferences preferences = context.getSharedPreferences("data", Activity.MODE_PRIVATE);
                        String bitrate = preferences.getString("pref_video_bitrate", "2000");
                        // Both values parse as plain ints: the new value passed isBitrate above.
                        // With a live bitrate of 2000, "2500" is refused and "1500" is accepted.
                        int sValue = Integer.parseInt(value);
                        int bValue = Integer.parseInt(bitrate);
                        if(sValue>bValue){
                            ToastUtils.showLongToast(getContext(), "监看码率不能大于直播码率");
                            return false;
                        }
                    }
                    mMonitorBitrate.setSummary(value + bitrateUnit);
                    break;
                }
                case "pref_video_keyfrequency": {
                    // The key-frame value is accepted as typed. Only the summary changes, with the
                    // unit appended.
                    String value = ((String) newValue).trim();

                    mKeyFrameFrequency.setSummary(value + keyFrameFrequencyUnit);
                    break;
                }
                case "pref_video_coderformat": {
                    String value = ((String) newValue).trim();
                    int index = mEncoderFormat.findIndexOfValue(value);
                    if (index >= 0) {
                        mEncoderFormat.setSummary(mEncoderFormat.getEntries()[index]);
                    }
                    break;
                }
                case "pref_adaptive_bitrate": {
                    String value = ((String) newValue).trim();
                    int index = mAdaptiveBitrate.findIndexOfValue(value);
                    if (index >= 0) {
                        mAdaptiveBitrate.setSummary(mAdaptiveBitrate.getEntries()[index]);
                    }
                    break;
                }
                case "pref_adaptive_fps": {
                    boolean value = (Boolean) newValue;
                    mAdaptiveFps.setDefaultValue(value);
                    break;
                }
                case "pref_video_monitor_wnd": {
                    String value = (String) newValue;
                    int index = mMonitorWndSize.findIndexOfValue(value);
                    mMonitorWndSize.setSummary(mMonitorWndSize.getEntries()[index]);
                    break;
                }
            }

            // Shown for the USB camera cases only. Dismissing the dialog in any way, whether by
            // OK, back or touching outside, runs the relaunch below.
            if (restart) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getCtx())
                        .setTitle(R.string.devopts_restart_title)
                        .setMessage(R.string.service_restart_info)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(true)
                        .setOnDismissListener(dialogInterface -> {
                            // Relaunches the app through its own launch intent, with flags that
                            // clear the activities already on the task.
                            Intent mStartActivity = getCtx().getPackageManager().
                                    getLaunchIntentForPackage(getCtx().getPackageName());
                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(mStartActivity);
                        });
                // showDialog closes any dialog it showed before and shows nothing if the activity
                // is gone or finishing.
                showDialog(builder);
            }
            // Keys with no case, and cases that only update a summary, accept the new value.
            return true;
        }
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceManager pm = getPreferenceManager();
        // The file name must be set before the XML is inflated so that these preferences read and
        // write "data", the same file the other methods open directly through
        // getSharedPreferences.
        pm.setSharedPreferencesName("data");
        setPreferencesFromResource(R.xml.video_preferences, rootKey);
        initView();
    }

    /**
     * Resolves every preference, builds the camera list, fills summaries, and only then attaches
     * the change listener, so setup work does not pass through its checks. It expects the screen
     * to be inflated already. It runs from onCreatePreferences and again after a reset.
     */
    private void initView() {
        mCamera = findPreference("pref_camera");
        mUsbCamera = findPreference("pref_usb_camera");
        mUsbCameraPreType = findPreference("pref_usb_videotype");
        mSize = findPreference("pref_videosize");
        mFps = findPreference("pref_fps");
        mFocusMode = findPreference("pref_focusmode");
        mWhiteBalance = findPreference("pref_whitebalance");
        mAntiFlicker = findPreference("pref_antiflicker");
        mEv = findPreference("pref_EV");
        mGrid = findPreference("pref_grid");
        mEis = findPreference("pref_EIS");
        mOis = findPreference("pref_OIS");
        mRotationAngle = findPreference("pref_rotation_angle");
        mEncoderFormat = findPreference("pref_video_coderformat");
        mAdaptiveBitrate = findPreference("pref_adaptive_bitrate");
        mBitrate = findPreference("pref_video_bitrate");
        mMonitorBitrate = findPreference("pref_video_monitor_bitrate");
        mKeyFrameFrequency = findPreference("pref_video_keyfrequency");
        mVerticalStream = findPreference("pref_vertical_stream");
        mLiveRotation = findPreference("pref_live_rotation");
        mAdaptiveFps = findPreference("pref_adaptive_fps");
        mMonitorWndSize = findPreference("pref_video_monitor_wnd");

        // Must run before updateDefaultSummary. That method matches the stored camera value
        // against the entries built here, and findCameraInfo needs mCameraList.
        initCamList();

        updateDefaultSummary();

        mCamera.setOnPreferenceChangeListener(mChangeListener);
        mUsbCamera.setOnPreferenceChangeListener(mChangeListener);
        mUsbCameraPreType.setOnPreferenceChangeListener(mChangeListener);
        mSize.setOnPreferenceChangeListener(mChangeListener);
        mFps.setOnPreferenceChangeListener(mChangeListener);
        mFocusMode.setOnPreferenceChangeListener(mChangeListener);
        mWhiteBalance.setOnPreferenceChangeListener(mChangeListener);
        mAntiFlicker.setOnPreferenceChangeListener(mChangeListener);
        mEv.setOnPreferenceChangeListener(mChangeListener);
        mGrid.setOnPreferenceChangeListener(mChangeListener);
        mEis.setOnPreferenceChangeListener(mChangeListener);
        mOis.setOnPreferenceChangeListener(mChangeListener);
        mRotationAngle.setOnPreferenceChangeListener(mChangeListener);
        mVerticalStream.setOnPreferenceChangeListener(mChangeListener);
        mLiveRotation.setOnPreferenceChangeListener(mChangeListener);
        mBitrate.setOnPreferenceChangeListener(mChangeListener);
        mMonitorBitrate.setOnPreferenceChangeListener(mChangeListener);
        mKeyFrameFrequency.setOnPreferenceChangeListener(mChangeListener);
        mEncoderFormat.setOnPreferenceChangeListener(mChangeListener);
        mAdaptiveBitrate.setOnPreferenceChangeListener(mChangeListener);
        mAdaptiveFps.setOnPreferenceChangeListener(mChangeListener);
        mMonitorWndSize.setOnPreferenceChangeListener(mChangeListener);

        // The vertical-stream and live-rotation options are locked below API 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mVerticalStream.setEnabled(false);
            mLiveRotation.setEnabled(false);
        }
        // HEVC can be chosen only on API 21 or later and only when SettingsUtils finds an HEVC
        // encoder. Otherwise the encoder format stays at its stored value.
        boolean hevcAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SettingsUtils.selectCodec(MediaFormat.MIMETYPE_VIDEO_HEVC) != null;
        mEncoderFormat.setEnabled(hevcAvailable);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mOis.setEnabled(false);
        }

        // The reset entry is optional in the XML, so a missing key simply leaves no click handler.
        Preference resetPreference = findPreference(getString(R.string.video_reset_key));
        if(resetPreference != null){
            resetPreference.setOnPreferenceClickListener(preference -> {
                Context context = getContext();
                if(context == null){
                    return false;
                }
                // Only the OK button resets. Cancelling leaves every stored value as it is.
                AlertDialog.Builder message = new AlertDialog.Builder(context)
                        .setMessage("确定要重置参数吗？")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                resetVideoSettings();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setCancelable(true);
                message.show();
                return true;
            });
        }
    }

    /**
     * Writes the stored values straight to the "data" file, mostly from resource defaults, then
     * rebuilds the screen so that its widgets show them. pref_usb_videotype is not written here,
     * so it keeps its stored value. Nothing happens if the fragment has no activity.
     */
    final void resetVideoSettings(){
        FragmentActivity context = getActivity();
        if(context!=null) {
            SharedPreferences.Editor pref = context.getSharedPreferences("data", Activity.MODE_PRIVATE).edit();
            pref.putString("pref_camera", getString(R.string.video_camera_default_value));
            pref.putString("pref_videosize", getString(R.string.video_size_default_value));
            pref.putString("pref_fps", getString(R.string.video_fps_default_value));
            pref.putBoolean("pref_usb_camera", getResources().getBoolean(R.bool.video_usb_camera_default_value));
            pref.putString("pref_focusmode", getString(R.string.video_focus_mode_default_value));
            pref.putString("pref_whitebalance", getString(R.string.video_white_balance_default_value));
            pref.putString("pref_antiflicker", getString(R.string.video_anti_flicker_default_value));
            pref.putString("pref_EV", getString(R.string.video_ev_default_value));
            pref.putString("pref_grid", getString(R.string.video_grid_default_value));
            pref.putString("pref_EIS", getString(R.string.video_eis_default_value));
            pref.putString("pref_OIS", getString(R.string.video_ois_default_value));
            pref.putString("pref_rotation_angle", getString(R.string.video_rotation_angle_default_value));
            pref.putString("pref_video_bitrate", getString(R.string.video_bitrate_default_value));
            pref.putString("pref_video_monitor_bitrate", getString(R.string.video_monitor_bitrate_default_value));
            pref.putString("pref_video_keyfrequency", getString(R.string.video_keyframe_frequency_default_value));
            pref.putString("pref_video_coderformat", getString(R.string.video_encoder_format_default_value));
            pref.putString("pref_adaptive_bitrate", getString(R.string.video_adaptive_bitrate_default_value));
            pref.putBoolean("pref_vertical_stream", getResources().getBoolean(R.bool.video_vertical_stream_default_value));
            pref.putBoolean("pref_live_rotation", getResources().getBoolean(R.bool.video_live_rotation_default_value));
            pref.putBoolean("pref_adaptive_fps", getResources().getBoolean(R.bool.video_adaptive_fps_default_value));
            // Same literal fallback as updateDefaultSummary uses for the monitor window.
            pref.putString("pref_video_monitor_wnd", "medium");
            // apply() writes asynchronously, but the in-memory preferences already hold the new
            // values, so the rebuild below reads them.
            pref.apply();

            ToastUtils.showToast(getContext(),"重置成功");
            // A null root inflates the whole screen again with fresh preference objects. initView
            // must follow so that the fields and listeners point at the new ones.
            setPreferencesFromResource(R.xml.video_preferences, null);
            initView();
        }
    }

    /**
     * Reads each stored value, with the same resource defaults as the reset, and shows the
     * matching entry label as the summary. A value with no matching entry leaves that summary
     * unchanged. It also caches cameraInfo and rebuilds the exposure list, so it depends on
     * initCamList having run.
     */
    private void updateDefaultSummary() {
        Activity context = getActivity();
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("data", Activity.MODE_PRIVATE);

            String camera = preferences.getString("pref_camera", getString(R.string.video_camera_default_value));
            int index = mCamera.findIndexOfValue(camera);
            if (index >= 0) {
                mCamera.setSummary(mCamera.getEntries()[index]);
            }

            // Must follow the camera lookup above. findCameraInfo matches mCamera's current value,
            // which initCamList may have moved to the first camera.
            cameraInfo = findCameraInfo();
            // Rebuilds the EV entries before the stored EV value is looked up below. With no
            // camera info the option is disabled.
            initExposure(cameraInfo);

            String videoSize = preferences.getString("pref_videosize", getString(R.string.video_size_default_value));
            index = mSize.findIndexOfValue(videoSize);
            if (index >= 0) {
                mSize.setSummary(mSize.getEntries()[index]);
            }

            String fps = preferences.getString("pref_fps", getString(R.string.video_fps_default_value));
            index = mFps.findIndexOfValue(fps);
            if (index >= 0) {
                mFps.setSummary(mFps.getEntries()[index]);
            }

            String focusMode = preferences.getString("pref_focusmode", getString(R.string.video_focus_mode_default_value));
            index = mFocusMode.findIndexOfValue(focusMode);
            if (index >= 0) {
                mFocusMode.setSummary(mFocusMode.getEntries()[index]);
            }

            String whiteBalance = preferences.getString("pref_whitebalance", getString(R.string.video_white_balance_default_value));
            index = mWhiteBalance.findIndexOfValue(whiteBalance);
            if (index >= 0) {
                mWhiteBalance.setSummary(mWhiteBalance.getEntries()[index]);
            }

            String antiFlicker = preferences.getString("pref_antiflicker", getString(R.string.video_anti_flicker_default_value));
            index = mAntiFlicker.findIndexOfValue(antiFlicker);
            if (index >= 0) {
                mAntiFlicker.setSummary(mAntiFlicker.getEntries()[index]);
            }

            String ev = preferences.getString("pref_EV", getString(R.string.video_ev_default_value));
            index = mEv.findIndexOfValue(ev);
            if (index >= 0) {
                mEv.setSummary(mEv.getEntries()[index]);
            }

            String grid = preferences.getString("pref_grid", getString(R.string.video_grid_default_value));
            index = mGrid.findIndexOfValue(grid);
            if (index >= 0) {
                mGrid.setSummary(mGrid.getEntries()[index]);
            }

            String eis = preferences.getString("pref_EIS", getString(R.string.video_eis_default_value));
            index = mEis.findIndexOfValue(eis);
            if (index >= 0) {
                mEis.setSummary(mEis.getEntries()[index]);
            }

            String ois = preferences.getString("pref_OIS", getString(R.string.video_ois_default_value));
            index = mOis.findIndexOfValue(ois);
            if (index >= 0) {
                mOis.setSummary(mOis.getEntries()[index]);
            }

            String rotationAngle = preferences.getString("pref_rotation_angle", getString(R.string.video_rotation_angle_default_value));
            index = mRotationAngle.findIndexOfValue(rotationAngle);
            if (index >= 0) {
                mRotationAngle.setSummary(mRotationAngle.getEntries()[index]);
            }

            // Only the default is set here. A checkbox shows the stored state itself, so these
            // calls matter only when nothing is stored.
            boolean vertical = preferences.getBoolean("pref_vertical_stream", getResources().getBoolean(R.bool.video_vertical_stream_default_value));
            mVerticalStream.setDefaultValue(vertical);

            boolean liveRotation = preferences.getBoolean("pref_live_rotation", getResources().getBoolean(R.bool.video_live_rotation_default_value));
            mLiveRotation.setDefaultValue(liveRotation);
            String bitrate = preferences.getString("pref_video_bitrate", getString(R.string.video_bitrate_default_value));
            mBitrate.setSummary(bitrate + bitrateUnit);

            String monitorBitrate = preferences.getString("pref_video_monitor_bitrate", getString(R.string.video_monitor_bitrate_default_value));
            mMonitorBitrate.setSummary(monitorBitrate + bitrateUnit);

            String keyFrameFrequency = preferences.getString("pref_video_keyfrequency", getString(R.string.video_keyframe_frequency_default_value));
            mKeyFrameFrequency.setSummary(keyFrameFrequency + keyFrameFrequencyUnit);

            String encoderFormat = preferences.getString("pref_video_coderformat", getString(R.string.video_encoder_format_default_value));
            index = mEncoderFormat.findIndexOfValue(encoderFormat);
            if (index >= 0) {
                mEncoderFormat.setSummary(mEncoderFormat.getEntries()[index]);
            }

            String adaptiveBitrate = preferences.getString("pref_adaptive_bitrate", getString(R.string.video_adaptive_bitrate_default_value));
            index = mAdaptiveBitrate.findIndexOfValue(adaptiveBitrate);
            if (index >= 0) {
                mAdaptiveBitrate.setSummary(mAdaptiveBitrate.getEntries()[index]);
            }

            boolean isfollow = preferences.getBoolean("pref_adaptive_fps", getResources().getBoolean(R.bool.video_adaptive_fps_default_value));
            mAdaptiveFps.setDefaultValue(isfollow);

            //USB摄像头
            boolean usbCamera = preferences.getBoolean("pref_usb_camera", getResources().getBoolean(R.bool.video_usb_camera_default_value));
            mUsbCamera.setDefaultValue(usbCamera);

            // Falls back to "1" when nothing is stored. A stored value matching no entry shows the
            // first entry's label instead.
            String usbCameraPreType = preferences.getString("pref_usb_videotype", "1");
            index = mUsbCameraPreType.findIndexOfValue(usbCameraPreType);
            if (index >= 0) {
                mUsbCameraPreType.setSummary(mUsbCameraPreType.getEntries()[index]);
            } else {
                mUsbCameraPreType.setSummary(mUsbCameraPreType.getEntries()[0]);
            }
            mUsbCameraPreType.setEnabled(usbCamera);

            // These run each time the edit dialog binds, so every open gets a numeric keyboard
            // with the cursor at the end. Text entered there is still checked by the change
            // listener.
            mBitrate.setOnBindEditTextListener( text -> {
                text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED); // 设置只能输入数字
                text.setSelection(text.getText().length()); // 设置光标到最后
            });

            mMonitorBitrate.setOnBindEditTextListener( text -> {
                text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED); // 设置只能输入数字
                text.setSelection(text.getText().length()); // 设置光标到最后
            });

            mKeyFrameFrequency.setOnBindEditTextListener( text -> {
                text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED); // 设置只能输入数字
                text.setSelection(text.getText().length()); // 设置光标到最后
            });

            String monitorWnd = preferences.getString("pref_video_monitor_wnd", "medium");
            index = mMonitorWndSize.findIndexOfValue(monitorWnd);
            if (index >= 0) {
                mMonitorWndSize.setSummary(mMonitorWndSize.getEntries()[index]);
            } else {
                // An unmatched stored window size shows the second entry's label.
                mMonitorWndSize.setSummary(mMonitorWndSize.getEntries()[1]);
            }
        }
    }

    /**
     * Shows only while the activity is alive and not finishing, so a dialog is never attached to a
     * window that is going away.
     */
    protected void showDialog(AlertDialog.Builder builder) {
        Activity activity = getActivity();
        if(activity != null && !activity.isFinishing()){
            dismissDialog();
            mAlert = builder.show();
        }
    }

    private void dismissDialog() {
        if (mAlert != null && mAlert.isShowing()) {
            mAlert.dismiss();
        }
    }

    /**
     * Linear search for the entry in mCameraList whose cameraId equals mCamera's value. It returns
     * null when mCamera is missing, when no list was built (no detection, or USB camera on), or
     * when no id matches.
     */
    private CameraInfo findCameraInfo() {
        CameraInfo cameraInfo = null;
        if (mCamera != null) {
            String cameraId = mCamera.getValue();
            if (mCameraList == null) {
                return null;
            }

            for (CameraInfo info : mCameraList) {
                if (info.cameraId.equals(cameraId)) {
                    cameraInfo = info;
                    break;
                }
            }
        }
        return cameraInfo;
    }

    /**
     * Replaces mCamera's entries with the detected cameras. It does nothing without mCamera or a
     * context, or when the stored USB camera flag is true, and in that case mCameraList stays
     * null.
     */
    private void initCamList() {
        if (mCamera == null) {
            return;
        }

        final Context context = getCtx();
        if (context == null) {
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences("data", Activity.MODE_PRIVATE);

        boolean usbCamera = sharedPref.getBoolean("pref_usb_camera", getResources().getBoolean(R.bool.video_usb_camera_default_value));
        if (usbCamera)
            return;

        // Below API 21 Camera2 is never requested, so the developer settings are not read.
        boolean allowCamera2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (allowCamera2) {
            // with developer options enabled the user's Camera2 setting is used, otherwise it is detected
            boolean ignoreUserSetting = sharedPref.getBoolean(getString(R.string.pref_devopts_key),
                    Boolean.parseBoolean(getString(R.string.pref_devopts_default)));
            if (ignoreUserSetting) {
                allowCamera2 = sharedPref.getBoolean(getString(R.string.pref_camera2_key),
                        Boolean.parseBoolean(getString(R.string.pref_camera2_default)));
            } else {
                allowCamera2 = SettingsUtils.allowCamera2Support(context);
            }
        }
        // Detection runs with the Camera2 choice worked out above.
        mCameraList = CameraManager.getCameraList(context, allowCamera2);

        // A single camera is treated like none: the option is disabled and shows the no-camera
        // text, and mCameraList keeps what detection returned.
        if (mCameraList == null || mCameraList.isEmpty() || mCameraList.size() < 2) {
            mCamera.setEnabled(false);
            mCamera.setSummary(getString(R.string.no_camera_found));
        } else {
            mCameraList = mCameraList.subList(0, 2); // only the first two cameras are offered
            mCamera.setEnabled(true);

            String[] entries = new String[mCameraList.size()];
            String[] values = new String[mCameraList.size()];

            // A stored id that is still among the offered cameras is kept. Otherwise the first
            // camera becomes the value, so the summary and findCameraInfo always have a match.
            String cameraId = mCamera.getValue();
            boolean inList = false;
            for (int i = 0; i < mCameraList.size(); i++) {
                CameraInfo cameraInfo = mCameraList.get(i);
                // The label comes from the back or front format string, with the camera id put
                // into it.
                entries[i] = String.format(getString(cameraInfo.lensFacingBack ? R.string.camera_back : R.string.camera_front), cameraInfo.cameraId);
                values[i] = cameraInfo.cameraId;
                if (values[i].equals(cameraId)) {
                    inList = true;
                }
            }

            mCamera.setEntries(entries);
            mCamera.setEntryValues(values);
            if (!inList) {
                mCamera.setValue(values[0]);
            }
            mCamera.setSummary(mCamera.getEntry());
        }
    }

    /**
     * Fills mSize from the camera's record sizes, using each size's toString as the label and its
     * position as the value. For sizes [1920x1080, 1280x720] the values are "0" and "1". A stored
     * value outside that range is replaced by "0". Without camera info the list is disabled and
     * shows its current entry.
     */
    private void initVideoSize(CameraInfo cameraInfo) {
        if (mSize == null) {
            return;
        }

        if (cameraInfo == null) {
            mSize.setEnabled(false);
            mSize.setSummary(mSize.getEntry());
        } else {
            mSize.setEnabled(true);

            String[] entries = new String[cameraInfo.recordSizes.length];
            String[] values = new String[cameraInfo.recordSizes.length];

            String sizeId = mSize.getValue();
            boolean inList = false;
            for (int i = 0; i < cameraInfo.recordSizes.length; i++) {
                entries[i] = cameraInfo.recordSizes[i].toString();
                values[i] = Integer.toString(i);
                if (values[i].equals(sizeId)) {
                    inList = true;
                }
            }

            mSize.setEntries(entries);
            mSize.setEntryValues(values);
            if (!inList) {
                mSize.setValue(values[0]);
            }
            mSize.setSummary(mSize.getEntry());
        }
    }

    /**
     * Fills mFps with a "none" entry followed by one entry per camera range. Fewer than two
     * ranges, or no camera info, disables the list and removes the stored min and max range keys
     * from "data".
     */
    private void initFpsRanges(CameraInfo cameraInfo) {
        if (mFps == null) {
            return;
        }

        final Context context = getCtx();
        if (context == null) {
            return;
        }

        if (cameraInfo == null || cameraInfo.fpsRanges == null || cameraInfo.fpsRanges.length < 2) {
            mFps.setEnabled(false);
            mFps.setSummary(getString(R.string.fps_range_none));
            SharedPreferences sharedPref = context.getSharedPreferences("data", Activity.MODE_PRIVATE);
            sharedPref.edit()
                    .remove(getString(R.string.fps_range_min_key))
                    .remove(getString(R.string.fps_range_max_key))
                    .apply();
        } else {
            // The stored range from SettingsUtils picks the selection. If no camera range equals
            // it, the "none" entry at position 0 stays selected.
            Streamer.FpsRange fpsRange = SettingsUtils.fpsRange(context);

            // One slot more than the number of ranges, because position 0 holds the "none" entry.
            String[] entries = new String[cameraInfo.fpsRanges.length + 1];
            String[] values = new String[cameraInfo.fpsRanges.length + 1];
            entries[0] = getString(R.string.fps_range_none);
            values[0] = Integer.toString(0);
            int selectedIndex = 0;

            int i = 0;
            for (Streamer.FpsRange fps : cameraInfo.fpsRanges) {
                i++;
                // A range whose min and max are equal is shown with the fixed format, any other
                // with the variable format. Both pass through fps() for display.
                entries[i] = fps.fpsMin == fps.fpsMax ?
                        String.format(getString(R.string.fps_range_fixed), fps(fps.fpsMax)) :
                        String.format(getString(R.string.fps_range_variable), fps(fps.fpsMin), fps(fps.fpsMax));
                // Values are positions 1..n in the camera's range array, so "0" always means none.
                values[i] = Integer.toString(i);
                if (fps.equals(fpsRange)) {
                    selectedIndex = i;
                }
            }

            mFps.setEnabled(true);
            mFps.setEntries(entries);
            mFps.setEntryValues(values);
            mFps.setValue(values[selectedIndex]);
            mFps.setSummary(entries[selectedIndex]);
        }
    }

    /**
     * Rebuilds the EV list from the camera's integer exposure indices, with display labels scaled
     * by exposureStep. Without camera info the list is disabled and keeps its current entry as
     * summary.
     */
    private void initExposure(CameraInfo cameraInfo) {
        if (mEv == null) {
            return;
        }

        if (cameraInfo == null) {
            mEv.setEnabled(false);
            mEv.setSummary(mEv.getEntry());
        } else {
            mEv.setEnabled(true);
            // One entry for each index from minExposure to maxExposure. With min -4 and max 4 that
            // gives 1 + 4 + 4 = 9 entries.
            int size = 1 + cameraInfo.maxExposure + Math.abs(cameraInfo.minExposure);
            String[] entries = new String[size];
            String[] values = new String[size];

            // The displayed label starts at minExposure * exposureStep and advances by exposureStep
            // for each index. With min -4 and step 0.5 the labels run -2, -1.5, ... 2. Index 0 is
            // always labelled "0".
            float ev = cameraInfo.minExposure * cameraInfo.exposureStep;
            int n = 0;
            DecimalFormat format = new DecimalFormat("0.#");
            for (int i = cameraInfo.minExposure; i <= cameraInfo.maxExposure; i++) {
                values[n] = Integer.toString(i);
                // The entry whose exposure index is 0 gets the literal "0" label, whatever the
                // running float sum holds at that point.
                entries[n] = (i == 0) ? "0" : format.format(ev);
                ev += cameraInfo.exposureStep;
                n +=  1;
            }

            mEv.setEntries(entries);
            mEv.setEntryValues(values);

            // getEntry is the label for the stored value. It is null when that value is not among
            // the new indices.
            mEv.setSummary(mEv.getEntry());
        }
    }

    /** A bitrate in kbps is a whole number from 1 to 999999, so that its bps fits an int. */
    private static boolean isBitrate(String value) {
        // Leading zeros are allowed, so "002000" passes and is stored as typed.
        return value.matches("0*[1-9][0-9]{0,5}");
    }

    /**
     * Values of 1000 or more are divided by 1000, e.g. 30000 shows as 30. Smaller values such as
     * 30 are shown unchanged.
     */
    private int fps(int fps) {
        return (fps >= 1000) ? fps / 1000 : fps;
    }

    /**
     * Uses getContext on API 23 and later and getActivity before that. Either can return null once
     * the fragment is detached, and callers here check for that.
     */
    protected Context getCtx() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return SettingsVideoFragment.this.getContext();
        }
        return getActivity();
    }
}
