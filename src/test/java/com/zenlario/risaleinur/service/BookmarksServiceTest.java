/*
 * Checks, under Robolectric, how BookmarksService reads and writes bookmarks that it keeps as sets
 * of JSON strings in shared preferences, under keys made of "bookmark:" and the book id. setUp
 * gives each test the application context and the preferences file that the service is expected to
 * read. The first test seeds old-format data straight into that file. The second test goes only
 * through the service's public methods.
 */
package com.zenlario.risaleinur.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.TestSupport;
import com.zenlario.risaleinur.model.Bookmark;
import com.zenlario.risaleinur.model.BookmarkOld;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarksServiceTest {

    Context context;
    SharedPreferences preferences;

    @Before
    public void setUp() {
        TestSupport.prepare();
        context = RuntimeEnvironment.getApplication();
        // Uses the same file name and mode that the service reads, so entries written here
        // directly are the ones it loads.
        preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
    }

    @Test
    public void oldDateFieldBookmarksAreMigratedAndUnreadableOnesDropped() {
        // This is a bookmark in the old shape, whose date field is a Date; Gson writes it as a
        // formatted date rather than a number.
        String old = new Gson().toJson(new BookmarkOld("prg-2", "sozleren", new Date(1600000000000L), "eski", 1));
        // The set holds one entry that can be migrated and one malformed string; commit writes at
        // once, so the service sees both.
        preferences.edit().putStringSet("bookmark:sozleren", new HashSet<>(Arrays.asList(old, "{not json"))).commit();

        // Passing false leaves out the last-read bookmark, as the counts of 1 and 2 in the second
        // test show.
        List<Bookmark> bookmarks = BookmarksService.getBookmarksOfBook("sozleren", context, false);

        // Only the migrated bookmark is left; the unreadable string is dropped.
        assertEquals(1, bookmarks.size());
        assertEquals("prg-2", bookmarks.get(0).getAnchorId());
        // the date is stored as its time in milliseconds
        assertEquals(new HashSet<>(Arrays.asList(new Gson().toJson(new Bookmark("prg-2", "sozleren", 1600000000000L, "eski", 1)))),
                preferences.getStringSet("bookmark:sozleren", null));
    }

    @Test
    public void addedBookmarkIsReadBackAndLastReadStaysSingleAndHidden() {
        BookmarksService.addBookmark("mine", "prg-5", 3, "sozleren", context);
        BookmarksService.setLastReadBookmark("sozleren", "prg-6", 4, context);
        // A second last-read call must replace the first, not add to it.
        BookmarksService.setLastReadBookmark("sozleren", "prg-9", 5, context);

        List<Bookmark> bookmarks = BookmarksService.getBookmarksOfBook("sozleren", context, false);
        assertEquals(1, bookmarks.size());
        assertEquals("mine", bookmarks.get(0).getName());
        assertEquals(3, bookmarks.get(0).getPageNumber());
        assertEquals("prg-9", BookmarksService.getLastReadBookmark("sozleren", context).getAnchorId());
        // Passing true adds the hidden last-read entry, so 1 named bookmark plus 1 last-read gives
        // 2.
        assertEquals(2, BookmarksService.getBookmarksOfBook("sozleren", context, true).size());

        BookmarksService.removeBookmark("sozleren", "mine", context);
        // An empty anchor id clears the last-read bookmark, so once "mine" is removed the full
        // list is empty.
        BookmarksService.setLastReadBookmark("sozleren", "", 1, context);
        assertEquals(0, BookmarksService.getBookmarksOfBook("sozleren", context, true).size());
        assertNull(BookmarksService.getLastReadBookmark("sozleren", context));
    }
}
