/*
 * Runs a camera live-streaming client that moves between a login layout and a streaming layout in
 * one activity. The login screen collects a device ID, captcha and nickname and passes them to the
 * session manager, whose callback either shows an error or marks the user logged in and starts a
 * countdown that begins streaming. Streaming needs a preview surface: `surfaceCreated` stores
 * `mHolder_` and builds the `StreamerGL`, `startRecord` then opens an SRT connection on it, and
 * `surfaceDestroyed` tears both down. Most camera controls (zoom, exposure, focus, snapshot, flip)
 * do nothing until `mVideoCaptureState` is STARTED, which the streamer's capture callback sets.
 * Settings and login fields live in the "data" SharedPreferences, and a one-second timer pushes
 * bitrate, video size and elapsed time to the session manager.
 */
package com.cyrafen.ltanytalk.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GestureDetectorCompat;

import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.cyrafen.ltanytalk.R;
import com.cyrafen.ltanytalk.controls.CameraGrid;
import com.cyrafen.ltanytalk.socket.LTSessStartCBIF;
import com.cyrafen.ltanytalk.socket.LTTallyCBIF;
import com.cyrafen.ltanytalk.socket.SAppInfo;
import com.cyrafen.ltanytalk.utils.EditTextUtils;
import com.cyrafen.ltanytalk.utils.PackageUtils;
import com.cyrafen.ltanytalk.utils.ToastUtils;
import com.dorsara.libstream.AudioConfig;
import com.dorsara.libstream.CameraConfig;
import com.dorsara.libstream.FocusMode;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;
import com.dorsara.libstream.StreamerGLBuilder;
import com.dorsara.libstream.VideoConfig;
import com.dorsara.streamer.AspectFrameLayout;
import com.dorsara.streamer.AudioLevelMeter;
import com.dorsara.streamer.CameraInfo;
import com.dorsara.streamer.CameraManager;
import com.dorsara.streamer.Connection;
import com.dorsara.streamer.ConnectionStatistics;
import com.dorsara.streamer.Formatter;
import com.dorsara.streamer.SettingsUtils;
import com.dorsara.streamer.StorageUtils;
import com.dorsara.streamer.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends LTBaseActivity
        implements View.OnClickListener,Streamer.Listener  {

    /**
     * Reports whether a preview surface is held: `mHolder_` is set in `surfaceCreated` and cleared
     * at the start of `surfaceDestroyed`.
     */
    @Override
    protected boolean isSurfaceActive() {
        return mHolder_!= null;
    }

    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Builder used by `createStreamer` to assemble the streamer; a new one is made on each build,
     * so its contents only matter until `build()` returns.
     */
    StreamerGLBuilder builder_ = null;

    /**
     * Does nothing until `createStreamer` has produced a streamer.
     */
    protected void startVideoCapture() {
        if (mStreamerGL_ == null) {
            return;
        }
        mStreamerGL_.startVideoCapture();
    }

    /**
     * The audio service is looked up only as a precondition; capture is skipped if either it or
     * the streamer is null.
     */
    protected void startAudioCapture() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mStreamerGL_ != null && am != null) {
            // Registers `mAudioCallback` so delivered audio buffers reach the level meter, then
            // starts capture.
            mStreamerGL_.startAudioCapture(mAudioCallback);
            mStreamerGL_.startAudioCapture();
        }
    }

    protected AudioLevelMeter mVuMeter;
    protected TextView mZoomRatio;
    protected TextView mEvRatio;
    protected TextView mMsgRatio;
    protected SurfaceView surfaceViewmain_;
    protected ImageButton btn_change_;
    protected ImageButton btn_light_;
    protected ImageButton btn_screenshot_;
    protected StreamerGL mStreamerGL_;
    /**
     * Tracks the torch so the button icon can follow each toggle; it is reset to off whenever a
     * new surface builds a streamer and when the camera flips to the front one.
     */
    boolean bLightOn_ = false;
    /**
     * Grid preference value that means "show the grid"; `updateGrid` compares the parsed
     * `pref_grid` string with it.
     */
    int bGridOn_ = 1;
    /**
     * Last exposure compensation sent to the camera, as a whole number; reset to 0 on every
     * `createStreamer` so the EV slider starts centred.
     */
    int exposure = 0;
    /**
     * Current camera ID. It starts as `CAMERA_UNKNOWN`, `createStreamer` fills it from the
     * `pref_camera` preference the first time, and `onClickChangeCamera` toggles it between
     * `CAMERA_FRONT` and `CAMERA_REAR`.
     */
    int nLastCamID_ = CAMERA_UNKNOWN;

    /**
     * Inflates the streaming layout and rebinds every view and listener. It is called again from
     * several places (navigate up, login back, permission grant, successful login, resume), so
     * each call replaces the previous views and listeners. It ends by hiding the streaming-only
     * controls when the user is not logged in.
     */
    @Override
    protected void initMainView() {
        // Lets the layout draw under a transparent status bar on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_main);
        setTitle("示例AnyTalk云聊");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.hide();
        }

        btn_config_ = findViewById(R.id.btn_config);
        btn_config_.setOnClickListener(this);
        btn_record_ = findViewById(R.id.btn_record);
        btn_record_.setOnClickListener(this);
        btn_change_ = findViewById(R.id.btn_change);
        btn_change_.setOnClickListener(this);
        btn_silence_ = findViewById(R.id.btn_silence);
        btn_silence_.setOnClickListener(this);
        btn_light_ = findViewById(R.id.btn_light);
        btn_light_.setOnClickListener(this);
        btn_screenshot_ = findViewById(R.id.btn_screenshot);
        btn_screenshot_.setOnClickListener(this);
        mCameraGrid = findViewById(R.id.camera_grid);
        btn_voice_ = findViewById(R.id.btn_voice);
        btn_voice_.setOnClickListener(this);
        btn_playback_ = findViewById(R.id.btn_playback);
        btn_playback_.setOnClickListener(this);

        mVuMeter = findViewById(R.id.audio_level_meter);

        mFpsView = findViewById(R.id.fps);
        mZoomRatio = findViewById(R.id.zoom_ratio);
        mEvRatio = findViewById(R.id.ev_ratio);
        mMsgRatio = findViewById(R.id.msg_ratio);
        mBroadcastTime = findViewById(R.id.broadcast_time);
        mConnectionStatus = findViewById(R.id.connection_status);
        seekBarLayout = findViewById(R.id.seek_bar_layout);
        focusLayout = findViewById(R.id.focus_layout);

        mPreviewFrame = findViewById(R.id.preview_afl);
        surfaceViewmain_ = findViewById(R.id.surfaceViewmain);
        // Keeps the screen awake for as long as this surface is shown.
        surfaceViewmain_.getHolder().setKeepScreenOn(true);
        surfaceViewmain_.getHolder().addCallback(mPreviewHolderCallback);
        // Touch events on the preview feed both the tap/long-press detector and the pinch detector
        // created just below.
        surfaceViewmain_.setOnTouchListener(new MyOnTouchListener());

        mScaleGestureDetector = new ScaleGestureDetector(this, new MyScaleListener());
        mDetector = new GestureDetectorCompat(this, new MyGestureListener());

        mUseCamera2 = SettingsUtils.isUsingCamera2(this);
        surfaceViewPlayback_ = findViewById(R.id.surfaceview_playback);
        // Upper bound of the manual focus slider. It comes from the first listed camera's
        // `minimumLens` and falls back to 10.0 when no camera is listed or the value is 0.
        float maxFocus = 10.0f;
        List<CameraInfo> cameraList = CameraManager.getCameraList(this, mUseCamera2);
        if (cameraList != null && cameraList.size() > 0) {
            maxFocus = cameraList.get(0).minimumLens;
            if (maxFocus == 0.0f) {
                maxFocus = 10.0f;
            }
        }
        focusSeekBar = findViewById(R.id.focus_seek_bar);
        focusSeekBar.setRange(0.0f, maxFocus, 0.1f);
        focusSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // Any slider movement forces manual focus: infinity mode for the old camera API,
                // and AF off with the slider value as focus distance on Lollipop and later. The
                // value is shown with one decimal, e.g. 3.46 is shown as "3.5".
                mFocusMode.focusMode16 = Camera.Parameters.FOCUS_MODE_INFINITY;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mFocusMode.focusMode = CaptureRequest.CONTROL_AF_MODE_OFF;
                    mFocusMode.focusDistance = leftValue;
                }
                focus();
                String str = String.format(Locale.getDefault(), "%.1f", leftValue);
                mMsgRatio.setText(str);
                mMsgRatio.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                mMsgRatio.setVisibility(View.INVISIBLE);
            }
        });

        evSeekBar = findViewById(R.id.ev_seek_bar);
        evSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // Exposure changes are applied only once capture has started; earlier moves are
                // dropped, and `exposure` keeps its old value.
                if (mStreamerGL_ == null || mVideoCaptureState != Streamer.CAPTURE_STATE.STARTED) {
                    return;
                }
                // Rounds the slider to a whole EV step and skips repeats, e.g. 1.4 rounds to 1 and
                // is ignored when `exposure` is already 1; positive steps are shown with a leading
                // "+".
                int progress = Math.round(leftValue);
                if (Math.abs(progress - exposure) < 1) {
                    return;
                }
                try {
                    exposure = progress;
                    mFocusMode.exposureCompensation = exposure;
                    mStreamerGL_.focus(mFocusMode);
                    String str = exposure > 0 ? "+" + exposure : String.valueOf(exposure);
                    mMsgRatio.setText(str);
                    mMsgRatio.setVisibility(View.VISIBLE);
                } catch (IllegalStateException e) {
                    // nothing to do
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                mMsgRatio.setVisibility(View.INVISIBLE);
            }
        });

        zoomSeekBar = findViewById(R.id.zoom_seek_bar);
        zoomSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                if (mStreamerGL_ == null || mVideoCaptureState != Streamer.CAPTURE_STATE.STARTED) {
                    return;
                }
                // Compares the slider with the streamer's actual zoom and ignores moves smaller
                // than 0.1.
                float zoom = mStreamerGL_.getZoom();
                float zoomProgress = zoomSeekBar.getLeftSeekBar().getProgress();
                if (Math.abs(zoomProgress - zoom) < 0.1f) {
                    return;
                }
                try {
                    // Rounds to one decimal before zooming, e.g. 2.37 becomes 2.4; storing it in
                    // `mScaleFactor` keeps pinch zoom continuing from the slider's value.
                    mScaleFactor = (float) Math.round(zoomProgress * 10) / 10;
                    mStreamerGL_.zoomTo(mScaleFactor);
                    mMsgRatio.setText(String.format(getString(R.string.zoom_ratio2), mStreamerGL_.getZoom()));
                    mMsgRatio.setVisibility(View.VISIBLE);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                mMsgRatio.setVisibility(View.INVISIBLE);
            }
        });

        updateGrid();
        updateFocus();

        // Marks the streaming layout as current so `onResume` and `finish` treat it as the main
        // view.
        isLoginView = false;

        if( !isLogin )
            hideSecondaryControls();
    }

    /**
     * Shows the controls that only make sense after login; `hideSecondaryControls` below is its
     * exact inverse and uses INVISIBLE, so the layout keeps its space.
     */
    public void showSecondaryControls(){
        btn_screenshot_.setVisibility(View.VISIBLE);
        btn_change_.setVisibility(View.VISIBLE);
        btn_silence_.setVisibility(View.VISIBLE);
        btn_light_.setVisibility(View.VISIBLE);
        btn_playback_.setVisibility(View.VISIBLE);
        btn_voice_.setVisibility(View.VISIBLE);
        seekBarLayout.setVisibility(View.VISIBLE);
        mVuMeter.setVisibility(View.VISIBLE);
        mFpsView.setVisibility(View.VISIBLE);
    }
    public void hideSecondaryControls(){
        btn_screenshot_.setVisibility(View.INVISIBLE);
        btn_change_.setVisibility(View.INVISIBLE);
        btn_silence_.setVisibility(View.INVISIBLE);
        btn_light_.setVisibility(View.INVISIBLE);
        btn_playback_.setVisibility(View.INVISIBLE);
        btn_voice_.setVisibility(View.INVISIBLE);
        seekBarLayout.setVisibility(View.INVISIBLE);
        mVuMeter.setVisibility(View.INVISIBLE);
        mFpsView.setVisibility(View.INVISIBLE);
    }
     /**
      * Shows the framing grid only when `pref_grid` parses to 1. `Integer.parseInt` throws if the
      * stored string is not a number.
      */
     public void updateGrid() {
        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        String strGridType = sp.getString("pref_grid",
                getString(R.string.video_grid_default_value));
        int nGridType = Integer.parseInt(strGridType);
        if (nGridType == bGridOn_){
            mCameraGrid.setVisibility(View.VISIBLE);
        }
        else{
            mCameraGrid.setVisibility(View.GONE);
        }
    }
    /**
     * The manual-focus panel is always hidden for the front camera. For other cameras it is shown
     * unless the stored focus mode equals `FOCUS_MODE_AUTO`.
     */
    public void updateFocus(){
        if( nLastCamID_ == CAMERA_FRONT){
            focusLayout.setVisibility(View.GONE);
            return;
        }

        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        String focusMode = sp.getString("pref_focusmode",
                getString(R.string.video_focus_mode_default_value));
        int nFocusMode = Integer.parseInt(focusMode);
        if (nFocusMode != FOCUS_MODE_AUTO) {
            focusLayout.setVisibility(View.VISIBLE);
        } else {
            focusLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Pops a fragment if one is on the back stack; otherwise rebuilds the main view before the
     * default up-navigation runs.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        initMainView();
        return super.onSupportNavigateUp();
    }

    /**
     * True only when there is an active network and it reports connected; a null network info
     * counts as offline.
     */
    protected boolean isConnected() {
        ConnectivityManager connectivityManager =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * One click handler serves both layouts. Login-screen IDs and streaming-screen IDs are
     * dispatched to their own handlers, and IDs not listed are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_back:
                onClickLoginBack();
                break;
            case R.id.btn_scan_code:
                onClickScanCode();
                break;
            case R.id.btn_login_dropdown:
                dropDown();
                break;
            case R.id.btn_login:
                connDM();
                break;
            case R.id.btn_config:
                onSettingsClick();
                break;
            case R.id.privacy_policy:
                viewPrivacyPolicy();
                break;
            case R.id.btn_change:
                onClickChangeCamera();
                break;

            case R.id.btn_silence:
                onClickSilence();
                break;

            case R.id.btn_record:
                onClickRecord();
                break;

            case R.id.btn_light:
                onClickLight();
                break;

            case R.id.btn_screenshot:
                onClickScreenshot();
                break;

            case R.id.btn_voice:
                onClickVoice();
                break;

            case R.id.btn_playback:
                onClickPlayback();
                break;
        }

    }
    /**
     * Closes the device-ID dropdown popup if it is open, then returns to the streaming layout.
     */
    private void onClickLoginBack() {
        if (pop != null && pop.isShowing()) {
            pop.dismiss();
        }
        initMainView();
    }
    /**
     * The torch is toggled only on the rear camera with a streamer present. The flag flips before
     * the call, so the icon always shows the new state.
     */
    private void onClickLight() {
        if (mStreamerGL_ == null) {
            return;
        }
        if (nLastCamID_ == CAMERA_FRONT) {
            return;
        }
        bLightOn_ = !bLightOn_;
        mStreamerGL_.toggleTorch();
        if(bLightOn_){
            btn_light_.setBackgroundResource(R.mipmap.light_on);
        }
        else{
            btn_light_.setBackgroundResource(R.mipmap.light_off);
        }
    }
    /**
     * Snapshots need running video capture. A failed image-file creation shows a failure toast and
     * no snapshot is taken.
     */
    private void onClickScreenshot() {
        if (mStreamerGL_ == null || mVideoCaptureState != Streamer.CAPTURE_STATE.STARTED) {
            showToast("截图暂不可用");
        } else {
            Bitmap.CompressFormat format = SettingsUtils.snapshotFormat(this);
            File fileShot = StorageUtils.newImageFile(this, format);
            if (fileShot != null) {
                int quality = SettingsUtils.snapshotQuality(this);
                mStreamerGL_.takeSnapshot(fileShot, format, quality);
                // Broadcasts a media-scan request for the new file so gallery apps can list it.
                Uri your_uri = Uri.fromFile(fileShot);
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, your_uri);
                this.sendBroadcast(mediaScanIntent);
                ToastUtils.showToast(this, "保存至 " + Environment.DIRECTORY_PICTURES);
            }
            else{
                showToast("截图失败");
            }

        }
    }
    /**
     * Login handler. The button's own label doubles as the state: while it shows the "logging in"
     * text, a second press stops the session manager and restores the label instead of starting
     * again.
     */
    private void connDM(){
        if( !isConnected() ){
            showToast( getString(R.string.not_connected));
            return;
        }
        if( mBtnLogin.getText().toString().equals(getString(R.string.logining_label)) ){
            mSessMgr.stop();
            mBtnLogin.setText(R.string.login_label);
            return;
        }
        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        String strLogAddr = sp.getString("pref_dm_address", getString(R.string.connection_dm_address_default_value));
        final String deviceId = mDeviceId.getText().toString().trim();
        final String captcha = mCaptcha.getText().toString().trim();
        final String nickname = mNickname.getText().toString().trim();
        strSRTPassphrase_ = mPassphrase.getText().toString().trim();
        // Fields are checked in order (device ID, captcha, nickname, privacy agreement) and only
        // the first failure is reported. The passphrase is stored before this point even if
        // validation fails.
        if (deviceId.isEmpty()) {
            showToast("设备ID不能为空");
            return;
        }
        else if (captcha.isEmpty()) {
            showToast("验证码不能为空");
            return;
        }
        else if (nickname.isEmpty()) {
            showToast("昵称不能为空");
            return;
        }
        else if( !mAgreeCheckBox.isChecked() ){
            showToast("请先阅读并同意《隐私政策》");
            return;
        }

        // Remembers the agreement so the checkbox is pre-ticked the next time the login layout is
        // built.
        SharedPreferences.Editor editor = getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        editor.putBoolean("check_box_agree", true);
        editor.apply();

        mBtnLogin.setText(R.string.logining_label);
        // Both callbacks may run off the UI thread, so each one posts its work through
        // `runOnUiThread` before touching views or preferences.
        mSessMgr.start(strLogAddr, deviceId, captcha, nickname, new LTSessStartCBIF() {
            @Override
            public void execute(boolean bSucc, String strErrInfo, String strVixAddr, int nSrtPort,int nSrtBackPort) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBtnLogin.setText(R.string.login_label);
                        if( !bSucc ){
                            showToast(strErrInfo);
                            isLogin = false;
                        }
                        else{
                            saveConnectionPref(strVixAddr, nSrtPort,nSrtBackPort, deviceId, captcha, nickname);
                            // Only the first successful login switches layouts and starts the
                            // countdown that begins streaming. Later successes only save the
                            // connection details.
                            if( !isLogin ){
                                isLogin = true;
                                initMainView();
                                mCountDownTimer.start();
                                mSessMgr.updateHeadPic(MainActivity.this, nickname);
                            }

                        }
                    }
                });
            }
        }, new LTTallyCBIF() {
            // Tally status is always saved to `pref_tally` so `startRecord` can reapply it, but it
            // reaches the display only while streaming.
            @Override
            public void execute(String strTallyStatus) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences.Editor editor = getSharedPreferences("data", Context.MODE_PRIVATE).edit();
                        editor.putString("pref_tally", strTallyStatus);
                        editor.apply();

                        if( bRecording_ )
                            setTallyStatus(strTallyStatus);
                    }
                });
            }
        });
    }
    /**
     * The record icon acts as the state flag. When idle, a user who is not logged in is sent to
     * the login layout; a logged-in user restarts streaming. When streaming, a confirmation dialog
     * stops it.
     */
    public void onClickRecord() {
        if( btnRecordIcon_ == R.mipmap.tally_unplay ){
            if( !isLogin ){
                initLoginView();
            }
            else {
                try {
                    bClickConnected_ = false;
                    btn_config_.setClickable(false);
                    btn_config_.setAlpha(unSelectedAlpha);

                    // Stops any earlier session before starting a new one; the 100 ms sleep blocks
                    // the UI thread between the two calls.
                    stopRecord();
                    Thread.sleep(100);
                    startRecord();
                }
                catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }
        else{
            // On confirm, retries are cancelled before `stopRecord` so no retry starts streaming
            // again. Settings become usable again, and the icon returns to idle.
            AlertDialog alert=new AlertDialog.Builder(this)
                    .setTitle("确认要退出直播?")
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            stopRetryTask();
                            stopRecord();
                            bRecording_ = false;

                            btn_config_.setClickable(true);
                            btn_config_.setAlpha(selectedAlpha);

                            btnRecordIcon_ = R.mipmap.tally_unplay;
                            btn_record_.setBackgroundResource(btnRecordIcon_);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }
    /**
     * Flipping requires running capture. The new ID is passed to the streamer as a string, and the
     * preview aspect ratio is recomputed because the cameras may deliver different sizes.
     */
    public void onClickChangeCamera(){
        try {
            if (mStreamerGL_ == null || mVideoCaptureState != Streamer.CAPTURE_STATE.STARTED) {
                return;
            }
            if( nLastCamID_ == CAMERA_FRONT ) {
                nLastCamID_ = CAMERA_REAR;
            }
            else{
                nLastCamID_ = CAMERA_FRONT;
            }

            mStreamerGL_.flip(String.valueOf(nLastCamID_));
            updatePreviewRatio();
            // Resets the pinch factor so the next gesture starts from the clamp minimum (1.0 in
            // `zoom2`, 0.7 in `zoom1`) rather than from the old camera's zoom.
            mScaleFactor = 0;

            // Switching to the front camera while logged in forces continuous autofocus, hides the
            // manual focus panel and shows the torch as off.
            if (nLastCamID_ == CAMERA_FRONT && isLogin) {
                mFocusMode.focusMode16 = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mFocusMode.focusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
                }
                focus();
                showToast("当前自动聚焦（长按屏幕切换到手动聚焦）");
                focusLayout.setVisibility(View.GONE);
                bLightOn_ = false;
                btn_light_.setBackgroundResource(R.mipmap.light_off);
            }
        }
        catch ( Exception exp ){
            showDialog("camera changeCamera error:" + Log.getStackTraceString(exp));
        }
    }
    /**
     * The mute flag flips even without a streamer; `surfaceCreated` reapplies `bSilence_` to each
     * new streamer, so the choice survives a rebuild.
     */
    public void onClickSilence() {
        bSilence_ = !bSilence_;
        if (mStreamerGL_ != null) {
            mStreamerGL_.setSilence(bSilence_);
        }
        if(bSilence_){
            btn_silence_.setBackgroundResource(R.mipmap.mute);
        }
        else{
            btn_silence_.setBackgroundResource(R.mipmap.mute_on);
        }
    }

    /**
     * ID returned by the streamer for the SRT connection; -1 means none, and `releaseConnection`
     * skips -1.
     */
    int connectionId_ = -1;
    /**
     * Set only when the streamer returns a connection ID other than -1 and cleared by
     * `releaseConnection`; `createConnection` refuses to open a second connection while it is
     * true.
     */
    boolean isConnected_ = false;

    /**
     * Builds the streamer if needed (Lollipop and later), opens the connection, reapplies the last
     * saved tally, and hands the connection ID to the stream conditioner. `bRecording_` becomes
     * true even when the connection could not be created.
     */
    @Override
    protected void startRecord() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createStreamer();
        }

        // A false result only shows a toast; the conditioner below is still started with whatever
        // `connectionId_` holds.
        boolean bCreateConn = createConnection();
        if( !bCreateConn){
            showToast("推流失败：无法创建连接!");
        }

        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        String strTally = sp.getString("pref_tally", "");
        if(strTally != null) {
            setTallyStatus(strTally);
        }

        // The conditioner gets a one-element set holding the current connection ID.
        this.startStreamConditioner(mStreamerGL_, new HashSet<>(Arrays.asList(connectionId_)));
        bRecording_ = true;
    }
    /**
     * Switches to `nBitrate` only when currently in low mode and returns whether a switch
     * happened, so repeated calls are no-ops. The flag changes even when no streamer exists yet;
     * `createStreamer` then reads it when choosing the initial bitrate.
     */
    @Override
    protected boolean setHighBitrate(int nBitrate) {
        if (isLowBitrate) {
            if (mStreamerGL_ != null) {
                mStreamerGL_.changeBitRate(nBitrate);
            }
            isLowBitrate = false;
            return true;
        }
        return false;
    }
    /**
     * Mirror of `setHighBitrate`: switches only from high to low and returns true only on that
     * change.
     */
    @Override
    protected boolean setLowBitrate( int nBitrate ) {
        if ( !isLowBitrate) {
            if (mStreamerGL_ != null) {
                mStreamerGL_.changeBitRate(nBitrate);
            }
            isLowBitrate = true;
            return true;
        }
        return false;
    }

    /**
     * Stops the conditioner first so it cannot act on a connection that is about to be released,
     * then releases the connection, stops the streamer's recording and clears the time and traffic
     * labels.
     */
    @Override
    protected void stopRecord() {
        if (mStreamerGL_ == null) {
            return;
        }
        this.stopStreamConditioner();
        releaseConnection(connectionId_);
        mStreamerGL_.stopRecord();
        setConnectionInfo(false);
    }

    /**
     * Assembles and starts the streamer from saved settings. It returns at once if a streamer
     * already exists, which lets `surfaceCreated`, `onResume` and `startRecord` all call it. It
     * needs `mHolder_` to be set, because the holder's surface becomes the preview target. Any
     * exception is caught and shown as a toast.
     */
    public void createStreamer(){
        try {
            if (mStreamerGL_ != null) {
                return;
            }
            builder_ = new StreamerGLBuilder();
            int num = Camera.getNumberOfCameras();
            if (num == 0) {
                showToast("未检测到camera！");
                return;
            }
            builder_.setContext(this);
            builder_.setListener(this);

            builder_.setUserAgent("Larix/1.0.62");
            builder_.setInterleaving(false);
            AudioConfig audioConfig = new AudioConfig();

            audioConfig.sampleRate = SettingsUtils.sampleRate(this);
            audioConfig.channelCount = 1;
            audioConfig.audioSource = SettingsUtils.audioSource(this);
            audioConfig.bitRate = SettingsUtils.audioBitRate(this);
            audioConfig.type = AudioConfig.INPUT_TYPE.MIC;
            builder_.setAudioConfig(audioConfig);

            SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
            String curCameraId = sp.getString("pref_camera",
                    getString(R.string.video_camera_default_value));
            String focusMode = sp.getString("pref_focusmode",
                    getString(R.string.video_focus_mode_default_value));

            List<CameraInfo> cameraList = CameraManager.getCameraList(this, mUseCamera2);
            if( cameraList == null || cameraList.size() == 0 ){
                showToast("本设置未找到相机，请检查权限！");
                return;
            }

            // Chooses which camera to open. The saved `pref_camera` is used only before any camera
            // has been chosen; after that `nLastCamID_` wins, so a flip survives a rebuild.
            // Negative IDs become 0.
            int nCurCamID = nLastCamID_;
            if( curCameraId != null && nLastCamID_ == CAMERA_UNKNOWN){
                nCurCamID = Integer.parseInt(curCameraId);
            }

            if(nCurCamID < 0 ){
                nCurCamID = 0;
            }

            if( nLastCamID_ == CAMERA_UNKNOWN ){
                nLastCamID_ = nCurCamID;
            }

            // The ID is used as an index into the camera list, e.g. a saved ID of 1 on a device
            // listing one camera aborts with a toast.
            if( nCurCamID >= cameraList.size() ){
                showToast("未找对应到相机，请重新设置！");
                return;
            }

            CameraInfo cameraInfo = cameraList.get(nCurCamID);
            exposure = 0;
            // Limits the EV slider to the chosen camera's exposure range and resets it to 0 to
            // match `exposure`.
            evSeekBar.setRange(cameraInfo.minExposure, cameraInfo.maxExposure);
            evSeekBar.setProgress(exposure);

            builder_.setCamera2( mUseCamera2 );

            // Focus-mode value 1 selects manual focus (AF off for camera2, infinity for the old
            // API); any other value selects continuous video autofocus.
            int nFocusMode = Integer.parseInt(focusMode);
            if (mUseCamera2) {
                if (nFocusMode != 1) {
                    mFocusMode.focusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
                } else {
                    mFocusMode.focusMode = CaptureRequest.CONTROL_AF_MODE_OFF;
                }
                mFocusMode.awbMode = SettingsUtils.awbMode21(this);
                mFocusMode.antibandingMode = SettingsUtils.antibandingMode21(this);
                mFocusMode.videoStabilizationMode = SettingsUtils.videoStabilizationMode21(this);
                mFocusMode.opticalStabilizationMode = SettingsUtils.opticalStabilizationMode21(this);
            } else {
                if (nFocusMode != 1) {
                    mFocusMode.focusMode16 = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                } else {
                    mFocusMode.focusMode16 = Camera.Parameters.FOCUS_MODE_INFINITY;
                }
                mFocusMode.awbMode16 = SettingsUtils.awbMode16(this);
                mFocusMode.antibandingMode16 = SettingsUtils.antibandingMode16(this);
                mFocusMode.videoStabilizationMode16 = SettingsUtils.videoStabilizationMode16(this);
            }
            mFocusMode.exposureCompensation = exposure;
            builder_.setFocusMode(mFocusMode);

            VideoConfig videoConfig = new VideoConfig();
            Streamer.Size videoSize = SettingsUtils.getSettingVideoSize(this);
            videoConfig.type = SettingsUtils.videoType(this);
            videoConfig.videoSize = videoSize;
            videoConfig.fps = SettingsUtils.findSettingFps(this);
            videoConfig.keyFrameInterval = SettingsUtils.keyFrameInterval(this);

            String strMonitorBitrate = sp.getString("pref_video_monitor_bitrate", getString(R.string.video_monitor_bitrate_default_value));
            // In low-bitrate mode the monitor preference is multiplied by 1000, e.g. "800" gives
            // 800000; otherwise the normal video bitrate setting is used.
            videoConfig.bitRate = isLowBitrate ? (Integer.valueOf(strMonitorBitrate) * 1000) : SettingsUtils.videoBitRate(this);

            builder_.setVideoConfig(videoConfig);
            // Dereferences `mHolder_`, so this method must only run while a surface is held.
            builder_.setSurface(mHolder_.getSurface());
            builder_.setSurfaceSize(new Streamer.Size(surfaceViewmain_.getWidth(), surfaceViewmain_.getHeight()));
            builder_.setVideoOrientation(videoOrientation());
            builder_.setDisplayRotation(displayRotation());

            CameraConfig cameraConfig = new CameraConfig();
            cameraConfig.cameraId = cameraInfo.cameraId;
            cameraConfig.videoSize = videoSize;
            cameraConfig.fpsRange = SettingsUtils.findFpsRange(this, cameraInfo.fpsRanges);
            builder_.addCamera(cameraConfig);
            builder_.setCameraId(cameraInfo.cameraId);

            // Registers every other camera as a flip target, each with a size matched to the main
            // video size, so `flip` can switch cameras without rebuilding the streamer.
            if (cameraList.size() > 1) {
                for (CameraInfo info : cameraList) {
                    if (info.cameraId.equals(cameraInfo.cameraId)) {
                        continue;
                    }
                    CameraConfig flipConfig = new CameraConfig();
                    flipConfig.cameraId = info.cameraId;
                    final Streamer.Size flipSize = SettingsUtils.findFlipSize(info, videoSize);
                    flipConfig.videoSize = flipSize;
                    flipConfig.fpsRange = SettingsUtils.findFpsRange(this, info.fpsRanges);
                    builder_.addCamera(flipConfig);
                    Log.d(TAG, "Camera #" + flipConfig.cameraId + " resolution: " + flipConfig.videoSize);
                }
            }

            // Capture starts and the zoom slider is sized only if the build produced a streamer;
            // the zoom range runs from 1.0 to the camera's maximum.
            mStreamerGL_ = builder_.build();
            if (mStreamerGL_ != null) {
                startVideoCapture();
                startAudioCapture();
                updatePreviewRatio();

                float maxZoom = mStreamerGL_.getMaxZoom();
                zoomSeekBar.setRange(1.0f, maxZoom);
            }

            // Sets up the stream conditioner from the chosen camera's frame-rate ranges; this runs
            // even when `build()` returned null.
            createStreamConditioner(cameraInfo.fpsRanges);
        }
        catch ( Exception exp ){
            showToast("camera createStreamer error:" + Log.getStackTraceString(exp));
        }
    }
    /**
     * Tears down in reverse order of setup: connection, recording, audio, video, then the streamer
     * itself. Nulling the field lets the next `createStreamer` build a fresh instance.
     */
    protected void releaseStreamer(){
        if (mStreamerGL_ == null) {
            return;
        }
        releaseConnection(connectionId_);
        mStreamerGL_.stopRecord();
        mStreamerGL_.stopAudioCapture();
        mStreamerGL_.stopVideoCapture();
        mStreamerGL_.release();
        mStreamerGL_ = null;
    }
    /**
     * Opens the SRT connection from saved preferences and returns whether one is now open. It
     * returns false without side effects when there is no streamer or a connection is already
     * open. Any parse error, exception or throwable is caught and shown as a toast.
     */
    public boolean createConnection() {
        try{
            if (mStreamerGL_ == null) {
                return false;
            }
            if( isConnected_ ){
                return false;
            }
            SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);

            String serverAddress = sp.getString("pref_serveraddr",
                    getString(R.string.connection_server_address_default_value));
            String portStr = sp.getString("pref_srtport",
                    getString(R.string.connection_srt_port_default_value));
            String latencyStr = sp.getString("pref_latency",
                    getString(R.string.connection_latency_default_value));
            String pbkeylenStr = sp.getString("pref_srt_pbkeylen",
                    getString(R.string.connection_srt_pbkeylen_default_value));
            String maxbwStr = sp.getString("pref_srt_maxbw",
                    getString(R.string.connection_srt_maxbw_default_value));
            strSRTPassphrase_ = sp.getString("pref_passphrase", "");

            Connection connection = new Connection();
            connection.name = "SRT1";
            connection.url = "srt://" + serverAddress + ":" + portStr;
            connection.mode = 0;
            connection.username = "";
            connection.password = "";
            connection.passphrase = strSRTPassphrase_;
            if (pbkeylenStr != null) {
                connection.pbkeylen = Integer.parseInt(pbkeylenStr);
            }
            // Latency below 1 is read as seconds and converted to milliseconds, e.g. "0.12"
            // becomes 120 and "200" stays 200; a null string gives 0.
            float latencyFloat = 0.0f;
            if (latencyStr != null) {
                latencyFloat = Float.parseFloat(latencyStr);
                if (latencyFloat < 1) {
                    latencyFloat *= 1000;
                }
            }
            connection.latency = Math.round(latencyFloat);
            if (maxbwStr != null) {
                connection.maxbw = Integer.parseInt(maxbwStr);
            }
            connection.streamid = "";
            connection.active = true;

            // The preference-based `Connection` is converted to the streamer's SRT config; a
            // result of -1 signals failure.
            connectionId_ = mStreamerGL_.createConnection(SettingsUtils.toSrtConfig(connection));

            // The broadcast clock and status placeholders start here, before the result is
            // checked, so they also appear when the connection failed.
            mBroadcastStartTime = System.currentTimeMillis();
            setConnectionInfo(true);

            if( connectionId_ != -1) {
                isConnected_ = true;
            }
            else{
                showToast("连接vMix失败!");
            }
        }
        catch ( IllegalStateException exp){
            showToast("createConnection IllegalStateException!" + Log.getStackTraceString(exp));
        }
        catch ( Exception exp ){
            showToast("createConnection Exception!" + Log.getStackTraceString(exp));
        }
        catch ( Throwable throwable) {
            showToast("createConnection Throwable Exception!" + Log.getStackTraceString(throwable));
        }

        // Also returns true when a connection was already open, which takes the early return
        // above.
        return isConnected_;
    }
    /**
     * Shows zeroed placeholders for elapsed time and traffic when connected. When not connected it
     * empties and hides both labels; the statistics timer fills them in later.
     */
    protected void setConnectionInfo(boolean isConnected) {
        int visibility = isConnected ? View.VISIBLE : View.GONE;
        String str = isConnected ? "00:00:00" : "";
        mBroadcastTime.setText(str);
        mBroadcastTime.setVisibility(visibility);
        str = isConnected ? "0kbps,0MB" : "";
        mConnectionStatus.setText(str);
        mConnectionStatus.setVisibility(visibility);
    }
    /**
     * Does nothing without a streamer or for ID -1, so `isConnected_` stays as it was in those
     * cases.
     */
    protected void releaseConnection(int connectionId) {
        if (mStreamerGL_ != null && connectionId != -1) {
            mStreamerGL_.releaseConnection(connectionId);
            isConnected_ = false;
        }
    }

    /**
     * Streamer connection callback. CONNECTED stops retrying and starts per-connection statistics.
     * DISCONNECTED after a connection failure while streaming starts the retry task. Every other
     * ending state resets the record button and settings button to idle.
     */
    @Override
    public void onConnectionStateChanged(int id, Streamer.CONNECTION_STATE state, Streamer.STATUS status, JSONObject stats) {
        Log.d(TAG, "onConnectionStateChanged, connectionId=" + id + ", state=" + state + ", status=" + status);
        if (mStreamerGL_ == null) {
            return;
        }

        switch (state) {
            case INITIALIZED:
                return;
            case SETUP:
                return;
            case RECORD:
                return;
            case CONNECTED:
                stopRetryTask();
                showToast("画面推送中...");
                // The statistics object is created once and re-initialised for each new connection
                // ID.
                if (mConnectionStatistic == null) {
                    mConnectionStatistic = new ConnectionStatistics();
                }
                mConnectionStatistic.init(mStreamerGL_, id);

                bClickConnected_ = true;

                break;
            // Only CONN_FAIL and UNKNOWN_FAIL count as failures worth retrying; other statuses are
            // treated as a normal stop.
            case DISCONNECTED:
                boolean bConnectFailed = false;
                switch( status ){
                    case CONN_FAIL:
                    case UNKNOWN_FAIL:
                        bConnectFailed = true;
                        break;
                }
                // While a retry is pending, the UI is left in its streaming state instead of being
                // reset.
                if( bRecording_ && bConnectFailed ) {
                    startRetryTask();
                    break;
                }
                else if(isRetrying_){
                    break;
                }
            // Reached directly for unlisted states, or by falling through from DISCONNECTED. The
            // settings button becomes clickable only if `bRecording_` is already false.
            default:
                showToast("画面已停止推送");
                btn_config_.setAlpha(selectedAlpha);
                btn_config_.setClickable(!bRecording_);
                btnRecordIcon_ = R.mipmap.tally_unplay;
                btn_record_.setBackgroundResource(btnRecordIcon_);
                break;
        }
    }
    /**
     * Stores the state that gates every camera control. STARTED and STOPPED need no action; any
     * other state stops recording and video capture, and the toast text depends on whether the
     * encoder failed.
     */
    @Override
    public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) {
        Log.d(TAG, "onVideoCaptureStateChanged, state=" + state);
        mVideoCaptureState = state;
        switch (state) {
            case STARTED:
            case STOPPED:
                return;
            default:
                if (mStreamerGL_ != null) {
                    mStreamerGL_.stopRecord();
                    mStreamerGL_.stopVideoCapture();
                }
                final String text = (state == Streamer.CAPTURE_STATE.ENCODER_FAIL)
                        ? "Video encoding failure, try to change video resolution" : "Video capture failure";
                showToast(text);
        }
    }
    /**
     * Audio counterpart of the video callback: stores the state and, on any failure state, stops
     * recording and audio capture.
     */
    @Override
    public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) {
        Log.d(TAG, "onAudioCaptureStateChanged, state=" + state);
        mAudioCaptureState = state;
        switch (state) {
            case STARTED:
            case STOPPED:
                return;
            default:
                if (mStreamerGL_ != null) {
                    mStreamerGL_.stopRecord();
                    mStreamerGL_.stopAudioCapture();
                }
                final String text = (state == Streamer.CAPTURE_STATE.ENCODER_FAIL)
                        ? "Audio encoding failure, try to change video resolution" : "Audio capture failure";
                showToast(text);
        }
    }
    /**
     * Reports recorder transitions as toasts; states not listed are ignored.
     */
    @Override
    public void onRecordStateChanged(Streamer.RECORD_STATE state) {
        Log.d(TAG, "onRecordStateChanged, state=" + state);
        switch (state) {
            case INITIALIZED:
                showToast("INFO: new MediaMuxer created");
                break;
            case STARTED:
                showToast("INFO: MediaMuxer got key frame");
                break;
            case STOPPED:
                showToast("INFO: MediaMuxer destroyed");
                break;
            case FAILED:
                showToast("Stream recording failed");
                break;
        }
    }
    
    /**
     * In multi-window mode (Android N and later) portrait is decided from the display's pixel
     * size, e.g. 1080x2340 counts as portrait. Otherwise the configuration orientation is used.
     */
    protected boolean isPortrait() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics screenmetrics = new DisplayMetrics();
            display.getMetrics(screenmetrics);
            if( screenmetrics.heightPixels < screenmetrics.widthPixels) {
                return false;
            }
        }
        else {
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                return false;
            }
        }
        return true;
    }
    /**
     * The encoded video is always landscape; only the display rotation follows the device.
     */
    protected int videoOrientation() {
        return StreamerGL.ORIENTATIONS.LANDSCAPE;
    }
    protected int displayRotation() {
        return getWindowManager().getDefaultDisplay().getRotation();
    }
    protected LinearLayout seekBarLayout;
    protected FrameLayout focusLayout;
    /**
     * Stacks the seek bars horizontally in landscape and vertically in portrait. Before a streamer
     * exists, the preview ratio is taken from the saved video size; afterwards the streamer is
     * told the new rotation and the ratio is recomputed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation_ = Configuration.ORIENTATION_LANDSCAPE;
            seekBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            orientation_ = Configuration.ORIENTATION_PORTRAIT;
            seekBarLayout.setOrientation(LinearLayout.VERTICAL);
        }
        if (mStreamerGL_ == null) {
            // Parses the "WIDTHxHEIGHT" text of the saved size, e.g. "1920x1080" gives a ratio of
            // 1080/1920 = 0.5625.
            String strVideoSize =  SettingsUtils.getSettingVideoSize(this).toString();
            double width = Integer.parseInt(strVideoSize.split("x")[0]);
            double height = Integer.parseInt(strVideoSize.split("x")[1]);
            mPreviewFrame.setAspectRatio(height/width);
        } else {
            mStreamerGL_.setVideoOrientation(videoOrientation());
            mStreamerGL_.setDisplayRotation(displayRotation());
            updatePreviewRatio();
        }
    }
    /**
     * Needs a non-null streamer; each caller checks this before calling. Portrait uses the
     * vertical ratio of the active camera's size and landscape the normal ratio.
     */
    protected void updatePreviewRatio() {
        Streamer.Size videoSize = mStreamerGL_.getActiveCameraVideoSize();
        if (mPreviewFrame != null && videoSize != null) {
            if( isPortrait() ) {
                mPreviewFrame.setAspectRatio(videoSize.getVerticalRatio());
            }
            else{
                mPreviewFrame.setAspectRatio(videoSize.getRatio());
            }
        }
    }
    /**
     * Main-thread handler created in `onCreate`; the statistics timer posts its updates through it
     * so views are touched only on the UI thread.
     */
    private Handler mHandler_;
    @Override
    public Handler getHandler() {
        return mHandler_;
    }
    protected ScaleGestureDetector mScaleGestureDetector;
    protected GestureDetectorCompat mDetector;
    protected RangeSeekBar zoomSeekBar;
    protected RangeSeekBar evSeekBar;
    protected RangeSeekBar focusSeekBar;
    /**
     * Accumulated pinch zoom factor shared by both zoom paths and the zoom slider; 0 after a
     * camera flip until the next gesture clamps it.
     */
    protected float mScaleFactor;
    protected boolean mUseCamera2 = false;
    /**
     * One focus/exposure settings object that is mutated in place and resent through `focus()`; it
     * holds fields for both camera APIs.
     */
    protected final FocusMode mFocusMode = new FocusMode();
    /**
     * Applies `mFocusMode` only while video capture runs; earlier calls change nothing on the
     * camera.
     */
    public void focus() {
        if (mStreamerGL_ == null || mVideoCaptureState != Streamer.CAPTURE_STATE.STARTED) {
            return;
        }
        mStreamerGL_.focus(mFocusMode);
    }
    /**
     * Camera2 pinch zoom, clamped between 1.0 and the maximum zoom. The unrounded product is
     * stored before the 0.1 filter, so small pinches add up: from 2.0, a factor of 1.03 gives 2.06
     * and is dropped, and a second 1.03 gives about 2.12, which passes and is rounded to 2.1.
     */
    protected boolean zoom2(float scale) {
        if (mStreamerGL_ == null || mVideoCaptureState != Streamer.CAPTURE_STATE.STARTED) {
            return false;
        }
        mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor * scale, mStreamerGL_.getMaxZoom()));
        final float diff = Math.abs(mScaleFactor - mStreamerGL_.getZoom());
        // filter out weak scaling
        if (mScaleFactor > 1.0f && diff < 0.1f) {
            return false;
        }
        mScaleFactor = (float) Math.round(mScaleFactor * 10) / 10;
        mStreamerGL_.zoomTo(mScaleFactor);
        String str = String.format(getString(R.string.zoom_ratio2), mStreamerGL_.getZoom());
        mMsgRatio.setText(str);
        // The zoom label is shown only above 1.0x, and the slider is moved to match the new
        // factor.
        mMsgRatio.setVisibility(mScaleFactor > 1.0f ? View.VISIBLE : View.GONE);
        zoomSeekBar.setProgress(mScaleFactor);
        return true;
    }
    /**
     * Old-API pinch zoom, clamped between 0.7 and the maximum zoom. Only the whole-number part
     * reaches the streamer, e.g. 2.7 zooms to 2, while the slider shows 2.7.
     */
    protected boolean zoom1(float scale) {
        if (mStreamerGL_ == null || mVideoCaptureState != Streamer.CAPTURE_STATE.STARTED) {
            return false;
        }
        mScaleFactor = Math.max(0.7f, Math.min(mScaleFactor * scale, mStreamerGL_.getMaxZoom()));
        mStreamerGL_.zoomTo((int)mScaleFactor);
        zoomSeekBar.setProgress(mScaleFactor);
        return true;
    }
    /**
     * Picks the zoom path by camera API and hides the zoom label when the pinch ends.
     */
    protected class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mUseCamera2) {
                return zoom2(detector.getScaleFactor());
            }
            return zoom1(detector.getScaleFactor());
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mMsgRatio.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * A double tap switches back to continuous autofocus and a long press to manual focus. Each is
     * ignored unless logged in, or when the camera is already in the requested mode.
     */
    protected class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if( mFocusMode.focusMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO ){
                return true;
            }
            if( !isLogin ){
                return true;
            }
            mFocusMode.focusMode16 = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mFocusMode.focusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
            }
            focus();
            showToast("当前自动聚焦（长按屏幕切换到手动聚焦）");
            focusLayout.setVisibility(View.GONE);
            return true;
        }

        /**
         * Manual focus starts at distance 0 and shows the focus slider; the front camera never
         * switches modes.
         */
        @Override
        public void onLongPress(MotionEvent event) {
            if( nLastCamID_ == CAMERA_FRONT ) {//前置无须调整聚焦模式
                return;
            }
            if( mFocusMode.focusMode == CaptureRequest.CONTROL_AF_MODE_OFF ){//手动模式
                return;
            }
            if( !isLogin ){
                return;
            }
            mFocusMode.focusMode16 = Camera.Parameters.FOCUS_MODE_INFINITY;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mFocusMode.focusMode = CaptureRequest.CONTROL_AF_MODE_OFF;
                mFocusMode.focusDistance = 0;
            }
            focus();
            showToast("当前手动聚焦（双击屏幕切换到自动聚焦）");
            focusLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Before capture starts, touches are not consumed. The pinch detector sees an event only when
     * the camera supports zoom and the tap detector did not consume it.
     */
    protected class MyOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (mStreamerGL_ == null || mVideoCaptureState != Streamer.CAPTURE_STATE.STARTED) {
                return false;
            }
            boolean cameraZoomSupported = mStreamerGL_.isZoomSupported();
            boolean onTouched = mDetector.onTouchEvent(motionEvent);
            if( onTouched || (cameraZoomSupported && mScaleGestureDetector.onTouchEvent(motionEvent)) )
                return true;
            else
                return false;
        }
    }

    /**
     * Starts streaming about 1.5 s after being started. Each tick shows a waiting toast and locks
     * the settings button. Streaming begins only if the user is still logged in when it finishes.
     */
    CountDownTimer mCountDownTimer = new CountDownTimer(1500, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            showToast("请稍后，准备推流中...");
            btn_config_.setClickable(false);
            btn_config_.setAlpha(unSelectedAlpha);
        }
        @Override
        public void onFinish() {
            if( isLogin ) {
                startRecord();
                btn_config_.setClickable(false);
                btn_config_.setAlpha(unSelectedAlpha);
            }
        }
    };

    /**
     * Writes the resource default for each listed preference that is missing or empty, leaving
     * existing values alone. All writes go through one editor applied once at the end.
     */
    private void initDefaultParam() {
        SharedPreferences pref = getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        String dmAddress = pref.getString("pref_dm_address", "");
        if (android.text.TextUtils.isEmpty(dmAddress)) {
            editor.putString("pref_dm_address", getString(R.string.connection_dm_address_default_value));
        }

        String videoSize = pref.getString("pref_videosize", "");
        if (android.text.TextUtils.isEmpty(videoSize)) {
            editor.putString("pref_videosize", getString(R.string.video_size_default_value));
        }
        String videoFps = pref.getString("pref_fps", "");
        if (android.text.TextUtils.isEmpty(videoFps)) {
            editor.putString("pref_fps", getString(R.string.video_fps_default_value));
        }

        String srtLatency = pref.getString("pref_latency", "");
        if (android.text.TextUtils.isEmpty(srtLatency)) {
            editor.putString("pref_latency", getString(R.string.connection_latency_default_value));
        }
        String srtPBKeyLen = pref.getString("pref_srt_pbkeylen", "");
        if (android.text.TextUtils.isEmpty(srtPBKeyLen)) {
            editor.putString("pref_srt_pbkeylen", getString(R.string.connection_srt_pbkeylen_default_value));
        }
        String srtMaxBw = pref.getString("pref_srt_maxbw", "");
        if (android.text.TextUtils.isEmpty(srtMaxBw)) {
            editor.putString("pref_srt_maxbw", getString(R.string.connection_srt_maxbw_default_value));
        }

        String srtBackLatency = pref.getString("pref_back_latency", "");
        if (android.text.TextUtils.isEmpty(srtBackLatency)) {
            editor.putString("pref_back_latency", getString(R.string.connection_srt_back_latency_default_value));
        }
        String srtBackPBKeyLen = pref.getString("pref_srt_back_pbkeylen", "");
        if (android.text.TextUtils.isEmpty(srtBackPBKeyLen)) {
            editor.putString("pref_srt_back_pbkeylen", getString(R.string.connection_srt_back_pbkeylen_default_value));
        }
        String srtBackMaxBw = pref.getString("pref_srt_back_maxbw", "");
        if (android.text.TextUtils.isEmpty(srtBackMaxBw)) {
            editor.putString("pref_srt_back_maxbw", getString(R.string.connection_srt_back_maxbw_default_value));
        }

        String videoBitRate = pref.getString("pref_video_bitrate", "");
        if (android.text.TextUtils.isEmpty(videoBitRate)) {
            editor.putString("pref_video_bitrate", getString(R.string.video_bitrate_default_value));
        }
        String videoMonitorBitRate = pref.getString("pref_video_monitor_bitrate", "");
        if (android.text.TextUtils.isEmpty(videoMonitorBitRate)) {
            editor.putString("pref_video_monitor_bitrate", getString(R.string.video_monitor_bitrate_default_value));
        }
        String videoKeyframeFrequency = pref.getString("pref_video_keyfrequency", "");
        if (android.text.TextUtils.isEmpty(videoKeyframeFrequency)) {
            editor.putString("pref_video_keyfrequency", getString(R.string.video_keyframe_frequency_default_value));
        }
        String videoCoderFormat = pref.getString("pref_video_coderformat", "");
        if (android.text.TextUtils.isEmpty(videoCoderFormat)) {
            editor.putString("pref_video_coderformat", getString(R.string.video_encoder_format_default_value));
        }
        String videoRotationAngle = pref.getString("pref_rotation_angle", "");
        if (android.text.TextUtils.isEmpty(videoRotationAngle)) {
            editor.putString("pref_rotation_angle", getString(R.string.video_rotation_angle_default_value));
        }

        String strGridType = pref.getString("pref_grid", "");
        if (android.text.TextUtils.isEmpty(strGridType)) {
            editor.putString("pref_grid", getString(R.string.video_grid_default_value));
        }

        editor.apply();
    }
    /**
     * Sets up the main-thread handler and formatters before anything that posts or formats.
     * Defaults are seeded and migrated before the first `initMainView`, which reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler_ = new Handler(Looper.getMainLooper());
        mFormatter = new Formatter(this);
        mTextUtils = new TextUtils(this);
        mTextUtils.setColor(Color.rgb(0, 255, 0));

        initDefaultParam();

        updateVerParam();

        getPermissions();

        initMainView();
    }

    /**
     * Records the installed version name and migrates settings once on upgrade. With no stored
     * version the current one is saved, and an unchanged version does nothing.
     */
    private void updateVerParam() {
        String strVerName = PackageUtils.getVersionName(this);
        SharedPreferences pref = getSharedPreferences("data", Context.MODE_PRIVATE);
        String strLastVer = pref.getString("app_version", "");
        if( strVerName == null ){
            return;
        }
        else if( strLastVer == null || strLastVer.equals("") ){
            saveAppVersion(strVerName);
            return;
        }
        else if( strVerName.equals(strLastVer) ){
            return;
        }
        else{
            // Stored versions are parsed as floats, so the migration block runs only when the
            // stored value is numerically below 1.6.
            double fLastVer = Float.parseFloat(strLastVer);
            SharedPreferences.Editor editor = getSharedPreferences("data", Context.MODE_PRIVATE).edit();
            if( fLastVer < 1.6 ){
                String strLatency = pref.getString("pref_latency", "");
                String strBackLatency = pref.getString("pref_back_latency", "");
                if( strLatency != null) {
                    float nLatency = Float.parseFloat(strLatency);
                    // Only latencies below 1 (seconds) are rewritten, multiplied by 1000, so values
                    // already in milliseconds are left unchanged.
                    if (nLatency < 1) {
                        // For example a stored "0.25" becomes "250"; `Math.round` yields an
                        // integer, so the new string has no decimal point.
                        String str = String.valueOf(Math.round(nLatency * 1000));
                        editor.putString("pref_latency", str);
                    }
                }
                if( strBackLatency != null) {
                    float nBackLatency = Float.parseFloat(strBackLatency);
                    if (nBackLatency < 1) {
                        String str = String.valueOf(Math.round(nBackLatency * 1000));
                        editor.putString("pref_back_latency", str);
                    }
                }
            }
            editor.apply();

            saveAppVersion( strVerName );
        }
    }

    public void saveAppVersion( String strAppVersion ){
        SharedPreferences.Editor editor = getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        editor.putString("app_version", strAppVersion);
        editor.apply();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    /**
     * Leaving the foreground always stops streaming and playback, so `onResume` and a new surface
     * have to rebuild them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopRecord();
        stopPlayback();
    }

    /**
     * Rebuilds the streaming layout unless the login layout is showing, then starts a timer that
     * posts the statistics update to the main thread every second after a one-second delay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if( !isLoginView ) {
            initMainView();
        }
        mUpdateStatisticsTimer = new Timer();
        mUpdateStatisticsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler_.post(mUpdateStatistics);
            }
        }, 1000, 1000);


        // If the surface survived the pause, the streamer is rebuilt here, since `surfaceCreated`
        // will not fire again.
        if (mHolder_ != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createStreamer();
        }

        if( surfaceViewmain_ != null ){
            surfaceViewmain_.setOnTouchListener(new MyOnTouchListener());
        }

        updateGrid();
        updateFocus();

        // Resets the zoom slider to 1.0x to match the freshly built camera.
        zoomSeekBar.setProgress(1.0f);
    }

    /**
     * Back from the login layout returns to the streaming layout instead of closing. Otherwise a
     * confirmation dialog stops the session manager before the activity really finishes.
     */
    @Override
    public void finish() {
        if( isLoginView ) {
            if (pop != null && pop.isShowing()) {
                pop.dismiss();
            }
            initMainView();
        }
        else {
            new AlertDialog.Builder(this).setTitle("确认退出")
                    .setPositiveButton("确认",
                            (dialogInterface, i) -> {
                                mSessMgr.stop();
                                super.finish();
                            }
                    ).setNegativeButton("取消", null).show();
        }
    }
    /**
     * Any denied permission for this request code shows a warning. Otherwise, including an empty
     * result or another request code, the main view is rebuilt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean bDenied = false;
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    bDenied = true;
                    break;
                }
            }
        }
        if (bDenied) {
            showToast("APP无法正常使用");
        }
        else {
            initMainView();
        }
    }

    /**
     * Inflates the login layout, locked to portrait, and pre-fills it from saved preferences. The
     * device-ID dropdown button is shown only when a saved list of IDs exists.
     */
    @Override
    protected void initLoginView() {
        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.hide();
        }

        mDeviceId = findViewById(R.id.device_id);
        mCaptcha = findViewById(R.id.captcha);
        mNickname = findViewById(R.id.nickname);
        mPassphrase = findViewById(R.id.passphrase);
        ImageView deviceIdClear = findViewById(R.id.device_id_clear);
        ImageView captchaClear = findViewById(R.id.captcha_clear);
        ImageView nickNameClear = findViewById(R.id.nickname_clear);
        ImageView passphraseClear = findViewById(R.id.passphrase_clear);
        ImageButton btnLoginBack = findViewById(R.id.btn_login_back);
        btnLoginBack.setOnClickListener(this);
        ImageButton btnScanCode = findViewById(R.id.btn_scan_code);
        btnScanCode.setOnClickListener(this);
        ImageButton btnDropDown = findViewById(R.id.btn_login_dropdown);
        btnDropDown.setOnClickListener(this);
        deviceIdLayout = findViewById(R.id.device_id_layout);

        TextView tv = findViewById(R.id.privacy_policy);
        tv.setOnClickListener(this);

        mBtnLogin = findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(this);
        btn_config_ = findViewById(R.id.btn_config);
        btn_config_.setOnClickListener(this);
        mAgreeCheckBox = findViewById(R.id.checkbox_agree);

        EditTextUtils.clearButtonListener(mDeviceId, deviceIdClear);
        EditTextUtils.clearButtonListener(mCaptcha, captchaClear);
        EditTextUtils.clearButtonListener(mNickname, nickNameClear);
        EditTextUtils.clearButtonListener(mPassphrase, passphraseClear);

        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        String strNickname = sp.getString("pref_nickname", "");
        String strDeviceId = sp.getString("pref_device_id", "");
        String strCaptcha = sp.getString("pref_captcha", "");
        strSRTPassphrase_ = sp.getString("pref_passphrase", "");
        String strDeviceIds = sp.getString("pref_device_ids", "");
        boolean bCheckBoxAgree = sp.getBoolean("check_box_agree", false);
        
        // The dropdown list is built only when saved device IDs exist; otherwise the dropdown
        // button is hidden.
        if( !strDeviceIds.isEmpty()){
 
            dropdownAdapter = new DropdownAdapter(this, getDeviceIdData());
            listView = new ListView(this);
            listView.setAdapter(dropdownAdapter);
         }
         else{
             btnDropDown.setVisibility(View.GONE);
         }

        if( !strNickname.isEmpty()) {
            mNickname.setText(strNickname);
        }

        if( !strDeviceId.isEmpty() ){
            mDeviceId.setText(strDeviceId);
        }

        if( !strCaptcha.isEmpty() ){
            mCaptcha.setText(strCaptcha);
        }

        // The passphrase is always written, even when empty, because it was read into
        // `strSRTPassphrase_` above.
        mPassphrase.setText(strSRTPassphrase_);

        if( bCheckBoxAgree ){
            mAgreeCheckBox.setChecked(true);
        }

        isLoginView = true;
    }

    public static final String BRAND_ONEPLUS = "OnePlus";
    protected CameraGrid mCameraGrid;
    protected AspectFrameLayout mPreviewFrame;

    /**
     * Passes each delivered audio buffer's valid region to the level meter.
     */
    protected Streamer.AudioCallback mAudioCallback = new Streamer.AudioCallback() {
        @Override
        public void onAudioDelivered(int trackIndex, byte[] data, int size, int offset, int length, int outputFormat) {
            mVuMeter.putBuffer(data, offset, length);
        }
    };

    /**
     * Ties the streamer's lifetime to the preview surface. Creation builds the streamer and
     * restores mute and torch state; a size change resizes the streamer and grid; destruction
     * releases everything.
     */
    protected SurfaceHolder.Callback mPreviewHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            // A second creation while a holder is still stored is rejected, so the existing
            // streamer is not rebuilt on top of the old surface.
            if (mHolder_ != null) {
                Log.e(TAG, "SurfaceHolder already exists");
                showToast("SurfaceHolder already exists!");
                return;
            }
            mHolder_ = surfaceHolder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                createStreamer();
                if(isLogin) {
                    // Playback starts only after login.
                    startPlayback(!bShowPlayBack_);
                }
                if( mStreamerGL_ != null ) {
                    mStreamerGL_.setSilence(bSilence_);

                    bLightOn_ = false;
                    btn_light_.setBackgroundResource(R.mipmap.light_off);
                }
                // If streaming was active when the surface went away, the countdown restarts it on
                // the new surface; the settings button stays locked while streaming.
                if(bRecording_){
                    mCountDownTimer.start();
                }
                btn_config_.setClickable(!bRecording_);
            }
        }
        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            if (mStreamerGL_ != null) {
                mStreamerGL_.setSurfaceSize(new Streamer.Size(width, height));
            }

            mCameraGrid.setSize(width, height);
        }
        // The holder is cleared first so `isSurfaceActive` is already false while the streamer and
        // conditioner are released.
        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            mHolder_ = null;
            releaseStreamer();
            releaseStreamConditioner();
        }
    };

    /**
     * Runs once a second on the main thread. It builds an `SAppInfo` snapshot of nickname, traffic
     * text and video size/fps and sends it to the session manager. The configured fps is shown
     * until connection statistics exist, after which the measured fps replaces it.
     */
    protected Runnable mUpdateStatistics = new Runnable() {
        @Override
        public void run() {
            if (mStreamerGL_ == null) {
                return;
            }
            SAppInfo sAppInfo= new SAppInfo();
            sAppInfo.Bitrate = mConnectionStatus.getText().toString();
            SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
            sAppInfo.NickName = sp.getString("pref_nickname", "");

            double fps = SettingsUtils.findSettingFps(MainActivity.this);
            Streamer.Size videoSize = mStreamerGL_.getActiveCameraVideoSize();
            if (videoSize != null) {
                sAppInfo.VideoSize = String.format("%1$s %2$s", videoSize.toString(), mFormatter.fpsToString(fps));
                if( mConnectionStatistic == null)
                    mFpsView.setText(sAppInfo.VideoSize);
            }
            long broadcastingTime = System.currentTimeMillis() - mBroadcastStartTime;
            String strTime = mFormatter.timeToString(broadcastingTime / 1000);
            // When the formatted elapsed time has not changed since the last run, the run stops
            // here, and neither the traffic labels nor the session manager are updated.
            if (strTime.equals(mBroadcastTime.getText().toString())) {
                return;
            }

            mBroadcastTime.setText(strTime);
            if (mConnectionStatistic != null) {
                mConnectionStatistic.update(mStreamerGL_);
                final long bandwidth = mConnectionStatistic.getBandwidth();
                if (bandwidth > 0) {
                    final String traffic = mFormatter.bandwidthToString(bandwidth) + ", "
                            + mFormatter.trafficToString(mConnectionStatistic.getTraffic());
                    mConnectionStatus.setVisibility(View.VISIBLE);
                    mConnectionStatus.setText(traffic);
                    sAppInfo.Bitrate = traffic;
                }
                fps = mConnectionStatistic.getFps();
                if (videoSize != null) {
                    sAppInfo.VideoSize = String.format("%1$s %2$s", videoSize.toString(), mFormatter.fpsToString(fps));
                    mFpsView.setText(sAppInfo.VideoSize);
                }
            }

            // The snapshot is sent only on runs where the displayed elapsed time advanced.
            mSessMgr.updateStatusInfo(sAppInfo);
        }
    };

}
