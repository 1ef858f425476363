/*
 * Streamer subclass whose byte counters report the public sent and delivered fields for any
 * connection id. Tests can script traffic by setting those fields, while its listener ignores
 * every callback.
 */
package com.dorsara.libstream;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

/**
 * A streamer whose byte counters the test sets (the stand-in's stay at 0). Here because the
 * stand-in's constructor is package-private.
 */
public class CountingStreamer extends Streamer {
    public long sent;
    public long delivered;

    public CountingStreamer(Context context) {
        // The listener returns a null handler and does nothing on any state change. Default audio
        // and video configs complete the constructor call.
        super(context, new Listener() {
            public Handler getHandler() { return null; }
            public void onConnectionStateChanged(int id, CONNECTION_STATE state, STATUS status, JSONObject info) { }
            public void onVideoCaptureStateChanged(CAPTURE_STATE state) { }
            public void onAudioCaptureStateChanged(CAPTURE_STATE state) { }
            public void onRecordStateChanged(RECORD_STATE state) { }
        }, new AudioConfig(), new VideoConfig());
    }

    @Override
    public long getBytesSent(int connectionId) {
        return sent;
    }

    @Override
    public long getBytesDelivered(int connectionId) {
        return delivered;
    }
}
