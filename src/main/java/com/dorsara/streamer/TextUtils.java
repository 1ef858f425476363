package com.dorsara.streamer;

import android.content.Context;

/**
 * Holds the text colour that MainActivity picks for the streaming screen's texts.
 */
public class TextUtils {
    private int mColor;

    /**
     * The context is not kept.
     */
    public TextUtils(Context context) {
    }

    public void setColor(int color) {
        mColor = color;
    }
}
