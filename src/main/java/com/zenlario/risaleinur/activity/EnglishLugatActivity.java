/*
 * Shows a search-as-you-type list of English dictionary words. Each edit of the search field
 * starts a background thread that asks the word DAO for matches of the lowercased text. The
 * results are copied into the one list that the RecyclerView adapter and this activity share.
 * Because that instance is shared, updates clear and refill it instead of replacing it.
 */
package com.zenlario.risaleinur.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import java.util.Locale;
import java.util.Map;

public class EnglishLugatActivity extends LocaleAppCompatActivity {

    /**
     * The adapter built in onCreate holds this same instance, and the watcher only clears and
     * refills it. Assigning a new list here later would leave the adapter showing the old one.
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
            getSupportActionBar().setTitle(R.string.englugat);

        wordList = new ArrayList<Word>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        wordsRV.setLayoutManager(linearLayoutManager);
        wordRVAdapter = new WordRVAdapter(wordList, this);
        wordsRV.setAdapter(wordRVAdapter);

        searchET.setEnabled(true);
        // Forces the soft keyboard open as the screen appears, so the user can type at once.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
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
                // Lowercased with Locale.ENGLISH, so the result does not depend on the device
                // locale: 'I' becomes 'i' even on a device set to Turkish, where the default
                // locale would give a dotless i.
                final String prefix = EnglishLugatActivity.this.searchET.getText().toString().toLowerCase(Locale.ENGLISH);
                // Empty text starts no query, so clearing the field leaves the last results on
                // screen.
                if(prefix.length() > 0) {
                    int beforeCount = wordList.size();

                    // Each edit gets its own thread. Typing 'abc' quickly starts three queries,
                    // for 'a', 'ab' and 'abc', and they may finish in any order.
                    Thread thread = new Thread(new Runnable() {
                        public void run() {

                            // Runs off the UI thread. The DAO receives the text with '%' appended,
                            // so 'ab' is passed as 'ab%'.
                            final List<Word> results = App.getDatabase().wordDao().getAllEnglishWordsPrefixWithoutDefinition(prefix + "%");

                            // The list the adapter holds is replaced and the adapter notified on the UI
                            // thread, and focus changes have to run there too. The results of a query
                            // whose text is no longer in the field are dropped.
                            EnglishLugatActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    // The current field text is lowercased the same way as prefix,
                                    // so only the latest text can match. In the 'a', 'ab', 'abc'
                                    // example, only the 'abc' results reach the list, whichever
                                    // query finishes last.
                                    if(prefix.equals(searchET.getText().toString().toLowerCase(Locale.ENGLISH))) {
                                        wordList.clear();
                                        wordList.addAll(results);
                                        wordRVAdapter.notifyDataSetChanged();
                                    }
                                    // Focus is requested whether or not these results were
                                    // applied.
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

}
