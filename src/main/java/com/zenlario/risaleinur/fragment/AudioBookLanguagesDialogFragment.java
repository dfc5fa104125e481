/*
 * Shows a list of audio books in a dialog titled by the "bookName" argument, and keeps that list
 * in step with the hosting DownloadFilesActivity through the Observer interface. onCreateDialog
 * takes the activity's filteredAudioBooks list and registers this fragment as an observer. After
 * that, update() redraws the adapter whenever the activity signals a change, and onDestroy
 * unregisters the fragment. The host must be a DownloadFilesActivity, because getActivity() is
 * cast without a check.
 */
package com.zenlario.risaleinur.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlario.risaleinur.Observer;
import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.activity.DownloadFilesActivity;
import com.zenlario.risaleinur.adapter.AudioBookLanguagesRVAdapter;
import com.zenlario.risaleinur.model.AudioBook;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

public class AudioBookLanguagesDialogFragment extends DialogFragment implements Observer {
    /**
     * Holds the activity's filteredAudioBooks reference, not a copy, so changes the activity makes
     * to that list show up here after update().
     */
    List<AudioBook> audioBooks;
    RecyclerView audioBookLanguagesRV;
    AudioBookLanguagesRVAdapter audioBookLanguagesRVAdapter;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.Theme_MyApp_Dialog_Alert);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_listaudiobook_languages, null);

        this.audioBooks = ((DownloadFilesActivity) getActivity()).filteredAudioBooks;
        audioBookLanguagesRV = dialogView.findViewById(R.id.audioBookLanguagesRV);
        ((DownloadFilesActivity) getActivity()).registerObserver(this);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        audioBookLanguagesRV.setLayoutManager(manager);

        audioBookLanguagesRVAdapter = new AudioBookLanguagesRVAdapter(audioBooks, getActivity());
        audioBookLanguagesRV.setAdapter(audioBookLanguagesRVAdapter);

        builder.setView(dialogView);
        builder.setTitle(getArguments().getString("bookName"));

        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((DownloadFilesActivity) getActivity()).removeObserver(this);
    }

    @Override
    public void onError(String msg) {

    }

    @Override
    public void update() {
        // Redraws the whole list; the adapter must already exist, which holds once onCreateDialog
        // has run.
        audioBookLanguagesRVAdapter.notifyDataSetChanged();
    }
}
