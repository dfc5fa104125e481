/*
 * Shows a search-as-you-type list of Turkish dictionary words. It follows the same path as the
 * English search: edits start a background DAO query, and the results refill the list shared with
 * the adapter on the UI thread. Lowercasing here uses the device's default locale. The
 * RecyclerView uses a nested layout manager that catches index errors raised during layout.
 */
package com.zenlario.risaleinur.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlario.risaleinur.App;
import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.adapter.WordRVAdapter;
import com.zenlario.risaleinur.model.Word;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LugatActivity extends LocaleAppCompatActivity {

    /**
     * Shared with the adapter by reference. The watcher mutates this instance in place, so
     * replacing it would disconnect the adapter.
     */
    List<Word> wordList;
    WordRVAdapter wordRVAdapter;
    Map<String, String> dict;

    EditText searchET;
    RecyclerView wordsRV;
    ScrollView scrollView;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lugat);

        searchET = findViewById(R.id.searchET);
        wordsRV = findViewById(R.id.wordsRV);
        scrollView = findViewById(R.id.scrollView);

        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle(R.string.trlugat);

        wordList = new ArrayList<Word>();
        // The nested manager below stands in for a plain LinearLayoutManager. An
        // IndexOutOfBoundsException during layout is then logged rather than thrown out of the
        // layout pass.
        LinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(this);
        wordsRV.setLayoutManager(linearLayoutManager);
        wordRVAdapter = new WordRVAdapter(wordList, this);
        wordsRV.setAdapter(wordRVAdapter);


        searchET.setEnabled(true);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open when the screen starts.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        searchET.addTextChangedListener(new TextWatcher() {
            boolean isBackspaceClicked=false;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (after < count) {
                    isBackspaceClicked = true;
                } else {
                    isBackspaceClicked = false;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // toLowerCase() without a locale uses the device default, so the same input can
                // differ between devices: 'I' gives a dotless 'ı' under a Turkish locale and 'i'
                // under an English one. The check on the UI thread uses the same call, so on one
                // device the two always agree.
                final String prefix = LugatActivity.this.searchET.getText().toString().toLowerCase();
                // No query runs for empty text, and the previous results stay visible.
                if(prefix.length() > 0) {
                    int beforeCount = wordList.size();

                    // A thread per edit, so several queries can be in flight at once and may
                    // complete out of order.
                    Thread thread = new Thread(new Runnable() {
                        public void run() {

                            // The DAO gets the text with '%' appended, for example 'kit' as
                            // 'kit%'.
                            final List<Word> results = App.getDatabase().wordDao().getAllTurkishWordsPrefixWithoutDefinition(prefix + "%");

                            // The list the adapter holds is replaced and the adapter notified on the UI
                            // thread, and focus changes have to run there too. The results of a query
                            // whose text is no longer in the field are dropped.
                            LugatActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Only results for the text still in the field are applied. An
                                    // older query that finishes after a newer one leaves the list
                                    // alone.
                                    if(prefix.equals(searchET.getText().toString().toLowerCase())) {
                                        wordList.clear();
                                        wordList.addAll(results);
                                        wordRVAdapter.notifyDataSetChanged();
                                    }
                                    // Runs even when the results were discarded.
                                    searchET.requestFocus();
                                }
                            });
                        }
                    });
                    thread.start();
                }
            }

        });

    }

    /**
     * Layout manager that behaves like LinearLayoutManager, except that it absorbs
     * IndexOutOfBoundsException from child layout.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // If the superclass throws IndexOutOfBoundsException, the error is logged and this
            // layout pass ends early. Any other exception type still propagates.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e("probe", "meet a IOOBE in RecyclerView");
            }
        }
    }


}
