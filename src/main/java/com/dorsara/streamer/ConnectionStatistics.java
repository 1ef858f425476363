package com.dorsara.streamer;

import android.os.SystemClock;

import com.dorsara.libstream.Streamer;

/**
 * Bandwidth, traffic and fps of one connection, from the streamer's counters between two updates.
 */
public class ConnectionStatistics {
    private int mConnectionId;
    private long mBytesSent;
    private long mTime;
    private long mBandwidth;
    private double mFps;

    /**
     * Starts counting from what the connection has sent so far.
     */
    public void init(Streamer streamer, int connectionId) {
        mConnectionId = connectionId;
        mBytesSent = streamer.getBytesSent(connectionId);
        mTime = SystemClock.elapsedRealtime();
        // There is no rate until the first update gives an interval.
        mBandwidth = 0;
        mFps = streamer.getFps();
    }

    /**
     * The bandwidth is the bytes sent since the last update over the time since then.
     */
    public void update(Streamer streamer) {
        long bytesSent = streamer.getBytesSent(mConnectionId);
        long now = SystemClock.elapsedRealtime();
        // Two updates in the same millisecond keep the previous bandwidth instead of dividing by
        // zero.
        if (now > mTime) {
            // Bytes become bits and milliseconds become seconds, so 250000 bytes over 2000 ms
            // gives 1000000 bps.
            mBandwidth = (bytesSent - mBytesSent) * 8 * 1000 / (now - mTime);
        }
        mBytesSent = bytesSent;
        mTime = now;
        mFps = streamer.getFps();
    }

    /** In bits per second. */
    public long getBandwidth() {
        return mBandwidth;
    }

    /** Bytes sent in all. */
    public long getTraffic() {
        return mBytesSent;
    }

    public double getFps() {
        return mFps;
    }
}
