// Stand-in for the IndicatorSeekBar library (com.warkiz.widget): the value passed to onSeeking.
package com.warkiz.widget;

public class SeekParams {

    /** The value rounded to an int. */
    public int progress;
    public float progressFloat;

    SeekParams(float progressFloat) {
        this.progressFloat = progressFloat;
        this.progress = Math.round(progressFloat);
    }
}
