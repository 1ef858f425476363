/*
 * Plays an SRT return stream through SldpPlayer onto this view's own surface, shown as a small
 * monitor window. setContext must come first, then setAddress, then startPlayback, which sizes the
 * window from preferences and builds the player via createPlayer; stopPlayback tears it down. The
 * player reports through the listener callbacks, which get the main-looper handler from
 * getHandler. Connection drops and no-data failures release and recreate the player, and video
 * size updates resize the view to the stream's aspect ratio. PlayBackConnectionId_ holding -1
 * means no open stream, and the callbacks use it to ignore stale events.
 */
package com.cyrafen.ltanytalk.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.cyrafen.ltanytalk.R;
import com.cyrafen.ltanytalk.activities.LTBaseActivity;
import com.cyrafen.ltanytalk.utils.ToastUtils;
import com.dorsara.libsldp.SldpPlayer;
import com.dorsara.libsldp.StreamConfig;

import org.json.JSONObject;

public class SRTPlayback extends SurfaceView implements SldpPlayer.PlayerListener{
    private final String TAG = "SRTPlayBack";

    /**
     * Built lazily by createPlayConfig and cleared by releasePlayer, so each new player reads the
     * current preferences and address.
     */
    StreamConfig PlaybackConfig_ = null;
    /**
     * Fetched from the SurfaceHolder on the first startPlayback and reused by every later player.
     */
    Surface PlaybackSurface_;

    /**
     * Created on the main looper by the first createPlayer and handed out through getHandler.
     */
    Handler  PlaybackHandler_  = null;
    SldpPlayer PlaybackPlayer_ = null;

    /**
     * Stream id returned by createStream; -1 when no stream is open.
     */
    int PlayBackConnectionId_ = -1;

    /**
     * Default endpoint, used until setAddress replaces it.
     */
    String serverAddress_= "192.168.0.158";
    String srtPort_ = "11001";
    boolean bOnlyAudio_ = false;

    private Context ctx;

    private DisplayMetrics dm;

    /**
     * Set once any rotation of plus or minus 90 degrees is applied; this class never clears it.
     */
    private boolean isVertical = false;

    public SRTPlayback(Context context) {
        super(context);
    }

