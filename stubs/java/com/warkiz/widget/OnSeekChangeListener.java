// Stand-in for the IndicatorSeekBar library (com.warkiz.widget): listener of IndicatorSeekBar.
package com.warkiz.widget;

public interface OnSeekChangeListener {

    /** Called whenever the value changes, by dragging or by setProgress. */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
