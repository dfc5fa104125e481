package com.zenlario.risaleinur;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brameren.search.SearchService;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import com.zenlario.risaleinur.service.BooksService;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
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
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
