package com.brameren.search;

import static com.zenlario.risaleinur.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.TestSupport;
import com.zenlario.risaleinur.activity.BookMergedWebReadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    public void setUp() {
        TestSupport.prepare();
    }

    /** Job 14: boxes, suggestions, the books drawer, a book's hits, the reader at a hit, no hits, no language. */
    @Test
    public void searchShowsHitsByBookAndOpensReaderAtThem() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ViewGroup options = activity.findViewById(R.id.optionsLayout);
        // TR first, then EN pulled above AR; the app language (en) ticked
        assertEquals("Turkish|English|Arabic", texts(options));
        CheckBox tr = (CheckBox) options.getChildAt(0), en = (CheckBox) options.getChildAt(1);
        assertEquals("false true false", tr.isChecked() + " " + en.isChecked() + " " + ((CheckBox) options.getChildAt(2)).isChecked());
        tr.performClick();

        // typing the first letters of the second word suggests Turkish words; one submits the query
        SearchView searchView = activity.findViewById(R.id.searchView);
        searchView.setQuery("güneş ış", false);
        CursorAdapter suggestions = searchView.getSuggestionsAdapter();
        List<String> words = new ArrayList<>();
        Cursor cursor = suggestions.getCursor();
        for (int i = 0; cursor.moveToPosition(i); i++) {
            words.add(cursor.getString(cursor.getColumnIndex("word")));
        }
        assertEquals(Arrays.asList("ışık", "ışıkta", "ışığı", "ışığını"), words);
        View row = suggestions.getView(0, null, new FrameLayout(activity));
        assertEquals("güneş ışık", text(row.findViewById(R.id.suggestedWordTV)));
        row.performClick();
        waitForSearch(activity);

        // the drawer: books by language (EN first), hit counts
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ExpandableListView books = activity.findViewById(R.id.booksExpandableListView);
        assertEquals("English (3)|Arabic (2)", texts(books));
        books.performItemClick(books.getChildAt(0), 0, 0);
        idle();
        assertEquals("English (3)|The Flashes (1)|The Words (2)|Arabic (2)", texts(books));
        books.getChildAt(2).performClick();
        idle();

        // the book's hits with the table-of-contents path and the words highlighted
        RecyclerView results = activity.findViewById(R.id.resultRecyclerView);
        assertEquals(2, results.getAdapter().getItemCount());
        View hit = results.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("(2)", text(hit.findViewById(R.id.resultPositionTV)));
        assertEquals("The Words / The Sun and the Mirror / The Child and the Mirror\nSözler / Güneş ve Ayna / Çocuk ve Ayna",
                text(hit.findViewById(R.id.fihristTextView)));
        Spanned textTr = (Spanned) ((TextView) hit.findViewById(R.id.resultTextTr)).getText();
        List<String> marked = new ArrayList<>();
        for (BackgroundColorSpan span : textTr.getSpans(0, textTr.length(), BackgroundColorSpan.class)) {
            marked.add(textTr.subSequence(textTr.getSpanStart(span), textTr.getSpanEnd(span)).toString());
        }
        assertEquals(Arrays.asList("güneş", "ışık"), marked);

        // a hit opens the reader in search-results mode at that paragraph
        hit.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookMergedWebReadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("sozleren", intent.getStringExtra("bookId"));
        assertEquals("SHOW_SEARCH_RESULTS_MODE", intent.getStringExtra("START_INTENT_MODE"));
        assertEquals(1, intent.getIntExtra("SHOW_NTH_RESULT", -1));
        BookMergedWebReadActivity reader = Robolectric.buildActivity(BookMergedWebReadActivity.class, intent).setup().get();
        WebView webView = reader.findViewById(R.id.mergedWebView);
        ShadowWebView page = shadowOf(webView);
        assertEquals("file:///android_asset/comparative/books/sozleren/sozleren-section-2.html", page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        assertHighlighted(page, 10);
        TestSupport.page(reader, "initPageFinished");
        assertEquals(View.VISIBLE, webView.getVisibility());
        TextView status = reader.findViewById(R.id.searchBrowseStatusTV);
        assertEquals("2 / 2 (güneş ışık)", text(status));

        // previous and next move between the hits of the same section by scrolling
        reader.findViewById(R.id.browsePrevButton).performClick();
        assertTrue(page.getLastEvaluatedJavascript().startsWith("scrollToAnchor('prg-8'"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertHighlighted(page, 8);
        assertEquals("1 / 2 (güneş ışık)", text(status));
        reader.findViewById(R.id.browseNextButton).performClick();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertHighlighted(page, 10);

        // no hits: the no-results text
        searchView.setQuery("güneş zzz", true);
        waitForSearch(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noResultsTV).getVisibility());

        // no language ticked: the toast, and nothing searched
        tr.performClick();
        en.performClick();
        searchView.setQuery("ayna", true);
        idle();
        assertEquals("Please select at least one language", ShadowToast.getTextOfLatestToast());
        assertEquals("güneş zzz", SearchService.getInstance(activity).getLastSearchedText());
        assertEquals(View.GONE, activity.findViewById(R.id.llProgressBar).getVisibility());
    }

    /** The search by languages: TR alone, one other language, several with and without TR. */
    @Test
    public void searchReadsTheTextOfTheTickedLanguages() {
        SearchService service = SearchService.getInstance(RuntimeEnvironment.getApplication());

        // TR alone: the Turkish text of every book, the query folded as stored
        Map<String, List<SearchResult>> found = service.searchTextAndGetMappedResults("Ali’nin KÜÇÜK", list("TR"));
        assertEquals("alinin küçük", service.getLastSearchedText());
        assertEquals("[sozlerar, sozleren]", sorted(found));
        SearchResult result = found.get("sozlerar").get(0);
        assertEquals("2 prg-10 fihrist-5 AR", result.getSectionId() + " " + result.getParagraphName() + " "
                + result.getFihrist() + " " + result.getOtherLangCode());

        // one other language: only that language's text
        assertEquals("[sozleren]", sorted(service.searchTextAndGetMappedResults("Ali's mirror", list("EN"))));
        assertEquals("[]", sorted(service.searchTextAndGetMappedResults("küçük", list("EN"))));

        // several without TR: the other text of those languages' books
        found = service.searchTextAndGetMappedResults("the sun", list("EN", "AR"));
        assertEquals("[lemalaren, sozleren]", sorted(found));
        assertEquals(6, found.get("sozleren").size());

        // several with TR: Turkish text of any book, plus the other text of the ticked languages,
        // a paragraph matching both counted once
        found = service.searchTextAndGetMappedResults("ali", list("TR", "EN"));
        assertEquals("[sozlerar, sozleren]", sorted(found));
        assertEquals(1, found.get("sozleren").size());
        found = service.searchTextAndGetMappedResults("الشمس", list("AR", "TR"));
        assertEquals("[sozlerar]", sorted(found));
        assertEquals(6, found.get("sozlerar").size());
    }

    /** A search running behind the drawer leaves the earlier hits in place until its results are shown. */
    @Test
    public void searchAgainKeepsEarlierHitsUntilItsResultsShow() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((CheckBox) ((ViewGroup) activity.findViewById(R.id.optionsLayout)).getChildAt(0)).performClick();
        SearchView searchView = activity.findViewById(R.id.searchView);
        searchView.setQuery("güneş ışık", true);
        waitForSearch(activity);
        ExpandableListView books = activity.findViewById(R.id.booksExpandableListView);
        books.performItemClick(books.getChildAt(0), 0, 0);
        idle();

        // a search with no hits runs to its end off the main thread; the old drawer's book still opens
        searchView.setQuery("güneş zzz", true);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == SearchActivity.class) thread.join(10000);
        }
        books.getChildAt(2).performClick();
        RecyclerView results = activity.findViewById(R.id.resultRecyclerView);
        assertEquals(2, results.getAdapter().getItemCount());

        waitForSearch(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noResultsTV).getVisibility());
        assertEquals("", texts(books));
    }

    /** Results sort by the number after the first dash; a name with no number there breaks no sort. */
    @Test
    public void resultsSortByParagraphNumber() {
        List<SearchResult> found = new ArrayList<>();
        for (String name : new String[]{"prg-10", "prg-2", "prg-giris"}) {
            SearchResult result = new SearchResult();
            result.setParagraphName(name);
            found.add(result);
        }
        java.util.Collections.sort(found);
        List<String> names = new ArrayList<>();
        for (SearchResult result : found) names.add(result.getParagraphName());
        assertTrue(names.toString(), names.indexOf("prg-2") < names.indexOf("prg-10"));
    }

    private static void waitForSearch(SearchActivity activity) throws Exception {
        View progress = activity.findViewById(R.id.llProgressBar);
        TestSupport.idleUntil(() -> progress.getVisibility() == View.GONE);
        settleDrawer(activity);
    }

    /** The drawer slides as the window is drawn: frames are drawn as the display would. */
    private static void settleDrawer(SearchActivity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
    }

    /** The paragraphs from the hit on and the query's words, sent to the page for highlighting. */
    private static void assertHighlighted(ShadowWebView page, int prg) {
        assertEquals(String.format("highlightSearchedWordsInParagraphs('[\"prg-%d\",\"prg-%d\",\"prg-%d\",\"prg-%d\"]',"
                + " '[\"güneş\",\"ışık\"]');", prg, prg + 1, prg + 2, prg + 3), page.getLastEvaluatedJavascript());
    }

    private static ArrayList<String> list(String... codes) {
        return new ArrayList<>(Arrays.asList(codes));
    }

    private static String sorted(Map<String, List<SearchResult>> found) {
        List<String> keys = new ArrayList<>(found.keySet());
        keys.sort(null);
        return keys.toString();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The texts shown in a list, in order, joined by '|'. */
    private static String texts(ViewGroup list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(text(list.getChildAt(i)));
        }
        return String.join("|", shown);
    }
}
