/*
 * Lists one row per book in a results map shared with the caller, sorted by title key. Each row
 * reads language name, localized book name and hit count, with the language part bold and
 * coloured, and tapping a row passes its title to the BookSelectListener. getCount reads the live
 * map size while rows are indexed through the bookTitles snapshot. So updateBookTitles must run
 * after the map changes and before the list redraws.
 */
package com.brameren.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SearchResultBookListAdapter extends ArrayAdapter<Object>{

        private Activity context;
        private Map<String, List<SearchResult>> mappedResults;
        private List<String> bookTitles;
        private SearchActivity.BookSelectListener bookSelectListener;



        public SearchResultBookListAdapter(Context context, Map<String, List<SearchResult>> mappedResults, SearchActivity.BookSelectListener bookSelectListener) {
            // The array only sizes the superclass; rows come from the overridden getCount and
            // getView.
            super(context, R.layout.search_result_books_list_item,
                    new Object[mappedResults.size()]);

            this.context = (Activity) context;
            this.bookSelectListener = bookSelectListener;
            this.mappedResults = mappedResults;

            bookTitles = new ArrayList<>();
            updateBookTitles();

        }

        @Override
        public int getCount() {
            return mappedResults.size();
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            if (view == null) {
                view = context.getLayoutInflater().inflate(R.layout.search_result_books_list_item,
                        null, true);
            }



            TextView bookTitleTV =  view.findViewById(R.id.bookTitle);


             List<SearchResult> list = mappedResults.get(bookTitles.get(position));
             if(list!=null) {
                 int listsize = list.size();

                 String listsizeStr;
                 // A book with 12 hits shows "(12)"; an empty list shows "(?)" and gets no
                 // language prefix.
                 if (listsize > 0)
                     listsizeStr = "(" + listsize + ")";
                 else
                     listsizeStr = "(" + "?" + ")";

                String lang = "";
                 // The language label comes from the first hit's other-language code.
                 if(listsize>0)
                     lang = Utils.getLangName(list.get(0).getOtherLangCode().toUpperCase()) + " ";


                 String bookTitle = lang +
                         Utils.getLocalizedBookName(bookTitles.get(position)) + " " +
                         listsizeStr;
                 Spannable spannable = new SpannableString(bookTitle);

                 // With an empty lang the span runs from 0 to 0 and styles nothing. Otherwise the
                 // prefix sits at 0, so a six-letter name plus its blank spans 0 to 7.
                 int langStrIndex = bookTitle.indexOf(lang);
                 int langStrLengthEndIndex = langStrIndex + lang.length();

                 // bold and colored language name
                 spannable.setSpan(new StyleSpan(Typeface.BOLD), langStrIndex, langStrLengthEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                 spannable.setSpan(
                         new ForegroundColorSpan(ContextCompat.getColor(this.context, R.color.primaryDarkColor)),
                         langStrIndex, langStrLengthEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                 );

                 bookTitleTV.setText(spannable);

                 // position is captured on each bind, so a recycled view's listener is replaced
                 // with the new row's title.
                 bookTitleTV.setOnClickListener(v -> {
                     bookSelectListener.onBookResultSelected(bookTitles.get(position));
                 });
             }

            return view;
        }

        /**
         * Rebuilds the snapshot from the map's keys in natural String order, keeping the same list
         * object.
         */
        public void updateBookTitles(){
            bookTitles.clear();
            bookTitles.addAll(mappedResults.keySet());
            Collections.sort(bookTitles);
        }



    }
