/*
 * Shows a two-page welcome dialog whose layout and images are chosen by the "pageNumber" argument;
 * missing arguments or a missing key default to page 2. The positive button on page 1 opens a new
 * instance with pageNumber 2, and on page 2 it cancels. The negative button stores
 * dontShowWelcomeMsgAgain as true in the app's shared preferences.
 */
package com.zenlario.risaleinur.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenlario.risaleinur.R;
import com.squareup.picasso.Picasso;

public class WelcomeScreenDialogFragment extends DialogFragment {

    /**
     * Any value other than 2 selects the page 1 layout.
     */
    private int pageNumber;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        View realView;
        if(getArguments()!=null)
            pageNumber=getArguments().getInt("pageNumber",2);
        else pageNumber=2;
        if(pageNumber==2){
            realView = inflater.inflate(R.layout.dialog_welcome_page2,null);
            // Picasso loads each drawable into its ImageView asynchronously, so the dialog can be
            // built before the images appear.
            Picasso.get().load(R.drawable.yatay).into((ImageView) realView.findViewById(R.id.yatayIV));
            Picasso.get().load(R.drawable.dik).into((ImageView) realView.findViewById(R.id.dikIV));
        }else {
            realView = inflater.inflate(R.layout.dialog_welcome_page1, null);
            Picasso.get().load(R.drawable.audiotutorial).into((ImageView)realView.findViewById(R.id.audiotutorialWelcomeDialogIV));
            Picasso.get().load(R.drawable.menusample).into((ImageView)realView.findViewById(R.id.menusampleIV));
            Picasso.get().load(R.drawable.lugatsample).into((ImageView)realView.findViewById(R.id.lugatsampleIV));
        }
        builder.setView(realView)
                .setPositiveButton(R.string.anladim, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(pageNumber==2) {
                            getDialog().cancel();
                        }
                        else {
                            // AlertDialog buttons dismiss their dialog, so page 1 closes while a
                            // new fragment is shown under the tag "welcomedialog2".
                            Bundle bundle=new Bundle();
                            bundle.putInt("pageNumber", 2);
                            DialogFragment wds2=new WelcomeScreenDialogFragment();
                            wds2.setArguments(bundle);
                            wds2.show(getActivity().getSupportFragmentManager(),"welcomedialog2");
                        }
                    }
                })
                .setNegativeButton(R.string.birdahagosterme, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Uses the preferences file named by R.string.shared_preferences; apply
                        // writes in the background, and the dialog closes as the button is
                        // handled.
                        SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.shared_preferences),Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("dontShowWelcomeMsgAgain", true);
                        editor.apply();
                    }
                });

        AlertDialog alert=builder.create();
        // Requested on the created dialog before it is returned and shown, so the window is built
        // without a title bar.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return alert;
    }
}
