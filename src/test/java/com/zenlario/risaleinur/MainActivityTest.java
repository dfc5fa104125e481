/*
 * Starts the main screen under Robolectric on a fixed phone-sized screen with real drawing and
 * checks the shelf list built from the book data. It then opens one shelf, checks the rows it adds
 * and saves the whole window as a PNG image. TestSupport.prepare runs before each test, ahead of
 * startMain. groupTitle reads titles only from rows that are already laid out, so each assertion
 * first lets posted work run.
 */
package com.zenlario.risaleinur;

import static com.zenlario.risaleinur.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlario.risaleinur.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Fixed width, height and density keep the layout and the saved image size the same on every run,
 * and native graphics mode makes draw produce real pixels instead of a blank bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.prepare();
    }

    /** The start: drawer toolbar, bottom bar and the shelves from books.json; also the README's start. */
    @Test
    public void startShowsShelvesFromBooksJson() throws Exception {
        MainActivity activity = TestSupport.startMain().get();
        // Lets posted work run so the adapter's rows are bound before their view holders are
        // looked up.
        idle();

        RecyclerView shelves = activity.findViewById(R.id.bookshelfRV);
        // favourites, the app language's shelf (EN), then AR; no TR shelf
        assertEquals("My favorites", groupTitle(shelves, 0));
        assertTrue(groupTitle(shelves, 1).startsWith("English"));
        assertTrue(groupTitle(shelves, 2).contains("Arabic"));
        // Three rows, for favourites, English and Arabic, while every shelf is still closed.
        assertEquals(3, shelves.getAdapter().getItemCount());
        // shelves start closed; opening the English one shows its two books
        shelves.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        // The count goes from 3 to 5 because the English shelf's two books are inserted as rows
        // beneath it.
        assertEquals(5, shelves.getAdapter().getItemCount());

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so FileOutputStream throws if the target
        // directory does not exist there.
        try (FileOutputStream out = new FileOutputStream(new File("target/main-window.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertFalse(activity.isFinishing());
    }

    static String groupTitle(RecyclerView rv, int position) {
        // Returns null for a position that has no laid-out row, so callers ask only for rows on
        // screen.
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(R.id.bookshelfTitleTV)).getText().toString();
    }
}
