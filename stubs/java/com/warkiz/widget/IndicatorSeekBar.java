// Stand-in for the IndicatorSeekBar library (com.warkiz.widget): a seek bar over a float range with a value label.
package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A label showing the value (through the indicator text format) above a SeekBar. The range is
 * min..max in steps of stepSize; defaults 0, 100, 1. A layout may set them with the framework
 * attributes android:valueFrom, android:valueTo and android:stepSize.
 */
public class IndicatorSeekBar extends LinearLayout {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final TextView label;
    private final SeekBar bar;
    private float min = 0, max = 100, step = 1, value = 0;
    private String format = "${PROGRESS}";
    private OnSeekChangeListener listener;
    private boolean configuring;

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        if (attrs != null) {
            min = attrFloat(attrs, "valueFrom", min);
            max = attrFloat(attrs, "valueTo", max);
            step = attrFloat(attrs, "stepSize", step);
        }
        value = min;
        label = new TextView(context);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        bar = new SeekBar(context);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int steps, boolean fromUser) {
                if (configuring) return;
                changeValue(valueAt(steps));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
        configure();
    }

    public void setMin(float min) {
        this.min = min;
        configure();
    }

    public void setMax(float max) {
        this.max = max;
        configure();
    }

    public void setProgress(float progress) {
        int steps = Math.round((clamp(progress) - min) / step);
        configuring = true;
        bar.setProgress(steps);
        configuring = false;
        changeValue(valueAt(steps));
    }

    /** The value rounded to an int. */
    public int getProgress() {
        return Math.round(value);
    }

    /** The label text; ${PROGRESS} is replaced by the value. */
    public void setIndicatorTextFormat(String format) {
        this.format = format;
        updateLabel();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    /** Right to left: the bar's minimum is on the right. */
    public void setR2L(boolean r2l) {
        bar.setLayoutDirection(r2l ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    private void configure() {
        configuring = true;
        bar.setMax(Math.max(0, Math.round((max - min) / step)));
        int steps = Math.round((clamp(value) - min) / step);
        bar.setProgress(steps);
        value = valueAt(steps);
        configuring = false;
        updateLabel();
    }

    private void changeValue(float newValue) {
        if (newValue == value) return;
        value = newValue;
        updateLabel();
        if (listener != null) listener.onSeeking(new SeekParams(value));
    }

    /** Rounded to 4 decimals so that float steps give clean values (1.1, not 1.1000001). */
    private float valueAt(int steps) {
        return Math.round((min + steps * step) * 10000) / 10000f;
    }

    private static float attrFloat(AttributeSet attrs, String name, float defaultValue) {
        String v = attrs.getAttributeValue(ANDROID_NS, name);
        return v == null ? defaultValue : Float.parseFloat(v);
    }

    private float clamp(float v) {
        return Math.max(min, Math.min(max, v));
    }

    private void updateLabel() {
        String shown = step == Math.round(step) ? String.valueOf(Math.round(value))
                : String.valueOf(Math.round(value * 100) / 100f);
        label.setText(format.replace("${PROGRESS}", shown));
    }
}
