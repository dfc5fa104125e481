/*
 * Audio settings dialog for BookMergedWebReadActivity, with three IndicatorSeekBars for speed,
 * tone (pitch) and repeat count. Each bar starts at the activity's current value. While a bar is
 * dragged, every new value goes straight to the activity through changeAudioSpeed,
 * changeAudioPitch or changeAudioRepeat, so changes take effect live and the OK button only closes
 * the dialog. The host must be a BookMergedWebReadActivity, because getActivity() is cast without
 * a check.
 */
package com.zenlario.risaleinur.fragment;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.activity.BookMergedWebReadActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

public class AudioSettingsDialogFragment extends DialogFragment {
    BookMergedWebReadActivity parentActivity;
    IndicatorSeekBar speedSeekBar, toneSeekBar, repeatSeekBar;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.Theme_MyApp_Dialog_Alert);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_audiosettings, null);

            this.parentActivity = (BookMergedWebReadActivity) getActivity();

            speedSeekBar = dialogView.findViewById(R.id.speedSeekBar);
            toneSeekBar = dialogView.findViewById(R.id.toneSeekBar);
            repeatSeekBar = dialogView.findViewById(R.id.repeatSeekBar);
        
        // Below API 23 (M) the tone and speed indicator layouts are hidden, but the listeners for
        // those bars are still attached below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            dialogView.findViewById(R.id.toneIndicatorLayout).setVisibility(View.GONE);
            dialogView.findViewById(R.id.speedIndicatorLayout).setVisibility(View.GONE);
        }


        // Starting values come from the activity's fields. They are set before any listener is
        // attached, so these setProgress calls can't call back into the activity.
        speedSeekBar.setProgress(parentActivity.currentAudioSpeed);
        toneSeekBar.setProgress(parentActivity.currentAudioPitch);
        repeatSeekBar.setProgress(parentActivity.userPrefRepeatCount);

        // The seek bar library replaces ${PROGRESS} with the current value, giving the resource
        // label followed by, for example, ": 2".
        speedSeekBar.setIndicatorTextFormat(getString(R.string.audiospeed) + ": ${PROGRESS}");
        toneSeekBar.setIndicatorTextFormat(getString(R.string.audiotone) + ": ${PROGRESS}");
        repeatSeekBar.setIndicatorTextFormat(getString(R.string.audiorepeat) + ": ${PROGRESS}");

        repeatSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            int progress = 0;

            @Override
            public void onSeeking(SeekParams seekParams) {
                // Repeat takes the integer progress, while speed and tone take progressFloat, so
                // fractional values such as 1.5 reach the activity unrounded.
                this.progress = seekParams.progress;
                parentActivity.changeAudioRepeat(progress);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });
        speedSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            float progress = 0;

            @Override
            public void onSeeking(SeekParams seekParams) {
                this.progress = seekParams.progressFloat;
                parentActivity.changeAudioSpeed(progress);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });
        toneSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            float progress = 0;

            @Override
            public void onSeeking(SeekParams seekParams) {
                this.progress = seekParams.progressFloat;
                parentActivity.changeAudioPitch(progress);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });
        builder.setView(dialogView);
        builder.setTitle(R.string.audiosettings);
        // A null listener means the button only dismisses; the settings have already been applied
        // while dragging.
        builder.setPositiveButton(R.string.tamam, null);

        AlertDialog dialog = builder.create();

        Window alertWindow = dialog.getWindow();
        View decorView = alertWindow.getDecorView();
        // Sets the fullscreen flag on the dialog's own decor view, so the status bar stays hidden
        // while this window has focus.
        final int flagsForDialog = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(flagsForDialog);
        return dialog;
    }

}
