/*
 * Robolectric tests cover the word lookups: two dictionary screens started from the main drawer,
 * two dialogs from the reader's side menu, and the Room word DAO queried directly. The screens and
 * dialogs share the same search field and list ids, so one set of helpers drives them all: type
 * into searchET, wait for a row count in wordsRV, then tap a row's card and read back the
 * AlertDialog it opens. The overlap tests hold the App class monitor while typing, so several
 * queries start and then wait in App.getDatabase. They are released together, and only the last
 * query's words may be listed, with nothing thrown.
 */
package com.zenlario.risaleinur;

import static com.zenlario.risaleinur.TestSupport.idle;
import static com.zenlario.risaleinur.TestSupport.message;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zenlario.risaleinur.activity.BookMergedWebReadActivity;
import com.zenlario.risaleinur.activity.EnglishLugatActivity;
import com.zenlario.risaleinur.activity.LugatActivity;
import com.zenlario.risaleinur.activity.MainActivity;
import com.zenlario.risaleinur.model.Word;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

/** Jobs 15 and 16: the two dictionary screens from the drawer, the two dialogs from the reader's side menu, the word DAO. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

    /**
     * Each definition sits on its own line, matching the message that tapRow reads after the title
     * line; KALP has three.
     */
    static final String KALP = "Kanı vücuda dağıtan organ, yürek.\nGönül, duyguların yeri.\nSahte, ayarı bozuk (para için).";
    static final String BOOK = "A set of written pages bound together.\nTo reserve a place in advance.";

    @Before
    public void setUp() {
        TestSupport.prepare();
    }

    @Test
    public void turkishDictionaryFromDrawer() throws Exception {
        // fromDrawer also asserts that the drawer item started exactly this activity class.
        Activity lugat = fromDrawer(R.id.action_lugat, LugatActivity.class);
        // "ka" matches two words, so the wait ends at two rows.
        RecyclerView words = type(lugat.findViewById(android.R.id.content), "ka", 2);
        // one row per word, whatever its number of definitions
        assertEquals(Arrays.asList("KÂINAT", "KALP"), rowTexts(words));
        // The title is the word in capitals, followed by its definitions.
        assertEquals("KALP\n" + KALP, tapRow(words, 1));
    }

    @Test
    public void englishDictionaryFromDrawer() throws Exception {
        Activity lugat = fromDrawer(R.id.action_eng_lugat, EnglishLugatActivity.class);
        RecyclerView words = type(lugat.findViewById(android.R.id.content), "b", 1);
        assertEquals(Arrays.asList("BOOK"), rowTexts(words));
        assertEquals("BOOK\n" + BOOK, tapRow(words, 0));
    }

    @Test
    public void dictionaryDialogsFromReaderSideMenu() throws Exception {
        // Opens the reader on sozleren, which has the side menu holding the dictionary cards.
        BookMergedWebReadActivity reader = LookupTest.openReader(1, "sozleren");
        // menuDialog returns the dialog's decor view, so the helpers that search a screen by id
        // work on the dialog unchanged.
        RecyclerView words = type(menuDialog(reader, R.id.readingmenu_lugat_tr, "lugatdialog"), "kal", 1);
        assertEquals(Arrays.asList("KALP"), rowTexts(words));
        assertEquals("KALP\n" + KALP, tapRow(words, 0));
        ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("lugatdialog")).dismiss();

        words = type(menuDialog(reader, R.id.readingmenu_lugat_eng, "englugatdialog"), "boo", 1);
        assertEquals(Arrays.asList("BOOK"), rowTexts(words));
        assertEquals("BOOK\n" + BOOK, tapRow(words, 0));
    }

    /** The reader's candidates come longest first and per language; a word's definitions in row order. */
    @Test
    public void wordDaoQueries() throws Exception {
        // Room needs a background thread, and "kit%" is a LIKE prefix pattern.
        List<Word> candidates = offMain(() -> App.getDatabase().wordDao()
                .getAllPrefixCandidateLugatMatchesOrderedByLength1Prefix("TR", "kit%"));
        List<String> simple = new ArrayList<>();
        for (Word w : candidates) simple.add(w.simpleWord + "=" + w.fullWord);
        // Longest first: kitabe (6 letters) comes before kitap (5), and kitap appears once for
        // each of its two stored definitions.
        assertEquals(Arrays.asList("kitabe=kitâbe", "kitap=kitap", "kitap=kitap"), simple);
        // The language filter keeps English out of the Turkish matches, so "EN" finds none.
        assertEquals(0, offMain(() -> App.getDatabase().wordDao()
                .getAllPrefixCandidateLugatMatchesOrderedByLength1Prefix("EN", "kit%")).size());
        // Two definitions, in the order they are stored.
        assertEquals(Arrays.asList("Yazılı ya da basılı sayfaların bir araya getirildiği eser.", "Kutsal kitap; indirilmiş söz."),
                offMain(() -> App.getDatabase().wordDao().getMultipleDefinitionsOfWord("kitap", "TR")));
        assertEquals(Arrays.asList("Var olan her şey, evren."),
                offMain(() -> App.getDatabase().wordDao().getMultipleDefinitionsOfWord("kainat", "TR")));
    }

    /** Issues 5 and 13: of two overlapping queries only the last one's words are listed, once. */
    @Test
    public void overlappingQueriesListOnlyTheLast() throws Exception {
        View screen = fromDrawer(R.id.action_lugat, LugatActivity.class).findViewById(android.R.id.content);
        // No action is needed while the queries are held, only the overlap itself.
        typeOverlapping(screen, null, "ka", "kal");
        // Both "ka" and "kal" ran, but only KALP, from the last query, is listed.
        assertEquals(Arrays.asList("KALP"), listed(screen));
        screen = fromDrawer(R.id.action_eng_lugat, EnglishLugatActivity.class).findViewById(android.R.id.content);
        typeOverlapping(screen, null, "s", "su");
        assertEquals(Arrays.asList("SUN"), listed(screen));
    }

    /** Issues 9, 10, 15 and 16: the dialogs list only the last query; a dialog closed while its query runs does not crash. */
    @Test
    public void readerDialogsWithOverlappingOrUnfinishedQueries() throws Exception {
        BookMergedWebReadActivity reader = LookupTest.openReader(1, "sozleren");
        // Turkish dialog first, then English, in the same reader.
        overlapThenClose(reader, R.id.readingmenu_lugat_tr, "lugatdialog", "ka", "kal", "KALP");
        overlapThenClose(reader, R.id.readingmenu_lugat_eng, "englugatdialog", "s", "su", "SUN");
    }

    static void overlapThenClose(BookMergedWebReadActivity reader, int cardId, String tag, String first, String last,
            String word) throws Exception {
        View screen = menuDialog(reader, cardId, tag);
        // The first round checks the listing, like the screen test.
        typeOverlapping(screen, null, first, last);
        assertEquals(Arrays.asList(word), listed(screen));
        DialogFragment dialog = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag(tag);
        // The second round dismisses the dialog while its query is still held, and an empty list
        // of throwables means the late result did not crash.
        assertEquals(new ArrayList<Throwable>(), typeOverlapping(screen, () -> {
            dialog.dismiss();
            idle();
        }, first));
    }

    /** Issue 21: with Turkish as the app language, a capital I in the English search is still an English i. */
    @Test
    public void englishSearchWithTurkishAppLanguage() throws Exception {
        LookupTest.setAppLanguage("tr");
        type(fromDrawer(R.id.action_eng_lugat, EnglishLugatActivity.class).findViewById(android.R.id.content), "LI", 1);
        // The same search in the reader's English dialog must also find one row.
        type(menuDialog(LookupTest.openReader(1, "sozleren"), R.id.readingmenu_lugat_eng, "englugatdialog"), "LI", 1);
    }

    /**
     * Types the texts one after another while App.getDatabase() is held, so that their queries
     * overlap; runs whileHeld, lets the queries go and waits for them. Returns what they threw.
     */
    static List<Throwable> typeOverlapping(View screen, Runnable whileHeld, String... texts) throws Exception {
        // Holding the App class monitor keeps every query thread that reaches getDatabase from
        // going on until the block ends.
        List<Thread> queries = new ArrayList<>();
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        synchronized (App.class) {
            // Each setText starts its own query, one per text, while the previous ones are still
            // blocked.
            for (String text : texts) ((EditText) screen.findViewById(R.id.searchET)).setText(text);
            // The loop spins until it sees one blocked thread per text; it rebuilds the list on
            // each pass, because a thread may not have reached getDatabase yet.
            while (queries.size() < texts.length) {
                queries.clear();
                for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    StackTraceElement[] stack = thread.getValue();
                    // A thread whose top frame is getDatabase is taken to be a query waiting for
                    // the monitor.
                    if (stack.length > 0 && stack[0].getMethodName().equals("getDatabase")) queries.add(thread.getKey());
                }
            }
            // The handlers are installed while the threads are still blocked, so no exception can
            // escape before they are in place.
            for (Thread query : queries) query.setUncaughtExceptionHandler((t, e) -> thrown.add(e));
            // The action runs before the queries go on, so it can close a dialog whose query has
            // not finished.
            if (whileHeld != null) whileHeld.run();
        }
        // Leaving the synchronized block releases the queries; joining waits until each has ended.
        for (Thread query : queries) query.join();
        // Lets the results the queries posted to the main thread update the list.
        idle();
        return thrown;
    }

    /** The rows once the list is laid out. */
    static List<String> listed(View screen) throws Exception {
        RecyclerView words = screen.findViewById(R.id.wordsRV);
        // Waits until layout is done and every adapter item has a child view, because the caller
        // does not know the row count in advance.
        TestSupport.idleUntil(() -> !words.isLayoutRequested() && words.getChildCount() == words.getAdapter().getItemCount());
        return rowTexts(words);
    }

    /** Room forbids queries on the main thread, which is the test's. */
    static <T> T offMain(Callable<T> query) throws Exception {
        // get blocks the test until the query ends and rethrows its failure wrapped in an
        // ExecutionException.
        FutureTask<T> task = new FutureTask<>(query);
        new Thread(task).start();
        return task.get();
    }

    static Activity fromDrawer(int itemId, Class<? extends Activity> expected) throws Exception {
        MainActivity main = TestSupport.startMain().get();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // performIdentifierAction runs the drawer's item listener as a tap would.
        drawer.getMenu().performIdentifierAction(itemId, 0);
        // The started intent is only recorded, so the screen is built from it below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static View menuDialog(BookMergedWebReadActivity reader, int cardId, String tag) {
        // The side menu opens from the toolbar item, and the card sits inside it.
        shadowOf(reader).clickMenuItem(R.id.action_menuopen);
        idle();
        reader.findViewById(cardId).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag(tag);
        // The decor view holds the dialog's whole content, including the search field and list.
        return dialog.getDialog().getWindow().getDecorView();
    }

    /** Types a prefix into the search field and waits for the listed rows. */
    static RecyclerView type(View screen, String prefix, int rows) throws Exception {
        ((EditText) screen.findViewById(R.id.searchET)).setText(prefix);
        RecyclerView words = screen.findViewById(R.id.wordsRV);
        // Counts laid-out child views, not adapter items, so it waits until that many rows are on
        // screen.
        TestSupport.idleUntil(() -> words.getChildCount() == rows);
        return words;
    }

    static List<String> rowTexts(RecyclerView words) {
        List<String> texts = new ArrayList<>();
        // Reads the visible children in layout order.
        for (int i = 0; i < words.getChildCount(); i++) {
            texts.add(((TextView) words.getChildAt(i).findViewById(R.id.fullWord)).getText().toString());
        }
        return texts;
    }

    /** Taps a row; returns the definition dialog's title and text. */
    static String tapRow(RecyclerView words, int row) throws Exception {
        // The current latest dialog is noted so the wait can tell when a new one appears.
        Dialog before = ShadowDialog.getLatestDialog();
        words.getChildAt(row).findViewById(R.id.wordCV).performClick();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is read from the AppCompat alertTitle view, and the message through
        // TestSupport.
        String title = ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
        String text = title + "\n" + message(dialog);
        // Dismissed so a later tap opens a fresh dialog.
        dialog.dismiss();
        return text;
    }
}
