/*
 * Builds an announcement dialog entirely from fragment arguments: a message string resource, an
 * optional image resource, an optional URL, a text to share and the preference key under which a
 * "do not show" choice is saved. onCreateDialog reads every argument up front, wires the neutral
 * button to shareIntent and the negative button to writing true under the supplied key, then shows
 * or hides the image and the visit button. The arguments Bundle must be set before the dialog is
 * shown, because getArguments() is used without a check. This class only writes the stored flag
 * and never reads it.
 */
package com.zenlario.risaleinur.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenlario.risaleinur.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.squareup.picasso.Picasso;

public class AnnouncementDialogFragment extends DialogFragment {

    /**
     * Argument keys that callers put into the Bundle passed to setArguments; onCreateDialog reads
     * each of them back under the same name.
     */
    public static final String ANNOUNCEMENT_URL = "ANNOUNCEMENT_URL";
    public static final String ANNOUNCEMENT_MSG_RES = "ANNOUNCEMENT_MSG_RES";
    public static final String ANNOUNCEMENT_SHARE_STR = "ANNOUNCEMENT_SHARE_STR";
    public static final String ANNOUNCEMENT_IMG_RES = "ANNOUNCEMENT_IMG_RES";
    public static final String ANNOUNCEMENT_DONT_SHOW_PREF_KEY = "ANNOUNCEMENT_DONT_SHOW_PREF_KEY";

    public static final String DONT_SHOW_YOUTUBE_MSG_AGAIN = "dontShowAppStoreMsgAgain";
    public static final String DONT_SHOW_WEBSITE_MSG_AGAIN = "DONT_SHOW_WEBSITE_MSG_AGAIN2";
    public static final String DONT_SHOW_APPSTORE_MSG_AGAIN = "DONT_SHOW_APPSTORE_MSG_AGAIN";
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.Theme_MyApp_Dialog_Alert);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_announcement, null);
        Bundle arguments = getArguments();
        String url = arguments.getString(ANNOUNCEMENT_URL);
        String dontShowKey = arguments.getString(ANNOUNCEMENT_DONT_SHOW_PREF_KEY);
        int msgRes = arguments.getInt(ANNOUNCEMENT_MSG_RES);
        String shareString = arguments.getString(ANNOUNCEMENT_SHARE_STR);
        // A missing int argument reads as 0, and the code below treats 0 as "no image".
        int imgRes = arguments.getInt(ANNOUNCEMENT_IMG_RES);

        TextView msgTV = dialogView.findViewById(R.id.announcementMsgTV);

        builder.setView(dialogView)
                .setNeutralButton(R.string.paylas, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        shareIntent(shareString);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.birdahagosterme, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Writes true under the caller's key in the app's private preferences
                        // file; apply() saves it in the background, and the alert dialog closes
                        // itself after the button is pressed.
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit();
                        editor.putBoolean(dontShowKey, true);
                        editor.apply();
                    }
                });

        ImageView imgIV = dialogView.findViewById(R.id.announcementImageIV);
        // A resource id of 0 is never valid, so it marks the no-image case; GONE also removes the
        // view from the layout, so no empty space is left.
        if (imgRes != 0) {
            Picasso.get().load(imgRes).into(imgIV);
        } else {
            imgIV.setVisibility(View.GONE);
        }

        // With a URL, the message, the image and the visit button all share one listener, which
        // cancels the dialog before starting the ACTION_VIEW intent.
        if (url != null) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().cancel();
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getActivity().startActivity(webIntent);
                }
            };
            msgTV.setOnClickListener(listener);
            imgIV.setOnClickListener(listener);
            dialogView.findViewById(R.id.visitButton).setOnClickListener(listener);
        } else {
            // Without a URL only the visit button is hidden; the message and the image stay on
            // screen but have no click listener.
            dialogView.findViewById(R.id.visitButton).setVisibility(View.GONE);
        }


        msgTV.setText(getText(msgRes));

        return builder.create();
    }

    /**
     * Sends the text as plain text with the app name as subject; createChooser makes the system
     * always show the app picker, titled with R.string.paylas.
     */
    public void shareIntent(String shareString) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.paylas)));
    }

}