    public SRTPlayback(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    /**
     * ctx is read for preferences, toasts and the activity cast, so this must be called before any
     * of those paths run.
     */
    public void setContext(Context context, DisplayMetrics dm){
        this.ctx = context;
        this.dm = dm;
    }
    /**
     * Dragging is enabled only when "pref_app_mode" is "0", which is also the default.
     */
    public void setTouchListener(){
        SharedPreferences prefs =
                ctx.getSharedPreferences("data",Context.MODE_PRIVATE);
        String appMode =  prefs.getString("pref_app_mode", "0");
        if (appMode.equals("0")){
            setOnTouchListener(new MyOnTouchListener());
        }
    }
    @Override
    public void setRotation(float rotation) {
        super.setRotation(rotation);
        // Math.abs lets both 90 and -90 count as vertical.
        if (Math.abs(rotation) == 90){
            isVertical = true;
        }
    }

    //region Control
    public void setAddress(String address , String srtport, boolean isAudioOnly){
        serverAddress_ = address;
        srtPort_ = srtport;
        bOnlyAudio_  = isAudioOnly;
    }

    public void startPlayback(){
        SharedPreferences prefs =
                ctx.getSharedPreferences("data",Context.MODE_PRIVATE);
        String monitorWndSize =  prefs.getString("pref_video_monitor_wnd", "medium");
        String appMode =  prefs.getString("pref_app_mode", "0");
        // In mode "0" the window gets a 16:9 size in dp from the preference, and unknown values
        // fall back to medium; e.g. medium at density 2.0 gives 640 by 360 pixels.
        if (appMode.equals("0")){

            ViewGroup.LayoutParams params = getLayoutParams();
            float density = getResources().getDisplayMetrics().density;

            if (monitorWndSize.compareToIgnoreCase("large")==0) {
                params.width = (int)(480* density);
                params.height = (int)(270* density);
            }
            else if (monitorWndSize.compareToIgnoreCase("medium")==0) {
                params.width = (int)(320* density);
                params.height = (int)(180* density);
            }
            else if (monitorWndSize.compareToIgnoreCase("small")==0) {
                params.width = (int)(240 * density);
                params.height = (int)(135 * density);
            }
            else{
                params.width = (int)(320 * density);
                params.height = (int)(180 * density);
            }
            setLayoutParams(params);
        }

        // The surface is taken from the holder only once and kept for later restarts.
        if (PlaybackSurface_ == null)
            PlaybackSurface_ = getHolder().getSurface();
        // createPlayer releases any existing player first, so calling startPlayback again restarts
        // the stream; the toast below is shown whatever createPlayer returns.
        createPlayer();

        String addr = serverAddress_ + ":" + srtPort_;
        showInfo("地址:" + addr + (bOnlyAudio_?"，返送连接中（仅音频）...":"，返送连接中（视频+音频）..."));
    }
    public void setMute(boolean isMute) {
        // Volume is 0 or 1 only. With no player this does nothing; createPlayer applies the
        // activity's saved mute state once a new player exists.
        SldpPlayer player = PlaybackPlayer_;
        if (player == null) {
            return;
        }

        if (isMute) {
            player.setVolume(0);
        } else {
            player.setVolume(1);
        }
    }

    public void stopPlayback(){

        releasePlayer();

    }
    //endregion

    void createPlayConfig()
    {
        // Returns early while a config exists, and releasePlayer clears it, so each createPlayer
        // call rebuilds it.
        if (PlaybackConfig_ != null)
            return ;
        SharedPreferences prefs =
                ctx.getSharedPreferences("data",Context.MODE_PRIVATE);

        // Missing preferences fall back to resource defaults; non-numeric text makes parseInt or
        // parseFloat throw, which createPlayer's catch turns into a log entry and a toast.
        String srtPbkeylen = prefs.getString("pref_srt_back_pbkeylen",
                ctx.getString(R.string.connection_srt_back_pbkeylen_default_value));
        String srtLatency = prefs.getString("pref_back_latency",
                ctx.getString(R.string.connection_srt_back_latency_default_value));
        String srtMaxbw = prefs.getString("pref_srt_back_maxbw",
                ctx.getString(R.string.connection_srt_back_maxbw_default_value));

        final StreamConfig config = new StreamConfig();
        config.uri = "srt://" + serverAddress_ + ":" + srtPort_;
        if (bOnlyAudio_)
            config.mode = SldpPlayer.MODE.AUDIO_ONLY;
        else
            config.mode = SldpPlayer.MODE.AUDIO_VIDEO;


        // The resolution cap is the full device display in pixels, taken from system resources
        // rather than from this view's size.
        config.resolutionLimit  = new SldpPlayer.Size(Resources.getSystem().getDisplayMetrics().widthPixels,
                Resources.getSystem().getDisplayMetrics().heightPixels);
        config.preferredBitrate = 65000;
        config.bufferingMs = 1000;
        config.thresholdMs = 2000;
        config.disableMediaSyncApi = false;
        config.abrMode = SldpPlayer.ABR_MODE.AUTOMATIC;

        // SRT
        config.steady     = false;
        config.passphrase = "";
        if (srtPbkeylen != null)
            config.pbkeylen = Integer.parseInt(srtPbkeylen);
        // A latency below 1 is treated as seconds and turned into milliseconds, e.g. 0.5 becomes
        // 500; 1 or more is taken as milliseconds, e.g. 120 stays 120. A null value leaves 0.
        float l = 0;
        if (srtLatency != null) {
            l = Float.parseFloat(srtLatency);
            if (l < 1)
                l *= 1000;
        }
        config.latency  = Math.round(l);
        if (srtMaxbw != null)
            config.maxbw  = Integer.parseInt(srtMaxbw);
        config.streamid = "";
        PlaybackConfig_ = config;
    }
    private void showInfo(String txt){
        ToastUtils.showLongToast(ctx, txt);
    }

    /**
     * True only while a stream id is held; it says nothing about whether data is arriving.
     */
    protected boolean isConnected() {
        return PlayBackConnectionId_ != -1;
    }
    protected boolean isNetConnected() {
        return true;
    }

    /**
     * Steps run in order: release the old player, build the config, check the surface, ensure the
     * handler, create the player with listener and surface, then open the stream. The listener is
     * set before createStream so events for the new id reach this view. Returns false on a missing
     * surface or config or a -1 id, and any exception is logged, shown as a toast and returns
     * false.
     */
    private boolean createPlayer() {
        try {
            releasePlayer();

            createPlayConfig();
            if (PlaybackSurface_ == null) {
                showInfo("No playback surface！");
                return false;
            }

            if (PlaybackHandler_ == null)
                PlaybackHandler_ = new Handler(Looper.getMainLooper());

            PlaybackPlayer_ = new SldpPlayer();
            if (PlaybackPlayer_ == null) {
                showInfo("SldpPlayer fail！");
                return false;
            }

            PlaybackPlayer_.setListener(this);
            PlaybackPlayer_.setSurface(PlaybackSurface_);

            if (PlaybackConfig_ == null) {
                showInfo("No stream config！");
                return false;
            }

            if (isNetConnected()) {
                PlayBackConnectionId_ = PlaybackPlayer_.createStream(PlaybackConfig_);
                if (PlayBackConnectionId_ == -1) {
                    return false;
                }
            }else{
                showInfo("回传信号未连接！");
            }

            setVisibility(View.VISIBLE);

            // ctx must be an LTBaseActivity; any other context makes this cast throw, and the
            // catch below reports it.
            setMute(((LTBaseActivity)ctx).getLastVoiceMute());

            return true;
        }
        catch (Exception e)
        {
            Log.v(TAG,"创建回传错误! " + Log.getStackTraceString(e));
            showInfo("创建回传错误! " + Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Closes the connection before releasing the player and resets the id to -1 so callbacks for
     * the old stream are ignored. The config is dropped even when no player exists, and failures
     * surface only as a toast.
     */
    void releasePlayer() {
        try
        {
            if (PlaybackPlayer_ != null) {
                if (PlayBackConnectionId_ != -1) {
                    PlaybackPlayer_.releaseConnection(PlayBackConnectionId_);
                    PlayBackConnectionId_ = -1;
                }
                PlaybackPlayer_.release();
                PlaybackPlayer_ = null;
            }

            PlaybackConfig_ = null;
        }
        catch (Exception e)
        {
            showInfo("退出回传异常！" + Log.getStackTraceString(e));
        }
    }

    void updatePlayerRatio() {
        // Runs from the UPDATING_VIDEO callback, so PlaybackPlayer_ must be non-null here. Nothing
        // changes until the player reports a size.
        SldpPlayer.Size videoResolution = PlaybackPlayer_.getSize();
        if (videoResolution == null) {
            return;
        }

        Log.d(TAG, "返送画面: " + videoResolution.toString());
        int p_width = this.getWidth();
        int p_height = this.getHeight();

        SharedPreferences prefs =
                ctx.getSharedPreferences("data",Context.MODE_PRIVATE);
        String appMode =  prefs.getString("pref_app_mode", "0");
        ViewGroup.LayoutParams params = this.getLayoutParams();
        // For portrait video in mode "0" the width takes the shorter side of the view, and the
        // height is the width divided by the ratio, so a repeated update keeps the same size.
        if (appMode.equals("0")&&videoResolution.height > videoResolution.width) {
            double ratio = videoResolution.getRatio();

            params.width = Math.min(p_width, p_height);
            params.height = (int) ((float) (params.width / ratio));
            setLayoutParams(params);
        }else {
            // Other cases keep the current view height and set width to height times getRatio,
            // e.g. height 200 and ratio 1.5 give 300. In mode "1" the view is shifted right by
            // half the unused width, e.g. 800 minus 300 over 2 gives 250.
            double ratio = videoResolution.getRatio();

            params.width = (int) ((float) (p_height * ratio));
            params.height = p_height;
            setLayoutParams(params);

            if (appMode.equals("1")) {
                int diff_w = (p_width - params.width) / 2;
                if (diff_w != 0) {
                    this.setTranslationX(diff_w);
                }
            }
        }
    }

    @Override
    public Handler getHandler() {
        // Returns the player's main-looper handler instead of the View's own, and null until
        // createPlayer first runs.
        return PlaybackHandler_;
    }

    @Override
    public void onIcyMeta(int connectionId, byte[] bytes) {


    }

    @Override
    public void onRtmpMeta(int connectionId, JSONObject jsonObject) {

    }

    @Override
    public void onConnectionStateChanged(int connectionId, SldpPlayer.CONNECTION_STATE state, SldpPlayer.STATUS status, JSONObject payload) {
        // Events for any other id, including one from a stream released earlier, are dropped.
        if (PlayBackConnectionId_ != connectionId)
            return;

        boolean reconnect = false;

        boolean steadySupported = true;
        // The steady-mode check result only produces toasts; it does not change the config or
        // trigger a reconnect.
        if (state == SldpPlayer.CONNECTION_STATE.STEADY_SUPPORT_CHECK) {
            steadySupported = status != SldpPlayer.STATUS.STEADY_UNSUPPORTED;
            showInfo("connect state:STEADY_SUPPORT_CHECK!");
            if (!steadySupported && PlaybackConfig_.steady) {
                showInfo("steady unsupported!");
            }
        }

        if (state == SldpPlayer.CONNECTION_STATE.DISCONNECTED) {
            switch (status) {
                case HANDSHAKE_FAIL:
                    showInfo("connect status:HANDSHAKE_FAIL!");
                    break;
                case CONN_FAIL:
                    showInfo("返送信号连接失败...");
                    reconnect = true;
                    break;
                case AUTH_FAIL: {
                    final String msg;
                    // payload.length() counts JSON keys, so an empty payload selects the plain
                    // auth-failure text.
                    if (payload.length() == 0) {
                        msg = "connection_status_auth_fail";
                    } else {
                        msg = "connection_status_auth_fail_info";
                    }
                    showInfo(msg);
                }
                break;
                default:
                    reconnect = true;
                    break;
            } // switch()

            // Handshake and auth failures are not retried; other disconnects reconnect
            releasePlayer();
            if (reconnect)
                createPlayer();
        }
    }

    @Override
    public void onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE state, SldpPlayer.STATUS status, String codecMessage) {
        // Playback events carry no connection id, so they are ignored whenever no stream is open,
        // such as after releasePlayer.
        if (PlayBackConnectionId_ == -1)
            return;

        switch (state) {
            case BUFFERING: {
            if (status == SldpPlayer.STATUS.STEADY_UNSUPPORTED) {
                showInfo("steady_buffering_issue");
            }
        }
        break;
        case FAILED: {
            // The player is released before the status is examined. Only NO_DATA recreates it; a
            // codec error leaves playback stopped and shows the codec message when one is given.
            releasePlayer();
            if (status == SldpPlayer.STATUS.CODEC_ERROR) {
                final String msg = codecMessage;
                if (msg != null && !msg.isEmpty()) {
                    String format = "Decoding failed: %1$s";
                    Log.e(TAG, msg);
                    showInfo(String.format(format, msg));
                }
            } else if (status == SldpPlayer.STATUS.NO_DATA) {
                showInfo("playback_status_no_data");
                createPlayer();
            }
        }
        break;
        case UPDATING_VIDEO:
            // A change in video size triggers a resize of the view to the new aspect ratio.
            updatePlayerRatio();
            break;
    }
    }

    /**
     * Implements dragging: ACTION_DOWN records the touch point in view coordinates, and each
     * ACTION_MOVE shifts all four bounds by the finger's offset from it. Because the view moves
     * with the finger, the recorded point stays valid without being updated.
     */
    class MyOnTouchListener implements OnTouchListener {
        private int sx;
        private int sy;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action){
                case MotionEvent.ACTION_DOWN:
                    sx = (int) event.getX();
                    sy = (int) event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int offsetX = (int) (event.getX() - sx);
                    int offsetY = (int) (event.getY() - sy);
                    int left = getLeft();
                    int right = getRight();
                    int top = getTop();
                    int bottom = getBottom();
                    if (isVertical){
                        SRTPlayback.this.layout(
                                left+offsetX,
                                top+offsetY,
                                right+offsetX,
                                bottom+offsetY
                        );
                    }else{
                        SRTPlayback.this.layout(
                                left+offsetX,
                                top+offsetY,
                                right+offsetX,
                                bottom+offsetY
                        );
                    }
                    break;
            }
            // Consuming every event, including ACTION_DOWN, keeps the following ACTION_MOVE events
            // coming to this listener.
            return true;
        }
    }

}
