/*
 * Looks up text in a read-only SQLite database of books, sections and paragraphs, and keeps the
 * outcome of the latest search in one shared instance. getInstance builds that instance once, and
 * each public query method calls open() before running raw SQL. getSuggestionsWithPrefix hands
 * back an open Cursor of up to five index words. searchTextAndGetMappedResults normalizes the
 * text, builds a LIKE pattern and picks a query shape from the chosen language codes. It then
 * reads every row into SearchResult objects grouped by book name in mappedResultsOfLastSearch,
 * which the getters read back until the next search overwrites it.
 */
package com.brameren.search;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchService {

    private SQLiteOpenHelper openHelper;
    private SQLiteDatabase database;
    private static SearchService instance;
    /**
     * Maps a book name to that book's hits. The same map object is cleared and refilled by each
     * search, so a reference returned earlier changes with the next search.
     */
    private Map<String, List<SearchResult>> mappedResultsOfLastSearch;
    private String lastSearchedText;


    final String LOG_TAG = "SearchService";

    private SearchService(Context context) {
        this.openHelper = new DbOpenHelper(context);
    }

    /**
     * Only the first call creates the instance, and later calls ignore their context. Storing the
     * application context keeps the singleton from holding on to a caller's Activity.
     */
    public static SearchService getInstance(Context context) {
        if (instance == null) {
            instance = new SearchService(context.getApplicationContext());

            instance.mappedResultsOfLastSearch = new HashMap<>();
            instance.lastSearchedText = null;
        }
        return instance;
    }

    /**
     * Open the database connection.
     */
    private void open() {
        // SQLiteOpenHelper caches the database it opens, so calling this before every query reuses
        // the same connection while it stays open.
        this.database = openHelper.getReadableDatabase();
    }

    /**
     * Close the database connection.
     */
    private void close() {
        if (database != null) {
            this.database.close();
            this.database = null;
        }
    }

    public Map<String, List<SearchResult>> getMappedResultsOfLastSearch() {
        return mappedResultsOfLastSearch;
    }

    public String getLastSearchedText() {
        return lastSearchedText;
    }

    public List<String> getAvaliableLangsInBooks() {

        open();

        List<String> avaliableLangsInBooks = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT DISTINCT" +
                " lang_code" +
                " FROM books" +
                " ORDER BY lang_code ASC" +
                ";", null);
        if (cursor == null) {
            return null;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String langCode = cursor.getString(0);
            avaliableLangsInBooks.add(langCode);
            cursor.moveToNext();
        }
        cursor.close();

        return avaliableLangsInBooks;
    }

    public Cursor getSuggestionsWithPrefix(String prefix, List<String> languageCodeList) {
        Log.d(LOG_TAG, "getSuggestionsWithPrefix = " + prefix + " " + languageCodeList);

        open();

        List<String> suggestions = new ArrayList<String>();

        // The id column is aliased to _id because CursorAdapter requires a column of that name in
        // the cursor it displays.
        StringBuilder query = new StringBuilder("SELECT id _id, * from indexList" +
                " WHERE word like ? ");

        List<String> queryArgs = new ArrayList<>();
        // The trimmed prefix becomes a LIKE pattern, so "hak" matches any word starting with hak.
        queryArgs.add(prefix.trim() + "%");

        // Each code adds one placeholder, joined with or. For example, ["tr","en"] gives "and
        // (lang_code = ? or lang_code = ?)" with the args "TR" and "EN". An empty list leaves
        // languages unfiltered.
        if (languageCodeList.size() > 0) {
            query.append("and (");
            for (int i = 0; i < languageCodeList.size(); i++) {
                query.append("lang_code = ?");
                queryArgs.add(languageCodeList.get(i).toUpperCase());
                if (i + 1 < languageCodeList.size()) {
                    query.append(" or ");
                }
            }
            query.append(")");
        }


        query.append(" ORDER BY word ASC" +
                " LIMIT 5");


        // The cursor is returned open and the database stays open, because the cursor keeps
        // reading from it; closing the cursor falls to the caller.
        Cursor cursor = database.rawQuery(query.toString(),
                queryArgs.toArray(new String[0]));
        if (cursor == null) {
            return null;
        }

        return cursor;
    }

    public Map<String, List<SearchResult>> searchTextAndGetMappedResults(String searchText, List<String> languageCodeList) {

        open();

        List<SearchResult> searchResultsList = new ArrayList<>();

        // Lower-casing, folding â, û and î to plain vowels and dropping quote marks turns
        // "Hakîkat'in" into "hakikatin" before matching.
        searchText = searchText.toLowerCase().trim();
        searchText = searchText.replace('â', 'a');
        searchText = searchText.replace('û', 'u');
        searchText = searchText.replace('î', 'i');
        //Apostrof gibi karakterleri sil
        searchText = searchText.replaceAll("[‘’‚„'`´¿¡]", "");

        lastSearchedText = searchText;
        // every searched word must follow a space
        searchText = "% "+searchText.replace(" ", "% ")+"%";
        Log.d("DatabaseAccess", "searchText = "+searchText);


        // Builds the same base select as rootQuery, joining every paragraph to its section and
        // book. The fihrist column holds the name of the nearest paragraph whose id is at or below
        // this one and whose name contains fihrist.
        StringBuilder query = new StringBuilder("select p.paragraph_id"
                + ", b.book_id"
                + ", b.book_name"
                + ", bs.section_id"
                + ", bs.section_name"
                + ",p.paragraph_name"
                + ", (select paragraph_name " //fihristi çekme
                + "from paragraphs where paragraph_id <= p.paragraph_id"
                +" and paragraph_name like \"%fihrist%\" order by paragraph_id desc limit 1 ) as fihrist"
                + ", p.paragraph_text_tr"
                + ", p.paragraph_text_other"
                + ", b.lang_code"
                + " from "
                + "paragraphs p"
                + ", booksSections bs"
                + ", books b"
                + " where (p.section_id"
                + " = bs.section_id"
                + " and bs.book_id"
                + " = b.book_id"

                + ")");



        //seçili olan dillerde ara


        boolean includesTurkish = languageCodeList.contains("TR");
        List<String> searchQuerryValueList = new ArrayList<>();
        Cursor cursor = null;
        // A single TR code searches only the Turkish text. Any other single code searches only the
        // other-language text of books whose lang_code matches it. An empty list leaves cursor
        // null, so the method returns null.
        if (languageCodeList.size() == 1) {
            if (includesTurkish) {
                query.append(searchOnlyInTurkish);
                searchQuerryValueList.add(searchText);
            } else {
                query.append(searchOnlyInOther);
                query.append(" and ( b.lang_code like ? )");
                searchQuerryValueList.add(searchText);
                searchQuerryValueList.add(languageCodeList.get(0));
            }
            cursor = database.rawQuery(query.toString(), searchQuerryValueList.toArray(new String[0]));

        } else if (languageCodeList.size() > 1) {

            // With TR among several codes, the Turkish-text select is joined by UNION to a second
            // select on the other-language text, and the language filter below applies only to
            // that second select. For ["TR","EN"], the args are the pattern, the pattern again and
            // "EN".
            if (includesTurkish) {
                query.append(searchOnlyInTurkish);
                query.append(" UNION ");
                query.append(rootQuery);
                query.append(searchOnlyInOther);
                searchQuerryValueList.add(searchText);
                searchQuerryValueList.add(searchText);
            } else {
                query.append(searchOnlyInOther);
                searchQuerryValueList.add(searchText);
            }
            // Removes TR from the caller's own list, so the filter covers only the remaining codes
            // and the caller sees the shortened list.
            languageCodeList.remove("TR");
            query.append(" and ( ");
            for (int i = 0; i < languageCodeList.size(); i++) {
                query.append(" b.lang_code like ? ");
                if (i < languageCodeList.size()-1) {
                    query.append(" or ");
                }
            }
            query.append(" )");
            searchQuerryValueList.addAll(languageCodeList);
            cursor = database.rawQuery(query.toString(), searchQuerryValueList.toArray(new String[0]));
        }
        if (cursor == null) {
            return null;
        }

        // Column positions follow the select: 2 is the book name, 4 the section name, 5 the
        // paragraph name, 6 fihrist, 7 and 8 the two texts, and 9 lang_code.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SearchResult searchResult = new SearchResult();

            searchResult.setBookName(cursor.getString(2));
            // The section number is parsed from the section name, so "section-12" gives 12. A name
            // that is not a number once the prefix is removed makes parseInt throw
            // NumberFormatException.
            searchResult.setSectionId(Integer.parseInt(cursor.getString(4).replace("section-", "")));
            searchResult.setParagraphName(cursor.getString(5));
            searchResult.setFihrist(cursor.getString(6));
            searchResult.setTextTr(cursor.getString(7));
            searchResult.setTextOther(cursor.getString(8));
            searchResult.setOtherLangCode(cursor.getString(9));

            searchResultsList.add(searchResult);
            cursor.moveToNext();
        }
        System.out.println(searchResultsList.size());
        cursor.close();

        mapResultsToBookNames(searchResultsList);

        return mappedResultsOfLastSearch;
    }

    /**
     * Groups hits by book name in the order they were read. For example, A from book X, B from
     * book Y and C from book X give X → [A, C] and Y → [B].
     */
    private void mapResultsToBookNames(List<SearchResult> searchResultsList) {
        mappedResultsOfLastSearch.clear();


        List<SearchResult> tempList;
        for (SearchResult item : searchResultsList) {
            tempList = mappedResultsOfLastSearch.get(item.getBookName());
            if (tempList == null) {
                tempList = new ArrayList<>();
            }
            tempList.add(item);
            mappedResultsOfLastSearch.put(item.getBookName(), tempList);
        }
    }


    /**
     * Serves as the second half of the Turkish-plus-other UNION, so it must return the same
     * columns as the first select.
     */
    private final String rootQuery = "select p.paragraph_id"
            + ", b.book_id"
            + ", b.book_name"
            + ", bs.section_id"
            + ", bs.section_name"
            + ",p.paragraph_name"
            + ", (select paragraph_name " //fihristi çekme
            + "from paragraphs where paragraph_id <= p.paragraph_id"
            +" and paragraph_name like \"%fihrist%\" order by paragraph_id desc limit 1 ) as fihrist"
            + ", p.paragraph_text_tr"
            + ", p.paragraph_text_other"
            + ", b.lang_code"
            + " from "
            + "paragraphs p"
            + ", booksSections bs"
            + ", books b"
            + " where (p.section_id"
            + " = bs.section_id"
            + " and bs.book_id"
            + " = b.book_id"

            + ")";

    private final String searchInLang = " b.lang_code like ? ";
    private final String searchOnlyInTurkish = "  and (p.paragraph_text_tr like ?)";
    private final String searchOnlyInOther = "  and (p.paragraph_text_other like ?)";
    private final String searchBothTurkishAndOther = "  and (p.paragraph_text_tr like ? or p.paragraph_text_other like ?)";

}
