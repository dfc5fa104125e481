/*
 * Base of the reader tests. It runs under Robolectric with the Page shadow, which records each
 * script the reader evaluates, with its callback, instead of running it. Helpers start the main
 * activity once per test and reuse it to tap books, build one reader activity per intent, and play
 * the page by calling the reader's "androidInterface" bridge, either on the test thread (page) or
 * on a separate thread (bridge). After each section load, shows reads that section's HTML from the
 * assets and sends the reports the page script would send. The static script lists are cleared in
 * setUp, and every controller built is destroyed in tearDown.
 */
package com.zenlario.risaleinur;

import static com.zenlario.risaleinur.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenlario.risaleinur.activity.BookMergedWebReadActivity;
import com.zenlario.risaleinur.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers of the reader tests: the activities from the bookshelf row, and the page script's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTestBase.Page.class)
public abstract class ReaderTestBase {

    /** Records the scripts the activity evaluates, with their callbacks. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static, so the lists outlive a test instance, which is why setUp clears them. Entry i of
         * scripts and entry i of replies belong to the same call.
         */
        static final List<String> scripts = new ArrayList<>();
        static final List<ValueCallback<String>> replies = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // as on a device, a WebView's methods belong to the UI thread
            if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("WebView called off the UI thread");
            // Nothing is executed. The callback waits in replies until reply answers it.
            scripts.add(script);
            replies.add(callback);
        }
    }

    /**
     * The mode a left-to-right book starts in, also the mode that swap gives the right-to-left
     * book.
     */
    static final String SIDE = "COMPARATIVE_SIDE_BY_SIDE_OTHER_FIRST";
    /**
     * Every controller built in the test, main and readers alike, so tearDown can end them all.
     */
    final List<ActivityController<?>> made = new ArrayList<>();
    /**
     * Group rows already clicked in this test's main activity. A row is clicked only the first
     * time; later taps pass -1.
     */
    final Set<Integer> openShelves = new HashSet<>();
    /**
     * Created lazily by the first tapBook and kept for the rest of the test.
     */
    MainActivity main;
    ActivityController<BookMergedWebReadActivity> controller;
    /**
     * The newest reader. Each open replaces it, while older ones stay only in made.
     */
    BookMergedWebReadActivity reader;

    @Before
    public void setUp() {
        // Resets the app's singletons so no context or data carries over from the previous test.
        TestSupport.prepare();
        Page.scripts.clear();
        Page.replies.clear();
    }

    /** Live activities would be rebuilt by a later night mode change. */
    @After
    public void tearDown() {
        for (ActivityController<?> c : made) {
            // Skips activities already destroyed, because destroying one twice through its
            // controller is not expected.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    /** Starts the app, opens the shelf at groupRow and taps the book at bookRow: the intent started. */
    Intent tapBook(int groupRow, int bookRow) throws Exception {
        if (main == null) {
            made.add(TestSupport.startMain());
            main = (MainActivity) made.get(0).get();
            idle();
        }
        // Set.add returns true only for a row not yet in the set, so an already open shelf gets
        // -1.
        return TestSupport.tapBook(main, openShelves.add(groupRow) ? groupRow : -1, bookRow);
    }

    void open(Intent intent) {
        // setup runs create, start, resume and makes the activity visible, so its views exist when
        // the test continues.
        controller = Robolectric.buildActivity(BookMergedWebReadActivity.class, intent).setup();
        made.add(controller);
        reader = controller.get();
    }

    /**
     * Builds the reader intent directly, without the bookshelf, and passes a start mode.
     */
    void open(String mode) {
        open(new Intent(RuntimeEnvironment.getApplication(), BookMergedWebReadActivity.class)
                .putExtra("bookId", "sozleren").putExtra(BookMergedWebReadActivity.START_INTENT_MODE, mode));
    }

    WebView web() {
        return reader.findViewById(R.id.mergedWebView);
    }

    String url() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    String section(int n) {
        // The asset URL the reader loads for section n of this book. The tests compare it with
        // url.
        return "file:///android_asset/comparative/books/sozleren/sozleren-section-" + n + ".html";
    }

    /** Section n of the book has loaded; the page reports what initPage reports, at the place given. */
    void shows(int n, String prg, String page) throws Exception {
        // Fails, with the actual URL as message, when the last load was not section n.
        assertTrue(url(), url().endsWith("-section-" + n + ".html"));
        // Firing onPageFinished lets the reader run its own load handling, which evaluates
        // initPage.
        shadowOf(web()).getWebViewClient().onPageFinished(web(), url());
        String html;
        try (InputStream in = reader.getAssets().open(url().replace("file:///android_asset/", ""))) {
            // With the "\\A" delimiter the whole stream is read as one token.
            html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // each heading maps to the paragraph after it
        List<String> mapping = new ArrayList<>();
        List<String> heads = new ArrayList<>();
        String lastPrg = null;
        // Matches fihrist-N and prg-N ids in document order. Headings are held until the next
        // paragraph: fihrist-1, fihrist-2, prg-3 gives "fihrist-1:::prg-3" and
        // "fihrist-2:::prg-3". Headings after the last paragraph get no entry, and lastPrg stays
        // null in a file without paragraphs.
        for (Matcher m = Pattern.compile("id=\"((fihrist|prg)-\\d+)\"").matcher(html); m.find(); ) {
            if (m.group(2).equals("fihrist")) {
                heads.add(m.group(1));
                continue;
            }
            lastPrg = m.group(1);
            for (String head : heads) mapping.add(head + ":::" + lastPrg);
            heads.clear();
        }
        page("receiveLastPrgOfSection", lastPrg);
        // The cast makes the array a single argument instead of being spread over the varargs.
        page("receiveFihristPrgMapping", (Object) mapping.toArray(new String[0]));
        // Reported in this order: last paragraph, mapping, current place, then initPageFinished.
        page("receiveCurrentPrgAndPage", prg, page);
        page("initPageFinished");
    }

    void page(String name, Object... args) throws Exception {
        TestSupport.page(reader, name, args);
    }

    /** The page's part as a device plays it: on the WebView's bridge thread; then the UI thread runs what it posted. */
    void bridge(String name, Object... args) throws Throwable {
        Object bridge = shadowOf(web()).getJavascriptInterface("androidInterface");
        // A one-element array, so the lambda can hand the failure back to the test thread.
        Throwable[] thrown = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                TestSupport.call(bridge, name, args);
            } catch (Throwable t) {
                // Reflection wraps what the bridge method throws, so the cause is unwrapped to
                // surface the reader's own exception.
                thrown[0] = t instanceof InvocationTargetException ? t.getCause() : t;
            }
        });
        thread.start();
        // join waits for the call to end before the failure is rethrown and posted UI work is run.
        thread.join();
        if (thrown[0] != null) throw thrown[0];
        idle();
    }

    /** The page's answer to the last script. */
    void reply(String value) {
        // Answers only the most recent script's callback, and throws if nothing has been evaluated
        // yet.
        Page.replies.get(Page.replies.size() - 1).onReceiveValue(value);
        idle();
    }

    String last() {
        return Page.scripts.get(Page.scripts.size() - 1);
    }

    String lastScript(String prefix) {
        // Searches from the newest script backwards, so earlier matches are ignored.
        for (int i = Page.scripts.size() - 1; i >= 0; i--) {
            if (Page.scripts.get(i).startsWith(prefix)) return Page.scripts.get(i);
        }
        return null;
    }

    void assertInit(String mode, String anchor) {
        // assertInit(SIDE, "page-1") expects "initPage('false',
        // 'COMPARATIVE_SIDE_BY_SIDE_OTHER_FIRST', 'page-1');". A null anchor drops the third
        // argument, giving "initPage('false', '<mode>');". Only the newest initPage is compared.
        assertEquals("initPage('false', '" + mode + (anchor == null ? "'" : "', '" + anchor + "'") + ");", lastScript("initPage"));
    }

    SharedPreferences prefs() {
        // The same preferences file the app reads, named by the string resource.
        return reader.getSharedPreferences(reader.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
    }

    /** Opens the side menu and taps an entry (none for 0). */
    void sideMenu(int entry) {
        shadowOf(reader).clickMenuItem(R.id.action_menuopen);
        idle();
        // Idling before the click lets the menu's views come up, so findViewById can find the
        // entry.
        if (entry != 0) reader.findViewById(entry).performClick();
        idle();
    }

    AlertDialog dialog(String tag) {
        // Throws if no fragment with that tag is present.
        return (AlertDialog) ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
