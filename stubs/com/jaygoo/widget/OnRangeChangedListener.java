package com.jaygoo.widget;

/**
 * Stand-in for the range bar library's listener, which can't be had here: no registry serves that
 * library. Told of the changes of a {@link RangeSeekBar}.
 */
public interface OnRangeChangedListener {
    void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

    void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

    void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
}
