package com.dorsara.libsldp;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the player library's SRT player and decoder, which can't be had here: no registry
 * serves that library. It receives and decodes nothing: it keeps what it is told and reports a
 * stream as connected to the listener, on the listener's handler (the main looper when it gives
 * none).
 */
public class SldpPlayer {

    public enum MODE { AUDIO_VIDEO, AUDIO_ONLY }

    public enum ABR_MODE { MANUAL, AUTOMATIC }

    public enum CONNECTION_STATE { CONNECTED, STEADY_SUPPORT_CHECK, DISCONNECTED }

    public enum PLAYBACK_STATE { BUFFERING, FAILED, UPDATING_VIDEO }

    public enum STATUS { SUCCESS, CONN_FAIL, AUTH_FAIL, HANDSHAKE_FAIL, STEADY_UNSUPPORTED, CODEC_ERROR, NO_DATA }

    public interface PlayerListener {
        Handler getHandler();

        void onConnectionStateChanged(int connectionId, CONNECTION_STATE state, STATUS status, JSONObject info);

        void onPlaybackStateChanged(PLAYBACK_STATE state, STATUS status, String message);

        void onIcyMeta(int connectionId, byte[] data);

        void onRtmpMeta(int connectionId, JSONObject data);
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

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    private static final AtomicInteger sNextConnectionId = new AtomicInteger();

    private final Set<Integer> mConnections = ConcurrentHashMap.newKeySet();
    private PlayerListener mListener;
    private Surface mSurface;
    private float mVolume = 1;
    private Size mSize;

    public void setListener(PlayerListener listener) {
        mListener = listener;
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    /** Returns a new id, or -1 when the uri has no host or port. */
    public int createStream(StreamConfig config) {
        Uri uri = Uri.parse(config.uri);
        if (uri.getHost() == null || uri.getHost().isEmpty() || uri.getPort() <= 0) {
            return -1;
        }
        final int id = sNextConnectionId.incrementAndGet();
        mConnections.add(id);
        mSize = config.initialResolution;
        final PlayerListener listener = mListener;
        Handler handler = listener.getHandler();
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> {
            if (mConnections.contains(id)) {
                listener.onConnectionStateChanged(id, CONNECTION_STATE.CONNECTED, STATUS.SUCCESS, new JSONObject());
            }
        });
        return id;
    }

    public void releaseConnection(int connectionId) {
        mConnections.remove(connectionId);
    }

    public void release() {
        mConnections.clear();
        mSurface = null;
    }

    public void setVolume(float volume) {
        mVolume = volume;
    }

    public float getVolume() {
        return mVolume;
    }

    /** The stream's initial resolution from its config: nothing is decoded here to measure one. */
    public Size getSize() {
        return mSize;
    }
}
