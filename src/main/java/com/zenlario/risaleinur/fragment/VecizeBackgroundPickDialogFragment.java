/*
 * Shows a grid dialog for choosing a background image for a shared quote, then opens
 * EditImageActivity with the quote text, its language code and the chosen image. The ACTION
 * argument picks the mode. The two HAZIRVECIZELER modes use two columns and an empty list.
 * MODE_VECIZEBACKGROUNDS uses three columns, a title, the backgrounds from VecizeService and a
 * visible gallery card, and any other value uses one column. The fragment is registered with
 * VecizeService from onAttach until onDetach, and each update() notification redraws the grid. A
 * background comes either from the adapter's selection when OK is pressed or from a gallery image
 * returned to onActivityResult.
 */
package com.zenlario.risaleinur.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlario.risaleinur.App;
import com.zenlario.risaleinur.Observer;
import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.adapter.VecizeBackgroundRVAdapter;
import com.zenlario.risaleinur.model.VecizeBackground;
import com.zenlario.risaleinur.service.VecizeService;
import com.burhanrashid52.imageeditor.EditImageActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class VecizeBackgroundPickDialogFragment extends DialogFragment implements Observer {

    VecizeBackgroundRVAdapter vecizeBgRVAdapter;
    CardView pickGalleryCV;

    List<VecizeBackground> bgList;
    String sharedText;
    String sharedTextLangCode;
    int mode;
    /**
     * Request code sent with the gallery chooser and matched in onActivityResult to recognise its
     * reply.
     */
    private static final int PICK_REQUEST = 53;

    /**
     * Values expected in the ACTION argument to choose the dialog's mode.
     */
    public static int MODE_HAZIRVECIZELER_AR = 77;
    public static int MODE_HAZIRVECIZELER_EN = 78;
    public static int MODE_VECIZEBACKGROUNDS = 79;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        VecizeService.getInstance().registerObserver(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.Theme_MyApp_Dialog_Alert);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_vecizebgpick, null);



        pickGalleryCV = view.findViewById(R.id.pickFromGallery);
        mode = getArguments().getInt("ACTION");
        // A missing text or language code defaults to an empty string and is passed on to the
        // editor as such.
        sharedText = getArguments().getString("sharedText", "");
        sharedTextLangCode = getArguments().getString("sharedTextLangCode", "");

        bgList = new ArrayList<>();

        int spanCount = 1;
        if (mode == MODE_HAZIRVECIZELER_AR || mode == MODE_HAZIRVECIZELER_EN) {
            spanCount = 2;
        } else if (mode == MODE_VECIZEBACKGROUNDS) {
            spanCount = 3;
            builder.setTitle(R.string.choosebg);
            bgList = VecizeService.getInstance().getAllVecizeBackgrounds();
            pickGalleryCV.setVisibility(View.VISIBLE); // pick from gallery button
        }

        RecyclerView vecizeBgRV = view.findViewById(R.id.vecizeBackgroundRV);
        vecizeBgRV.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));
        vecizeBgRVAdapter = new VecizeBackgroundRVAdapter(bgList, getActivity());
        vecizeBgRV.setAdapter(vecizeBgRVAdapter);

        pickGalleryCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Started from the fragment, so the chosen image comes back to this fragment's
                // onActivityResult.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_REQUEST);
            }
        });

        builder.setView(view)

                // Add action buttons
                .setPositiveButton(R.string.tamam, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // -1 means no tile is selected; OK then only closes the dialog and nothing
                        // opens.
                        if (vecizeBgRVAdapter.getSelectedIndex() != -1) {
                            VecizeBackground vecizeBg = vecizeBgRVAdapter.getSelectedVecizeBackground();

                            openEditImageIntent(sharedText, vecizeBg.getFullUrl(), sharedTextLangCode);

                        }
                    }
                })
                .setNegativeButton(R.string.iptalet, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getDialog().cancel();
                    }
                });
        return builder.create();
    }

    public void openEditImageIntent(String sharedText, String imagePath, String langCode) {
        // Built from the application context, so FLAG_ACTIVITY_NEW_TASK is set. The extras carry
        // the image location, the text and the language code under fixed keys.
        Intent sharePreViewIntent = new Intent(App.getContext(), EditImageActivity.class);
        sharePreViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sharePreViewIntent.putExtra("imageUrl", imagePath);
        sharePreViewIntent.putExtra("sharedText", sharedText);
        sharePreViewIntent.putExtra("sharedTextLangCode", langCode);
        startActivity(sharePreViewIntent);
    }

    @Override
    public void onError(String error) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_REQUEST) {
                Uri selectedImage = data.getData();
                // The gallery item's URI is passed as a string in the same extra that a preset
                // background's full URL uses.
                openEditImageIntent(sharedText, selectedImage.toString(), sharedTextLangCode);
            }
        }
    }

    @Override
    public void update() {
        // Adapter changes must happen on the UI thread, so the refresh is posted there whichever
        // thread the service notifies from.
        getActivity().runOnUiThread(() -> vecizeBgRVAdapter.notifyDataSetChanged());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        VecizeService.getInstance().removeObserver(this);
    }
}
