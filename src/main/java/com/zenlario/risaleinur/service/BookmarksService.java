/*
 * Keeps each book's bookmarks in the app's SharedPreferences as a string set under "bookmark:"
 * plus the book id, with every entry being a Gson-serialized Bookmark. Each public operation first
 * checks the migration flag. If the flag is unset, the operation runs the one-time date migration
 * and then calls itself again, which then takes the normal branch. The last-read position is
 * stored as an ordinary bookmark named LAST_READ_LABEL. Listings hide it unless asked to include
 * it, and it is replaced by removing it and then adding it again.
 */
package com.zenlario.risaleinur.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.model.Book;
import com.zenlario.risaleinur.model.Bookmark;
import com.zenlario.risaleinur.model.BookmarkOld;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BookmarksService {

    /**
     * Name given to the pseudo bookmark that records where reading stopped; getBookmarksOfBook
     * skips entries with this name unless its flag argument is true.
     */
    public static final String LAST_READ_LABEL = "LAST_READ_LABEL";
    /**
     * Preference key of the boolean that, once true, lets every read and write skip the migration
     * branch.
     */
    public static final String MIGRATION_CHANGEDATEFIELD_OK = "MIGRATION_CHANGEDATEFIELD_OK";

            /**
             * Migrates stored bookmarks from a Date field to a long timestamp.
             */
            private static void migrationChangeDateField(Context context) {
                SharedPreferences config = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = config.edit();

                Gson gson = new Gson();



                // Only books listed under "TR" have their sets rewritten; bookmark keys of any
                // other book are left as they are.
                for (Book book :
                        BooksService.getInstance().getBooksOfLang("TR")) {

                    // A book without bookmarks gets the empty default set, so an empty set is
                    // written back for it.
                    Set<String> bookmarks = config.getStringSet("bookmark:" + book.getBookId(), new HashSet<String>());

                    Set<String> migratedBookmarks = new HashSet<>();

                    for (String bookmark :
                            bookmarks) {
                        try {
                            // Each entry is parsed in the old Date-based layout, and getTime()
                            // turns that Date into epoch milliseconds for the new long field.
                            BookmarkOld oldBookmark = gson.fromJson(bookmark, BookmarkOld.class);
                            Bookmark newBookmark = new Bookmark(oldBookmark.getAnchorId(), oldBookmark.getBookId(), oldBookmark.getDate().getTime(),
                                    oldBookmark.getName(), oldBookmark.getPageNumber());
                            migratedBookmarks.add(gson.toJson(newBookmark));

                        } catch (JsonSyntaxException e) {
                            // skip invalid bookmark
                        }
                    }

                    // The rewritten set replaces the old one wholesale, so an entry whose JSON
                    // failed to parse is dropped rather than kept.
                    editor.putStringSet("bookmark:" + book.getBookId(), migratedBookmarks);
                    editor.apply();
                }

                // The flag is set only after all books are rewritten. apply() updates the
                // in-memory preferences at once, so the retry in each public method sees the flag
                // as true and does not migrate again.
                editor.putBoolean(MIGRATION_CHANGEDATEFIELD_OK, true);
                editor.apply();
            }

        /**
         * Creates a bookmark stamped with the current time, adds its JSON to the book's set, and
         * returns the new object.
         */
        public static Bookmark addBookmark(String label, String anchorId, int pageNumber, String bookId, Context context) {
            Log.d("addBookmark", bookId + " " + label + "page: " + pageNumber);

            SharedPreferences config = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = config.edit();

            if (config.getBoolean(MIGRATION_CHANGEDATEFIELD_OK, false)) {
                Date date = new Date();
                Bookmark bookmark = new Bookmark(anchorId, bookId, date.getTime(), label, pageNumber);
                Gson gson = new Gson();
                String json = gson.toJson(bookmark);
                Set<String> oldBookmarks = config.getStringSet("bookmark:" + bookId, new HashSet<String>());

                // The set returned by getStringSet must not be modified in place, so the entries
                // are copied into a fresh set before the new one is added.
                Set<String> newBookmarks = new HashSet<String>();
                newBookmarks.addAll(oldBookmarks);
                // Entries are compared as whole JSON strings. Two bookmarks with the same label
                // and page but different timestamps are therefore both kept.
                newBookmarks.add(json);

                editor.putStringSet("bookmark:" + bookId, newBookmarks);
                editor.apply();

                return bookmark;

            } else {
                // Migrates the stored data first; the recursive call then passes the flag check
                // and adds the bookmark.
                BookmarksService.migrationChangeDateField(context);
                return BookmarksService.addBookmark(label, anchorId, pageNumber, bookId, context);
            }
        }

        /**
         * Parses every stored entry for the book and skips any that fail to parse. The order of
         * the list follows HashSet iteration, not the order of creation or date.
         */
        public static List<Bookmark> getBookmarksOfBook(String bookId, Context context, boolean getPseudoLastReadBookmark) {

            SharedPreferences config = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);

            if (config.getBoolean(MIGRATION_CHANGEDATEFIELD_OK, false)) {
                Gson gson = new Gson();
                List<Bookmark> bookmarks = new ArrayList<>();
                for (String jsonBookmark :
                        config.getStringSet("bookmark:" + bookId, new HashSet<String>())) {
                    Bookmark aBookmark = null;
                    try {
                        aBookmark = gson.fromJson(jsonBookmark, Bookmark.class);
                        // The last-read pseudo bookmark is left out of ordinary listings and is
                        // only returned when getPseudoLastReadBookmark is true.
                        if (aBookmark.getName().equals(BookmarksService.LAST_READ_LABEL) && getPseudoLastReadBookmark == false)
                            continue;
                    } catch (JsonSyntaxException e) {
                        // skip invalid bookmark
                        continue;
                    }
                    bookmarks.add(aBookmark);
                }

                return bookmarks;

            } else {
                BookmarksService.migrationChangeDateField(context);
                return BookmarksService.getBookmarksOfBook(bookId, context, getPseudoLastReadBookmark);
            }
        }

        /**
         * Removing before adding keeps at most one last-read entry per book. A null or empty
         * anchorId only clears the old one.
         */
        public static void setLastReadBookmark(String bookId, String anchorId, int pageNumber, Context context) {
            removeBookmark(bookId, BookmarksService.LAST_READ_LABEL, context);
            if (anchorId != null && anchorId.length() > 0) {
                BookmarksService.addBookmark(BookmarksService.LAST_READ_LABEL, anchorId, pageNumber, bookId, context);
            }

            Log.d("setLastReadBookmark", bookId + "page " + pageNumber);
        }

        /**
         * Asks for the list with the pseudo bookmark included and returns the first entry carrying
         * the last-read name, or null if none is stored.
         */
        public static Bookmark getLastReadBookmark(String bookId, Context context) {
            List<Bookmark> bookmarks = BookmarksService.getBookmarksOfBook(bookId, context,true);

            for (Bookmark bookmark :
                    bookmarks) {
                if (bookmark.getName().equals(BookmarksService.LAST_READ_LABEL)) {
                    Log.d("getLastReadBookmark", bookId + "page " + bookmark.getPageNumber());
                    return bookmark;
                }
            }
            return null;
        }

    /**
     * Rebuilds the book's set without every entry whose name equals label and whose book id equals
     * bookId, so duplicates with that label all go at once.
     */
    public static void removeBookmark(String bookId, String label, Context context) {

        SharedPreferences config = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        if (config.getBoolean(MIGRATION_CHANGEDATEFIELD_OK, false)) {

            Gson gson = new Gson();
            Set<String> bookmarksAsJson = config.getStringSet("bookmark:" + bookId, new HashSet<String>());
            Set<String> bookmarksLeftAsJson = new HashSet<>();

            for (String jsonBookmark :
                    bookmarksAsJson) {
                Bookmark bookmark = null;
                try {
                    bookmark = gson.fromJson(jsonBookmark, Bookmark.class);
                } catch (JsonSyntaxException e) {
                    // skip invalid bookmark
                    continue;
                }

                if (!bookmark.getName().equals(label) || !bookmark.getBookId().equals(bookId)) {
                    // Survivors are written back as Gson's re-serialization of the parsed object,
                    // not as the original string.
                    bookmarksLeftAsJson.add(gson.toJson(bookmark));
                } else {
                    Log.d("removeBookmark", bookId + " " + bookmark.getName() + "page: " + bookmark.getPageNumber());
                }

            }

            SharedPreferences.Editor editor = config.edit();
            editor.putStringSet("bookmark:" + bookId, bookmarksLeftAsJson);
            editor.apply();
        } else {
            BookmarksService.migrationChangeDateField(context);
            BookmarksService.removeBookmark(bookId, label, context);
        }

    }

}
