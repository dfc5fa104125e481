/*
 * Shows a searchable Turkish dictionary dialog. Each edit to the search field starts a background
 * thread that queries the word table for entries beginning with the lowercased text. The results
 * are then copied, on the UI thread, into the list the RecyclerView adapter was built on. The
 * adapter and wordList are created once in onCreateDialog and share that list, so updates go
 * through clear, addAll and notifyDataSetChanged instead of a new adapter. Several queries can run
 * at once, and only a result whose prefix still matches the field is shown.
 */
package com.zenlario.risaleinur.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlario.risaleinur.App;
import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.adapter.WordRVAdapter;
import com.zenlario.risaleinur.model.Word;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LugatDialogFragment extends DialogFragment {

    RecyclerView wordsRV;
    /**
     * The same instance is handed to WordRVAdapter and is only changed in place, never reassigned,
     * so the adapter keeps reading it.
     */
    List<Word> wordList;
    WordRVAdapter wordRVAdapter;
    EditText searchET;
    ScrollView scrollView;

    Map<String, String> dict;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.Theme_MyApp_Dialog_Alert);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_lugat, null);

        searchET = view.findViewById(R.id.searchET);
        wordsRV = view.findViewById(R.id.wordsRV);
        scrollView = view.findViewById(R.id.scrollView);

        wordList = new ArrayList<>();

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        wordsRV.setLayoutManager(llm);
        wordRVAdapter = new WordRVAdapter(wordList, getActivity());
        wordsRV.setAdapter(wordRVAdapter);

        searchET.setEnabled(true);

        searchET.addTextChangedListener(new TextWatcher() {

            boolean isBackspaceClicked = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // after < count means fewer characters are inserted than removed. Deleting one
                // character gives count 1 and after 0, so the flag becomes true; typing one gives
                // count 0 and after 1, so it becomes false.
                if(after < count){
                    isBackspaceClicked = true;
                }else{
                    isBackspaceClicked = false;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is read from the field rather than from s and lowercased, so the query
                // and the later staleness check compare the same form.
                String prefix = searchET.getText().toString().toLowerCase();
                // An empty field starts no query and leaves the last results on screen.
                if (prefix.length() > 0) {
                    // Taken while the dialog is open: once it is closed getActivity() returns null.
                    FragmentActivity activity = getActivity();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The database call runs off the UI thread, with "%" appended to the
                            // text as the pattern, so "ab" is sent as "ab%".
                            List<Word> words = App.getDatabase().wordDao().getAllTurkishWordsPrefixWithoutDefinition(prefix + "%");

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The list the adapter holds is replaced and the adapter notified
                                    // on the UI thread, unless the field's text has changed since
                                    // the query. Focus returns to the search field so the keyboard
                                    // stays on it.
                                    if (prefix.equals(searchET.getText().toString().toLowerCase())) {
                                        wordList.clear();
                                        wordList.addAll(words);
                                        wordRVAdapter.notifyDataSetChanged();
                                    }
                                    searchET.requestFocus();
                                }
                            });

                        }
                    }).start();

                }
            }

        });

        builder.setView(view);
        builder.setTitle(R.string.trlugat);

        final AlertDialog dialog = builder.create();

        // Keeps the soft keyboard up whenever the dialog window has focus, so typing can start at
        // once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return dialog;
    }

}
