/*
 * Shows index-word suggestions from a cursor under a SearchView, colors the typed part red, and
 * submits the shown text when a row is tapped. CursorAdapter calls newView to inflate a row and
 * bindView to fill it from the current cursor row, which must have count and word columns.
 * bindView reads the SearchView's live query each time, so the rows follow what is typed.
 */
package com.brameren.search;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;

import com.zenlario.risaleinur.R;

public class WordSuggestionCursorAdapter extends CursorAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private SearchView searchView;

    public WordSuggestionCursorAdapter(Context context, Cursor cursor, SearchView sv) {
        // Passing false turns off automatic requery, so the cursor stays as passed until the
        // adapter is given another one.
        super(context, cursor, false);
        this.mContext = context;
        this.searchView = sv;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.search_item_word_suggestion, parent, false);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {



        int occuranceCount = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
        final String suggestedWord = cursor.getString(cursor.getColumnIndexOrThrow("word"));

        TextView occurenceCountTV = (TextView) view.findViewById(R.id.occurenceCountTV);
        occurenceCountTV.setText(String.format(" (%d) ", occuranceCount));

        final TextView wordTv = (TextView) view.findViewById(R.id.suggestedWordTV);


        String queryText = searchView.getQuery().toString().trim();

        // For a multi-word query, the suggestion replaces only the last word. For example, "nur
        // hak" with the suggestion "hakikat" shows "nur hakikat", with red on positions 4 to 7,
        // and the count is hidden.
        if (queryText.contains(" ")) {
            String lastSearchedText = queryText
                    .substring(queryText.lastIndexOf(" ") + 1);
            String predictedRemainedText = queryText
                    .substring(0, queryText.lastIndexOf(" "));
            String suggestedText = predictedRemainedText + " " + suggestedWord;
            Spannable wordToSpan = new SpannableString(suggestedText);
            if (lastSearchedText.length() > 0) {
                // The search starts after the kept words, so a match inside them is not colored.
                // The typed word is lower-cased here, while the single-word branch matches the
                // query exactly as typed.
                int startIndex = suggestedText.indexOf(lastSearchedText.toLowerCase(), predictedRemainedText.length());

                if (startIndex > -1) {

                    wordToSpan.setSpan(new ForegroundColorSpan(Color.RED),
                            startIndex,
                            startIndex + lastSearchedText.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            }
            wordTv.setText(wordToSpan);

            occurenceCountTV.setVisibility(View.GONE);
        } else {
            Spannable wordToSpan = new SpannableString(suggestedWord);

            int startIndex = suggestedWord.indexOf(queryText);

            if (startIndex > -1) {
                wordToSpan.setSpan(new ForegroundColorSpan(Color.RED),
                        startIndex,
                        startIndex + queryText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            wordTv.setText(wordToSpan);
            occurenceCountTV.setVisibility(View.VISIBLE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing true submits the query at once instead of only filling the text field.
                searchView.setQuery(wordTv.getText().toString(), true);
            }
        });
    }
}
