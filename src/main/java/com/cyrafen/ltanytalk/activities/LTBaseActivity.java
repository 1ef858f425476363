/*
 * Shared base for the streaming screens. It holds the login form, tally, playback and retry state,
 * and subclasses drive it through the abstract hooks startRecord, stopRecord, setHighBitrate,
 * setLowBitrate, isSurfaceActive and the two view initialisers. Connection details come from the
 * login fields or a scanned code and are written to the private "data" preferences. Playback,
 * bitrate switching and the device-id dropdown read them back from there. A one-second timer can
 * restart recording again and again once startRetryTask is called, and the stream conditioner must
 * be created before startStreamConditioner has any effect.
 */
package com.cyrafen.ltanytalk.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyrafen.ltanytalk.R;
import com.cyrafen.ltanytalk.controls.SRTPlayback;
import com.cyrafen.ltanytalk.socket.LTSessMgr;
import com.serenegiant.common.BaseActivity;
import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.ConnectionStatistics;
import com.dorsara.streamer.Formatter;
import com.dorsara.streamer.SettingsUtils;
import com.dorsara.streamer.StreamConditionerBase;
import com.dorsara.streamer.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public abstract class LTBaseActivity extends BaseActivity{
    protected TextUtils mTextUtils;
    protected Formatter mFormatter;

    protected Timer mUpdateStatisticsTimer;
    protected ConnectionStatistics mConnectionStatistic;
    Streamer.CAPTURE_STATE mVideoCaptureState = Streamer.CAPTURE_STATE.FAILED;
    Streamer.CAPTURE_STATE mAudioCaptureState = Streamer.CAPTURE_STATE.FAILED;

    protected LTSessMgr mSessMgr = new LTSessMgr();

    protected final static String AGREE_KEY = "check_box_agree";
    protected final static int FOCUS_MODE_AUTO = 0;
    protected final static int CAMERA_UNKNOWN = -1;
    protected final static int CAMERA_REAR = 0;
    protected final static int CAMERA_FRONT = 1;
    /**
     * Static, so a single value is shared by every instance of every subclass.
     */
    protected static int orientation_ = 1;

    protected SurfaceHolder mHolder_;
    protected boolean bSilence_ = false;
    protected boolean bRecording_ = false;
    protected boolean bClickConnected_ = false;

    /**
     * unSelectedAlpha dims the playback button when stopPlayback runs.
     */
    float selectedAlpha = 0.8f;
    float unSelectedAlpha = 0.3f;
    protected StreamConditionerBase mConditioner_;
    protected String strSRTPassphrase_ = "";
    protected TextView mFpsView;

    protected View deviceIdLayout;
    protected PopupWindow pop;
    protected ListView listView;
    protected List<String> deviceIdList;
    protected DropdownAdapter dropdownAdapter;

    protected Toast mToast;
    protected AlertDialog mAlert;

    protected ImageButton btn_silence_;
    protected ImageButton btn_record_;
    protected ImageButton btn_voice_;

    protected ImageButton btn_config_;

    protected static final int PERMISSIONS_REQUEST_CODE = 100;

    protected String[] permissions = new String[]{Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
    };

    protected List<String> mPermissionList = new ArrayList<>();
    protected EditText mNickname;
    protected EditText mDeviceId;
    protected EditText mCaptcha;
    protected EditText mPassphrase;
    protected TextView mConnectionStatus;
    protected TextView mBroadcastTime;
    protected Button mBtnLogin;
    protected CheckBox mAgreeCheckBox;
    protected long mBroadcastStartTime;

    protected Timer retrytimer_ = null;//线程定时器
    protected boolean isRetrying_ = false;//true启动线程定时器
    protected static final int REQUEST_CODE_SCAN = 0x0001;
    protected static final int RESULT_CODE_PHOTO = 3;

    /**
     * Runs for 1.5 s in 1 s steps: each tick shows the wait toast, and at the end recording starts
     * only if isLogin is still true, so a logout during the wait means no push starts.
     */
    CountDownTimer mCountDownTimer = new CountDownTimer(1500, 1000) {
        public void onTick(long millisUntilFinished) {
            showToast("请稍后，准备推流中...");
        }

        public void onFinish() {
            //开始推流
            if(isLogin)
                startRecord();
        }
    };

    protected ImageButton btn_playback_;
    protected SRTPlayback surfaceViewPlayback_;

    boolean isLowBitrate = true;
    boolean isLogin = false;
    boolean isLoginView = false;

    /**
     * Remembers which tally icon the record button shows, so setTallyStatus can skip redrawing
     * when the same state arrives again.
     */
    int btnRecordIcon_ = R.mipmap.tally_unplay;

    /**
     * Any earlier toast is cancelled first, so messages replace each other instead of queueing;
     * nothing is shown once the activity is finishing.
     */
    public void showToast(String msg, int duration) {
        if(isFinishing())
            return;
        dismissToast();
        mToast = Toast.makeText(this, "", duration);
        mToast.setText(msg);
        mToast.show();
    }

    public void showToast(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    public void dismissToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * Uses the framework AlertDialog rather than the AppCompat one and keeps no reference, so
     * unlike the builder overload the dialog is not stored in mAlert.
     */
    protected void showDialog(final String error) {
        new android.app.AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(error)
                .setPositiveButton("关闭", null)
                .show();
    }

    protected void showDialog(AlertDialog.Builder builder) {
        if(isFinishing())
            return;
        mAlert = builder.show();
    }

    protected void viewPrivacyPolicy() {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }

    /**
     * b picks the mode: true plays almost transparent (alpha 0.1) and leaves the playback button
     * alone, while false plays fully opaque and raises the button to alpha 1. The server address
     * and back port come from the "data" preferences, with resource defaults as fallback, and the
     * real display metrics, system bars included, are handed to the view before setAddress and
     * startPlayback.
     */
    protected void startPlayback(boolean b) {
        if (surfaceViewPlayback_ == null)
            return;
        SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
        String ip = sp.getString("pref_serveraddr", getString(R.string.connection_server_address_default_value));
        String port = sp.getString("pref_srt_back_port", getString(R.string.connection_srt_back_port_default_value));

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
        surfaceViewPlayback_.setContext(this, outMetrics);
        surfaceViewPlayback_.setTouchListener();
        surfaceViewPlayback_.setAddress(ip, port, b);
        surfaceViewPlayback_.startPlayback();

        if(!b) {
            if (btn_playback_ != null) {
                btn_playback_.setAlpha(1f);
            }
        }

        if(b) {
            surfaceViewPlayback_.setAlpha(0.1f);
        }
        else {
            surfaceViewPlayback_.setAlpha(1.0f);
        }
    }

    /**
     * Hides the view entirely (alpha 0 and GONE) and dims the playback button; does nothing when
     * there is no playback view.
     */
    protected void stopPlayback() {
        if (surfaceViewPlayback_ == null)
            return;
        surfaceViewPlayback_.stopPlayback();
        surfaceViewPlayback_.setAlpha(0.0f);
        surfaceViewPlayback_.setVisibility(View.GONE);
        if (btn_playback_ != null) {
            btn_playback_.setAlpha(unSelectedAlpha);
        }
    }

    protected abstract void startRecord();
    protected abstract void stopRecord();
    protected abstract boolean setHighBitrate(int bps);
    protected abstract boolean setLowBitrate(int bps);
    protected abstract boolean isSurfaceActive();

    protected abstract void initMainView();
    protected abstract void initLoginView();

    /**
     * pref_device_ids is a comma-separated history with the newest id first. With "b,a" stored,
     * saving "c" gives "c,b,a". An id already in the list is not added again. The
     * passphrase stored is the current strSRTPassphrase_, not a parameter.
     */
    protected void saveConnectionPref(String ip, int port, int backport, String streamId, String captcha, String nickname) {
        String deviceIds = getSharedPreferences("data", MODE_PRIVATE).getString("pref_device_ids", "");
        if (deviceIds == null || deviceIds.isEmpty()) {
            deviceIds = streamId;
        } else if (!Arrays.asList(deviceIds.split(",")).contains(streamId)) {
            deviceIds = streamId + "," + deviceIds;
        }

        SharedPreferences.Editor editor = getSharedPreferences("data", MODE_PRIVATE).edit();
        editor.putString("pref_serveraddr", ip);
        editor.putString("pref_srtport", String.valueOf(port));
        editor.putString("pref_srt_back_port", String.valueOf(backport));
        editor.putString("pref_device_id", streamId);
        editor.putString("pref_captcha", captcha);
        editor.putString("pref_nickname", nickname);
        editor.putString("pref_device_ids", deviceIds);
        editor.putString("pref_passphrase", strSRTPassphrase_);
        editor.apply();
    }

    /**
     * Reports the mute state that onClickVoice toggles, starting from false.
     */
    public boolean getLastVoiceMute() {
        return lastVoiceMute_;
    }

    /**
     * Both bitrate preferences are stored as strings and multiplied by 1000 before the hooks see
     * them, so a stored "4000" reaches setHighBitrate as 4,000,000.
     */
    protected void setTallyStatus(String str) {
        SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
        String update_str = sp.getString("pref_video_bitrate", getString(R.string.video_bitrate_default_value));
        String update_str_small = sp.getString("pref_video_monitor_bitrate", getString(R.string.video_monitor_bitrate_default_value));

        int kbps = 0;
        if (update_str != null) {
            kbps = Integer.parseInt(update_str) * 1000;
        }

        int kbpsMiddle = 0;
        if (update_str_small != null) {
            kbpsMiddle = Integer.parseInt(update_str_small) * 1000;
        }

        // PGM, PVW and Default_HighBitRate request the high rate and Default requests the monitor
        // rate; the toast appears only when the hook returns true. If the state's icon is already
        // shown, the method returns before the button is touched. Default and Default_HighBitRate
        // share one icon, so moving between them changes only the bitrate. Any other string sets
        // the unplay icon and leaves the bitrate alone.
        switch (str) {
            case "PGM":
                if (setHighBitrate(kbps)) {
                    showToast("[直播码率]本机信号直播中...");
                }
                if (btnRecordIcon_ == R.mipmap.tally_pgm) {
                    return;
                }
                btnRecordIcon_ = R.mipmap.tally_pgm;
                break;

            case "PVW":
                if (setHighBitrate(kbps)) {
                    showToast("[直播码率]本机信号预览中...");
                }
                if (btnRecordIcon_ == R.mipmap.tally_pvw) {
                    return;
                }
                btnRecordIcon_ = R.mipmap.tally_pvw;
                break;

            case "Default":
                if (setLowBitrate(kbpsMiddle)) {
                    showToast("已切换到监看码率");
                }
                if (btnRecordIcon_ == R.mipmap.tally_default) {
                    return;
                }
                btnRecordIcon_ = R.mipmap.tally_default;
                break;
            case "Default_HighBitRate":
                if (setHighBitrate(kbps)) {
                    showToast("已切换到直播码率");
                }
                if (btnRecordIcon_ == R.mipmap.tally_default) {
                    return;
                }
                btnRecordIcon_ = R.mipmap.tally_default;
                break;

            default:
                btnRecordIcon_ = R.mipmap.tally_unplay;
                break;
        }

        // Reached only when the icon changed or the state was unknown; btn_record_ must already be
        // set.
        btn_record_.setBackgroundResource(btnRecordIcon_);
    }

    /**
     * The scan result comes back through onActivityResult under REQUEST_CODE_SCAN.
     */
    protected void onClickScanCode() {
        Intent intent = new Intent(LTBaseActivity.this, ScanCaptureActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SCAN);
    }

    /**
     * Two sources reach parseCodeResult. A RESULT_OK scan carries its text under SCAN_RESULT and
     * counts only for REQUEST_CODE_SCAN. A RESULT_CODE_PHOTO result carries its text under result,
     * whatever the request code. A null intent ends handling at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        switch (resultCode) {
            //处理扫描结果（在界面上显示）
            case RESULT_OK:
                if (requestCode == REQUEST_CODE_SCAN) {
                    String scanResult = data.getStringExtra("SCAN_RESULT");
                    parseCodeResult(scanResult);
                }
                break;
            case RESULT_CODE_PHOTO:
                String photoResult = data.getStringExtra("result");
                parseCodeResult(photoResult);
                break;
            default:
                break;
        }
    }

    /**
     * Expects comma-separated key:value fields ending in a semicolon, and every semicolon is
     * stripped before splitting. For "Id:cam7,Code:1234,Passphrase:abc;" the device id is cam7,
     * the captcha is 1234 and the passphrase is abc. The keys of the first two fields are not
     * checked, and a colon inside the id or captcha value rejects the whole code.
     */
    protected void parseCodeResult(String result) {
        if (android.text.TextUtils.isEmpty(result) || !result.endsWith(";")) {
            showToast(getString(R.string.invalid_qr_code));
            return;
        }

        String updated = result.replace(";", "");
        String[] info = updated.split(",");
        if (info.length < 2) {
            showToast(getString(R.string.invalid_qr_code));
            return;
        }

        String[] streamId = info[0].split(":");
        String[] captcha = info[1].split(":");
        if (streamId.length != 2 || captcha.length != 2) {
            showToast(getString(R.string.invalid_qr_code));
            return;
        }

        String deviceId = streamId[1];
        String validation = captcha[1];
        if (android.text.TextUtils.isEmpty(deviceId) || android.text.TextUtils.isEmpty(validation)) {
            showToast(getString(R.string.invalid_qr_code));
            return;
        }

        // A third field sets the passphrase only when its key is exactly Passphrase; otherwise the
        // earlier passphrase stays. With only two fields the passphrase is cleared.
        if (info.length >= 3) {
            String[] passphrase = info[2].split(":");
            if (passphrase.length == 2) {
                if (passphrase[0].equals("Passphrase")) {
                    strSRTPassphrase_ = passphrase[1];
                    mPassphrase.setText(strSRTPassphrase_);
                }
            }
        } else {
            strSRTPassphrase_ = "";
            mPassphrase.setText(strSRTPassphrase_);
        }

        mDeviceId.setText(deviceId);
        mCaptcha.setText(validation);

        // Only the id, captcha and passphrase are saved here; the server address and ports keep
        // their stored values.
        SharedPreferences.Editor editor = getSharedPreferences("data", MODE_PRIVATE).edit();
        editor.putString("pref_device_id", deviceId);
        editor.putString("pref_captcha", validation);
        editor.putString("pref_passphrase", strSRTPassphrase_);
        editor.apply();
    }

    /**
     * The popup is built once, sized to the layout's width and to one layout height per history
     * entry at that moment; later calls only toggle it. The first show anchors under
     * deviceIdLayout and later ones under mDeviceId. deviceIdLayout, listView and deviceIdList
     * must be set before the first call.
     */
    protected void dropDown() {
        if (pop == null) {
            pop = new PopupWindow(listView, deviceIdLayout.getWidth(), (deviceIdLayout.getHeight() * deviceIdList.size()));
            pop.setFocusable(true);
            pop.showAsDropDown(deviceIdLayout);
        } else if (pop.isShowing()) {
            pop.dismiss();
        } else {
            pop.showAsDropDown(mDeviceId);
        }
    }

    /**
     * Replaces deviceIdList with the stored history, cut to the five newest ids, and writes the
     * shortened list back, so "f,e,d,c,b,a" becomes "f,e,d,c,b". An empty history splits into a
     * single empty entry.
     */
    protected List<String> getDeviceIdData() {
        deviceIdList = new ArrayList<>();
        String deviceIds = getSharedPreferences("data", MODE_PRIVATE).getString("pref_device_ids", "");
        if (deviceIds != null) {
            String[] data = deviceIds.split(",");
            if (data.length > 5) {
                StringBuilder builder = new StringBuilder(data[0]);
                for (int i = 1; i < 5; i++) {
                    builder.append(",");
                    builder.append(data[i]);
                }
                deviceIds = builder.toString();
                data = deviceIds.split(",");
                SharedPreferences.Editor editor = getSharedPreferences("data", MODE_PRIVATE).edit();
                editor.putString("pref_device_ids", deviceIds);
                editor.apply();
            }
            deviceIdList.addAll(Arrays.asList(data));
        }
        return deviceIdList;
    }

    /**
     * Lists the history ids. Tapping an entry's text copies it into mDeviceId, puts the cursor at
     * its end and closes the popup, so pop must exist by then.
     */
    class DropdownAdapter extends BaseAdapter {
        private Context context;
        private List<String> list;
        private LayoutInflater layoutInflater;

        public DropdownAdapter(Context context, List<String> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        private ImageButton close;
        private TextView content;

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.list_row, null);
            close = view.findViewById(R.id.close_row);
            content = view.findViewById(R.id.text_row);

            final String name = list.get(i);
            content.setText(name);

            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDeviceId.setText(name);
                    mDeviceId.setSelection(name.length());
                    pop.dismiss();
                }
            });
            return view;
        }
    }

    protected boolean lastVoiceMute_ = false;

    /**
     * The playback view gets the new mute state only when it exists, but btn_voice_ is always
     * updated and must be set.
     */
    protected void onClickVoice() {
        lastVoiceMute_ = !lastVoiceMute_;
        if (surfaceViewPlayback_ != null)
            surfaceViewPlayback_.setMute(lastVoiceMute_);
        btn_voice_.setBackgroundResource(lastVoiceMute_ ? R.mipmap.voice_off : R.mipmap.voice_on);
    }

    /**
     * Playback is stopped before settings open.
     */
    protected void onSettingsClick() {
        stopPlayback();
        Intent intent = new Intent(LTBaseActivity.this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * When not logged in, the login view is shown instead. Otherwise playback stops, the calling
     * thread sleeps 200 ms, and bShowPlayBack_ flips before startPlayback(!bShowPlayBack_).
     * Starting from true, the first click gives false, shows the closing toast and plays at alpha
     * 0.1; the next click gives true and plays fully opaque.
     */
    protected void onClickPlayback() {
        try {
            if(!isLogin) {
                initLoginView();
                return;
            }
            stopPlayback();
            Thread.sleep(200);
            bShowPlayBack_ = !bShowPlayBack_;
            if (!bShowPlayBack_) {
                showToast("关闭返送画面");
            }
            startPlayback(!bShowPlayBack_);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gathers the permissions not yet granted, but when any is missing it requests the whole array
     * again; the answer arrives with PERMISSIONS_REQUEST_CODE.
     */
    protected void getPermissions() {
        mPermissionList.clear();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(LTBaseActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission);
            }
        }

        if (mPermissionList.size() > 0) {
            ActivityCompat.requestPermissions(LTBaseActivity.this, permissions, PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Reads the field once into a local, stops that conditioner and drops it, so the next
     * createStreamConditioner builds a new one.
     */
    public void releaseStreamConditioner() {
        StreamConditionerBase  conditioner = mConditioner_;
        if(conditioner != null) {
            conditioner.stop();
        }
        mConditioner_ = null;
    }

    /**
     * An existing conditioner is stopped and reused; otherwise a new one is made, and a null from
     * newInstance leaves the fps ranges unset.
     */
    public void createStreamConditioner(Streamer.FpsRange[] fps_ranges) {
        if(mConditioner_ != null) {
            stopStreamConditioner();
        } else {
            mConditioner_ = StreamConditionerBase.newInstance(this);
        }
        final StreamConditionerBase conditioner = mConditioner_;
        if(null != conditioner) {
            conditioner.setFpsRanges(fps_ranges);
        }
    }

    /**
     * <p>
     *  启动码率调节器
     * <p>
     *
     * @param streamer     视频推流对象
     * @param notifier_set 事件设置
     */
    public void startStreamConditioner(Streamer streamer, Set<Integer> notifier_set) {
        final StreamConditionerBase conditioner = mConditioner_;
        if(conditioner == null) {
            return;
        }
        // The starting bitrate comes from SettingsUtils.videoBitRate, not from the values
        // setTallyStatus reads.
        int kbps = SettingsUtils.videoBitRate(this);
        conditioner.start(streamer, kbps, notifier_set);
    }

    /**
     * <p>
     * 停止码率调节器
     * <p>
     */
    public void stopStreamConditioner() {
        // Stops the conditioner but keeps the instance, so createStreamConditioner can reuse it.
        final StreamConditionerBase conditioner = mConditioner_;
        if(null == conditioner) {
            return;
        }
        conditioner.stop();
    }

    /**
     * The timer is created only once and keeps ticking; start and stop only flip isRetrying_,
     * which each tick checks.
     */
    protected void startRetryTask() {
        isRetrying_ = true;
        if(retrytimer_ == null)
            createRetryTask();
    }

    protected void stopRetryTask() {
        isRetrying_ = false;
    }

    protected void createRetryTask() {
        try {
            if (retrytimer_ != null) {
                return;
            }
            // Ticks begin at once and repeat every 1000 ms on the timer thread; any exception
            // while scheduling is discarded.
            retrytimer_ = new Timer();
            if (retrytimer_ == null)
                return;

            retrytimer_.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread; the retry itself touches views, so it is posted to the UI thread.
                    if (isRetrying_)
                        runOnUiThread(() -> conRetry());
                }
            },0, 1000);
        } catch (Exception e) {

        }
    }

    /**
     * Restarts recording with stopRecord then startRecord, but only when the surface is active and
     * bClickConnected_ is set. Exceptions from the hooks are discarded, so a failed attempt waits
     * for the next tick.
     */
    protected void conRetry() {
        try {
            if(!isSurfaceActive()) {
                return;
            }
            if(!bClickConnected_) {
                return;
            }
            stopRecord();
            startRecord();
        } catch (Exception e) {

        }
    }

    /**
     * Starts true; onClickPlayback flips it before each restart and passes its inverse to
     * startPlayback.
     */
    protected boolean bShowPlayBack_ = true;
}
