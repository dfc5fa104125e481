/*
 * Drives the book reader activity under Robolectric while the test plays the web page's side: it
 * calls the reader's bridge methods and checks the JavaScript the reader evaluates, as recorded by
 * the Page shadow in ReaderTestBase. Each test first reaches a book through the bookshelf
 * (tapBook, then open) and reports a loaded section with shows. It then turns pages, changes modes
 * or opens dialogs. Finally it asserts on the newest scripts, the action bar texts, the stored
 * preferences and the stored bookmarks. Order matters: a section must be reported as shown before
 * the reader's later scripts and bar texts are checked.
 */
package com.zenlario.risaleinur;

import static com.zenlario.risaleinur.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.warkiz.widget.IndicatorSeekBar;
import com.zenlario.risaleinur.model.Bookmark;
import com.zenlario.risaleinur.service.BookmarksService;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/** The reader's jobs 4-8 from the bookshelf row; the test plays the page script's part. */
public class ReaderTest extends ReaderTestBase {

    /**
     * Reads the text of a TextView inside the action bar's custom view. The tests use it for the
     * page label (bookNameTV) and the current table-of-contents entry (fihristNameTV).
     */
    String bar(int id) {
        return ((TextView) reader.getSupportActionBar().getCustomView().findViewById(id)).getText().toString();
    }

    /**
     * Only ACTION_DOWN is sent. Idling the main looper afterwards runs whatever the key posted,
     * such as a section load or a script, before the caller asserts.
     */
    void key(int code) {
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle();
    }

