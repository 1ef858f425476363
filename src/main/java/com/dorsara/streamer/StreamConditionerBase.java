package com.dorsara.streamer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyrafen.ltanytalk.R;
import com.cyrafen.ltanytalk.settings.PreferenceConfig;
import com.dorsara.libstream.Streamer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Adaptive bitrate. Every CHECK_INTERVAL_MS it compares, for each connection, the bytes the
 * encoder delivered to it with the bytes it sent. When the unsent backlog grew and holds more than
 * half a second of video, the connection falls behind and the bitrate drops by a quarter, down to
 * an eighth of the start bitrate. After RAISE_AFTER_CHECKS checks in a row in which no connection
 * fell behind, it rises by a tenth of the start bitrate, up to the start bitrate.
 */
public class StreamConditionerBase {
    /**
     * Checks are 2 s apart, so with RAISE_AFTER_CHECKS at 3 the bitrate rises at most once every 6
     * s.
     */
    private static final long CHECK_INTERVAL_MS = 2000;
    private static final int RAISE_AFTER_CHECKS = 3;

    /**
     * The check always runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Long> mBacklog = new HashMap<>();
    private Streamer mStreamer;
    private Set<Integer> mConnections;
    private int mStartBitrate;
    private int mBitrate;
    private int mGoodChecks;

    /**
     * Null when the video settings' adaptive bitrate is off ("0").
     */
    public static StreamConditionerBase newInstance(Context context) {
        String mode = context.getSharedPreferences("data", Context.MODE_PRIVATE)
                .getString(PreferenceConfig.VIDEO_ADAPTIVE_BITRATE, context.getString(R.string.video_adaptive_bitrate_default_value));
        return "0".equals(mode) ? null : new StreamConditionerBase();
    }

    /**
     * This conditioner adapts the bitrate only, so it has no use for the camera's fps ranges.
     */
    public void setFpsRanges(Streamer.FpsRange[] fpsRanges) {
    }

    /**
     * Starts checking the given connections at bitrate (bits per second), the top it raises back
     * to. The set is read at each check, so a live set follows connections that come and go.
     */
    public void start(Streamer streamer, int bitrate, Set<Integer> connections) {
        // Stopping first means a second start never leaves two checks posted.
        stop();
        // A null streamer leaves the conditioner stopped.
        if (streamer == null) {
            return;
        }
        mStreamer = streamer;
        mConnections = connections;
        mStartBitrate = bitrate;
        mBitrate = bitrate;
        mGoodChecks = 0;
        // Backlogs from an earlier run must not count as growth in this run's first check.
        mBacklog.clear();
        mHandler.postDelayed(mCheck, CHECK_INTERVAL_MS);
    }

    public void stop() {
        mHandler.removeCallbacks(mCheck);
        mStreamer = null;
    }

    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            boolean behind = false;
            for (int id : mConnections) {
                long backlog = mStreamer.getBytesDelivered(id) - mStreamer.getBytesSent(id);
                // A connection's first check only records its backlog, so it can fall behind from
                // its second check on.
                Long last = mBacklog.put(id, backlog);
                // mBitrate / 16 bytes is half a second at mBitrate bits per second, e.g. 125,000
                // bytes at 2,000,000 bps.
                if (last != null && backlog > last && backlog > mBitrate / 16) {
                    behind = true;
                }
            }
            int bitrate = mBitrate;
            if (behind) {
                mGoodChecks = 0;
                // From a start of 2,000,000 this gives 1,500,000, then 1,125,000, and so on, never
                // below 250,000.
                bitrate = Math.max(mStartBitrate / 8, mBitrate * 3 / 4);
            } else if (++mGoodChecks >= RAISE_AFTER_CHECKS) {
                mGoodChecks = 0;
                // From a start of 2,000,000 each raise adds 200,000, capped at 2,000,000.
                bitrate = Math.min(mStartBitrate, mBitrate + mStartBitrate / 10);
            }
            // The streamer is called only on a change, so staying at the floor or the top makes no
            // calls.
            if (bitrate != mBitrate) {
                mBitrate = bitrate;
                mStreamer.changeBitRate(bitrate);
            }
            // The check reposts itself, and only stop removes it.
            mHandler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };
}
