/*
 * Robolectric tests cover the home screen and the helpers behind it. The UI tests start
 * MainActivity through TestSupport.startMain and drive the bottom bar, drawer menu, toolbar and
 * shelf rows. They read the intents they start from the application shadow. State kept across
 * starts is checked by calling TestSupport.prepare() again, starting a new MainActivity and
 * reading its shelves. The default Locale is saved before each test and restored with the night
 * mode afterwards, because tests change both JVM-wide settings. The last tests call BooksService
 * and Utils directly.
 */
package com.zenlario.risaleinur;

import static com.zenlario.risaleinur.TestSupport.idle;
import static com.zenlario.risaleinur.TestSupport.message;
import static com.zenlario.risaleinur.TestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.brameren.search.DbOpenHelper;
import com.brameren.search.SearchActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.zenlario.risaleinur.activity.DownloadFilesActivity;
import com.zenlario.risaleinur.activity.EnglishLugatActivity;
import com.zenlario.risaleinur.activity.LugatActivity;
import com.zenlario.risaleinur.activity.MainActivity;
import com.zenlario.risaleinur.activity.VecizeCategoriesActivity;
import com.zenlario.risaleinur.model.BookshelfGroup;
import com.zenlario.risaleinur.service.BooksService;
import com.zenlario.risaleinur.service.LocaleHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** The home screen's jobs (start, shelves, favourites, language, night mode, drawer) and their rules. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The default Locale found before the test, restored in tearDown.
     */
    private Locale locale;

    @Before
    public void setUp() {
        TestSupport.prepare();
        locale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        // Locale.setDefault is process-wide, and normalizeWordFoldsLettersAndCase switches it to
        // Turkish.
        Locale.setDefault(locale);
        // The default night mode is static, so the night-mode test would otherwise leave it set
        // for the tests after it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void startDeletesOldDatabasesBehindSpinner() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only these four are expected to be deleted; the current databases must survive.
        String[] old = {"lugat_database_v8.db", "lugat_database.db", "search_database_v1.db", "search_database_v7.db"};
        String[] current = {App.DATABASE_NAME, DbOpenHelper.DATABASE_NAME};
        // Empty databases are created so the start finds files to delete.
        for (String name : old) context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null).close();
        for (String name : current) context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null).close();

        Robolectric.buildActivity(MainActivity.class).setup();
        // The start shows a ProgressDialog while it deletes.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog);
        // Not cancelable, so it cannot be dismissed until the work ends.
        assertFalse(shadowOf(spinner).isCancelable());
        // The dialog hiding marks the deletion as done.
        TestSupport.idleUntil(() -> !spinner.isShowing());

        for (String name : old) assertFalse(name, context.getDatabasePath(name).exists());
        for (String name : current) assertTrue(name, context.getDatabasePath(name).exists());
    }

    @Test
    public void openShelfStaysOpenAcrossStarts() throws Exception {
        RecyclerView shelves = shelves(startMain().get());
        // Opening the Arabic shelf adds its one book to the three group rows: 3 + 1 = 4.
        click(shelves, 2); // the Arabic shelf: one book
        assertEquals(4, shelves.getAdapter().getItemCount());

        // A fresh start after prepare() must rebuild the same four rows from what the first start
        // stored.
        TestSupport.prepare();
        shelves = shelves(startMain().get());
        assertEquals(4, shelves.getAdapter().getItemCount());
    }

    @Test
    public void starAddsBookToFavouritesAcrossStarts() throws Exception {
        RecyclerView shelves = shelves(startMain().get());
        // Opening the English shelf puts its first book at row 2, right under its header.
        click(shelves, 1); // English shelf: sozleren, lemalaren
        row(shelves, 2).findViewById(R.id.favoriteToggleButton).performClick();
        idle();
        // Opening favourites: favourites header, The Words, English header, two English books and
        // the Arabic header make 6 rows.
        click(shelves, 0);
        assertEquals("The Words", bookName(shelves, 1));
        assertEquals(6, shelves.getAdapter().getItemCount());

        TestSupport.prepare();
        shelves = shelves(startMain().get());
        assertEquals(6, shelves.getAdapter().getItemCount());
        assertEquals("The Words", bookName(shelves, 1));
        // The toggle shows as checked again after the restart.
        assertTrue(((ToggleButton) row(shelves, 1).findViewById(R.id.favoriteToggleButton)).isChecked());
    }

    @Test
    public void languageChoiceIsStoredAndRebuildsScreen() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        // Position 2 is English, which is already in use, so nothing is stored and the activity is
        // not recreated.
        chooseLanguage(activity, 2); // English, the current one: nothing happens
        assertFalse(prefs().contains("appLanguage"));
        // The same instance shows that no recreate happened.
        assertSame(activity, controller.get());

        // Position 1 is Arabic: the code is stored, and the controller now holds a rebuilt
        // activity.
        chooseLanguage(activity, 1); // Arabic
        assertEquals("ar", prefs().getString("appLanguage", null));
        assertEquals("ar", LocaleHelper.getPersistedLocale(activity));
        MainActivity rebuilt = controller.get();
        assertNotSame(activity, rebuilt);
        assertFalse(rebuilt.isFinishing()); // the analytics user property is set after recreate()
        assertEquals("ar", rebuilt.getResources().getConfiguration().getLocales().get(0).getLanguage());
        RecyclerView shelves = shelves(rebuilt);
        // The given language's shelf now comes right after favourites, as
        // shelfOrderFavouritesThenGivenLanguageNoTurkish shows at the service level.
        assertEquals("My favorites", groupTitle(shelves, 0));
        assertTrue(groupTitle(shelves, 1).contains("Arabic"));
        assertTrue(groupTitle(shelves, 2).contains("English"));
    }

    @Test
    public void nightModeFromDrawerSwitchesModeAndTitle() throws Exception {
        // AppCompat would rebuild the never-destroyed activities of earlier tests too
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // The static delegate set is emptied through reflection; the comment above gives the
        // reason.
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        ActivityController<MainActivity> controller = startMain();
        // The item's title names the mode it switches to, and each tap flips both the mode and the
        // title.
        assertEquals("Night mode", nightItemTitle(controller.get()));
        drawer(controller.get(), R.id.action_daynight_mode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Day mode", nightItemTitle(controller.get()));
        drawer(controller.get(), R.id.action_daynight_mode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Night mode", nightItemTitle(controller.get()));
    }

    @Test
    public void bottomBarDrawerAndToolbarOpenTheirScreens() throws Exception {
        MainActivity activity = startMain().get();
        BottomNavigationView bottom = activity.findViewById(R.id.bottomNavigationView);
        // Each selection starts its screen, as checked one by one below.
        bottom.setSelectedItemId(R.id.bottomaction_vecizeler);
        assertStarted(VecizeCategoriesActivity.class);
        bottom.setSelectedItemId(R.id.bottomaction_search);
        assertStarted(SearchActivity.class);
        bottom.setSelectedItemId(R.id.bottomaction_downloadaudio);
        assertStarted(DownloadFilesActivity.class);
        // After all three, the books item is still selected.
        assertEquals(R.id.bottomaction_books, bottom.getSelectedItemId());

        drawer(activity, R.id.action_vecizeeditor);
        assertStarted(VecizeCategoriesActivity.class);
        drawer(activity, R.id.action_search);
        assertStarted(SearchActivity.class);
        drawer(activity, R.id.action_lugat);
        assertStarted(LugatActivity.class);
        drawer(activity, R.id.action_eng_lugat);
        assertStarted(EnglishLugatActivity.class);
        drawer(activity, R.id.action_download_audiobooks);
        assertStarted(DownloadFilesActivity.class);
        // The toolbar's search action opens the same search screen.
        shadowOf(activity).clickMenuItem(R.id.main_activity_action_search);
        assertStarted(SearchActivity.class);
    }

    @Test
    public void drawerExtrasShowAboutAndSendIntents() throws Exception {
        MainActivity activity = startMain().get();
        drawer(activity, R.id.action_hakkimizda);
        // The about item shows the hakkimizda_text string as a dialog message.
        assertEquals(activity.getString(R.string.hakkimizda_text), message(ShadowDialog.getLatestDialog()));

        // a mail app for the contact item (Robolectric resolves the send intent, not its mailto selector)
        ComponentName mail = new ComponentName("mail.example", "mail.example.Compose");
        // Registers one activity with an ACTION_SEND filter in the default category, so the send
        // intent has a target.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, send);
        drawer(activity, R.id.action_iletisim);
        Intent contact = chosen();
        assertEquals(Intent.ACTION_SEND, contact.getAction());
        // The first address is the contact address.
        assertEquals("contact@mail.example", contact.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = contact.getStringExtra(Intent.EXTRA_TEXT);
        // The body carries the device model and SDK level.
        assertTrue(body, body.contains(Build.MODEL) && body.contains("SDK " + Build.VERSION.SDK_INT));

        drawer(activity, R.id.action_paylas);
        // Sharing goes through a chooser whose inner intent carries the paylas_text string.
        assertEquals(activity.getString(R.string.paylas_text), chosen().getStringExtra(Intent.EXTRA_TEXT));

        drawer(activity, R.id.action_privacy);
        // Privacy opens a view intent directly, without a chooser.
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("docs.google.com", privacy.getData().getHost());
        drawer(activity, R.id.action_website);
        // The website item opens this address.
        assertEquals("https://risale.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shelfOrderFavouritesThenGivenLanguageNoTurkish() {
        // The list is taken once before the rebuilds, and each check reads it again, so
        // buildBookshelfGroups updates the same list in place.
        BooksService books = BooksService.getInstance();
        List<BookshelfGroup> groups = books.getBookshelfGroups();
        books.buildBookshelfGroups("AR");
        // Favourites first, then the given language, then the rest.
        assertEquals(Arrays.asList("FAVORITES", "AR", "EN"), codes(groups));
        assertEquals("العربية (Arabic)", groups.get(1).getTitle());
        // Turkish has no shelf, so "TR" and null both give the default order: English, then
        // Arabic.
        books.buildBookshelfGroups("TR");
        assertEquals(Arrays.asList("FAVORITES", "EN", "AR"), codes(groups));
        books.buildBookshelfGroups(null);
        assertEquals(Arrays.asList("FAVORITES", "EN", "AR"), codes(groups));
    }

    @Test
    public void namesFallBackToTheirCode() {
        // A known lower-case code gives the English name, and an unknown code comes back as given.
        assertEquals("Arabic", Utils.getLangName("ar"));
        assertEquals("XX", Utils.getLangName("XX"));
        // The native name for an upper-case code; an unknown one is again returned unchanged.
        assertEquals("العربية", Utils.getOriginalLangName("AR"));
        assertEquals("xx", Utils.getOriginalLangName("xx"));
        // sozlerar is shown under its localized name, The Words.
        assertEquals("The Words", Utils.getLocalizedBookName("sozlerar"));
        assertEquals("Lem'alar", Utils.getOriginalBookName("lemalaren"));
        // An unknown book id gives the prefix originalbookname_ followed by the id.
        assertEquals("originalbookname_nobook", Utils.getOriginalBookName("nobook"));
    }

    @Test
    public void normalizeWordFoldsLettersAndCase() {
        // Circumflexes and both apostrophe forms are removed, and the text is lowercased: "Âlî’nin
        // Kûre'si" becomes "alinin kuresi".
        assertEquals("alinin kuresi", Utils.normalizeWord("Âlî’nin Kûre'si"));
        assertEquals("\u0627\u0644\u0628", Utils.normalizeWord("\uFE8D\uFEDF\uFE91"));
        // With Turkish as the default, the language argument still decides the case rules: "EN"
        // gives an English i, "TR" a dotless one.
        Locale.setDefault(new Locale("tr"));
        assertEquals("kisa", Utils.normalizeWord("KISA", "EN"));
        assertEquals("kısa", Utils.normalizeWord("KISA", "TR"));
    }

    @Test
    public void uniqueIdSplitsAtFirstUnderscore() {
        // The split is at the first underscore only, so "sozlerar_AR_2" gives the book "sozlerar"
        // and the language "AR_2".
        assertEquals("EN", Utils.getLangCodeFromUniqueId("sozleren_EN"));
        assertEquals("sozleren", Utils.getBookIdFromUniqueId("sozleren_EN"));
        assertEquals("AR_2", Utils.getLangCodeFromUniqueId("sozlerar_AR_2"));
        assertEquals("sozlerar", Utils.getBookIdFromUniqueId("sozlerar_AR_2"));
    }

    private static SharedPreferences prefs() {
        // The app's preferences file, named by a string resource; mode 0 is private.
        return App.getContext().getSharedPreferences(App.getContext().getString(R.string.shared_preferences), 0);
    }

    private static void drawer(MainActivity activity, int itemId) {
        // The item's action runs through the drawer menu; idle lets the screen or dialog it opens
        // appear.
        menu(activity).performIdentifierAction(itemId, 0);
        idle();
    }

    private static String nightItemTitle(MainActivity activity) {
        // Read fresh each call, so it reflects the title after a toggle.
        return menu(activity).findItem(R.id.action_daynight_mode).getTitle().toString();
    }

    private static Menu menu(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    private static void chooseLanguage(MainActivity activity, int which) {
        drawer(activity, R.id.action_change_lang);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks a language by its position in the dialog's list.
        dialog.getListView().performItemClick(null, which, which);
        idle();
    }

    private static void assertStarted(Class<?> screen) {
        // Each call takes the next recorded start from the application, so consecutive asserts
        // check the starts in order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static Intent chosen() {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static RecyclerView shelves(MainActivity activity) {
        // Idles first so any shelf change posted earlier has been laid out.
        idle();
        return activity.findViewById(R.id.bookshelfRV);
    }

    private static void click(RecyclerView shelves, int position) {
        row(shelves, position).performClick();
        idle();
    }

    private static View row(RecyclerView shelves, int position) {
        // Only laid-out positions have a view holder, so this works only for rows on screen.
        return shelves.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String groupTitle(RecyclerView shelves, int position) {
        return ((TextView) row(shelves, position).findViewById(R.id.bookshelfTitleTV)).getText().toString();
    }

    private static String bookName(RecyclerView shelves, int position) {
        return ((TextView) row(shelves, position).findViewById(R.id.book_name_translation)).getText().toString();
    }

    private static List<String> codes(List<BookshelfGroup> groups) {
        List<String> codes = new ArrayList<>();
        // Group language codes in list order, with FAVORITES as the code of the favourites group.
        for (BookshelfGroup group : groups) codes.add(group.getLangCode());
        return codes;
    }
}
