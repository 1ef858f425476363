package com.dorsara.libstream;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the streaming library's streamer, which can't be had here: no registry serves that
 * library. Camera, encoder and SRT sender are a device, so this plain one only keeps what it is
 * told and reports the states of what it is asked to start to the listener, on the listener's
 * handler (the main looper when it gives none). No bytes are captured or sent.
 */
public abstract class Streamer {

    public enum CAPTURE_STATE { STARTED, STOPPED, FAILED, ENCODER_FAIL }

    public enum CONNECTION_STATE { INITIALIZED, CONNECTED, SETUP, RECORD, DISCONNECTED }

    public enum STATUS { SUCCESS, CONN_FAIL, AUTH_FAIL, UNKNOWN_FAIL }

    public enum RECORD_STATE { INITIALIZED, STARTED, STOPPED, FAILED }

    public interface Listener {
        Handler getHandler();

        void onConnectionStateChanged(int connectionId, CONNECTION_STATE state, STATUS status, JSONObject info);

        void onVideoCaptureStateChanged(CAPTURE_STATE state);

        void onAudioCaptureStateChanged(CAPTURE_STATE state);

        void onRecordStateChanged(RECORD_STATE state);
    }

    public interface AudioCallback {
        void onAudioDelivered(int trackIndex, byte[] data, int size, int offset, int length, int outputFormat);
    }

    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public double getRatio() {
            return (double) width / height;
        }

        public double getVerticalRatio() {
            return (double) height / width;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    public static class FpsRange {
        public final int fpsMin;
        public final int fpsMax;

        public FpsRange(int fpsMin, int fpsMax) {
            this.fpsMin = fpsMin;
            this.fpsMax = fpsMax;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FpsRange && ((FpsRange) o).fpsMin == fpsMin && ((FpsRange) o).fpsMax == fpsMax;
        }

        @Override
        public int hashCode() {
            return fpsMin * 31 + fpsMax;
        }
    }

    private static final AtomicInteger sNextConnectionId = new AtomicInteger();

    final Context mContext;
    final Listener mListener;
    final AudioConfig mAudioConfig;
    final VideoConfig mVideoConfig;
    private final Handler mHandler;
    private final Set<Integer> mConnections = ConcurrentHashMap.newKeySet();
    private volatile boolean mSilence;
    private volatile int mBitRate;

    Streamer(Context context, Listener listener, AudioConfig audioConfig, VideoConfig videoConfig) {
        mContext = context;
        mListener = listener;
        mAudioConfig = audioConfig;
        mVideoConfig = videoConfig;
        Handler handler = listener.getHandler();
        mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
        mBitRate = videoConfig.bitRate;
    }

    private void report(Runnable r) {
        mHandler.post(r);
    }

    public void startVideoCapture() {
        report(() -> mListener.onVideoCaptureStateChanged(CAPTURE_STATE.STARTED));
    }

    public void stopVideoCapture() {
        report(() -> mListener.onVideoCaptureStateChanged(CAPTURE_STATE.STOPPED));
    }

    public void startAudioCapture() {
        report(() -> mListener.onAudioCaptureStateChanged(CAPTURE_STATE.STARTED));
    }

    /** As {@link #startAudioCapture()}: no audio is captured here, so the callback gets none. */
    public void startAudioCapture(AudioCallback callback) {
        startAudioCapture();
    }

    public void stopAudioCapture() {
        report(() -> mListener.onAudioCaptureStateChanged(CAPTURE_STATE.STOPPED));
    }

    /** Nothing is recorded to a file here, so there is nothing to stop. */
    public void stopRecord() {
    }

    /**
     * Returns a new id, or -1 when the config has no host or port. The connection's states are
     * reported in turn while it is still open.
     */
    public int createConnection(SrtConfig config) {
        if (config.host == null || config.host.isEmpty() || config.port <= 0) {
            return -1;
        }
        final int id = sNextConnectionId.incrementAndGet();
        mConnections.add(id);
        for (final CONNECTION_STATE state : new CONNECTION_STATE[]{CONNECTION_STATE.INITIALIZED,
                CONNECTION_STATE.CONNECTED, CONNECTION_STATE.SETUP, CONNECTION_STATE.RECORD}) {
            report(() -> {
                if (mConnections.contains(id)) {
                    mListener.onConnectionStateChanged(id, state, STATUS.SUCCESS, new JSONObject());
                }
            });
        }
        return id;
    }

    /** Drops the connection; states not yet reported for it are dropped too. */
    public void releaseConnection(int connectionId) {
        mConnections.remove(connectionId);
    }

    public void release() {
        mConnections.clear();
    }

    /** Bytes the connection has sent: none, as nothing is encoded or sent here. */
    public long getBytesSent(int connectionId) {
        return 0;
    }

    /** Bytes handed to the connection to send: none, as nothing is encoded here. */
    public long getBytesDelivered(int connectionId) {
        return 0;
    }

    public void setSilence(boolean silence) {
        mSilence = silence;
    }

    public boolean isSilence() {
        return mSilence;
    }

    public void changeBitRate(int bitRate) {
        mBitRate = bitRate;
    }

    public int getBitRate() {
        return mBitRate;
    }

    /** The configured frame rate: nothing is encoded here to measure one. */
    public double getFps() {
        return mVideoConfig.fps;
    }
}
