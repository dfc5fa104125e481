/*
 * Drives the reader activity through ReaderTestBase helpers: it opens a book, checks the section
 * and anchor shown, then acts through the selection menu and the side menu. Results are read from
 * the script last sent to the page, the clipboard, started intents, saved preferences, fragments
 * and dialogs. Other tests call the reader's conversions directly, covering pages to sections and
 * anchors to numbers, and build table-of-contents trees from book data. The last test steps
 * through a book's search hits. Night mode is process-wide state, so its test puts the default
 * back in a finally block.
 */
package com.zenlario.risaleinur;

import static com.zenlario.risaleinur.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.brameren.search.SearchResult;
import com.brameren.search.SearchService;
import com.unnamed.b.atv.model.TreeNode;
import com.warkiz.widget.IndicatorSeekBar;
import com.zenlario.risaleinur.activity.BookMergedWebReadActivity;
import com.zenlario.risaleinur.model.FihristItem;
import com.zenlario.risaleinur.service.FihristService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The reader's selection and side menus (jobs 9, 11, 12) and the rules its turning and browsing rest on. */
public class ReaderMenusTest extends ReaderTestBase {

    /** Job 9: the selection menu copies, shares as text or image, and adds a bookmark. */
    @Test
    public void selectionMenuCopiesSharesAndBookmarks() throws Exception {
        // The book is opened from the shelf screen, and shows asserts that section 0 appears at
        // anchor prg-0.
        open(tapBook(1, 2));
        shows(0, "prg-0", "page-1");
        select(R.id.readingaction_copy);
        // The reply stands for the page's answer to the selection script: a JSON string holding a
        // language code, the separator %%% and the text. Copy keeps only the text, and the escaped
        // \n arrives as a real newline.
        reply("\"EN%%%A small seed\\nfalls\"");
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("A small seed\nfalls", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        select(R.id.readingaction_paylas);
        reply("\"TR%%%Küçük bir tohum\"");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Küçük bir tohum", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        select(R.id.readingaction_paylas);
        reply("\"TR%%%Küçük bir tohum\"");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Idling commits the fragment transaction before the fragment is looked up by its tag.
        idle();
        Bundle args = reader.getSupportFragmentManager().findFragmentByTag("bgpickdialog").getArguments();
        assertEquals("Küçük bir tohum", args.getString("sharedText"));
        assertEquals("TR", args.getString("sharedTextLangCode"));

        // The bookmark item needs no reply from the page, so its dialog shows at once.
        select(R.id.readingaction_addbookmark);
        assertTrue(dialog("bookmarks").isShowing());
    }

    /** A selection in the page starts the reader's selection menu; then its item is tapped. */
    void select(int item) {
        // The callback only lets the mode start; the items picked below must come from the menu
        // the reader's web view puts into the mode.
        ActionMode mode = web().startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode m, MenuItem i) { return false; }
            public void onDestroyActionMode(ActionMode m) { }
        });
        idle();
        // Starting the mode already asks the page for the selection, so the last script run is
        // this call.
        assertTrue(last().startsWith("window.androidInterface.receiveSelectedText(getSelectionTextAndItsLangCode()"));
        // Runs the item as if it were tapped, and idling then lets the reader's posted work
        // finish.
        mode.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** Jobs 11 and 12: text size from the side menu (30-400, kept), fullscreen and Back. */
    @Test
    public void textSizeFullscreenAndBack() throws Exception {
        open(tapBook(1, 2));
        shows(0, "prg-0", "page-1");
        sideMenu(0);
        IndicatorSeekBar size = reader.findViewById(R.id.textSizeSeekBar);
        // A newly opened book starts at size 100.
        assertEquals(100, size.getProgress());
        ((SeekBar) size.getChildAt(1)).setProgress(200);
        assertEquals(250, web().getSettings().getTextZoom());
        // pinching reaches 30 to 400 and no further
        reader.setZoomWebViews(29);
        // Both 29 and 401 fall outside 30 to 400, so they are ignored and the zoom stays at 250.
        reader.setZoomWebViews(401);
        assertEquals(250, web().getSettings().getTextZoom());
        reader.setZoomWebViews(400);
        // Pausing and resuming stores the current zoom, so the saved preference becomes 400.
        controller.pause().resume();
        assertEquals(400, prefs().getInt("textZoomPreference", 0));

        sideMenu(R.id.readingmenu_fullscreen);
        assertFalse(reader.getSupportActionBar().isShowing());
        assertEquals(reader.getString(R.string.msg_exitfullscreen), ShadowToast.getTextOfLatestToast());
        // The first Back press leaves fullscreen and brings the action bar back without closing
        // the reader.
        reader.onBackPressed();
        idle();
        assertTrue(reader.getSupportActionBar().isShowing());
        sideMenu(0);
        // With the side menu open, Back closes only the menu, and the reader finishes on the next
        // Back press.
        reader.onBackPressed();
        assertFalse(reader.isFinishing());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }

    /** Job 12: night mode from the side menu reaches the page and the app. */
    @Test
    public void nightModeFromSideMenu() throws Exception {
        open(tapBook(1, 2));
        shows(0, "prg-0", "page-1");
        sideMenu(0);
        try {
            // not idled: rebuilding the activities in the new mode is AppCompat's part
            reader.findViewById(R.id.readingmenu_nightmode_cv).performClick();
            // One click sends changeNightMode(true) to the page and also sets the app-wide default
            // night mode.
            assertEquals("changeNightMode(true);", last());
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        } finally {
            // The default night mode outlives this test, so it is reset to keep later tests out of
            // night mode.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    /** Pages to sections at the book's ends, and anchors to numbers. */
    @Test
    public void pageToSectionAndAnchorNumbers() {
        open(BookMergedWebReadActivity.SHOW_LAST_READ_MODE);
        // Pages 0 to 2 fall in section 0, page 3 starts section 1, page 6 lies in section 2, and
        // page 7 is past the end, which gives -1.
        assertEquals(0, reader.convertPageToSection(0));
        assertEquals(0, reader.convertPageToSection(2));
        assertEquals(1, reader.convertPageToSection(3));
        assertEquals(2, reader.convertPageToSection(6));
        assertEquals(-1, reader.convertPageToSection(7));
        // a section past the end loads the first one
        reader.loadWebViews(3, "prg-12");
        assertEquals(section(0), url());
        // The number is the digits after prg-. A null anchor, or one with no number such as top,
        // gives 0.
        assertEquals(12, reader.getNumberFromAnchor("prg-12"));
        assertEquals(0, reader.getNumberFromAnchor(null));
        assertEquals(0, reader.getNumberFromAnchor("top"));
    }

    /** Depth from the leading underscores, page from the number after the letter. */
    @Test
    public void fihristTreeDepths() {
        List<TreeNode> roots = FihristService.getFihristTree("sozleren").getChildren();
        assertEquals(1, roots.size());
        List<TreeNode> level1 = roots.get(0).getChildren();
        assertEquals(3, level1.size());
        // The first child of the first level-1 entry sits two levels below the single top entry.
        FihristItem seed = (FihristItem) level1.get(0).getChildren().get(0).getValue();
        assertEquals("Ağaç ve Tohum", seed.getLabelTR());
        assertEquals(2, seed.getPageNumber());
        assertEquals(2, seed.getDepthLevel());
        // The second level-1 entry has no entries beneath it.
        assertTrue(level1.get(1).isLeaf());
        // The path joins the labels from the top entry down to the node with " / " between them.
        assertEquals("Sözler / Güneş ve Ayna / Çocuk ve Ayna",
                FihristService.getFihristPathOfFihristNode(level1.get(2).getChildren().get(0), false));
    }

    /** After an entry that skips a level, one at a depth between goes under the nearest shallower entry. */
    @Test
    public void fihristTreeAfterSkippedLevel() {
        // Lemalar 0; Yağmur 1; Bahar 1; Bahçedeki Ağaç 3; Gece ve Yıldızlar 1
        List<TreeNode> roots = FihristService.getFihristTree("lemalaren").getChildren();
        assertEquals(1, roots.size());
        List<TreeNode> level1 = roots.get(0).getChildren();
        assertEquals(3, level1.size());
        // Gece ve Yıldızlar, at depth 1, returns under Lemalar as its third child and does not go
        // under the deeper Bahçedeki Ağaç.
        assertEquals("Lemalar / Gece ve Yıldızlar", FihristService.getFihristPathOfFihristNode(level1.get(2), false));
        // Bahçedeki Ağaç, at depth 3, skips depth 2 and goes under Bahar, the nearest shallower
        // entry before it.
        assertEquals("Lemalar / Bahar / Bahçedeki Ağaç",
                FihristService.getFihristPathOfFihristNode(level1.get(1).getChildren().get(0), false));
    }

    /** Next and previous walk the book's search hits and stop at the first and the last. */
    @Test
    public void searchResultsBrowseWithinBounds() {
        // The search runs directly first, so the test knows how many hits the book sozleren has
        // for the query in TR.
        List<SearchResult> hits = SearchService.getInstance(RuntimeEnvironment.getApplication())
                .searchTextAndGetMappedResults("ağaç", new ArrayList<>(List.of("TR"))).get("sozleren");
        int n = hits.size();
        // More than two hits are needed so that stopping at each end can be told apart from simply
        // moving between neighbours.
        assertTrue(n > 2);
        open(BookMergedWebReadActivity.SHOW_SEARCH_RESULTS_MODE);
        TextView status = reader.findViewById(R.id.searchBrowseStatusTV);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.searchResultsBar).getVisibility());
        reader.findViewById(R.id.browsePrevButton).performClick();
        // Previous at the first hit leaves the status at 1, in the form index / total (query).
        assertEquals("1 / " + n + " (ağaç)", status.getText().toString());
        // Starting from hit 1, n clicks is one click more than needed, so the last click must be
        // ignored at hit n.
        for (int i = 0; i < n; i++) reader.findViewById(R.id.browseNextButton).performClick();
        assertEquals(n + " / " + n + " (ağaç)", status.getText().toString());
        // The extra holds a zero-based index, so the last hit is n - 1.
        assertEquals(n - 1, reader.getIntent().getIntExtra(BookMergedWebReadActivity.SHOW_NTH_RESULT, -1));
        // The page then shows the section of the last hit.
        assertEquals(section(hits.get(n - 1).getSectionId()), url());
    }
}