    /**
     * A down and an up at the same x and at y 100, 50 ms apart. The 500 ms clock advance also runs
     * work the tap posts with a delay, which a plain idle would leave pending.
     */
    void tap(float x) {
        web().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
        web().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Reaches SwipyRefreshLayout's private mListener by reflection and calls onRefresh with the
     * direction, so no drag gesture has to be simulated. If the library renames that field, this
     * throws NoSuchFieldException.
     */
    void pull(SwipyRefreshLayoutDirection direction) throws Exception {
        Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipyRefreshLayout.OnRefreshListener) listener.get(reader.findViewById(R.id.swipyLayout))).onRefresh(direction);
        idle();
    }

    /** Job 4: a book opens at page 1; after reading on and leaving, it reopens at that place. */
    @Test
    public void opensAtPageOneThenAtLastReadPlace() throws Exception {
        // Opens shelf group row 1 and taps book row 2. The started intent is kept so the same book
        // can be reopened later in this test.
        Intent intent = tapBook(1, 2);
        assertEquals("sozleren", intent.getStringExtra("bookId"));
        open(intent);
        // Section 0 has loaded, and the page reports prg-0 on page-1 as its place.
        shows(0, "prg-0", "page-1");
        // On a first open the reader starts in the default side-by-side mode, anchored at page 1.
        assertInit(SIDE, "page-1");
        assertEquals("Page 1 | The Words", bar(R.id.bookNameTV));
        assertEquals(View.GONE, reader.findViewById(R.id.loadingVeil).getVisibility());
        assertEquals(View.VISIBLE, web().getVisibility());

        // The page reports a finished scroll that left it at prg-5 on page-3, so the bar's page
        // label follows.
        page("scrollFinished", "prg-5", "prg-0", 0, "page-3");
        assertEquals("Page 3 | The Words", bar(R.id.bookNameTV));
        // The reader is paused, as leaving it would do, before the last-read bookmark is read back
        // from storage.
        controller.pause();
        Bookmark last = BookmarksService.getLastReadBookmark("sozleren", reader);
        assertEquals("prg-5", last.getAnchorId());
        assertEquals(3, last.getPageNumber());

        // Opening the same intent again builds a new activity. Because prg-5 lies in section 1,
        // that section is the one loaded, and initPage is anchored at the paragraph rather than at
        // a page.
        open(intent);
        shows(1, "prg-5", "page-3");
        assertInit(SIDE, "prg-5");
    }

    /** Job 5: the mode bar calls the script; mode and order are kept per book direction. */
    @Test
    public void readingModesAndSwapOrderKeptPerDirection() throws Exception {
        open(tapBook(1, 2));
        shows(0, "prg-0", "page-1");
        // The reading-mode menu item shows the day mode bar, whose buttons each evaluate
        // changeReadingMode.
        shadowOf(reader).clickMenuItem(R.id.action_readingmode);
        View modes = reader.findViewById(R.id.readingModesTopNVDay);
        assertEquals(View.VISIBLE, modes.getVisibility());
        modes.findViewById(R.id.readingmode_only_tr).performClick();
        assertEquals("changeReadingMode('ONLY_SIDE_TR');", last());
        modes.findViewById(R.id.readingmode_topandbottom).performClick();
        assertEquals("changeReadingMode('COMPARATIVE_TOP_AND_BOTTOM_OTHER_FIRST');", last());
        modes.findViewById(R.id.readingmode_swap).performClick();
        // Swap flips the top-and-bottom order from the other language first to Turkish first.
        assertEquals("changeReadingMode('COMPARATIVE_TOP_AND_BOTTOM_TR_FIRST');", last());
        controller.pause();
        // After the pause, the swapped order is stored under the left-to-right key.
        assertTrue(prefs().getBoolean("turkishAtTopPref_v2", false));

        // the right-to-left book has its own default (Turkish first) and keys
        Intent rtl = tapBook(4, 5);
        // The main activity is reused, so only the new group row 4 gets clicked before book row 5
        // is tapped.
        assertEquals("sozlerar", rtl.getStringExtra("bookId"));
        open(rtl);
        // Only onPageFinished is fired here, without the bridge reports that shows sends. This is
        // enough for the reader to evaluate initPage.
        shadowOf(web()).getWebViewClient().onPageFinished(web(), url());
        assertInit("COMPARATIVE_SIDE_BY_SIDE_TR_FIRST", "page-1");
        reader.findViewById(R.id.readingmode_swap).performClick();
        assertEquals("changeReadingMode('" + SIDE + "');", last());
        controller.pause();
        // The default value true would make this fail if the RTL key had not been written at all.
        assertFalse(prefs().getBoolean("turkishAtTopPrefRTL_v2", true));
        assertEquals(SIDE, prefs().getString("readingModePrefRTL", null));

        // Group row 1 is already in openShelves, so tapBook passes -1 and does not click that
        // shelf header a second time.
        open(tapBook(1, 2));
        shows(0, "prg-0", "page-1");
        // The left-to-right book keeps the top-and-bottom, Turkish-first mode set earlier,
        // untouched by the RTL change. It opens at prg-0, the place saved on the last pause.
        assertInit("COMPARATIVE_TOP_AND_BOTTOM_TR_FIRST", "prg-0");
        reader.findViewById(R.id.readingmode_sidebyside).performClick();
        // Side by side keeps the stored Turkish-first order.
        assertEquals("changeReadingMode('COMPARATIVE_SIDE_BY_SIDE_TR_FIRST');", last());
    }

    /** Job 6: volume keys, edge taps and pulls scroll a page or load the neighbouring section. */
    @Test
    public void pagesAndSectionsTurnByKeysTapsAndPulls() throws Exception {
        open(tapBook(1, 2));
        shows(0, "prg-0", "page-1");
        // the page has no height here: the reader is at both ends of a section
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        // With no height, volume down at the section end loads section 1. initPage then comes
        // without an anchor, meaning the top of the section.
        shows(1, "prg-4", "page-3");
        assertInit(SIDE, null);
        // Volume up at the top loads the previous section, and initPage is anchored at "bottom".
        key(KeyEvent.KEYCODE_VOLUME_UP);
        shows(0, "prg-3", "page-2");
        assertInit(SIDE, "bottom");

        // scrolled down in a section, going back scrolls a page behind a veil
        web().scrollTo(0, 200);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        // The scroll script is posted with a delay, which the 400 ms clock advance lets run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("scrollUpByPage();", last());
        View veil = reader.findViewById(R.id.pageScrollVeil);
        assertEquals(View.VISIBLE, veil.getVisibility());
        // Answering that script's callback hides the veil. The URL stays at section 0, since no
        // section changed.
        reply("null");
        assertEquals(View.GONE, veil.getVisibility());
        assertEquals(section(0), url());

        web().scrollTo(0, 0);
        // A tap two pixels from the right edge goes forward, and one at x 2 goes back. Both happen
        // at scrollY 0, where the reader is at both ends of the section.
        tap(Resources.getSystem().getDisplayMetrics().widthPixels - 2);
        shows(1, "prg-4", "page-3");
        tap(2);
        shows(0, "prg-3", "page-2");

        pull(SwipyRefreshLayoutDirection.BOTTOM);
        shows(1, "prg-4", "page-3");
        pull(SwipyRefreshLayoutDirection.BOTTOM);
        // A second bottom pull moves on from section 1 to section 2.
        shows(2, "prg-8", "page-5");
        // The list is cleared first so that the next assertion proves the pull beyond section 2
        // evaluated no script at all.
        Page.scripts.clear();
        pull(SwipyRefreshLayoutDirection.BOTTOM);
        assertTrue(Page.scripts.isEmpty());
        // A top pull from section 2 loads section 1 at its bottom.
        pull(SwipyRefreshLayoutDirection.TOP);
        shows(1, "prg-7", "page-4");
        assertInit(SIDE, "bottom");
    }

    /**
     * Depth-first search in child order for a TextView whose text equals the given text. It
     * returns the first match, or null when nothing matches, which the tests use to show that a
     * branch was never expanded.
     */
    static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Job 7: the tree from fihrist.txt with the current entry marked; a tap or the page picker jumps. */
    @Test
    public void tableOfContentsMarksCurrentEntryAndJumps() throws Exception {
        open(tapBook(1, 2));
        // Section 0 is reported at prg-2. shows also sends the heading-to-paragraph mapping, from
        // which the bar picks the current entry.
        shows(0, "prg-2", "page-2");
        assertEquals("Ağaç ve Tohum / The Tree and the Seed", bar(R.id.fihristNameTV));
        // Clicking the action bar's layout opens the table of contents, a dialog fragment tagged
        // "fihrist".
        reader.getSupportActionBar().getCustomView().findViewById(R.id.bookWebReadActionBarLayout).performClick();
        idle();
        AlertDialog toc = dialog("fihrist");
        View tree = toc.getWindow().getDecorView();
        int red = reader.getResources().getColor(R.color.risaleKirmizi);
        // the path to the current entry is opened and marked, other branches are not
        assertEquals(red, find(tree, "Ağaç ve Tohum / The Tree and the Seed").getCurrentTextColor());
        assertEquals(red, find(tree, "Başlangıç / The Beginning").getCurrentTextColor());
        assertNotEquals(red, find(tree, "Sözler / The Words").getCurrentTextColor());
        // A collapsed branch has no view for its children, so find returns null.
        assertNull(find(tree, "Çocuk ve Ayna / The Child and the Mirror"));
        View row = find(tree, "Işık ve Kalp / Light and the Heart");
        assertNotEquals(red, ((TextView) row).getCurrentTextColor());
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        idle();
        assertFalse(toc.isShowing());
        shows(1, "prg-4", "page-3");
        // The jump loads section 1 with initPage anchored at the heading's own id.
        assertInit(SIDE, "fihrist-3");
        assertEquals("Işık ve Kalp / Light and the Heart", bar(R.id.fihristNameTV));

        sideMenu(R.id.readingmenu_fihrist);
        toc = dialog("fihrist");
        IndicatorSeekBar picker = toc.findViewById(R.id.pageNumPicker);
        // Opened from the side menu, the page picker starts at the current page, 3. Jumping to
        // page 6 then loads section 2, anchored at "page-6".
        assertEquals(3, picker.getProgress());
        picker.setProgress(6);
        toc.findViewById(R.id.jumpPageButton).performClick();
        idle();
        shows(2, "prg-10", "page-6");
        assertInit(SIDE, "page-6");
    }

    /** Opens the bookmarks from the side menu; returns its single row. */
    View bookmarkRow() {
        sideMenu(R.id.readingmenu_bookmark);
        ListView list = dialog("bookmarks").findViewById(R.id.bookmarksLV);
        assertEquals(1, list.getAdapter().getCount());
        // Row 0 is built by the adapter with no view to reuse, and the tests click its buttons
        // directly.
        return list.getAdapter().getView(0, null, list);
    }

    Bookmark stored() {
        // The first stored bookmark of this book, or null when it has none.
        List<Bookmark> all = BookmarksService.getBookmarksOfBook("sozleren", reader, false);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Job 8: add a named bookmark here, list it, refresh it to a new place, jump to it, delete it. */
    @Test
    public void bookmarksAddListRefreshJumpDelete() throws Exception {
        open(tapBook(1, 2));
        shows(0, "prg-0", "page-1");
        // Moves the reported place to prg-2 on page 2, where the bookmark will be added.
        page("scrollFinished", "prg-2", "prg-0", 0, "page-2");
        sideMenu(R.id.readingmenu_bookmark);
        AlertDialog dialog = dialog("bookmarks");
        ((EditText) dialog.findViewById(R.id.newBookmarkET)).setText("Ali'nin yeri");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The apostrophe in the name is escaped with a backslash, so the JavaScript string literal
        // stays closed. The script ends with a newline.
        String label = "showBookmarkLabel('prg-2', 'Ali\\'nin yeri');\n";
        assertEquals(label, last());
        assertEquals(2, stored().getPageNumber());

        // each section loaded gets the labels
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        shows(1, "prg-5", "page-3");
        // lastScript is needed because other scripts follow the label once a section loads.
        assertEquals(label, lastScript("showBookmarkLabel"));
        View row = bookmarkRow();
        // Only the start is checked: the name and the page it was stored on. Text after "(" is not
        // compared.
        assertTrue(((TextView) row.findViewById(R.id.bookmarkTV)).getText().toString().startsWith("Ali'nin yeri / Page: 2 ("));
        row.findViewById(R.id.refreshBookmarkButton).performClick();
        // Refresh moves the stored bookmark to the current place, prg-5 on page 3, and re-labels
        // that paragraph.
        assertEquals("prg-5", stored().getAnchorId());
        assertEquals(3, stored().getPageNumber());
        assertEquals("showBookmarkLabel('prg-5', 'Ali\\'nin yeri');\n", last());
        // The dialog is dismissed so that the next bookmarkRow opens a fresh one under the same
        // tag.
        dialog("bookmarks").dismiss();

        key(KeyEvent.KEYCODE_VOLUME_UP);
        shows(0, "prg-3", "page-2");
        row = bookmarkRow();
        // Fetched after bookmarkRow, because that call just showed a new dialog with this tag.
        dialog = dialog("bookmarks");
        // Go closes the dialog and loads section 1, anchored at the bookmark's refreshed place.
        row.findViewById(R.id.goBookmarkButton).performClick();
        idle();
        assertFalse(dialog.isShowing());
        shows(1, "prg-5", "page-3");
        assertInit(SIDE, "prg-5");

        bookmarkRow().findViewById(R.id.removeBookmarkButton).performClick();
        // Remove empties the list at once and deletes the bookmark from storage.
        assertEquals(0, ((ListView) dialog("bookmarks").findViewById(R.id.bookmarksLV)).getAdapter().getCount());
        assertNull(stored());
    }

    /** A refreshed row jumps to the bookmark's new place. */
    @Test
    public void refreshedBookmarkRowJumpsToNewPlace() throws Exception {
        open(tapBook(1, 2));
        shows(0, "prg-0", "page-1");
        // Stored directly at prg-2 on page 2, without the dialog.
        BookmarksService.addBookmark("mine", "prg-2", 2, "sozleren", reader);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        shows(1, "prg-5", "page-3");
        View row = bookmarkRow();
        row.findViewById(R.id.refreshBookmarkButton).performClick();
        // The same row view is used after refresh, so it must now point at the refreshed place,
        // not the one it was bound with.
        row.findViewById(R.id.goBookmarkButton).performClick();
        idle();
        // The failure message is the script actually seen.
        assertTrue(last(), last().startsWith("scrollToAnchor('prg-5'"));
    }

    /** The page reports its place on its bridge thread: the bar shows it. */
    @Test
    public void placeFromBridgeThreadShowsInBar() throws Throwable {
        open(tapBook(1, 2));
        shows(0, "prg-0", "page-1");
        // Called on a separate thread, as on a device. Page.evaluateJavascript throws off the UI
        // thread, so the reader must post its work to the main thread for this to pass.
        bridge("receiveCurrentPrgAndPage", "prg-2", "page-2");
        assertEquals("Page 2 | The Words", bar(R.id.bookNameTV));
        assertEquals("Ağaç ve Tohum / The Tree and the Seed", bar(R.id.fihristNameTV));
    }

    /** Moving to another paragraph while the audiobook plays restarts it there. */
    @Test
    public void paragraphChangeDuringPlaybackRestartsAudioThere() throws Throwable {
        // The audiobook folder lives on external storage, which must report itself mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source the player opens reports a 1000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        File folder = new File(AudioBookTest.dir(), "sozleren_EN");
        folder.mkdirs();
        // The checkpoints file and three audio parts go under the folder the reader looks in for
        // this book's English audiobook.
        Files.copy(Paths.get("stubs/server/drive/checkpoints-sozleren_EN.json"), new File(folder, "audioBook-checkpoints.json").toPath());
        for (int i = 0; i < 3; i++) {
            Files.copy(Paths.get("stubs/server/drive/audio-part-" + i + ".wav"), new File(folder, "sozleren-en-" + i + ".wav").toPath());
        }
        open(tapBook(1, 2));
        shows(0, "prg-2", "page-2");
        AudioBookTest.audiobookMenu(reader);
        // Closes the tutorial dialog with its negative button, then picks language 1 and confirms
        // the settings to start playback.
        AudioBookTest.click(((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("audiotutdialog")).getDialog(),
                DialogInterface.BUTTON_NEGATIVE);
        AudioBookTest.chooseLanguage(1);
        AudioBookTest.click(AudioBookTest.settings(reader), DialogInterface.BUTTON_POSITIVE);
        MediaPlayer player = AudioBookTest.player(reader).getMediaPlayer();
        // Playback starts partway in, at 440 ms or later, for the current paragraph prg-2.
        assertTrue(player.getCurrentPosition() >= 440);

        // The page reports the active paragraph moving back to prg-0. The player keeps playing,
        // and its position drops below 220 ms.
        bridge("activePrgChanged", "prg-0", "prg-2", "page-1");
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() < 220);
    }
}
