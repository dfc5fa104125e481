/*
 * One-time tutorial dialog for the audio book feature, showing a tutorial image loaded through
 * Picasso. The positive button just cancels the dialog. The negative button stores true under
 * "dontShowAudioTutAgain" in the app's private preferences. This class only writes that flag and
 * never reads it.
 */
package com.zenlario.risaleinur.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.zenlario.risaleinur.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.squareup.picasso.Picasso;

public class AudioTutorialDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.Theme_MyApp_Dialog_Alert);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_tutorialaudiobook, null);
        builder.setView(dialogView)
                .setPositiveButton(R.string.anladim, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancels through the fragment's dialog, which also runs any cancel
                        // listeners.
                        getDialog().cancel();
                    }
                })
                .setNegativeButton(R.string.birdahagosterme, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit();
                        // The key is a string literal rather than a shared constant, so any code
                        // that reads the flag must use the exact same string.
                        editor.putBoolean("dontShowAudioTutAgain", true);
                        editor.apply();
                    }
                });
        // Picasso loads the drawable into the image view after the view has been inflated, so the
        // image sits inside the dialog's custom layout.
        Picasso.get().load(R.drawable.audiotutorial2).into(((ImageView) dialogView.findViewById(R.id.audioTutorialIV)));
        return builder.create();
    }
}
