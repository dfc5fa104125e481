/*
 * Prefix search dialog over the English words in the app database. Each change that leaves the
 * field non-empty starts a background thread running the DAO prefix query. The thread posts the
 * results back to the UI thread, where they replace wordList only if the field still holds the
 * same lowercased text, so out-of-order replies can't overwrite newer ones. The soft keyboard is
 * shown as soon as the dialog opens.
 */
package com.zenlario.risaleinur.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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
import java.util.Locale;
import java.util.Map;

public class EnglishLugatDialogFragment extends DialogFragment {

    EditText searchET;
    WordRVAdapter wordRVAdapter;
    RecyclerView wordsRV;
    ScrollView scrollView;
    /**
     * Shared with the adapter and changed only on the UI thread, inside the runOnUiThread block.
     */
    List<Word> wordList;
    Map<String, String> dict;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.Theme_MyApp_Dialog_Alert);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_lugat, null);
        searchET = dialogView.findViewById(R.id.searchET);
        wordsRV = dialogView.findViewById(R.id.wordsRV);
        scrollView = dialogView.findViewById(R.id.scrollView);

        wordList = new ArrayList<>();

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        wordsRV.setLayoutManager(manager);

        wordRVAdapter = new WordRVAdapter(wordList, getActivity());
        wordsRV.setAdapter(wordRVAdapter);
        searchET.setEnabled(true);

        searchET.addTextChangedListener(new TextWatcher() {
            boolean isBackspaceClicked = false;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Arguments are (text, start, count, after): fewer characters inserted than
                // removed means a deletion. For example, one backspace gives count 1 and after 0.
                if (i2 < i1) {
                    isBackspaceClicked = true;
                } else isBackspaceClicked = false;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Lowercasing with Locale.ENGLISH keeps the query the same on every device locale;
                // the default locale could map "I" to a different letter.
                String searchQ = searchET.getText().toString().toLowerCase(Locale.ENGLISH);
                // Empty text starts no query and leaves the previous results on screen.
                if (searchQ.length() > 0) {
                    String prefix = searchQ;
                    int alreadyListedWords = wordList.size();
                    // Taken while the dialog is open: once it is closed getActivity() returns null.
                    FragmentActivity activity = getActivity();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the UI thread; typing "ab" passes "ab%" to the DAO method.
                            List<Word> tempList = App.getDatabase().wordDao().getAllEnglishWordsPrefixWithoutDefinition(prefix + "%");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The list the adapter holds changes only here, on the UI thread;
                                    // the results of a query whose text is no longer in the field are
                                    // dropped.
                                    if (prefix.equals(searchET.getText().toString().toLowerCase(Locale.ENGLISH))) {
                                        wordList.clear();
                                        wordList.addAll(tempList);
                                        wordRVAdapter.notifyDataSetChanged();
                                    }
                                    // Focus returns to the search field after each reply, so
                                    // typing can go on while results refresh.
                                    searchET.requestFocus();
                                }
                            });
                        }
                    }).start();
                }

            }

        });
        builder.setView(dialogView);
        builder.setTitle(R.string.englugat);
        AlertDialog dialog = builder.create();
        Window alertWindow = dialog.getWindow();
        // Asks for the soft keyboard to be shown as soon as the dialog window appears.
        alertWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return dialog;
    }
}
