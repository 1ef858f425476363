package com.dorsara.streamer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the level of the 16-bit PCM buffers it is given as a bar, from -60 dBFS (empty) to 0 dBFS
 * (full): along the longer side of the view, green, turning yellow above -12 dB and red above -3 dB.
 */
public class AudioLevelMeter extends View {
    private static final double MIN_DB = -60;

    private final Paint mPaint = new Paint();
    private volatile double mDb = MIN_DB;

    public AudioLevelMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes the RMS of the little-endian 16-bit samples in data[offset, offset + length). Safe to
     * call from the audio thread.
     */
    public void putBuffer(byte[] data, int offset, int length) {
        // An odd trailing byte is ignored, and fewer than two bytes leave the level unchanged.
        int samples = length / 2;
        if (samples == 0) {
            return;
        }
        double sum = 0;
        for (int i = offset; i < offset + samples * 2; i += 2) {
            // The low byte comes first. The short cast restores the sign, and dividing by 32768
            // maps the sample to -1..1.
            double sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8)) / 32768.0;
            sum += sample * sample;
        }
        double rms = Math.sqrt(sum / samples);
        // Silence would give log10(0) = -infinity, so it and anything below -60 dB clamp to
        // MIN_DB. An RMS of 0.5 gives about -6 dB.
        mDb = rms > 0 ? Math.max(MIN_DB, 20 * Math.log10(rms)) : MIN_DB;
        // postInvalidate is used because this can run on the audio thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // -60 dB maps to 0 and 0 dB to 1, so -30 dB fills half the bar.
        double level = (mDb - MIN_DB) / -MIN_DB;
        mPaint.setColor(mDb > -3 ? Color.RED : mDb > -12 ? Color.YELLOW : Color.GREEN);
        int width = getWidth();
        int height = getHeight();
        if (width >= height) {
            canvas.drawRect(0, 0, (float) (width * level), height, mPaint);
        } else {
            // The vertical bar grows upward from the bottom.
            canvas.drawRect(0, (float) (height * (1 - level)), width, height, mPaint);
        }
    }
}
