/*
 * Runs a two-screen flow: a portrait login form and a landscape playback view framed by a tally
 * border. onCreate fills in missing preference defaults, asks for permissions and shows the login
 * form; a permission result without denials swaps in the main view. Tapping login checks the form
 * and starts a session. Its success callback saves the connection settings, sets isLogin, switches
 * to the main view and starts playback, and a second callback stores and draws each tally status.
 * State is shared through the "data" preferences file and the inherited isLogin and isLoginView
 * flags, which onResume, finish and the callbacks read to pick the screen and action.
 */
package com.cyrafen.ltanytalk.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.cyrafen.ltanytalk.R;
import com.cyrafen.ltanytalk.controls.TallyBorder;
import com.cyrafen.ltanytalk.socket.LTSessStartCBIF;
import com.cyrafen.ltanytalk.socket.LTTallyCBIF;
import com.cyrafen.ltanytalk.utils.EditTextUtils;
import com.dorsara.libstream.Streamer;

import org.json.JSONObject;

public class TallyActivity extends LTBaseActivity
        implements View.OnClickListener, Streamer.Listener
{
    private final String TAG = TallyActivity.class.getSimpleName();
    protected int connectionId_ = -1;
    protected boolean isConnected_ = false;
    /**
     * Set only in initMainView, so it stays null while only the login layout has been shown;
     * setTallyStatus checks for that.
     */
    protected TallyBorder mTallyBorder;

    @Override
    protected boolean isSurfaceActive() {
        // The surface counts as active once the inherited holder field is set.
        return mHolder_ != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults are written before any screen is built, so later reads such as the address
        // lookup in connDM find a stored value.
        initDefaultParam();

        getPermissions();

        initLoginView();
    }

    /**
     * For each setting key, a stored value that is absent or empty is replaced by its
     * string-resource default and staged in one editor, while non-empty stored values are kept.
     * For example, if pref_fps was never saved, getString returns "" and isEmpty is true, so the
     * resource default is staged under pref_fps. A single apply at the end writes every staged
     * default at once.
     */
    private void initDefaultParam() {
        SharedPreferences sharedPref = getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        String dm_addr = sharedPref.getString("pref_dm_address", "");
        if (TextUtils.isEmpty(dm_addr)) {
            dm_addr = getString(R.string.connection_dm_address_default_value);
            editor.putString("pref_dm_address", dm_addr);
        }
        String video_size = sharedPref.getString("pref_videosize", "");
        if (TextUtils.isEmpty(video_size)) {
            video_size = getString(R.string.video_size_default_value);
            editor.putString("pref_videosize", video_size);
        }
        String video_fps = sharedPref.getString("pref_fps", "");
        if (TextUtils.isEmpty(video_fps)) {
            video_fps = getString(R.string.video_fps_default_value);
            editor.putString("pref_fps", video_fps);
        }
        String video_latency = sharedPref.getString("pref_latency", "");
        if (TextUtils.isEmpty(video_latency)) {
            video_latency = getString(R.string.connection_latency_default_value);
            editor.putString("pref_latency", video_latency);
        }
        String video_pbkeylen = sharedPref.getString("pref_srt_pbkeylen", "");
        if (TextUtils.isEmpty(video_pbkeylen)) {
            video_pbkeylen = getString(R.string.connection_srt_pbkeylen_default_value);
            editor.putString("pref_srt_pbkeylen", video_pbkeylen);
        }
        String srt_maxbw = sharedPref.getString("pref_srt_maxbw", "");
        if (TextUtils.isEmpty(srt_maxbw)) {
            srt_maxbw = getString(R.string.connection_srt_maxbw_default_value);
            editor.putString("pref_srt_maxbw", srt_maxbw);
        }
        String video_back_latency = sharedPref.getString("pref_back_latency", "");
        if (TextUtils.isEmpty(video_back_latency)) {
            video_back_latency = getString(R.string.connection_srt_back_latency_default_value);
            editor.putString("pref_back_latency", video_back_latency);
        }
        String srt_back_pbkeylen = sharedPref.getString("pref_srt_back_pbkeylen", "");
        if (TextUtils.isEmpty(srt_back_pbkeylen)) {
            srt_back_pbkeylen = getString(R.string.connection_srt_back_pbkeylen_default_value);
            editor.putString("pref_srt_back_pbkeylen", srt_back_pbkeylen);
        }
        String srt_back_maxbw = sharedPref.getString("pref_srt_back_maxbw", "");
        if (TextUtils.isEmpty(srt_back_maxbw)) {
            srt_back_maxbw = getString(R.string.connection_srt_back_maxbw_default_value);
            editor.putString("pref_srt_back_maxbw", srt_back_maxbw);
        }
        String video_bitrate = sharedPref.getString("pref_video_bitrate", "");
        if (TextUtils.isEmpty(video_bitrate)) {
            video_bitrate = getString(R.string.video_bitrate_default_value);
            editor.putString("pref_video_bitrate", video_bitrate);
        }
        String video_monitor_bitrate = sharedPref.getString("pref_video_monitor_bitrate", "");
        if (TextUtils.isEmpty(video_monitor_bitrate)) {
            video_monitor_bitrate = getString(R.string.video_monitor_bitrate_default_value);
            editor.putString("pref_video_monitor_bitrate", video_monitor_bitrate);
        }
        String video_keyframe = sharedPref.getString("pref_video_keyfrequency", "");
        if (TextUtils.isEmpty(video_keyframe)) {
            video_keyframe = getString(R.string.video_keyframe_frequency_default_value);
            editor.putString("pref_video_keyfrequency", video_keyframe);
        }
        String video_encoder_format = sharedPref.getString("pref_video_coderformat", "");
        if (TextUtils.isEmpty(video_encoder_format)) {
            video_encoder_format = getString(R.string.video_encoder_format_default_value);
            editor.putString("pref_video_coderformat", video_encoder_format);
        }
        String rotation_angle = sharedPref.getString("pref_rotation_angle", "");
        if (TextUtils.isEmpty(rotation_angle)) {
            rotation_angle = getString(R.string.video_rotation_angle_default_value);
            editor.putString("pref_rotation_angle", rotation_angle);
        }
        String grid_switch = sharedPref.getString("pref_grid", "");
        if (TextUtils.isEmpty(grid_switch)) {
            grid_switch = getString(R.string.video_grid_default_value);
            editor.putString("pref_grid", grid_switch);
        }

        editor.apply();
    }

    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops whenever the activity leaves the foreground; onResume restarts it when
        // logged in.
        stopPlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A logged-in user goes straight back to playback; otherwise the login form is rebuilt,
        // replacing whatever layout was showing.
        if (isLogin)
            startPlayback(false);
        else
            initLoginView();

    }

    @Override
    public void finish() {
        // From the login form, finish does not close the activity: it dismisses any open popup and
        // shows the main view. From the main view it asks for confirmation first.
        if (isLoginView) {
            if (pop != null && pop.isShowing())
                pop.dismiss();

            initMainView();
        } else {
            new AlertDialog.Builder(TallyActivity.this)
                    .setTitle("确认退出")
                    .setPositiveButton("确认",
                            (dialogInterface, i) -> {
                                // Only the positive button stops the session manager and then runs
                                // the normal finish; the negative button leaves the activity open.
                                mSessMgr.stop();
                                super.finish();
                            }
                    )
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes leave gotPermissions true and so also lead to
        // initMainView, as does an empty grantResults array.
        boolean gotPermissions = true;
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            for (int result : grantResults) {
                // A single denied entry is enough to report failure; the remaining results are not
                // checked.
                if (result == PackageManager.PERMISSION_DENIED) {
                    gotPermissions = false;
                    break;
                }
            }
        }

        if (!gotPermissions) {
            showToast("APP无法正常使用");
        } else {
            initMainView();
        }
    }

    @Override
    protected void initLoginView() {
        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        mDeviceId = findViewById(R.id.device_id);
        mCaptcha = findViewById(R.id.captcha);
        mNickname = findViewById(R.id.nickname);
        mPassphrase = findViewById(R.id.passphrase);

        ImageView ivDeviceClear = findViewById(R.id.device_id_clear);
        ImageView ivCaptchaClear = findViewById(R.id.captcha_clear);
        ImageView ivNicknameClear = findViewById(R.id.nickname_clear);
        ImageView ivPassphraseClear = findViewById(R.id.passphrase_clear);

        ImageButton btnLoginBack =  findViewById(R.id.btn_login_back);
        btnLoginBack.setOnClickListener(this);
        ImageButton btnScanCode =  findViewById(R.id.btn_scan_code);
        btnScanCode.setOnClickListener(this);
        ImageButton btnDropdown =  findViewById(R.id.btn_login_dropdown);
        btnDropdown.setOnClickListener(this);
        deviceIdLayout = findViewById(R.id.device_id_layout);

        TextView tvPrivacyPolicy = findViewById(R.id.privacy_policy);
        tvPrivacyPolicy.setOnClickListener(this);

        mBtnLogin = findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(this);
        btn_config_ = findViewById(R.id.btn_config);
        btn_config_.setOnClickListener(this);
        mAgreeCheckBox = findViewById(R.id.checkbox_agree);

        // Each clear icon is tied to its own text field.
        EditTextUtils.clearButtonListener(mDeviceId, ivDeviceClear);
        EditTextUtils.clearButtonListener(mCaptcha, ivCaptchaClear);
        EditTextUtils.clearButtonListener(mNickname, ivNicknameClear);
        EditTextUtils.clearButtonListener(mPassphrase, ivPassphraseClear);

        SharedPreferences sharedPref = getSharedPreferences("data", Context.MODE_PRIVATE);
        String nickname = sharedPref.getString("pref_nickname", "");
        String deviceId = sharedPref.getString("pref_device_id", "");
        String captcha = sharedPref.getString("pref_captcha", "");
        strSRTPassphrase_ = sharedPref.getString("pref_passphrase", "");
        String savedDeviceIds = sharedPref.getString("pref_device_ids", "");
        boolean checkBoxAgree = sharedPref.getBoolean("check_box_agree", false);

        if (!savedDeviceIds.isEmpty()) {
            dropdownAdapter = new DropdownAdapter(TallyActivity.this, getDeviceIdData());
            listView = new ListView(TallyActivity.this);
            listView.setAdapter(dropdownAdapter);
        } else {
            btnDropdown.setVisibility(View.GONE);
        }
        if (!nickname.isEmpty()) {
            mNickname.setText(nickname);
        }
        if (!deviceId.isEmpty()) {
            mDeviceId.setText(deviceId);
        }
        if (!captcha.isEmpty()) {
            mCaptcha.setText(captcha);
        }
        mPassphrase.setText(strSRTPassphrase_);

        if (checkBoxAgree) {
            mAgreeCheckBox.setChecked(true);
        }

        isLoginView = true;
    }

    @Override
    protected void initMainView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_tally);
        setTitle("励图AnyTalk云聊");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        btn_config_ = findViewById(R.id.btn_config);
        btn_config_.setOnClickListener(this);
        btn_voice_ = findViewById(R.id.btn_voice);
        btn_voice_.setOnClickListener(this);
        surfaceViewPlayback_ = findViewById(R.id.surfaceview_playback);
        // Keeps the screen on while this surface is showing.
        surfaceViewPlayback_.getHolder().setKeepScreenOn(true);

        isLoginView = false;

        mTallyBorder = findViewById(R.id.tally_border);
        mTallyBorder.setVisibility(View.VISIBLE);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // The border is sized from the display metrics read at this moment, passing height first
        // and width second.
        mTallyBorder.setSize(displayMetrics.heightPixels, displayMetrics.widthPixels);

        if (!isLogin) {
            hideSecondaryControls();
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        initMainView();
        return super.onSupportNavigateUp();
    }

    protected boolean isConnected() {
        ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // No active network counts as not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public void showSecondaryControls() {
    }

    public void hideSecondaryControls() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                connDM();
                break;
            case R.id.btn_config:
                onSettingsClick();
                break;
            case R.id.btn_voice:
                onClickVoice();
                break;
            case R.id.btn_scan_code:
                onClickScanCode();
                break;
            case R.id.btn_login_back:
                onClickLoginBack();
                break;
            case R.id.btn_login_dropdown:
                dropDown();
                break;
            case R.id.privacy_policy:
                viewPrivacyPolicy();
                break;
        }
    }

    private void onClickLoginBack() {
        // Any open device-ID popup is closed before the main view replaces the login form.
        if (pop != null && pop.isShowing())
            pop.dismiss();

        initMainView();
    }

    private void connDM() {

        if (!isConnected()) {
            showToast(getString(R.string.not_connected));
            return;
        }

        // a second tap while logging in cancels the session start
        if (mBtnLogin.getText().toString().equals(getString(R.string.logining_label))) {
            mSessMgr.stop();
            mBtnLogin.setText(R.string.login_label);
            return;
        }

        SharedPreferences sharedPref = getSharedPreferences("data", Context.MODE_PRIVATE);
        // The resource default applies only when the key is absent; initDefaultParam normally
        // stores one in onCreate.
        String dm_addr = sharedPref.getString("pref_dm_address", getString(R.string.connection_dm_address_default_value) );
        String deviceId = mDeviceId.getText().toString().trim();
        String captcha = mCaptcha.getText().toString().trim();
        String nickname = mNickname.getText().toString().trim();

        // Fields are checked in the order device ID, captcha, nickname, and only the first empty
        // one is reported; because input is trimmed, text of only spaces counts as empty.
        if (deviceId.isEmpty()) {
            showToast("设备ID不能为空");
            return;
        }
        if (captcha.isEmpty()) {
            showToast("验证码不能为空");
            return;
        }
        if (nickname.isEmpty()) {
            showToast("昵称不能为空");
            return;
        }
        if (!mAgreeCheckBox.isChecked()) {
            showToast("请先阅读并同意《隐私政策》");
            return;
        }
        // Consent is stored once a login is attempted, so initLoginView shows the box checked next
        // time.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("check_box_agree", true);
        editor.apply();

        // This label also serves as the in-progress marker that the second-tap check at the top
        // compares against.
        mBtnLogin.setText(R.string.logining_label);
        mSessMgr.start(dm_addr, deviceId, captcha, nickname, new LTSessStartCBIF() {
            public void execute(boolean bSucc, String strErrInfo, String strVixAddr, int nSrtPort, int nSrtBackPort) {
                // runOnUiThread makes view and flag updates run on the UI thread, whatever thread
                // the session manager calls from.
                TallyActivity.this.runOnUiThread(
                    new Runnable() {

                        public void run() {
                            // The label is reset on both outcomes, so the next tap starts a new
                            // login instead of cancelling.
                            mBtnLogin.setText(R.string.login_label);
                            if (!bSucc) {
                                showToast(strErrInfo);
                                isLogin = false;
                            } else {

                                // Connection settings are saved on every success. The view switch,
                                // head picture update and playback start run only while isLogin is
                                // false, so a later success does not rebuild the screen.
                                saveConnectionPref(strVixAddr, nSrtPort, nSrtBackPort, deviceId, captcha, nickname);

                                if (!isLogin) {
                                    isLogin = true;
                                    initMainView();
                                    mSessMgr.updateHeadPic(TallyActivity.this, nickname);
                                    startPlayback(false);
                                }
                            }
                        }
                    }
                );

            }
        }, new LTTallyCBIF() {
            public void execute(String strTallyStatus){
                TallyActivity.this.runOnUiThread(
                        new Runnable() {

                            public void run() {
                                // Each tally status is saved under pref_tally before it is applied
                                // to the border.
                                SharedPreferences sharedPref = getSharedPreferences("data", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("pref_tally", strTallyStatus);
                                editor.apply();
                                setTallyStatus(strTallyStatus);
                            }
                        }
                );

            }
                });
    }

    @Override
    protected void setTallyStatus(String strTallyStatus) {
        // Does nothing before initMainView has bound the border.
        if (mTallyBorder != null) {
            mTallyBorder.setTally(strTallyStatus);
        }
    }

   protected boolean isPortrait() {
       // In multi-window mode on Android N and later, the default display's metrics decide: height
       // >= width means portrait. For example, 1080 wide by 1920 high gives true, and a square
       // display also counts as portrait. In every other case the configuration's orientation is
       // used.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
           Display display = ((WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
           DisplayMetrics outMetrics = new DisplayMetrics();
           display.getMetrics(outMetrics);
           int widthPixels = outMetrics.widthPixels;
           int heightPixels = outMetrics.heightPixels;
           return heightPixels >= widthPixels;
       }
       return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected int displayRotation() {
       // Returns the default display's rotation constant as the window manager reports it.
       return getWindowManager().getDefaultDisplay().getRotation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

       super.onConfigurationChanged(newConfig);

       // Only two values are kept in the inherited orientation_: landscape, and portrait for
       // everything else, including an undefined orientation.
       if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
           orientation_ = Configuration.ORIENTATION_LANDSCAPE;
       } else {
           orientation_ = Configuration.ORIENTATION_PORTRAIT;
       }

    }

    @Override
    public Handler getHandler() {
        // No handler is supplied to callers.
        return null;
    }

    @Override
    public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) {

    }

    @Override
    public void onConnectionStateChanged(int connectionId, Streamer.CONNECTION_STATE state, Streamer.STATUS status, JSONObject connectionInfo) {

    }

    @Override
    public void onRecordStateChanged(Streamer.RECORD_STATE state) {

    }

    @Override
    public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) {

    }

    @Override
    protected void startRecord() {

    }

    @Override
    protected void stopRecord() {

    }

    @Override
    protected boolean setHighBitrate(int videoBitrate) {
        // Returns false, reporting that no bitrate change was made.
        return false;
    }

    @Override
    protected boolean setLowBitrate (int videoBitrate) {
        // Returns false, reporting that no bitrate change was made.
        return false;
    }


}
