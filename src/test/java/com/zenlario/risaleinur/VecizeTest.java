/*
 * Robolectric tests of the quote category and quote list activities, and of VecizeService's CSV
 * loading. Each test resets the app's singletons and VecizeService's instance, then waits with
 * idleUntil for background downloads and database work. Room calls go through onWorker, because
 * Room rejects the main thread the test runs on. Helpers open an activity, wait until it shows the
 * expected number of rows, and read rows from its RecyclerViews. The fixed screen size decides how
 * many rows are laid out, and row can only find rows that are laid out.
 */
package com.zenlario.risaleinur;

import static com.zenlario.risaleinur.TestSupport.idle;
import static com.zenlario.risaleinur.TestSupport.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.burhanrashid52.imageeditor.EditImageActivity;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.Gson;
import com.roughike.swipeselector.SwipeSelector;
import com.zenlario.risaleinur.activity.VecizeCategoriesActivity;
import com.zenlario.risaleinur.activity.VecizePickActivity;
import com.zenlario.risaleinur.model.Category;
import com.zenlario.risaleinur.model.VecizeBackground;
import com.zenlario.risaleinur.model.VecizeNew;
import com.zenlario.risaleinur.service.VecizeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/** Jobs 17-19 on the stand-in's CSV files (stubs/server/drive) and backgrounds. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class VecizeTest {

    /**
     * The English text of quote 1, the first row shown in the Patience category.
     */
    static final String PATIENCE_EN = "Patience is a seed in the soil; it sprouts when its time comes.";
    /**
     * Category names in English, in list order.
     */
    static final List<String> EN_NAMES = List.of("Patience", "Gratitude", "Knowledge", "Friendship");

    @Before
    public void setUp() {
        TestSupport.prepare();
        // Reset separately, since prepare does not cover VecizeService.
        TestSupport.setStatic(VecizeService.class, "instance", null);
    }

    /** First open downloads behind the spinner, lists the app language (EN if none); refresh reloads, keeping favourites. */
    @Test
    public void categoriesLoadInAppLanguageAndRefresh() throws Exception {
        VecizeCategoriesActivity first = openCategories("ru");
        // The first open downloads behind a ProgressDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(List.of("Терпение", "Благодарность", "Знание", "Дружба"), names(first));

        // The count of shown dialogs proves the second open starts no new spinner, so no second
        // download.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // An app language without its own names falls back to English.
        VecizeCategoriesActivity again = openCategories("de");
        assertEquals(EN_NAMES, names(again));
        assertEquals("no second download", dialogs, ShadowDialog.getShownDialogs().size());

        // Executors.callable wraps the Runnable, so onWorker can run it off the main thread.
        // Clearing the table and adding favourite 5 set up the refresh.
        onWorker(Executors.callable(() -> dao().clearCategoriesTable()));
        onWorker(Executors.callable(() -> dao().addToFavorites(5)));
        shadowOf(again).clickMenuItem(R.id.menu_vecize_refresh);
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        TestSupport.idleUntil(() -> !spinner.isShowing());
        // The refresh refilled the category table, here with 16 rows.
        assertEquals(16, (int) onWorker(() -> dao().getRowCountOfCategoryTable()));
        assertEquals(EN_NAMES, names(again));
        // Quote 5 has three translations, so one favourite yields three entries of id 5, and they
        // survive the reload.
        assertEquals("favourites kept", List.of(5, 5, 5), map(VecizeService.getInstance().getAllFavoriteVecizes(), VecizeNew::getId));
    }

    /** A reload's rows reach the list on the UI thread: until then the adapter keeps the rows shown. */
    @Test
    public void reloadChangesCategoriesOnUiThread() throws Exception {
        VecizeCategoriesActivity categories = openCategories("en");
        RecyclerView rv = categories.findViewById(R.id.categoriesRV);
        onWorker(Executors.callable(() -> dao().clearCategoriesTable()));
        // update starts the reload. The loop waits until the worker posts its result to the main
        // looper.
        categories.update();
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(10);
        }
        // The result is posted but not yet run, so the adapter still holds the 4 rows shown.
        assertEquals(4, rv.getAdapter().getItemCount());
        idle();
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void failedDownloadShowsConnectionErrorAndCloses() throws Exception {
        // The URL is a static field shared by all tests, so it is restored in finally.
        String kept = VecizeService.CATEGORIES_CSV_URL;
        VecizeService.CATEGORIES_CSV_URL = VecizeService.DRIVE_DOWNLOAD_ROOT_URL + "no-such-file";
        try {
            VecizeCategoriesActivity activity = Robolectric.buildActivity(VecizeCategoriesActivity.class).setup().get();
            // The failed download ends in an AlertDialog, not the spinner.
            TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.connectionerror), message(error));
            // OK on the error finishes the activity.
            error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(activity.isFinishing());
        } finally {
            VecizeService.CATEGORIES_CSV_URL = kept;
        }
    }

    /** A category's quotes, every translation with a chip; the star is stored and shown again. */
    @Test
    public void categoryQuotesAndFavouritesKept() throws Exception {
        VecizeCategoriesActivity categories = openCategories("en");
        row(categories.findViewById(R.id.categoriesRV), 0).performClick();
        Intent intent = shadowOf(categories).getNextStartedActivity();
        // The Patience category has 4 quote rows.
        VecizePickActivity pick = openPick(intent, 4);
        assertEquals("Patience", pick.getSupportActionBar().getTitle());
        View first = row(quotes(pick), 0);
        // Chips follow a fixed language order, with the app language, EN, checked.
        assertEquals(List.of("AR", "TR", "[EN]", "FR", "RU"), chips(first));
        assertEquals(10, shown(row(quotes(pick), 3)).getId());

        // Starring row 1, quote 5, stores one favourite entry per translation, so the wait is for
        // three.
        row(quotes(pick), 1).findViewById(R.id.favoriteToggleButton).performClick();
        TestSupport.idleUntil(() -> VecizeService.getInstance().getAllFavoriteVecizes().size() == 3);
        assertEquals(List.of(5, 5, 5), map(VecizeService.getInstance().getAllFavoriteVecizes(), VecizeNew::getId));

        categories.findViewById(R.id.favoritesButton).performClick();
        VecizePickActivity favourites = openPick(shadowOf(categories).getNextStartedActivity(), 1);
        assertEquals("My favorites", favourites.getSupportActionBar().getTitle());
        // The favourites list holds one row, quote 5, shown starred.
        assertEquals(5, shown(row(quotes(favourites), 0)).getId());
        assertTrue(star(row(quotes(favourites), 0)));

        // Reopening the category reads the stars from storage: row 0 stays off, row 1 is on.
        VecizePickActivity reopened = openPick(intent, 4);
        assertFalse(star(row(quotes(reopened), 0)));
        assertTrue(star(row(quotes(reopened), 1)));
    }

    /** The EN chip searches English texts ("patience" is also in quote 7's French); rows show all translations. */
    @Test
    public void searchWithLanguageChip() throws Exception {
        VecizeCategoriesActivity categories = openCategories("en");
        categories.findViewById(R.id.chip_EN).performClick();
        ((SearchView) categories.findViewById(R.id.vecizeSearchView)).setQuery("Patience ", true);
        VecizePickActivity pick = openPick(shadowOf(categories).getNextStartedActivity(), 2);
        View first = row(quotes(pick), 0);
        assertEquals(1, shown(first).getId());
        assertEquals(List.of("AR", "TR", "[EN]", "FR", "RU"), chips(first));
        assertEquals(10, shown(row(quotes(pick), 1)).getId());
    }

    /** Copy, listen and share as text act on the translation shown; the menu search filters the rows. */
    @Test
    public void quoteActionsAndMenuFilter() throws Exception {
        // Records each source the media player opens, which is how speech playback is observed.
        List<DataSource> spoken = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            spoken.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        VecizePickActivity pick = openPick(categoryIntent(), 4);
        View first = row(quotes(pick), 0);
        first.findViewById(R.id.copyClipboardButton).performClick();
        assertEquals(PATIENCE_EN, pick.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        String tr = "Sabır, toprağa gömülen bir tohumdur; vakti gelince yeşerir.";
        ((ChipGroup) first.findViewById(R.id.langsChipGroup)).findViewWithTag("TR").performClick();
        assertEquals(tr, shown(first).getText());
        first.findViewById(R.id.playbackTTSButton).performClick();
        // Exactly one source is opened, carrying the URL-encoded Turkish text and the language
        // code tr.
        assertEquals(List.of(DataSource.toDataSource("https://translate.google.com/translate_tts?ie=UTF-8&client=tw-ob&q="
                + Uri.encode(tr) + "&tl=tr")), spoken);

        first.findViewById(R.id.shareVecizeButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The started activity is a chooser that wraps the send intent in EXTRA_INTENT.
        Intent send = shadowOf(pick).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(tr, send.getStringExtra(Intent.EXTRA_TEXT));

        // Quote 9 in row 2 is starred before filtering, and that row is the only one left after
        // "road".
        row(quotes(pick), 2).findViewById(R.id.favoriteToggleButton).performClick();
        MenuItem search = ((Toolbar) pick.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("road", true);
        TestSupport.idleUntil(() -> quotes(pick).getAdapter().getItemCount() == 1);
        assertEquals(9, shown(row(quotes(pick), 0)).getId());
        assertTrue("the star set before filtering", star(row(quotes(pick), 0)));
    }

    /** The stand-in's backgrounds are listed; OK with one picked opens the editor with it. */
    @Test
    public void shareAsImageOpensEditorWithPickedBackground() throws Exception {
        VecizePickActivity pick = openPick(categoryIntent(), 4);
        DialogFragment picker = openBackgrounds(pick);
        RecyclerView backgrounds = picker.getDialog().findViewById(R.id.vecizeBackgroundRV);
        // Row 1 is picked, and OK sends its full URL to the editor, along with the shown text and
        // its language.
        row(backgrounds, 1).performClick();
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent editor = shadowOf(pick).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("https://depo.feyyaz.org/ezansaatleri/backgrounds/navy.png", editor.getStringExtra("imageUrl"));
        assertEquals(PATIENCE_EN, editor.getStringExtra("sharedText"));
        assertEquals("EN", editor.getStringExtra("sharedTextLangCode"));
    }

    /** A background without a thumbnail, bound where another's thumbnail was, shows none of them. */
    @Test
    public void backgroundWithoutThumbnailShowsNoOtherPicture() throws Exception {
        RecyclerView backgrounds = openBackgrounds(openPick(categoryIntent(), 4)).getDialog().findViewById(R.id.vecizeBackgroundRV);
        // Picasso hands loaded pictures over in batches 200 ms apart, on the test's clock.
        TestSupport.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return thumbnail(row(backgrounds, 0)) && thumbnail(row(backgrounds, 1)) && thumbnail(row(backgrounds, 2));
        });
        // The replacement background has only a full URL and no thumbnail.
        VecizeService.getInstance().getAllVecizeBackgrounds().set(0,
                new Gson().fromJson("{\"fullUrl\":\"https://depo.feyyaz.org/ezansaatleri/backgrounds/wine.png\"}", VecizeBackground.class));
        backgrounds.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // After rebinding, row 0 must show no Picasso picture, including the one it showed before.
        assertFalse(thumbnail(row(backgrounds, 0)));
    }

    /** Header skipped, row index as category id, '%'-joined and repeated labels, empty cells, quoted commas. */
    @Test
    public void csvLoadingRules() throws Exception {
        AtomicInteger updates = new AtomicInteger();
        VecizeService service = VecizeService.getInstance();
        // Counts observer updates, since the load reports its end through update.
        service.registerObserver(new Observer() {
            public void update() {
                updates.incrementAndGet();
            }

            public void onError(String message) {
            }
        });
        service.initCategoryTranslationsAndThenVecizes();
        // One update marks the whole load done, categories and quotes alike.
        TestSupport.idleUntil(() -> updates.get() == 1);

        List<Category> tr = onWorker(() -> dao().getAllCategoriesByLang("TR"));
        // Category ids are row indexes after the header row: 0 to 3.
        assertEquals(List.of(0, 1, 2, 3), map(tr, Category::getId));
        assertEquals("Sabır", tr.get(0).getName());
        // quote 2 is in "Şükür%İlim", quote 4 in "İlim%İlim": once in Knowledge, each translation once
        List<VecizeNew> knowledge = service.getVecizesByCategory(2);
        // Quote 4 is listed under Knowledge twice but appears once. Each quote's translations come
        // in language order.
        assertEquals(List.of("2TR", "2EN", "4TR", "4EN", "4RU", "7TR", "7EN", "7FR", "12TR", "12EN", "12FR"), keys(knowledge));
        assertEquals(List.of(2, 2, 5, 5, 5, 8, 8, 8, 11, 11), map(service.getVecizesByCategory(1), VecizeNew::getId));
        // empty cells give no translation
        assertEquals(List.of("1AR", "1TR", "1EN", "1FR", "1RU", "5TR", "5EN", "5FA", "9TR", "9EN", "10TR", "10EN", "10RU"),
                keys(service.getVecizesByCategory(0)));
        // Index 9 is 12EN, whose cell holds the quoted text with commas.
        assertEquals("Ask, listen, then speak.", knowledge.get(9).getText());
    }

    static VecizeCategoriesActivity openCategories(String appLanguage) throws Exception {
        App.getContext().getSharedPreferences(App.getContext().getString(R.string.shared_preferences), 0)
                .edit().putString("appLanguage", appLanguage).commit();
        VecizeCategoriesActivity activity = Robolectric.buildActivity(VecizeCategoriesActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.categoriesRV);
        // Waits for 4 rows and for the newest dialog to be closed, which is the download spinner
        // on a first open.
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 4
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /** What a tap on the Patience row starts, after the first load. */
    static Intent categoryIntent() throws Exception {
        VecizeCategoriesActivity categories = openCategories("en");
        row(categories.findViewById(R.id.categoriesRV), 0).performClick();
        return shadowOf(categories).getNextStartedActivity();
    }

    static VecizePickActivity openPick(Intent intent, int rows) throws Exception {
        VecizePickActivity pick = Robolectric.buildActivity(VecizePickActivity.class, intent).setup().get();
        // Waits for the expected number of quote rows, since they are loaded in the background.
        TestSupport.idleUntil(() -> quotes(pick).getAdapter().getItemCount() == rows);
        return pick;
    }

    /** Share, then "as image": the background picker, once its list has come. */
    static DialogFragment openBackgrounds(VecizePickActivity pick) throws Exception {
        row(quotes(pick), 0).findViewById(R.id.shareVecizeButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestSupport.idleUntil(() -> pick.getSupportFragmentManager().findFragmentByTag("bgpickdialog") != null);
        DialogFragment picker = (DialogFragment) pick.getSupportFragmentManager().findFragmentByTag("bgpickdialog");
        RecyclerView backgrounds = picker.getDialog().findViewById(R.id.vecizeBackgroundRV);
        // The picker's list is ready once it holds all three backgrounds.
        TestSupport.idleUntil(() -> backgrounds.getAdapter().getItemCount() == 3);
        return picker;
    }

    /** Whether the row shows a picture Picasso loaded. */
    static boolean thumbnail(View row) {
        Drawable shown = ((ImageView) row.findViewById(R.id.bgPhoto)).getDrawable();
        // The drawable's class is compared by simple name, not by type.
        return shown != null && shown.getClass().getSimpleName().equals("PicassoDrawable");
    }

    static RecyclerView quotes(VecizePickActivity pick) {
        return pick.findViewById(R.id.vecizeRV);
    }

    static View row(RecyclerView rv, int position) throws Exception {
        // findViewHolderForAdapterPosition returns null until the row is laid out, so this waits
        // for it.
        TestSupport.idleUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> names(VecizeCategoriesActivity activity) throws Exception {
        RecyclerView rv = activity.findViewById(R.id.categoriesRV);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(rv, i).findViewById(R.id.categoryNameTV)).getText().toString());
        }
        return names;
    }

    static VecizeNew shown(View row) {
        // The selector's selected item holds the VecizeNew currently shown in the row.
        return (VecizeNew) ((SwipeSelector) row.findViewById(R.id.swipeVecizeSelector)).getSelectedItem().getValue();
    }

    static boolean star(View row) {
        return ((ToggleButton) row.findViewById(R.id.favoriteToggleButton)).isChecked();
    }

    /** The chips' languages, the checked one in []. */
    static List<String> chips(View row) {
        ChipGroup group = row.findViewById(R.id.langsChipGroup);
        List<String> langs = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            Chip chip = (Chip) group.getChildAt(i);
            // The checked chip, the row's shown language, is bracketed, as in "[EN]".
            langs.add(chip.isChecked() ? "[" + chip.getTag() + "]" : chip.getTag().toString());
        }
        return langs;
    }

    static List<String> keys(List<VecizeNew> quotes) {
        // Joins id and language code: quote 2 in TR gives "2TR".
        return map(quotes, v -> v.getId() + v.getLangCode());
    }

    static <T, R> List<R> map(List<T> list, Function<T, R> f) {
        List<R> out = new ArrayList<>();
        list.forEach(t -> out.add(f.apply(t)));
        return out;
    }

    static VecizeDAO dao() {
        return App.getDatabase().vecizeDAO();
    }

    /** Room refuses the main thread, the test's. */
    static <T> T onWorker(Callable<T> work) throws Exception {
        // get blocks the test thread until the worker ends. Failures arrive wrapped in
        // ExecutionException.
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        return task.get();
    }
}
