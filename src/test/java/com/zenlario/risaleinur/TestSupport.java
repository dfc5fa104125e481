package com.zenlario.risaleinur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brameren.search.SearchService;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import com.zenlario.risaleinur.activity.BookMergedWebReadActivity;
import com.zenlario.risaleinur.activity.MainActivity;
import com.zenlario.risaleinur.service.BooksService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/** Shared test helpers: singletons outlive a Robolectric test, and background work is waited for. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * The app's singletons hold the previous test's context and data: each test starts without.
     * Robolectric creates no manifest content providers, so Picasso's, which hands it its context,
     * is set up here as a device would.
     */
    public static void prepare() {
        WordVecizeRoomDB database = (WordVecizeRoomDB) setStatic(App.class, "database", null);
        if (database != null) {
            database.close();
        }
        setStatic(BooksService.class, "instance", null);
        setStatic(SearchService.class, "instance", null);
        setStatic(Picasso.class, "singleton", null);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Sets a static field and returns its previous value. */
    public static Object setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            Object previous = field.get(null);
            field.set(null, value);
            return previous;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, for work that background threads post. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and waits until its books are loaded (the spinner gone). */
    public static ActivityController<MainActivity> startMain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return controller;
    }

    /** Opens the shelf at groupRow (none if negative: it is open) and taps the book at bookRow: the Intent started. */
    public static Intent tapBook(MainActivity main, int groupRow, int bookRow) {
        RecyclerView shelves = main.findViewById(R.id.bookshelfRV);
        if (groupRow >= 0) shelves.findViewHolderForAdapterPosition(groupRow).itemView.performClick();
        idle();
        shelves.findViewHolderForAdapterPosition(bookRow).itemView.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The reader as the app opens it: a new start, a shelf's group row, a book row, the Intent it starts. */
    public static BookMergedWebReadActivity openReader(int groupRow, int bookRow) throws Exception {
        Intent intent = tapBook(startMain().get(), groupRow, bookRow);
        return Robolectric.buildActivity(BookMergedWebReadActivity.class, intent).setup().get();
    }

    /** Plays the page script's part: calls the reader's registered androidInterface by method name. */
    public static void page(BookMergedWebReadActivity reader, String name, Object... args) throws Exception {
        call(shadowOf((WebView) reader.findViewById(R.id.mergedWebView)).getJavascriptInterface("androidInterface"), name, args);
        idle();
    }

    /** Calls the bridge's methods of that name, on the calling thread. */
    public static void call(Object bridge, String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(bridge, args);
            }
        }
    }

    /** A dialog's message text. */
    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
