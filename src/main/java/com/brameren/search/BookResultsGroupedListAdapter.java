/*
 * Groups search results by language for a two-level expandable list: each group is a language code
 * and each child is a book id, with result counts shown beside both. The constructor keeps the
 * caller's book-to-results map and calls updateBookTitles, which rebuilds the ordered language
 * list and the per-language book lists from it. The view and count methods then look up groups and
 * children by position in those lists. Whenever the shared results map changes, updateBookTitles
 * has to run again, or positions and counts no longer match the data. Tapping a book row passes
 * its id to the select listener.
 */
package com.brameren.search;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookResultsGroupedListAdapter extends BaseExpandableListAdapter {
    private final static String LOG_TAG = "BookResultsGroupedList";
    private SearchActivity.BookSelectListener bookSelectListener;
    private Context context;
    /**
     * Ordered language codes; an index here is a group position.
     */
    private List<String> langTitles;
    /**
     * Language code to its ordered book ids; an index into a list is a child position within that
     * group.
     */
    private Map<String, List<String>> langsBooksMap;
    /**
     * Book id to its results, kept as the same map the caller passed in, so later changes by the
     * caller are seen here.
     */
    private Map<String, List<SearchResult>> booksSearchResultsMap;

    public BookResultsGroupedListAdapter(Context context, Map<String, List<SearchResult>> searchResults,

                                         SearchActivity.BookSelectListener bookSelectListener) {
        this.context = context;
        this.bookSelectListener = bookSelectListener;
        booksSearchResultsMap = searchResults;
        langTitles = new ArrayList<>();
        langsBooksMap = new HashMap<>();

        updateBookTitles();
    }

    /**
     * Empties only the derived lists and leaves the results map alone, so the group count drops to
     * zero until updateBookTitles runs.
     */
    public void clearBookTitles() {
        langsBooksMap.clear();
        langTitles.clear();
    }
    public void updateBookTitles() {
        Log.d(LOG_TAG, "updateBookTitles started");
        langsBooksMap.clear();
        langTitles.clear();

        for (Map.Entry<String, List<SearchResult>> entry : booksSearchResultsMap.entrySet()) {

            String bookId = entry.getKey();
            // A book's language comes from its first result alone, and get(0) throws on an empty
            // result list, so every book needs at least one result.
            SearchResult firstSearchResult = entry.getValue().get(0);
            String langCode = firstSearchResult.getOtherLangCode();

            List<String> values = langsBooksMap.get(langCode);

            if (values != null) {
                values.add(bookId);
            } else {
                values = new ArrayList<>();
                values.add(bookId);
                langsBooksMap.put(langCode, values);
            }
            // The contains check keeps each language code only once, however many books share it.
            if (!langTitles.contains(langCode))
                langTitles.add(langCode);
        }

        for (Map.Entry<String, List<String>> entry : langsBooksMap.entrySet()) {
            // Books are ordered by their localized display name, ignoring case, rather than by id.
            Collections.sort(entry.getValue(), new Comparator<String>() {
                @Override
                public int compare(final String object1,
                                   final String object2) {
                    String name1 = Utils.getLocalizedBookName(object1);
                    String name2 = Utils.getLocalizedBookName(object2);
                    return name1.compareToIgnoreCase(name2);
                }
            });
        }
        Collections.sort(langTitles, new Comparator<String>() {
            @Override
            public int compare(String s, String t1) {
                String langName1 = Utils.getLangName(s);
                String langName2 = Utils.getLangName(t1);
                return langName1.compareToIgnoreCase(langName2);
            }
        });
        // moves some of the languages to beginning of the list
        for (String lang :new String[]{"RU", "AR", "EN"}) {
            // Each code that is found is moved to index 0 in turn, so the last one in the array
            // ends up first: with all three present the list starts EN, AR, RU, followed by the
            // rest sorted by language name.
            if (langTitles.remove(lang)) langTitles.add(0, lang);
        }
        if (langsBooksMap.containsKey("EN")) {
            List<String> enBooksAddedToBeginning = langsBooksMap.get("EN");
            // The same move-to-front pass runs over these ids, so any of them that are present
            // lead in reverse array order: ingsozler_v3, ingmektubat_v2, inglemalar, ingsualar.
            for (String book :new String[]{"ingsualar", "inglemalar", "ingmektubat_v2", "ingsozler_v3"}) {
                if (enBooksAddedToBeginning.remove(book)) enBooksAddedToBeginning.add(0, book);
            }
        }
        Log.d(LOG_TAG, "updateBookTitles finished");
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition) {

        // Only valid for positions from the last updateBookTitles run; a position past either list
        // throws.
        return langsBooksMap.get(langTitles.get(listPosition))
                .get(expandedListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // The id is just the position within the group, so the same id repeats across groups.
        return expandedListPosition;
    }

    @Override
    public View getChildView(int listPosition, final int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final String bookTitle = (String) getChild(listPosition, expandedListPosition);
        Log.d(LOG_TAG, "getChildView " + bookTitle);
        // A recycled row is reused as it is; a new one is inflated without attaching it to the
        // parent.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(
                    R.layout.search_result_booklist_child_item, null);
        }
        TextView expandedListTextView = (TextView) convertView
                .findViewById(R.id.expandableListViewBookTitle);

        List<SearchResult> bookResults =  booksSearchResultsMap.get(bookTitle);
        // If the book is missing from the results map, the row comes back with neither its text
        // nor its listener set.
        if (bookResults!= null) {
            int resCount = bookResults.size();
            // Three results show as "Name (3)", and an empty list shows "(?)".
            String countWithParentheses = resCount > 0 ? ("(" + resCount + ")") : "(?)";
            expandedListTextView.setText(String.format("%s %s",Utils.getLocalizedBookName(bookTitle), countWithParentheses));
            // The listener gets the book id, not the localized name shown on screen.
            expandedListTextView.setOnClickListener(v -> bookSelectListener.onBookResultSelected(bookTitle));
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        return langsBooksMap.get(langTitles.get(listPosition))
                .size();
    }

    @Override
    public Object getGroup(int listPosition) {
        return langTitles.get(listPosition);
    }

    @Override
    public int getGroupCount() {
        return langTitles.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        final String langCode = (String) getGroup(listPosition);
        Log.d(LOG_TAG, "getGroupView " + langCode);

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(
                    R.layout.search_result_booklist_group_item, null);
        }
        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.expandableListViewLangTitle);
        lblListHeader.setTypeface(null, Typeface.BOLD);

        List<String> booksInLang = langsBooksMap.get(langCode);
        if ( booksInLang != null) {
            int resCount = 0;
            // The header count is the total across all the language's books, so books with 2 and 5
            // results give "(7)"; ids missing from the results map are skipped, and a total of
            // zero shows "(?)".
            for ( String bookId : booksInLang) {

                if ( booksSearchResultsMap.get(bookId) == null) {
                    Log.d("BookResults", "bookId " + bookId+ "null") ;
                    continue;
                }
                resCount += booksSearchResultsMap.get(bookId).size();
            }
            String countWithParentheses = resCount > 0 ? ("(" + resCount + ")") : "(?)";

            lblListHeader.setText(String.format("%s %s",Utils.getLangName(langCode), countWithParentheses));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions and change whenever the lists are rebuilt or reordered.
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        return true;
    }

}
