package com.dorsara.streamer;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Texts of the statistics line: fps, broadcast time, bandwidth and traffic. The texts are also
 * reported to the server, so they keep plain digits whatever the device's language.
 */
public class Formatter {
    /**
     * Up to two decimals with trailing zeros dropped; Locale.US keeps the point as the separator.
     */
    private final DecimalFormat mFpsFormat = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));

    public Formatter(Context context) {
    }

    /** 30 gives "30fps", 29.97 gives "29.97fps". */
    public String fpsToString(double fps) {
        return mFpsFormat.format(fps) + "fps";
    }

    /** 3725 seconds give "01:02:05". */
    public String timeToString(long seconds) {
        // Hours don't wrap, so 100 hours print as 100:00:00.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Bits per second: 800000 gives "800kbps", 2500000 gives "2.5Mbps". */
    public String bandwidthToString(long bps) {
        if (bps < 1000000) {
            // Whole kbps, truncated, so 999999 gives "999kbps".
            return String.format(Locale.US, "%dkbps", bps / 1000);
        }
        return String.format(Locale.US, "%.1fMbps", bps / 1000000.0);
    }

    /** Bytes: below 1 MB in KB, below 1 GB in MB, else in GB. */
    public String trafficToString(long bytes) {
        if (bytes < 1000000) {
            // Units are decimal (1000, not 1024) and values truncate, so 1999999 bytes give "1MB".
            return String.format(Locale.US, "%dKB", bytes / 1000);
        }
        if (bytes < 1000000000) {
            return String.format(Locale.US, "%dMB", bytes / 1000000);
        }
        return String.format(Locale.US, "%.2fGB", bytes / 1000000000.0);
    }
}
