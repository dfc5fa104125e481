/*
 * Shows one book for reading, with each section loaded from a bundled HTML file into a single
 * WebView, one language alone or two compared side by side or stacked, and an audiobook player
 * kept in step with the paragraphs. onCreate resolves the book from the intent, restores saved
 * state, builds the UI in prepareUI, then opens either a search result or the last-read bookmark;
 * every section load ends in loadWebViews, whose page-finished hook runs the page's initPage
 * script. The page reports back through MyJavaScriptInterface, updating currentParagraph,
 * currentPageId and the section's last paragraph, which the action bar title, the last-read
 * bookmark and audio seeking all read. Audio playback walks a checkpoint list indexed by paragraph
 * number, advancing currentParagraph and scrolling or loading the next section as each checkpoint
 * ends. Selected text opens a custom action menu, and a single selected word is looked up in the
 * local word database or sent to the translator.
 */
package com.zenlario.risaleinur.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenlario.risaleinur.App;
import com.zenlario.risaleinur.GoogleTranslatorV2;
import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.Utils;
import com.zenlario.risaleinur.WordVecizeRoomDB;
import com.zenlario.risaleinur.fragment.AudioSettingsDialogFragment;
import com.zenlario.risaleinur.fragment.BookmarkDialogFragment;
import com.zenlario.risaleinur.fragment.FihristDialogFragment;
import com.zenlario.risaleinur.fragment.ReadingRightMenuFragment;
import com.zenlario.risaleinur.fragment.VecizeBackgroundPickDialogFragment;
import com.zenlario.risaleinur.model.AudioBookCheckpoint;
import com.zenlario.risaleinur.model.Book;
import com.zenlario.risaleinur.model.Bookmark;
import com.zenlario.risaleinur.model.FihristItem;
import com.zenlario.risaleinur.model.Word;
import com.zenlario.risaleinur.service.AnalyticsService;
import com.zenlario.risaleinur.service.AudioBookFilesService;
import com.zenlario.risaleinur.service.BookmarksService;
import com.zenlario.risaleinur.service.BooksService;
import com.zenlario.risaleinur.service.FihristService;
import com.zenlario.risaleinur.service.LocaleHelper;
import com.example.jean.jcplayer.JcPlayerManager;
import com.example.jean.jcplayer.JcPlayerManagerListener;
import com.example.jean.jcplayer.general.JcStatus;
import com.example.jean.jcplayer.model.JcAudio;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.jkb.slidemenu.SlideMenuLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.brameren.search.SearchResult;
import com.brameren.search.SearchService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

public class BookMergedWebReadActivity extends LocaleAppCompatActivity
        implements EasyPermissions.PermissionCallbacks {


    /**
     * Intent extra keys. START_INTENT_MODE chooses how onCreate picks the first section, and
     * SHOW_NTH_RESULT gives the starting index into the search results in
     * SHOW_SEARCH_RESULTS_MODE. The mode extra must be set, because onCreate switches on it
     * directly and a switch on a null String throws a NullPointerException.
     */
    public static final String START_INTENT_MODE = "START_INTENT_MODE";
    public static final String SHOW_NTH_RESULT = "SHOW_NTH_RESULT";
    public static final String SHOW_LAST_READ_MODE = "SHOW_LAST_READ_MODE";
    public static final String SHOW_SEARCH_RESULTS_MODE = "SHOW_SEARCH_RESULTS_MODE";

    Context mContext;
    SharedPreferences sharedPreferences;
    private AnalyticsService analyticsService;

    /**
     * Set in onResume and onPause; their difference is logged as the reading time of one visit.
     */
    long startTimeAnalytics;
    long endTimeAnalytics;


    ObservableWebView webView;
    SwipyRefreshLayout swipyLayout;
    LinearLayout webViewsLinearLayout;
    ProgressDialog pageLoadProgressDialog;

    ActionBar actionBar;
    TextView fihristNameActionBarTV;
    TextView bookNameActionBarTV;

    BottomNavigationView readingModesTopNV;

    /**
     * Cumulative pinch scale, clamped to 0.3..4.0 by the scale listener; multiplied by 100 it
     * gives the text zoom percent handed to setZoomWebViews.
     */
    private float mScaleFactor = 1.f;
    private GestureDetector tapGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Set by the scale listener and cleared on every ACTION_DOWN; while it is true the touch
     * listener consumes move events so the WebView does not scroll during a pinch.
     */
    private boolean onScaling = false;
    SlideMenuLayout mainSML;
    GoogleTranslatorV2 googleTranslator;
    GoogleTranslatorV2.GoogleTranslatorV2ResponseListener googleTranslatorListener;
    TextView searchBrowseStatusTV;
    ImageButton browseCloseButton;
    ImageButton browsePrevButton;
    ImageButton browseNextButton;
    ImageButton returnToSearchButton;
    LinearLayout searchResultsBar;
    AlertDialog lugatAlertDialog;

    FloatingActionButton audioSettingsFAB;
    FloatingActionButton audioPlayPauseFAB;

    /**
     * Table of contents entries for this book, read by updateActionBarTitle to choose the
     * subtitle.
     */
    List<FihristItem> fihristList;
    JcPlayerManager manager;
    /**
     * This book's share of the last search, read by index through currIndexOfBrowsedSearchResults.
     */
    List<SearchResult> resultsOfLastSearch;
    String lastSearchedText;

    /**
     * Resolved from the bookId extra in onCreate and dereferenced without null checks almost
     * everywhere, so the id must name a book that BooksService knows.
     */
    public Book book;
    String bookId;

    /**
     * The text selection mode whose menu was rebuilt; onActionModeFinished resets it to null so
     * the next selection gets its menu replaced again.
     */
    private ActionMode mActionMode = null;
    /**
     * Section files are addressed as rootUrl + bookId + "/" + bookId + "-section-N.html".
     */
    final String rootUrl = "file:///android_asset/comparative/books/";
    /**
     * True while the reading-mode tutorial sequence is on screen.
     */
    boolean showingIntroduction = false;
    /**
     * False from the start of loadWebViews until the first onPageFinished of that load. It stops
     * repeated onPageFinished calls from reinitialising the page, lets
     * hideProgressAndRevealWebView act, and lets jumpToFihristOrBookmark scroll in place instead
     * of reloading.
     */
    boolean bookPageLoaded = false;
    boolean isLandscape = false;
    boolean isFullscreen = false;
    boolean isInNightMode = false;
    boolean isAppLangRTL = false;
    /**
     * Which language comes first in the two comparative layouts; stored under separate preference
     * keys for RTL and LTR books.
     */
    boolean isTurkishAtTop = false;
    /**
     * Always one of the ReadingMode strings; passed as is to the page's initPage and
     * changeReadingMode scripts.
     */
    public String currentReadingMode = null;
    public String currentAppLang = null;
    public FihristItem currentFihristItem = null;


    /**
     * Zero-based section index, kept within 0..lastSection by loadWebViews.
     */
    public int currentSection = 0;
    /**
     * Pages per section, taken from the book; convertPageToSection divides by it.
     */
    public int sectionPageOffset = -1;
    public int lastSection = -1;
    /**
     * Text zoom in percent; -1 means not yet chosen, and initWebViews replaces it with the saved
     * preference or a screen-size default.
     */
    public int currentZoom = -1;
    public int defaultZoom = -1;

    /**
     * Numeric suffix of currentParagraphId, also used as the index into checkpoints, so paragraph
     * N of the page is checkpoint N of the audio.
     */
    public int currentParagraph = 0;
    public int currentPage = 0;
    /**
     * Number of the last paragraph in the loaded section, reported by the page; while it is still
     * -1 the audio advance only scrolls and never loads the next section.
     */
    public int lastPrgOfCurrentSection = -1;

    /**
     * Anchors look like "prg-N" and "page-N"; getNumberFromAnchor reads the N.
     */
    public String currentParagraphId = "prg-0";
    public String currentPageId = null;


    /**
     * Maps a table of contents anchor to the paragraph anchor where it starts in the current
     * section; rebuilt by the page on each section load.
     */
    Map<String, String> currentSectionFihristPrgMapping;

    //AUDIOBOOK settings
    List<AudioBookCheckpoint> checkpoints;
    /**
     * One JcAudio per MP3 file of the chosen audiobook, in the order the files service returns
     * them.
     */
    ArrayList<JcAudio> playlist;
    boolean isPlayingTurkishAudioBook = false;
    /**
     * Latched true by onTimeChanged when the next checkpoint lives in a different file;
     * scrollFinished then restarts playback on that file and clears it.
     */
    boolean passToNextAudio = false;
    boolean isPlayingAudioBook = false;
    /**
     * Set by activePrgChanged before it pauses and resumes, so onContinueAudio seeks to the start
     * of the new paragraph even when the position is inside it.
     */
    boolean repeatCurrentPrg = false;
    /**
     * Plays of the current paragraph still left; reset to userPrefRepeatCount on each advance.
     * With a preference of 3, every paragraph is heard three times before moving on.
     */
    int repeatCurrentPrgCount = 1;

    public int userPrefRepeatCount = 1;
    /**
     * Remembered before the permission check so onPermissionsGranted can retry initAudioBook with
     * the same book.
     */
    String lastRequestedBookUniqueId = null;
    /**
     * Saved with the instance state so the play and settings buttons come back after the activity
     * is recreated.
     */
    boolean playFABVisible = false;
    /**
     * Last position accepted by onTimeChanged; ticks closer than 100 ms to it are dropped.
     */
    int currentPositionAudioMillis = 0;
    /**
     * Playback multipliers, 1.0 being normal; speed is also kept in preferences, pitch only in the
     * saved instance state.
     */
    public float currentAudioPitch = 1.0F;
    public float currentAudioSpeed = 1.0F;
    /**
     * Both stay -1 unless search results are browsed; with lastIndexOfSearchResults at -1
     * showSearchResultParagraph rejects every index.
     */
    int currIndexOfBrowsedSearchResults = -1;
    int lastIndexOfSearchResults = -1;

    public BookMergedWebReadActivity() {
        // Required empty public constructor
    }


    /**
     * Mode constants
     */
    interface ReadingMode {
        /**
         * These strings are stored in preferences and the saved state and sent to the page
         * scripts, so they act as stored values and not just labels.
         */
        String ONLY_SIDE_TR = "ONLY_SIDE_TR";
        String ONLY_SIDE_OTHER = "ONLY_SIDE_OTHER";
        String COMPARATIVE_SIDE_BY_SIDE_OTHER_FIRST = "COMPARATIVE_SIDE_BY_SIDE_OTHER_FIRST";
        String COMPARATIVE_SIDE_BY_SIDE_TR_FIRST = "COMPARATIVE_SIDE_BY_SIDE_TR_FIRST";
        String COMPARATIVE_TOP_AND_BOTTOM_TR_FIRST = "COMPARATIVE_TOP_AND_BOTTOM_TR_FIRST";
        String COMPARATIVE_TOP_AND_BOTTOM_OTHER_FIRST = "COMPARATIVE_TOP_AND_BOTTOM_OTHER_FIRST";

    }

    /**
     * Order matters here: preferences and saved state are read before prepareUI, since prepareUI
     * reads isFullscreen, playFABVisible, currentReadingMode and isInNightMode, and initWebViews
     * must run before any section load because loads use webView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmergedwebread);
        analyticsService = new AnalyticsService(this);


        mContext = this;
        // One private preferences file, named by a string resource, holds every setting this
        // screen persists.
        sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE);
        // Makes the hardware volume keys control media volume; onKeyDown takes them over for
        // paging while no audiobook plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        Intent intent = getIntent();
        // The book is looked up at once, and its section offset and section count bound every
        // later section index.
        bookId = intent.getStringExtra("bookId");
        BooksService bs = BooksService.getInstance();
        book = bs.getBook(bookId);
        sectionPageOffset = book.getSectionOffset();
        lastSection = book.getTotalSections() - 1;

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
        }


        hideSystemUI();


        // Stored in upper case, for example "TR", because the page reports languages in upper case
        // and receiveSelectedText compares them directly. Only the persisted locale "ar" counts as
        // a right-to-left app language.
        currentAppLang = LocaleHelper.getPersistedLocale(this).toUpperCase();
        isAppLangRTL = LocaleHelper.getPersistedLocale(this).equals("ar");
        currentAudioSpeed = sharedPreferences.getFloat("audioSpeedPreference", 1.0F);
        userPrefRepeatCount = sharedPreferences.getInt("audioRepeatPreference", 1);


        // RTL and LTR books keep separate keys for the language order and the reading mode, with
        // different defaults: LTR books start with the other language first side by side, RTL
        // books with Turkish first.
        if (!book.isRTL()) {
            isTurkishAtTop = sharedPreferences.getBoolean("turkishAtTopPref_v2", false);
            currentReadingMode = sharedPreferences.getString("readingModePref", ReadingMode.COMPARATIVE_SIDE_BY_SIDE_OTHER_FIRST);
        } else {
            isTurkishAtTop = sharedPreferences.getBoolean("turkishAtTopPrefRTL_v2", true);
            currentReadingMode = sharedPreferences.getString("readingModePrefRTL", ReadingMode.COMPARATIVE_SIDE_BY_SIDE_TR_FIRST);

        }

        // Night mode starts from the current configuration; a saved instance state can override it
        // below.
        if (((getResources().getConfiguration().uiMode) & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
            isInNightMode = false;
        } else {
            isInNightMode = true;
        }


        // Saved state wins over preferences and configuration, so a rotation or recreate keeps the
        // exact section, paragraph, zoom, mode and audio settings.
        if (savedInstanceState != null) {
            currentSection = savedInstanceState.getInt("currentSection", currentSection);
            currentParagraphId = savedInstanceState.getString("currentParagraphId", currentParagraphId);
            currentParagraph = savedInstanceState.getInt("currentParagraph", currentParagraph);
            currentPageId = savedInstanceState.getString("currentPageId", null);
            currentPage = savedInstanceState.getInt("currentPage", currentPage);
            currentZoom = savedInstanceState.getInt("currentZoom", currentZoom);

            currentAudioPitch = savedInstanceState.getFloat("currentAudioPitch", currentAudioPitch);
            currentAudioSpeed = savedInstanceState.getFloat("currentAudioSpeed", currentAudioSpeed);

            isInNightMode = savedInstanceState.getBoolean("isInNightMode", isInNightMode);
            isFullscreen = savedInstanceState.getBoolean("isFullscreen", isFullscreen);
            currentReadingMode = savedInstanceState.getString("currentReadingMode", currentReadingMode);
            isTurkishAtTop = savedInstanceState.getBoolean("isTurkishAtTop", isTurkishAtTop);
            playFABVisible = savedInstanceState.getBoolean("playFABVisible", playFABVisible);


        }

        prepareUI();


        switch (getIntent().getStringExtra(START_INTENT_MODE)) {
            case SHOW_SEARCH_RESULTS_MODE:
                // Results are grouped by book id; when this book has none, neither initWebViews
                // nor a section load runs.
                resultsOfLastSearch = SearchService.getInstance(this).getMappedResultsOfLastSearch().get(bookId);
                lastSearchedText = SearchService.getInstance(this).getLastSearchedText();

                if (resultsOfLastSearch != null && resultsOfLastSearch.size() > 0) {
                    initWebViews();
                    // SHOW_NTH_RESULT is written back into the intent by
                    // showSearchResultParagraph, so after a recreate the same result is shown
                    // again.
                    currIndexOfBrowsedSearchResults = getIntent().getIntExtra(SHOW_NTH_RESULT, 0);
                    lastIndexOfSearchResults = resultsOfLastSearch.size() - 1;

                    searchResultsBar.setVisibility(View.VISIBLE);
                    showSearchResultParagraph(currIndexOfBrowsedSearchResults);
                }
                break;
            case SHOW_LAST_READ_MODE:
            default:

                // The bookmark stores a page number and an anchor; the page is turned into a
                // section and the anchor is scrolled to after loading.
                Bookmark lastReadBookmark = BookmarksService.getLastReadBookmark(bookId, getApplicationContext());
                if (lastReadBookmark != null) {
                    currentSection = convertPageToSection(lastReadBookmark.getPageNumber());
                    currentParagraphId = lastReadBookmark.getAnchorId();

                    initWebViews();
                    loadWebViews(currentSection, currentParagraphId);
                } else {

                    initWebViews();
                    // With no bookmark, the book's default start page is opened at its "page-N"
                    // anchor.
                    loadWebViewsByPage(book.getDefaultStartPage());
                }

                break;


        }


        // Created last; the selection menu and the word lookup both send requests through it with
        // googleTranslatorListener.
        initGoogleTranslator();


    }

    /**
     * Finds and wires every view of the screen. It runs before any section is loaded, so it must
     * not depend on webView, and it expects actionBar to be set, since the custom title view is
     * installed without a null check.
     */
    public void prepareUI() {
        //TOOLBAR

        if (actionBar != null && currentPageId != null) {

            // Only after a recreate is a page id known this early; otherwise the title is filled
            // in by updateActionBarTitle once the page reports its position.
            actionBar.setTitle(getString(R.string.sayfa) + " " + getNumberFromAnchor(currentPageId));

        }

        mainSML = (SlideMenuLayout) findViewById(R.id.mainSlideMenuLayout);
        // Toggling by gesture is switched off, so the side menu opens only through openSideMenu
        // and closes through closeSlideMenu or the back key.
        this.mainSML.setContentToggle(true);
        mainSML.setAllowTogging(false);
        if (isAppLangRTL) {
            mainSML.setSlideMode(1001);
        } else {
            mainSML.setSlideMode(1002);

        }

        // Restores full screen after a recreate, since isFullscreen may come from the saved state.
        if (isFullscreen)
            toggleFullscreen(true);


        audioPlayPauseFAB = findViewById(R.id.audioPlayPauseFAB);
        audioSettingsFAB = findViewById(R.id.audioSettingsFAB);

        // A recreated activity has no player, so pressing play here goes through playAudioBook
        // into the audiobook language dialog.
        if (playFABVisible) {
            audioPlayPauseFAB.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.play));
            audioPlayPauseFAB.show();
            audioSettingsFAB.show();
        }


        audioPlayPauseFAB.setOnClickListener(view -> {
            // The same button pauses or plays, depending on the state reported by the player
            // callbacks.
            if (isPlayingAudioBook()) {
                pauseAudioBook();
            } else {
                playAudioBook();
            }


        });

        audioSettingsFAB.setOnClickListener(view -> {
            // Playback is paused before the audio settings dialog opens.
            pauseAudioBook();
            showAudioSettingsDialog();

        });


        // The slide menu leaves a share of the screen uncovered: half the width in portrait, two
        // thirds in landscape. A 1080 px portrait screen gives 540; a 2400 px landscape screen
        // gives 2400 / 3 * 2 = 1600, with the division done first in integers.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                isLandscape = false;
                mainSML.setSlidePadding(getScreenWidth(this) / 2);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                isLandscape = true;
                mainSML.setSlidePadding((getScreenWidth(this) / 3) * 2);
                break;


        }

        fihristList = FihristService.getFihristList(bookId);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.custom_bookwebread_actionbar);
        View v = actionBar.getCustomView();
        // Tapping the title opens the table of contents with the page count and current page;
        // before the page reports a position getNumberFromAnchor(null) gives page 0.
        v.findViewById(R.id.bookWebReadActionBarLayout).setOnClickListener(view -> {
            FihristDialogFragment fihristDialogFragment = new FihristDialogFragment();
            Bundle args = new Bundle();
            args.putString("bookId", bookId);
            args.putInt("bookPageCount", book.getPageCount());
            args.putInt("bookCurrentPage", getNumberFromAnchor(currentPageId));
            fihristDialogFragment.setArguments(args);
            fihristDialogFragment.show(getSupportFragmentManager(), "fihrist");

        });
        bookNameActionBarTV = v.findViewById(R.id.bookNameTV);
        fihristNameActionBarTV = v.findViewById(R.id.fihristNameTV);
        bookNameActionBarTV.setSelected(true);
        fihristNameActionBarTV.setSelected(true);

        bookNameActionBarTV.setText(book.getName());

        webViewsLinearLayout = (LinearLayout) findViewById(R.id.webViewsLinearLayout);


        //TOP NAVIGATION LAYOUT
        if (isInNightMode) {
            // Day and night themes have separate navigation views; only the one for the current
            // mode is used.
            readingModesTopNV = (BottomNavigationView) findViewById(R.id.readingModesTopNVNight);
        } else {
            readingModesTopNV = (BottomNavigationView) findViewById(R.id.readingModesTopNVDay);
        }


        // Both language orders of a layout share one tab, so the selected tab reflects the layout
        // while isTurkishAtTop holds the order.
        switch (currentReadingMode) {
            case ReadingMode.COMPARATIVE_TOP_AND_BOTTOM_TR_FIRST:
            case ReadingMode.COMPARATIVE_TOP_AND_BOTTOM_OTHER_FIRST:
                readingModesTopNV.setSelectedItemId(R.id.readingmode_topandbottom);
                break;
            case ReadingMode.ONLY_SIDE_TR:
                readingModesTopNV.setSelectedItemId(R.id.readingmode_only_tr);
                break;
            case ReadingMode.ONLY_SIDE_OTHER:
                readingModesTopNV.setSelectedItemId(R.id.readingmode_only_other);
                break;
            case ReadingMode.COMPARATIVE_SIDE_BY_SIDE_TR_FIRST:
            case ReadingMode.COMPARATIVE_SIDE_BY_SIDE_OTHER_FIRST:
                readingModesTopNV.setSelectedItemId(R.id.readingmode_sidebyside);
                break;
        }


        // Each tab icon is looked up as "ic_lang_" plus the lower-case language code.
        // getIdentifier returns 0 for a missing drawable and getDrawable(0) throws
        // Resources.NotFoundException, which falls back to the generic icon.
        Drawable iconOther;
        try {
            iconOther = mContext.getResources().getDrawable(mContext.getResources().getIdentifier("ic_lang_" + book.getLangCodeOther().toLowerCase(), "drawable", mContext.getPackageName()));
        } catch (Resources.NotFoundException e) {
            iconOther = mContext.getResources().getDrawable(mContext.getResources().getIdentifier("ic_lang_other", "drawable", mContext.getPackageName()));

        }
        Drawable iconFirst;
        try {
            iconFirst = mContext.getResources().getDrawable(mContext.getResources().getIdentifier("ic_lang_" + book.getLangCodeFirst().toLowerCase(), "drawable", mContext.getPackageName()));
        } catch (Resources.NotFoundException e) {
            iconFirst = mContext.getResources().getDrawable(mContext.getResources().getIdentifier("ic_lang_other", "drawable", mContext.getPackageName()));

        }
        // Returning false leaves the click to the navigation view, so the tab also becomes
        // selected.
        readingModesTopNV.getMenu().findItem(R.id.readingmode_only_other).setIcon(iconOther).setOnMenuItemClickListener(menuItem -> {
            changeReadingMode(ReadingMode.ONLY_SIDE_OTHER);
            return false;
        });


        readingModesTopNV.getMenu().findItem(R.id.readingmode_only_tr).setIcon(iconFirst).setOnMenuItemClickListener(menuItem -> {
            changeReadingMode(ReadingMode.ONLY_SIDE_TR);
            return false;
        });

        readingModesTopNV.getMenu().findItem(R.id.readingmode_topandbottom).setOnMenuItemClickListener(menuItem -> {
            // The stacked and side-by-side tabs pick the order variant from isTurkishAtTop, so
            // switching layout keeps the chosen order.
            if (isTurkishAtTop) {
                changeReadingMode(ReadingMode.COMPARATIVE_TOP_AND_BOTTOM_TR_FIRST);

            } else {
                changeReadingMode(ReadingMode.COMPARATIVE_TOP_AND_BOTTOM_OTHER_FIRST);

            }
            return false;
        });

        readingModesTopNV.getMenu().findItem(R.id.readingmode_sidebyside).setOnMenuItemClickListener(menuItem -> {
            if (isTurkishAtTop) {
                changeReadingMode(ReadingMode.COMPARATIVE_SIDE_BY_SIDE_TR_FIRST);

            } else {
                changeReadingMode(ReadingMode.COMPARATIVE_SIDE_BY_SIDE_OTHER_FIRST);
            }
            return false;
        });
        readingModesTopNV.getMenu().findItem(R.id.readingmode_swap).setOnMenuItemClickListener(menuItem -> {

            // Returning true consumes the click, so the swap item never becomes the selected tab.
            triggerSwapOrder();

            return true;
        });


        // Spinner dialog that the user cannot cancel.
        pageLoadProgressDialog = new ProgressDialog(mContext);
        pageLoadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pageLoadProgressDialog.setCancelable(false);


        //SEARCH RESULTS BROWSE LAYOUT
        searchResultsBar = (LinearLayout) findViewById(R.id.searchResultsBar);
        browseCloseButton = (ImageButton) findViewById(R.id.browseCloseButton);
        returnToSearchButton = (ImageButton) findViewById(R.id.returnToSearchButton);
        searchBrowseStatusTV = (TextView) findViewById(R.id.searchBrowseStatusTV);
        browsePrevButton = (ImageButton) findViewById(R.id.browsePrevButton);
        browseNextButton = (ImageButton) findViewById(R.id.browseNextButton);

        browseCloseButton.setOnClickListener(view -> {
            // Closing only hides the bar; the result index and list stay, so the arrows keep their
            // state.
            searchResultsBar.setVisibility(View.GONE);
        });
        returnToSearchButton.setOnClickListener(view -> {
            // Finishing returns to whatever activity opened this one.
            finish();
        });

        browseNextButton.setOnClickListener(view -> {
            // The arrows pass any index; showSearchResultParagraph ignores ones outside the result
            // list.
            showSearchResultParagraph(currIndexOfBrowsedSearchResults + 1);
        });

        browsePrevButton.setOnClickListener(view -> {

            showSearchResultParagraph(currIndexOfBrowsedSearchResults - 1);
        });


        Handler handler = new Handler();
        // The tutorial appears only if a section finished loading within 5 seconds; otherwise it
        // waits for a later opening of the screen.
        handler.postDelayed(() -> {
            if (bookPageLoaded) {
                doIntroductionTutorial();
            }
        }, 5000);

    }

    /**
     * Moves the browse position to one result and opens its section and paragraph. After the jump
     * completes the layout switches to side by side, other language first unless the book is RTL,
     * and the result paragraphs are highlighted.
     */
    public void showSearchResultParagraph(int indexOfSearchResult) {
        if (indexOfSearchResult < 0 || indexOfSearchResult > lastIndexOfSearchResults) {
            //invalid offset point
            return;
        }
        currIndexOfBrowsedSearchResults = indexOfSearchResult;
        getIntent().putExtra(SHOW_NTH_RESULT, currIndexOfBrowsedSearchResults);

        SearchResult result = resultsOfLastSearch.get(indexOfSearchResult);

        // Shown one-based; the third of ten results for "word" reads "3 / 10 (word)".
        searchBrowseStatusTV.setText(String.format(Locale.ENGLISH, "%d / %d (%s)", currIndexOfBrowsedSearchResults + 1, lastIndexOfSearchResults + 1, lastSearchedText));
        jumpToFihristOrBookmark(result.getSectionId(), result.getParagraphName(), () -> {

            if (book.isRTL()) {
                changeReadingMode(ReadingMode.COMPARATIVE_SIDE_BY_SIDE_TR_FIRST);
            } else {
                changeReadingMode(ReadingMode.COMPARATIVE_SIDE_BY_SIDE_OTHER_FIRST);
            }
            int prgNum = getNumberFromAnchor(result.getParagraphName());
            // For a "prg-N" result the highlight covers paragraphs N to N+3, for example "prg-12"
            // gives prg-12 to prg-15. Any other anchor fills only the first slot and the remaining
            // three stay null, which Gson writes as null in the JSON array.
            String[] prgList = new String[4];

            if (result.getParagraphName().startsWith("prg-")) {
                prgList[0] = "prg-" + prgNum;
                prgList[1] = "prg-" + (prgNum + 1);
                prgList[2] = "prg-" + (prgNum + 2);
                prgList[3] = "prg-" + (prgNum + 3);
            } else {
                prgList[0] = result.getParagraphName();
            }
            // The query is split on runs of spaces, so each word is highlighted on its own.
            highlightSearchMatches(prgList, lastSearchedText.split(" +"));


        });


    }

    private void doIntroductionTutorial() {
        // Runs once per install; the flag is written only in onSequenceFinish, and
        // continueOnCancel lets the sequence reach its end even when a target is dismissed.
        if (sharedPreferences.getBoolean("readingModesTutorialDone", false)) return;
        showingIntroduction = true;

        Display display = getWindowManager().getDefaultDisplay();


        Rect bounds = new Rect(0, 0, 32, 32);
        Point center = new Point(display.getWidth() / 2, display.getHeight() / 2);
        bounds.offset(center.x, center.y);


        String langNameOther = getString(R.string.yalniz_x_lang, Utils.getLangName(book.getLangCodeOther()));
        String langNameFirst = getString(R.string.yalniz_x_lang, Utils.getLangName(book.getLangCodeFirst()));

        // The navigation view is shown first so every tap target points at a visible item.
        toggleReadingModesNV(true);
        new TapTargetSequence(this)
                .continueOnCancel(true)
                .targets(
                        TapTarget.forView(readingModesTopNV.findViewById(R.id.readingmode_sidebyside), getString(R.string.sidebyside))
                                .outerCircleAlpha(.8f),
                        TapTarget.forView(readingModesTopNV.findViewById(R.id.readingmode_topandbottom), getString(R.string.topandbottom))
                                .outerCircleAlpha(.8f),
                        TapTarget.forView(readingModesTopNV.findViewById(R.id.readingmode_only_other), langNameOther)
                                .outerCircleAlpha(.8f),
                        TapTarget.forView(readingModesTopNV.findViewById(R.id.readingmode_only_tr), langNameFirst)
                                .outerCircleAlpha(.8f),
                        TapTarget.forView(readingModesTopNV.findViewById(R.id.readingmode_swap), getString(R.string.swapOrder))
                                .outerCircleAlpha(.8f)
                ).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("readingModesTutorialDone", true);
                editor.apply();
                showingIntroduction = false;
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
            }
        }).start();
    }


    /**
     * Loads an audiobook for one of the book's two languages and starts playing from
     * currentParagraph. Several paths return early: no SD card, storage permission still to be
     * asked below Android Q, or missing checkpoints or files, where a download offer appears.
     * Otherwise it builds the playlist, creates the player, installs the callbacks that keep audio
     * and page in step, and starts playback.
     */
    public void initAudioBook(String uniqueBookId) {
        if (manager != null) {
            // Any previous player is killed before a new book is loaded, so only one audiobook
            // plays at a time.
            manager.kill();
            isPlayingAudioBook = false;
        }
        playlist = new ArrayList<>();
        checkpoints = new ArrayList<>();
        // Saved before the early returns so onPermissionsGranted can call this method again with
        // the same id.
        lastRequestedBookUniqueId = uniqueBookId;

        if (!Utils.isSDCardPresent()) {

            Toast.makeText(this, "SDCard bulunamadi.", Toast.LENGTH_LONG).show();
            return;
        }

        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};

        // Below Android Q storage reading needs a runtime permission; when it is missing, the
        // request is made with code 200 and this call ends, to be retried from
        // onPermissionsGranted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!EasyPermissions.hasPermissions(this, perms)) {
                EasyPermissions.requestPermissions(this, getString(R.string.write_file), 200, perms);
                return;
            }
        }
        initAudioBookCheckpoints(uniqueBookId);

        // Without checkpoints the paragraph sync cannot work, so a missing list or missing files
        // both lead to the download offer instead of playback.
        if (checkpoints == null || checkpoints.size() == 0 || !AudioBookFilesService.isAudioBookFilesFound(uniqueBookId)) {
            new MaterialAlertDialogBuilder(this, R.style.Theme_MyApp_Dialog_Alert).setMessage(R.string.audiomissing).setNegativeButton(R.string.iptalet, (dialogInterface, i) -> {
                dialogInterface.dismiss();
            }).setPositiveButton(R.string.download, (dialogInterface, i) -> {
                Intent intent = new Intent(mContext, DownloadFilesActivity.class);
                // The download screen is started in a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("uniqueBookId", uniqueBookId);
                startActivity(intent);
                dialogInterface.dismiss();
                Bundle params = new Bundle();
                params.putString("uniqueBookId", uniqueBookId);
                params.putString("referrer", "BookWebReadActivity");
                params.putString("langCode", Utils.getLangCodeFromUniqueId(uniqueBookId));
                params.putString("appLang", LocaleHelper.getPersistedLocale(mContext).toUpperCase());
                analyticsService.logEvent("downloadAudioBook", params);

            }).create().show();


            return;
        }

        List<String> filepaths = AudioBookFilesService.getAudioBookMP3FilePaths(uniqueBookId);

        for (String file :
                filepaths) {
            // The playlist order follows the file paths, which getAudioOfCurrentPrgFromPlaylist
            // later searches by file name.
            playlist.add(JcAudio.createFromFilePath(file));
        }


        Bundle params = new Bundle();
        params.putString("uniqueBookId", uniqueBookId);
        params.putString("langCode", Utils.getLangCodeFromUniqueId(uniqueBookId));
        params.putString("appLang", LocaleHelper.getPersistedLocale(mContext).toUpperCase());
        analyticsService.logEvent("listenAudioBook", params);


        manager = JcPlayerManager.getInstance(this, playlist, null).get();
        audioPlayPauseFAB.show();
        playFABVisible = true;
        // Player callbacks drive the sync: onPreparedAudio and onContinueAudio seek to the current
        // paragraph's checkpoint, and onTimeChanged advances currentParagraph when a checkpoint
        // ends.
        manager.setJcPlayerManagerListener(new JcPlayerManagerListener() {
            @Override
            public void onPreparedAudio(JcStatus jcStatus) {
                isPlayingAudioBook = true;


                Log.d("JCPLAY", jcStatus.getJcAudio().getTitle() + "onPreparedAudio ");

                // A newly prepared file always starts at the current paragraph's checkpoint, and
                // speed and pitch are reapplied on that player.
                manager.seekTo(checkpoints.get(currentParagraph).getStartMillis());
                changeAudioSpeed(currentAudioSpeed);
                changeAudioPitch(currentAudioPitch);
                repeatCurrentPrgCount = userPrefRepeatCount;


            }

            @Override
            public void onCompletedAudio() {
                Log.d("JCPLAY", "onCompletedAudio");
                isPlayingAudioBook = false;
            }

            @Override
            public void onPaused(JcStatus jcStatus) {
                Log.d("JCPLAY", "onPaused");
                Log.d("JCPLAY", "onPaused getCurrentPosition" + jcStatus.getCurrentPosition());
                isPlayingAudioBook = false;

            }

            @Override
            public void onContinueAudio(JcStatus jcStatus) {
                Log.d("JCPLAY", jcStatus.getJcAudio().getTitle() + "onContinueAudio");
                Log.d("JCPLAY", jcStatus.getJcAudio().getTitle() + "onContinueAudio getCurrentPosition" + jcStatus.getCurrentPosition());


                // If the last accepted position lies outside the current paragraph's window, or a
                // restart was asked for, playback jumps to the paragraph start. With a window of
                // 12000..18000 ms and a last position of 25000, it seeks to 12000.
                boolean isCurrentPositionOutOfCheckpointBounds = !((currentPositionAudioMillis >= checkpoints.get(currentParagraph).getStartMillis() && currentPositionAudioMillis <= checkpoints.get(currentParagraph).getEndMillis()));

                if (isCurrentPositionOutOfCheckpointBounds || repeatCurrentPrg) {
                    manager.seekTo(checkpoints.get(currentParagraph).getStartMillis());
                    repeatCurrentPrg = false;
                }


                isPlayingAudioBook = true;
                repeatCurrentPrgCount = userPrefRepeatCount;

            }

            @Override
            public void onPlaying(JcStatus jcStatus) {
                Log.d("JCPLAY", "onPlaying");
                Log.d("JCPLAY", "onPlaying getCurrentPosition" + jcStatus.getCurrentPosition());
            }

            @Override
            public void onTimeChanged(JcStatus jcStatus) {
                isPlayingAudioBook = true;
                runOnUiThread(() -> {

                    // Any playback progress hides the reading mode bar.
                    hideView(readingModesTopNV);

                });

                // There is no next checkpoint to compare with at the last paragraph, so nothing
                // advances there.
                if (!(currentParagraph + 1 < checkpoints.size())) return;

                // Ticks less than 100 ms from the last accepted position are ignored: after 5000,
                // a tick at 5080 is dropped and one at 5120 is taken.
                if (Math.abs((int) jcStatus.getCurrentPosition() - currentPositionAudioMillis) < 100) {
                    Log.d("JCPLAY", "EVENT DROPPED onTimeChanged getCurrentPosition " + (jcStatus.getCurrentPosition()) + " currentPositionAudioMillis " + currentPositionAudioMillis);

                    return;
                }
                currentPositionAudioMillis = (int) jcStatus.getCurrentPosition();

                Log.d("JCPLAY", "onTimeChanged");
                Log.d("JCPLAY", "onTimeChanged getCurrentPosition" + jcStatus.getCurrentPosition());
                Log.d("JCPLAY", "onTimeChanged getDuration + " + jcStatus.getDuration());


                // A paragraph counts as finished when the position is within 100 ms of its end, or
                // already inside the next checkpoint's window. With an end of 18000 ms, a position
                // of 17950 gives 17950 + 100 >= 18000.
                boolean willStopSoon = (currentPositionAudioMillis + 100 >= checkpoints.get(currentParagraph).getEndMillis());
                boolean passedToNextCheckpoint = ((int) jcStatus.getCurrentPosition() >= checkpoints.get(currentParagraph + 1).getStartMillis())
                        && ((int) jcStatus.getCurrentPosition() < checkpoints.get(currentParagraph + 1).getEndMillis());


                if (!passToNextAudio) {
                    // Once set, the flag stays true until scrollFinished restarts playback on the
                    // next file.
                    passToNextAudio = (!checkpoints.get(currentParagraph).getSrc().equals(checkpoints.get(currentParagraph + 1).getSrc()));

                }


                if (willStopSoon || passedToNextCheckpoint) {


                    // With a repeat preference of 2, the first end seeks back and drops the count
                    // to 1; the second end advances to the next paragraph.
                    if (repeatCurrentPrgCount > 1) {
                        manager.seekTo(checkpoints.get(currentParagraph).getStartMillis());
                        repeatCurrentPrgCount--;
                        Log.d("JCPLAY", "repeatCurrentPrgCount-- =" + repeatCurrentPrgCount);
                    } else {
                        Log.d("JCPLAY", "repeatCurrentPrgCount=userPrefRepeatCount=" + repeatCurrentPrgCount);
                        repeatCurrentPrgCount = userPrefRepeatCount;

                        currentParagraph++;
                        Log.d("onTimeChanged", "currentParagraph = " + currentParagraph);


                        runOnUiThread(() -> {
                            // Past the section's last paragraph the next section is loaded at the
                            // new paragraph; otherwise the page scrolls there over 500 ms. This
                            // runs on the UI thread because the WebView can only be touched there.
                            if (lastPrgOfCurrentSection > 0 && lastPrgOfCurrentSection < currentParagraph) {
                                loadWebViews(currentSection + 1, "prg-" + currentParagraph);
                            } else {
                                scrollToAnchor(webView, "prg-" + currentParagraph, true, 500);

                            }


                        });
                    }
                }
            }

            @Override
            public void onStopped(JcStatus jcStatus) {
                isPlayingAudioBook = false;
                Log.d("JCPLAY", "onStopped");
            }

            @Override
            public void onJcpError(Throwable throwable) {
                isPlayingAudioBook = false;
                Log.d("JCPLAY", "onJcpError");
            }

        });

        // Playback starts at once, the settings dialog opens beside it, and the page turns on
        // paragraph highlighting.
        playAudioBook();
        showAudioSettingsDialog();
        toggleHighlightMode(true);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions turns the platform result into onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        // Retries the audiobook that was waiting for the permission.
        initAudioBook(lastRequestedBookUniqueId);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("JCPLAY", "SDCard Permission has been denied");
    }


    /**
     * Builds the translator and the one listener every translation request in this screen uses. A
     * successful reply opens the lugat popup with the first translation as the main definition and
     * the rest listed after it.
     */
    void initGoogleTranslator() {
        googleTranslator = new GoogleTranslatorV2();
        googleTranslatorListener = new GoogleTranslatorV2.GoogleTranslatorV2ResponseListener() {
            @Override
            public void onTranslateSuccess(String word, String sourceLanguage, String targetLanguage, List<String> translatedWords) {
                if (translatedWords != null && translatedWords.size() > 0) {
                    List<String> additionalDefinitions = translatedWords;
                    // remove(0) takes the first translation out of the list it received; the rest
                    // become the extra definitions. The speech button reads the original word in
                    // its source language.
                    Word fakeParentWord = new Word(word, word, additionalDefinitions.remove(0), sourceLanguage, 0);


                    showLugatPopup(fakeParentWord, additionalDefinitions, true, false, (dialogInterface, i) -> {
                        googleTranslator.playTTS(word, sourceLanguage, BookMergedWebReadActivity.this);
                    });
                }


            }

            @Override
            public void onTranslateFail() {
            }
        };

    }


    public void initAudioBookCheckpoints(String uniqueBookId) {

        // May yield null or an empty list; initAudioBook checks both before building the player.
        checkpoints = AudioBookFilesService.getAudioBookCheckpointList(uniqueBookId);


    }

    /**
     * Tells whether the loaded file holds the current paragraph by comparing the file name after
     * the last '/' of its path with the checkpoint's source name; for "/x/y/part_03.mp3" the name
     * is "part_03.mp3". It is false when no player, playlist or checkpoint for the paragraph
     * exists.
     */
    public boolean isCurrParagraphInCurrentAudio() {
        if (manager == null || checkpoints == null) return false;

        if (playlist == null || playlist.size() <= 0) return false;

        if (!(checkpoints.size() > currentParagraph)) return false;

        String currCheckpointAudioSrc = checkpoints.get(currentParagraph).getSrc();
        if (manager.getCurrentAudio() != null) {
            String currAudio_path = manager.getCurrentAudio().getPath();
            String currAudioSrc = currAudio_path.substring(currAudio_path.lastIndexOf("/") + 1);
            Log.d("AUDIOBOOK", "isCurrParagraphInCurrentAudio()");
            Log.d("AUDIOBOOK", "currAudioSrc=" + currAudioSrc + " currCheckpointAudioSrc=" + currCheckpointAudioSrc);
            if (currAudioSrc.equals(currCheckpointAudioSrc)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns the playlist entry whose file name matches the current checkpoint's source, or null
     * if none does. playAudioBook checks currentParagraph against the checkpoint count before
     * calling it.
     */
    public JcAudio getAudioOfCurrentPrgFromPlaylist() {
        if (manager == null || checkpoints == null) return null;

        if (playlist == null || playlist.size() <= 0) return null;


        String currCheckpointAudioSrc = checkpoints.get(currentParagraph).getSrc();
        for (JcAudio jca :
                manager.getPlaylist()) {

            String audioSrc = jca.getPath().substring(jca.getPath().lastIndexOf("/") + 1);
            if (audioSrc.equals(currCheckpointAudioSrc)) return jca;
        }

        return null;
    }


    /**
     * Starts or resumes playback at the current paragraph. Without a player or playlist it offers
     * the audiobook language choice instead. If the loaded file holds the paragraph it resumes and
     * onContinueAudio seeks when needed; otherwise it plays the matching file and onPreparedAudio
     * seeks to the paragraph.
     */
    public void playAudioBook() {

        if (manager == null || checkpoints == null) {
            showDialogSelectAudioBookLanguage();
            return;
        }

        if (playlist == null || playlist.size() <= 0) {
            showDialogSelectAudioBookLanguage();
            return;

        }

        Log.d("AUDIOBOOK", "playAudioBook() inside block");

        // A paragraph past the last checkpoint has no audio, so nothing plays.
        if (!(currentParagraph < checkpoints.size())) return;


        boolean searchRelatedAudio = !isCurrParagraphInCurrentAudio();

        if (!searchRelatedAudio) {
            Log.d("AUDIOBOOK", "playAudioBook() searchRelatedAudio=false => continueAudio()");
            manager.continueAudio();
        } else {
            Log.d("AUDIOBOOK", "playAudioBook() searchRelatedAudio=true => getAudioOfCurrentPrgFromPlaylist()");
            JcAudio source = getAudioOfCurrentPrgFromPlaylist();

            if (source != null) {
                manager.playAudio(source);
            }


        }
        toggleHighlightMode(true);

        // Speed and pitch are reapplied from the stored fields each time playback starts.
        changeAudioSpeed(currentAudioSpeed);
        changeAudioPitch(currentAudioPitch);
        // Posted to the UI thread because player callbacks and the script bridge can call this
        // from other threads.
        runOnUiThread(() -> {
            audioPlayPauseFAB.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.pause));
            audioSettingsFAB.hide();


        });


    }

    /**
     * The flag reaches the page script as the quoted string 'true' or 'false'.
     */
    private void toggleHighlightMode(boolean mode) {
        evalJS(webView, "toggleHighlightMode('" + mode + "');", null);

    }


    /**
     * Does nothing unless the player reports it is playing; the flag is cleared before pausing and
     * the page stops highlighting paragraphs.
     */
    public void pauseAudioBook() {
        if (manager == null || !isPlayingAudioBook()) return;


        Log.d("AUDIOBOOK", "pauseAudioBook() inside block");

        isPlayingAudioBook = false;
        manager.pauseAudio();
        toggleHighlightMode(false);

        runOnUiThread(() -> {
            audioPlayPauseFAB.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.play));
            audioSettingsFAB.show();


        });


    }

    /**
     * PlaybackParams need Android M or later, so older systems and a missing player return before
     * anything is stored. The speed is saved to preferences; when paused, applying it also resumes
     * playback through playAudioBook.
     */
    public void changeAudioSpeed(float speed) {
        if (manager == null || manager.getMediaPlayer() == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        currentAudioSpeed = speed;
        sharedPreferences.edit().putFloat("audioSpeedPreference", currentAudioSpeed).apply();

        if (isPlayingAudioBook()) {
            manager.getMediaPlayer().setPlaybackParams(manager.getMediaPlayer().getPlaybackParams().setSpeed(speed));

        } else {
            manager.getMediaPlayer().setPlaybackParams(manager.getMediaPlayer().getPlaybackParams().setSpeed(speed));

            playAudioBook();

        }


    }

    /**
     * Works like changeAudioSpeed, but pitch is kept only in the field and the saved instance
     * state.
     */
    public void changeAudioPitch(float pitch) {
        if (manager == null || manager.getMediaPlayer() == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        currentAudioPitch = pitch;
        if (isPlayingAudioBook()) {
            manager.getMediaPlayer().setPlaybackParams(manager.getMediaPlayer().getPlaybackParams().setPitch(pitch));

        } else {
            manager.getMediaPlayer().setPlaybackParams(manager.getMediaPlayer().getPlaybackParams().setPitch(pitch));

            playAudioBook();

        }


    }

    /**
     * Saves the preferred number of plays per paragraph and resets the remaining count, so the
     * change applies to the paragraph now playing.
     */
    public void changeAudioRepeat(int repeatCount) {


        sharedPreferences.edit().putInt("audioRepeatPreference", repeatCount).apply();

        this.userPrefRepeatCount = repeatCount;
        this.repeatCurrentPrgCount = repeatCount;


    }


    /**
     * The flag alone can be stale after the player is killed, so a player must also exist.
     */
    public boolean isPlayingAudioBook() {
        return manager != null && isPlayingAudioBook;
    }

    /**
     * Wires the WebView: swipe past either end to change section, text zoom from preferences, the
     * script bridge, tap zones, double tap and pinch. It must run before any loadWebViews call,
     * because loads use the webView field it sets.
     */
    public void initWebViews() {

        webView = (ObservableWebView) findViewById(R.id.mergedWebView);

        swipyLayout = (SwipyRefreshLayout) findViewById(R.id.swipyLayout);
        swipyLayout.setDistanceToTriggerSync(60);

        // Pulling at the top opens the previous section at its "bottom" anchor; pulling at the
        // bottom opens the next section with no anchor. The first and last sections have nothing
        // past them here.
        SwipyRefreshLayout.OnRefreshListener srlListener = direction -> {

            // The refresh spinner is stopped at once; the swipe only triggers navigation.
            swipyLayout.setRefreshing(false);
            if (direction == SwipyRefreshLayoutDirection.TOP) {
                if (currentSection > 0) {
                    int prevSection = currentSection - 1;
                    loadWebViews(prevSection, "bottom");
                }
            } else {
                if (currentSection < lastSection) {
                    int nextSection = currentSection + 1;
                    loadWebViews(nextSection, "");
                }

            }

        };

        swipyLayout.setOnRefreshListener(srlListener);


        // Scripts must run for every evalJS call and for the androidInterface bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);

        // The WebView's own zoom is off; size changes go through text zoom, driven by the pinch
        // listener.
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(false);

        // A saved zoom of -1 means none yet, so the default for the screen size class is used and
        // written back. A "large" screen with no saved value gets 160.
        currentZoom = sharedPreferences.getInt("textZoomPreference", -1);
        switch (Utils.getScreenSizeName(this)) {
            case "xlarge":
                defaultZoom = 180;
                break;
            case "large":
                defaultZoom = 160;
                break;
            case "normal":
            case "small":
            default:
                defaultZoom = 100;
                break;
        }

        if (currentZoom == -1) {
            currentZoom = defaultZoom;

        }
        sharedPreferences.edit().putInt("textZoomPreference", currentZoom).apply();
        webView.getSettings().setTextZoom(currentZoom);

        // Registered as androidInterface, the name the selection script in onActionModeStarted
        // calls through window.androidInterface.
        webView.addJavascriptInterface(new MyJavaScriptInterface(this), "androidInterface");

        // Single taps in the outer sixths turn the page: on a 1080 px screen x < 180 and x > 900.
        // The left zone pages down for RTL books and up for LTR books, the right zone the other
        // way, and every single tap hides the reading mode bar.
        tapGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();

                int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;


                if (x < screenWidth / 6D) {
                    scrollByOnePage(book.isRTL());
                } else if (x > screenWidth / 6D * 5) {
                    scrollByOnePage(!book.isRTL());
                }


                toggleReadingModesNV(false);
                Log.d("GESTUREDETECTOR", "onSingleTapConfirmed");
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {
                // A double tap toggles full screen.
                toggleFullscreen();
                return false;
            }
        });
        mScaleGestureDetector = new ScaleGestureDetector(this, new WebViewOnScaleGestureListener());


        // Both detectors see every event. Returning false lets the WebView keep scrolling and
        // selecting text, except for move events during a pinch, which are consumed.
        webView.setOnTouchListener((view, motionEvent) -> {
            mScaleGestureDetector.onTouchEvent(motionEvent);
            tapGestureDetector.onTouchEvent(motionEvent);


            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                onScaling = false;
                return false;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && onScaling) {
                return true;
            }

            return false;
        });


        // Hardware layers are used on KitKat and later, software layers before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }


    }

    /**
     * While no audiobook plays, volume up pages back and volume down pages forward; during
     * playback the keys keep their normal volume role.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        if (!isPlayingAudioBook()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                scrollByOnePage(false);
                return true;

            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                scrollByOnePage(true);
                return true;

            }

        }


        return super.onKeyDown(keyCode, event);
    }


    /**
     * Only exactly zero counts as the top.
     */
    private boolean isWebViewAtTop() {
        return webView.getScrollY() == 0;

    }

    /**
     * Content height in pixels is the CSS height times the scale; the bottom counts as reached
     * within 30 px. With 1000 times 2.0 = 2000, a view height of 1500 and scrollY 480, 480 + 1500
     * = 1980 >= 1970.
     */
    private boolean isWebViewAtBottom() {
        int webViewContentHeight = (int) Math.floor(webView.getContentHeight() * webView.getScale());
        int webViewCurrHeight = webView.getMeasuredHeight();

        if ((webView.getScrollY() + webViewCurrHeight) >= (webViewContentHeight - 30)) {
            Log.i("THE END", "reached");
            return true;
        }


        return false;


    }

    /**
     * At the top or bottom edge the previous or next section is loaded; otherwise a veil fades to
     * 0.9 over 300 ms, the page script scrolls one screen, and the veil hides when the script
     * returns. Past the last section, or before the first, loadWebViews falls back to section 0.
     */
    public void scrollByOnePage(boolean down) {
        if (!down && (isWebViewAtTop())) {
            loadWebViews(currentSection - 1, "bottom");
        } else if (down && isWebViewAtBottom()) {

            loadWebViews(currentSection + 1, "");

        } else {


            FrameLayout veil = (FrameLayout) findViewById(R.id.pageScrollVeil);
            veil.setVisibility(View.VISIBLE);

            veil.setAlpha(0f);
            veil.animate().alpha(0.9f).setDuration(300).withEndAction(() -> {

                String jsCommand = down ? "scrollDownByPage();" : "scrollUpByPage();";
                evalJS(webView, jsCommand, (s) -> {
                    veil.setVisibility(View.GONE);

                });


            });
        }
    }


    /**
     * Fades a view out over 300 ms and sets it GONE at the end; its alpha stays 0 afterwards.
     */
    public void hideView(View v) {
        if (v != null && v.getVisibility() != View.GONE) {
            v.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    v.setVisibility(View.GONE);

                }
            });
        }
    }

    /**
     * Clearing the listener stops an unfinished hide animation from setting the view GONE after it
     * has been shown again.
     */
    public void showView(View v) {
        if (v != null && v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
            v.animate().alpha(1f).setDuration(300).setListener(null);
        }
    }


    /**
     * Page numbers map to sections through convertPageToSection, and the page's "page-N" anchor is
     * scrolled to after loading.
     */
    public void loadWebViewsByPage(int pageNo) {


        loadWebViews(convertPageToSection(pageNo), "page-" + pageNo);


    }

    /**
     * Called once a section has been initialised or a scroll script has returned, so follow-up
     * scripts run against the right content.
     */
    interface OnPageLoadedListener {
        void onPageLoaded();
    }

    public void jumpToFihristOrBookmark(final int sectionNo, final String toAnchor) {
        jumpToFihristOrBookmark(sectionNo, toAnchor, null);
    }

    /**
     * Within the loaded section the page is scrolled without animation; any other section, or one
     * still loading, is loaded fresh.
     */
    public void jumpToFihristOrBookmark(final int sectionNo, final String toAnchor, OnPageLoadedListener onPageLoadedListener) {
        if (bookPageLoaded && sectionNo == currentSection) {

            scrollToAnchor(webView, toAnchor, false, 0, onPageLoadedListener);
        } else {
            loadWebViews(sectionNo, toAnchor, onPageLoadedListener);
        }


    }

    public void loadWebViews(final int sectionNo, final String anchor) {
        loadWebViews(sectionNo, anchor, null);
    }

    /**
     * Loads one section file and initialises it in the page once it finishes. An index outside
     * 0..lastSection loads section 0 with no anchor instead, which also covers the -1 that
     * convertPageToSection returns for pages beyond the book.
     */
    public void loadWebViews(final int sectionNo, final String anchor, OnPageLoadedListener onPageLoadedListener) {
        isPlayingAudioBook();

        if (sectionNo < 0 || sectionNo > lastSection) {
            loadWebViews(0, "", onPageLoadedListener);
            return;
        }


        // The web view stays hidden behind the loading veil until the page calls initPageFinished.
        bookPageLoaded = false;
        currentSection = sectionNo;


        showProgressAndHideWebView();
        // For book id "abc" and section 4 the URL is rootUrl + "abc/abc-section-4.html".
        webView.loadUrl(rootUrl + book.getBookId() + "/" + book.getBookId() + "-section-" + sectionNo + ".html");


        // Each load installs a new client that captures this call's anchor and listener.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("WEBDEBUG", "webView onPageStarted");


            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("WEBDEBUG", "webView onPageFinished");


                // onPageFinished can fire more than once for one load; only the first call
                // initialises the page.
                if (bookPageLoaded) return;
                bookPageLoaded = true;


                // Bookmark labels are placed first, then initPage gets night mode, reading mode
                // and the anchor, for example initPage('false', 'ONLY_SIDE_TR', 'prg-7'). An empty
                // anchor leaves the third argument out.
                loadBookmarkViewsToWebView(webView, book);


                if (anchor != null && anchor.length() > 0)
                    evalJS(webView, String.format(Locale.US, "initPage('%s', '%s', '%s');", isInNightMode, currentReadingMode, anchor), null);
                else
                    evalJS(webView, String.format(Locale.US, "initPage('%s', '%s');", isInNightMode, currentReadingMode), null);

                // Highlighting follows the raw playing flag, so it stays on while audio plays
                // across section loads.
                toggleHighlightMode(isPlayingAudioBook);

                if (onPageLoadedListener != null)
                    onPageLoadedListener.onPageLoaded();

            }
        });
    }

    /**
     * The last-read bookmark is never labelled; the name is escaped because it is placed in a
     * quoted script string.
     */
    public void addBookmarkViewToWebViews(Bookmark b) {
        if (!b.getName().equals(BookmarksService.LAST_READ_LABEL))
            evalJS(webView, "showBookmarkLabel('" + b.getAnchorId() + "', '" + escapeForJsString(b.getName()) + "');\n", null);

    }


    public void loadBookmarkViewsToWebView(WebView wv, Book b) {
        Log.d("WEBDEBUG", " loadBookmarkViewsToWebView");
        // All labels are sent in one script; nothing runs when the book has no bookmarks.
        List<Bookmark> allBookmarks = BookmarksService.getBookmarksOfBook(b.getBookId(), this, true);
        if (allBookmarks.size() > 0) {
            String js = "";
            for (Bookmark bookmark :
                    allBookmarks) {

                if (!bookmark.getName().equals(BookmarksService.LAST_READ_LABEL))
                    js += "showBookmarkLabel('" + bookmark.getAnchorId() + "', '" + escapeForJsString(bookmark.getName()) + "');\n";

            }
            evalJS(wv, js, null);
        }

    }

    // Escapes user text for use inside a single-quoted JavaScript string literal
    private static String escapeForJsString(String text) {
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again: it's becomes it\'s.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * A null WebView is ignored. KitKat and later use evaluateJavascript and deliver the result to
     * the callback; older systems load a javascript: URL ending in void(0) so the page is not
     * replaced by the result, and the callback is never called there.
     */
    public static void evalJS(WebView wv, String js, ValueCallback<String> callback) {


        if (wv != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                wv.evaluateJavascript(js, callback);
            } else {
                wv.loadUrl("javascript:" + js + ";void(0);");

            }
        }
    }

    public void scrollToAnchor(WebView wv, String anchor, boolean withAnimation, int duration) {
        scrollToAnchor(wv, anchor, withAnimation, duration, null);
    }

    /**
     * Without animation the page script gets a duration of 1 ms. The listener runs when the script
     * call returns.
     */
    public void scrollToAnchor(WebView wv, String anchor, boolean withAnimation, int duration, OnPageLoadedListener onPageLoadedListener) {
        int finalDuration = (withAnimation == true) ? duration : 1;
        String js = String.format(Locale.US, "scrollToAnchor('%s', %d, function() {});\n", anchor, finalDuration);
        Log.d("WEBDEBUG", " scrollToAnchor\n " + js);
        evalJS(wv, js, (s) -> {

            if (onPageLoadedListener != null)
                onPageLoadedListener.onPageLoaded();

        });

    }


    /**
     * Replaces the system text selection menu with this screen's own. Only the first call in a
     * selection rebuilds the menu; the page is then asked at once for the selected word, which
     * comes back through receiveSelectedText and may open the lugat popup.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {


        if (mActionMode == null) {
            mActionMode = mode;

            Menu menu = mode.getMenu();
            menu.clear();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android S and later the floating toolbar position is recomputed.
                mode.invalidateContentRect();
            }
            mode.getMenuInflater().inflate(R.menu.reading_contextmenu, menu);

        }

        if (webView != null) {
            // The script result is split on "%%%": part [1] is the text and part [0] the language
            // code. The marker FLAG_ACTIONMODEBUGFIX takes the place of paragraph text, so the
            // word lookup tests matches against the word itself.
            evalJS(webView,
                    "window.androidInterface.receiveSelectedText(getSelectionTextAndItsLangCode().split('%%%')[1], 'FLAG_ACTIONMODEBUGFIX', getSelectionTextAndItsLangCode().split('%%%')[0]);\n",
                    null);


        }


        //BUTTON ACTIONS
        mode.getMenu().findItem(R.id.readingaction_copy).setOnMenuItemClickListener(item -> {
            Log.d("READINGACTION", "copy");


            // Each menu action first fetches the selection with its language code, acts, then
            // closes the selection mode.
            getSelectionFromWebViews((text, langCode) -> {


                Utils.copyClipboard(text, BookMergedWebReadActivity.this);
                mode.finish();

            });
            return true;
        });


        mode.getMenu().findItem(R.id.readingaction_addbookmark).setOnMenuItemClickListener(item -> {
            Log.d("READINGACTION", "addbookmark");

            BookmarkDialogFragment bookmarkDialog = new BookmarkDialogFragment();
            Bundle args = new Bundle();
            args.putString("bookId", bookId);
            bookmarkDialog.setArguments(args);

            bookmarkDialog.show(getSupportFragmentManager(), "bookmarks");
            mode.finish();
            return true;
        });


        mode.getMenu().findItem(R.id.readingaction_tercumeet).setOnMenuItemClickListener(item -> {
            Log.d("READINGACTION", "tercume");
            getSelectionFromWebViews((text, langCode) -> {
                // Translation runs only when the page reported a language; the target is the app
                // language in lower case.
                if (langCode != null) googleTranslator.translate(text, langCode.toLowerCase(Locale.ENGLISH), currentAppLang.toLowerCase(Locale.ENGLISH), googleTranslatorListener);


                mode.finish();
            });

            return true;
        });
        mode.getMenu().findItem(R.id.readingaction_tts).setOnMenuItemClickListener(item -> {
            Log.d("READINGACTION", "TTS");
            getSelectionFromWebViews((text, langCode) -> {


                if (langCode != null) {
                    // "CN" is sent to speech as "zh-CN"; other codes go in lower case.
                    if (langCode.equals("CN")) {
                        googleTranslator.playTTS(text, "zh-CN", BookMergedWebReadActivity.this);
                    } else {
                        googleTranslator.playTTS(text, langCode.toLowerCase(Locale.ENGLISH), BookMergedWebReadActivity.this);

                    }
                }
            });

            return true;
        });
        mode.getMenu().findItem(R.id.readingaction_paylas).setOnMenuItemClickListener(item -> {
            Log.d("READINGACTION", "metinpaylas");
            getSelectionFromWebViews((text, langCode) -> {

                // Sharing offers two ways: an image made through the background picker, or plain
                // text.
                String[] mCharSequenceItems = {getString(R.string.resimPaylas), getString(R.string.metinPaylas)};
                new MaterialAlertDialogBuilder(BookMergedWebReadActivity.this, R.style.Theme_MyApp_Dialog_Alert)
                        .setItems(mCharSequenceItems, (dialog, position) -> {

                            switch (position) {
                                case 0:
                                    VecizeBackgroundPickDialogFragment bgPickDialog = new VecizeBackgroundPickDialogFragment();
                                    Bundle mArgs = new Bundle();
                                    mArgs.putInt("ACTION", VecizeBackgroundPickDialogFragment.MODE_VECIZEBACKGROUNDS);

                                    mArgs.putString("sharedText", text);
                                    mArgs.putString("sharedTextLangCode", langCode);

                                    bgPickDialog.setArguments(mArgs);

                                    bgPickDialog.show(getSupportFragmentManager(), "bgpickdialog");
                                    break;

                                case 1:
                                    Utils.shareTextIntent(text, BookMergedWebReadActivity.this);

                                    break;

                            }


                            mode.finish();


                        })
                        .create().show();

            });

            return true;
        });


        // Android P and later get icon-only titles built with ImageSpan; M to O set icons only;
        // older versions set icons and text titles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mode.getMenu().findItem(R.id.readingaction_copy).setTitle(menuIconWithText(AppCompatResources.getDrawable(mContext, (isInNightMode) ? R.drawable.content_copy : R.drawable.content_copy_red), ""));
            mode.getMenu().findItem(R.id.readingaction_paylas).setTitle(menuIconWithText(AppCompatResources.getDrawable(mContext, (isInNightMode) ? R.drawable.share : R.drawable.share_red), ""));
            mode.getMenu().findItem(R.id.readingaction_tercumeet).setTitle(menuIconWithText(AppCompatResources.getDrawable(mContext, (isInNightMode) ? R.drawable.changelang : R.drawable.languages_red), ""));
            mode.getMenu().findItem(R.id.readingaction_addbookmark).setTitle(menuIconWithText(AppCompatResources.getDrawable(mContext, (isInNightMode) ? R.drawable.bookmarks : R.drawable.bookmarks_red), ""));
            mode.getMenu().findItem(R.id.readingaction_tts).setTitle(menuIconWithText(AppCompatResources.getDrawable(mContext, (isInNightMode) ? R.drawable.audio : R.drawable.audio_red), ""));


        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mode.getMenu().findItem(R.id.readingaction_copy).setIcon((isInNightMode) ? R.drawable.content_copy : R.drawable.content_copy_red);
            mode.getMenu().findItem(R.id.readingaction_paylas).setIcon((isInNightMode) ? R.drawable.share : R.drawable.share_red);
            mode.getMenu().findItem(R.id.readingaction_tercumeet).setIcon((isInNightMode) ? R.drawable.changelang : R.drawable.languages_red);
            mode.getMenu().findItem(R.id.readingaction_addbookmark).setIcon((isInNightMode) ? R.drawable.bookmarks : R.drawable.bookmarks_red);
            mode.getMenu().findItem(R.id.readingaction_tts).setIcon((isInNightMode) ? R.drawable.audio : R.drawable.audio_red);

        } else {
            mode.getMenu().findItem(R.id.readingaction_copy).setIcon(R.drawable.content_copy).setTitle(R.string.kopyala);
            mode.getMenu().findItem(R.id.readingaction_paylas).setIcon(R.drawable.share).setTitle(R.string.paylas);
            mode.getMenu().findItem(R.id.readingaction_tercumeet).setIcon(R.drawable.changelang).setTitle(R.string.translate);
            mode.getMenu().findItem(R.id.readingaction_addbookmark).setIcon(R.drawable.bookmarks).setTitle(R.string.isaretekle);
            mode.getMenu().findItem(R.id.readingaction_tts).setIcon(R.drawable.audio).setTitle(R.string.tts_dinle);

        }


        super.onActionModeStarted(mode);
    }

    // Builds a menu title that shows the given icon in front of the text
    private CharSequence menuIconWithText(Drawable icon, String title) {

        // An ImageSpan draws nothing without bounds, so the intrinsic size is set; the span covers
        // the first of the two leading spaces.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        SpannableString sb = new SpannableString("  " + title);
        ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        // Cleared so the next selection mode gets its menu rebuilt in onActionModeStarted.
        mActionMode = null;
        super.onActionModeFinished(mode);
    }


    public interface OnSelectionRetrievedListener {
        void onSelectionRetrieved(String text, String langCode);
    }

    /**
     * Reads the selection as "code%%%text" from the page. The result arrives as a quoted JSON
     * string, so the quotes are removed, the code is taken before the first "%%%" and the text
     * after it. Escaped double line breaks become a space, single ones a newline, and leftover
     * backslashes are dropped. Empty text or the word "null" skips the listener.
     */
    public void getSelectionFromWebViews(final OnSelectionRetrievedListener l) {


        ValueCallback<String> resultCallback = result -> {
            String unquotedResult = result.substring(1, result.lastIndexOf("\""));
            String langCode = unquotedResult.substring(0, unquotedResult.indexOf("%%%"));
            String selectedText = unquotedResult.substring(unquotedResult.indexOf("%%%") + 3).replace("\\n\\n", " ").replace("\\n", "\n").replace("\\", "").trim();

            if (selectedText.length() != 0 && !selectedText.equals("null")) {


                l.onSelectionRetrieved(selectedText, langCode);

            }
        };

        evalJS(webView, "getSelectionTextAndItsLangCode();", resultCallback);

    }

    /**
     * Reads the number after the last hyphen: "prg-12" gives 12 and "page-3" gives 3. Null or a
     * string with no hyphen gives 0; a non-numeric suffix throws NumberFormatException.
     */
    public int getNumberFromAnchor(String anchor) {
        if (anchor == null) return 0;
        int i = anchor.lastIndexOf('-');
        if (i < 0) return 0;
        return Integer.parseInt(anchor.substring(i + 1));


    }

    /**
     * Pages beyond the book give -1; otherwise (page - 1) / pages per section, with pages below 1
     * treated as 1. With 20 pages per section, pages 1 and 20 give section 0 and page 21 gives
     * section 1.
     */
    public int convertPageToSection(int pageNo) {

        if (pageNo > book.getPageCount()) return -1;
        return Math.max(0, pageNo - 1) / sectionPageOffset;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player and translator are released when the activity ends, so playback does not
        // continue after leaving the screen.
        if (manager != null) {
            manager.kill();
            isPlayingAudioBook = false;

        }
        if (googleTranslator != null) {
            googleTranslator.finish();
            googleTranslator = null;
        }

    }


    /**
     * Shows a word and its definitions in a small undimmed dialog at the top of the screen, at
     * most one at a time. The main definition is inserted at the front of additionalDefinitions,
     * so definition "a" with extras ["b", "c"] lists 1. a, 2. b, 3. c. With extract set, listed
     * definitions are cut to 80 characters and a single definition to 220.
     */
    public void showLugatPopup(Word currWord, List<String> additionalDefinitions, boolean isGoogleResult, boolean extract, DialogInterface.OnClickListener ttsListener) {
        // A second request while a popup is showing is dropped instead of stacking dialogs.
        if (lugatAlertDialog != null && lugatAlertDialog.isShowing()) {
            return;
        }
        if (currWord == null) return;

        // Built on the UI thread because lookups arrive from the database thread and translator
        // callbacks.
        runOnUiThread(() -> {
            StringBuilder popupHtml = new StringBuilder();

            // The word is shown in upper case, coloured by night mode, followed by U+202A, the
            // left-to-right embedding mark.
            popupHtml.append("<b><font color='" + ((isInNightMode) ? "#00FFFF" : "#8e0000") + "'>" +
                    currWord.fullWord.toUpperCase() + ": </font></b>\u202a");


            if (additionalDefinitions != null && additionalDefinitions.size() > 0) {
                if (currWord.definition != null)
                    additionalDefinitions.add(0, currWord.definition);


                int i = 1;
                for (String definition :
                        additionalDefinitions) {
                    popupHtml.append("<br>");
                    if (extract && definition.length() > 80)
                        popupHtml.append("<b><u>" + (i) + ".</u> " + definition.substring(0, 80) + " ... </b>");
                    else {
                        popupHtml.append("<b><u>" + (i) + ".</u> " + definition + "</b>");
                    }


                    i++;
                }
            } else if (currWord.definition != null) {
                if (extract && currWord.definition.length() > 220)
                    popupHtml.append("<b>" + currWord.definition.substring(0, 220) + " ... </b>");
                else
                    popupHtml.append("<b>" + currWord.definition + "</b>");
            }


            if (isGoogleResult) {
                popupHtml.append("<br><br><u>(Google Translate)</u>");
            }

            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(mContext, R.style.Theme_MyApp_Dialog_Alert)
                    .setMessage(Html.fromHtml(popupHtml.toString()));
            // The speech button appears only with a listener; the translate button only for
            // database results in a language other than TR.
            if (ttsListener != null) {
                dialogBuilder.setNeutralButton(R.string.tts_dinle, null);

            }

            if (!isGoogleResult && currWord.language != null && !currWord.language.equals("TR")) {
                dialogBuilder.setPositiveButton(R.string.translate, null);

            }
            AlertDialog alertDialog = dialogBuilder.create();


            alertDialog.getWindow().setDimAmount(0.0f);
            alertDialog.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

            // Buttons are created with null listeners and wired here, because clicks set directly
            // on the button views do not dismiss the dialog on their own.
            alertDialog.setOnShowListener(dialogInterface -> {


                Button ttsButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                if (ttsButton != null) {
                    Drawable drawableTTS = getResources().getDrawable(R.drawable.audio).mutate();
                    drawableTTS = DrawableCompat.wrap(drawableTTS);
                    DrawableCompat.setTint(drawableTTS, getResources().getColor(R.color.dialogButtonColor));
                    ttsButton.setCompoundDrawablesWithIntrinsicBounds(drawableTTS, null, null, null);
                    // The speech button can be pressed again and again while the popup stays open.
                    ttsButton.setOnClickListener(view -> ttsListener.onClick(dialogInterface, 0));
                }
                Button dictButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                if (dictButton != null) {
                    Drawable drawableDICT = getResources().getDrawable(R.drawable.changelang).mutate();
                    drawableDICT = DrawableCompat.wrap(drawableDICT);
                    DrawableCompat.setTint(drawableDICT, getResources().getColor(R.color.dialogButtonColor));
                    dictButton.setCompoundDrawablesWithIntrinsicBounds(drawableDICT, null, null, null);


                    // Translating closes this popup first, so the result popup is not dropped by
                    // the one-at-a-time check.
                    dictButton.setOnClickListener(view -> {
                        if (lugatAlertDialog != null) {
                            lugatAlertDialog.dismiss();
                        }
                        googleTranslator.translate(currWord.fullWord, currWord.language.toLowerCase(Locale.ENGLISH), currentAppLang.toLowerCase(Locale.ENGLISH), googleTranslatorListener);


                    });
                }

            });
            // A finishing activity cannot show dialogs; the stored dialog drives the one-at-a-time
            // check.
            if (!((Activity) mContext).isFinishing()) {
                lugatAlertDialog = alertDialog;
                alertDialog.show();

            }
        });


    }

    /**
     * Looks up a tapped word in the local word database on a background thread and shows the best
     * match. It tries ever shorter prefixes of the normalised word, "abcdef" giving "abcdef%",
     * "abcde%", "abcd%" and "abc%", and takes the first candidate whose simple form occurs in the
     * normalised paragraph. Only letter-only words of two or more letters are looked up; a
     * two-letter word yields no prefix pattern and goes straight to the no-match handling.
     */
    public void searchWordInLugatAndShowPopup(final String clickedWord, final String paragraphText, final String currentLanguage, DialogInterface.OnClickListener ttsListener) {

        new Thread(() -> {

            // The database is queried off the UI thread; showLugatPopup moves the result back onto
            // it.
            WordVecizeRoomDB db = App.getDatabase();


            String simplifiedParagraph = Utils.normalizeWord(paragraphText, currentLanguage);
            String simplifiedClickedWord = Utils.normalizeWord(clickedWord.trim(), currentLanguage);


            if (simplifiedClickedWord.matches("\\p{L}+") && simplifiedClickedWord.length() >= 2) {
                // With the marker instead of paragraph text, the paragraph becomes the word
                // itself, so a candidate matches only when its simple form occurs inside the
                // tapped word.
                if (paragraphText.equals("FLAG_ACTIONMODEBUGFIX")) {
                    simplifiedParagraph = simplifiedClickedWord;
                }


                List<String> pattern = new ArrayList<>();
                Word matchingLugatWord = null;


                int wordLen = simplifiedClickedWord.length();
                for (int k = wordLen; k >= 3; k--) {
                    pattern.add(simplifiedClickedWord.substring(0, k) + '%');
                }


                // Patterns run from longest to shortest and stop at the first match, so the
                // longest matching prefix wins.
                for (int j = 0; j < pattern.size() && matchingLugatWord == null; j++) {
                    List<Word> queryResultsLength1Prefix = db.wordDao().getAllPrefixCandidateLugatMatchesOrderedByLength1Prefix(currentLanguage, pattern.get(j));
                    if (queryResultsLength1Prefix != null && queryResultsLength1Prefix.size() > 0) {

                        for (Word candidateWord :
                                queryResultsLength1Prefix) {
                            if (simplifiedParagraph.contains(candidateWord.simpleWord)) {
                                matchingLugatWord = candidateWord;
                                break;
                            }
                        }
                    }
                }


                if (matchingLugatWord != null) {
                    // Every definition of the matched word is fetched; the first becomes the main
                    // definition and the rest are listed below it.
                    List<String> additionalDefinitions = db.wordDao().getMultipleDefinitionsOfWord(matchingLugatWord.simpleWord, currentLanguage);
                    matchingLugatWord.definition = additionalDefinitions.remove(0);

                    showLugatPopup(matchingLugatWord, additionalDefinitions, false, true, ttsListener);
                } else {
                    // With no match, a TR word is shown with "-" as its definition; words in other
                    // languages go to the translator instead.
                    if (currentLanguage.equalsIgnoreCase("TR")) {
                        showLugatPopup(new Word(simplifiedClickedWord, simplifiedClickedWord, "-", currentLanguage, 0), null, false, true, ttsListener);
                    } else {
                        googleTranslator.translate(simplifiedClickedWord, currentLanguage.toLowerCase(Locale.ENGLISH), currentAppLang.toLowerCase(Locale.ENGLISH), googleTranslatorListener);

                    }
                }


            }
        }).start();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bookreading_actionbar, menu);
        return true;
    }

    /**
     * Keys match the ones onCreate reads back, so a recreate restores position, zoom, layout and
     * audio settings.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("currentSection", currentSection);
        savedInstanceState.putInt("currentParagraph", currentParagraph);
        savedInstanceState.putInt("currentPage", currentPage);
        savedInstanceState.putString("currentParagraphId", currentParagraphId);
        savedInstanceState.putString("currentPageId", currentPageId);
        savedInstanceState.putInt("currentZoom", currentZoom);
        savedInstanceState.putBoolean("playFABVisible", playFABVisible);


        savedInstanceState.putBoolean("isInNightMode", isInNightMode);
        savedInstanceState.putBoolean("isFullscreen", isFullscreen);

        savedInstanceState.putBoolean("isTurkishAtTop", isTurkishAtTop);
        savedInstanceState.putString("currentReadingMode", currentReadingMode);
        savedInstanceState.putFloat("currentAudioSpeed", currentAudioSpeed);
        savedInstanceState.putFloat("currentAudioPitch", currentAudioPitch);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

    }


    /**
     * The menu opens the side panel or toggles the reading mode bar; the click still reaches the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.action_menuopen) {
            openSideMenu();
        } else if (itemId == R.id.action_readingmode) {
            toggleReadingModesNV();
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * A new side menu fragment is built each time with the current book, orientation, theme and
     * reading mode. It opens from the left for RTL app languages and from the right otherwise.
     */
    void openSideMenu() {


        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new ReadingRightMenuFragment();
        Bundle args = new Bundle();
        args.putString("bookId", bookId);
        args.putBoolean("isLandscape", isLandscape);
        args.putBoolean("isInNightMode", isInNightMode);
        args.putString("currentReadingMode", currentReadingMode);
        args.putInt("bookPageCount", book.getPageCount());

        fragment.setArguments(args);

        transaction.replace(R.id.rightMenuFrameLayout, fragment);
        transaction.commit();


        if (isAppLangRTL) {
            mainSML.toggleLeftSlide();
        } else {
            mainSML.toggleRightSlide();
        }


    }

    /**
     * Choosing the current mode does nothing; otherwise the page switches layout without
     * reloading. The mode is saved to preferences only in onPause.
     */
    public void changeReadingMode(String readingMode) {
        if (currentReadingMode.equals(readingMode)) return;


        currentReadingMode = readingMode;
        evalJS(webView, "changeReadingMode('" + readingMode + "');", null);

    }


    /**
     * Both arrays are turned into JSON by Gson and placed inside single-quoted script arguments,
     * for example '["prg-3","prg-4","prg-5","prg-6"]'.
     */
    public void highlightSearchMatches(String[] prgNames, String[] searchQueryTokens) {


        Gson gson = new Gson();
        String jsonPrgNames = gson.toJson(prgNames);
        String jsonSearchQueryTokens = gson.toJson(searchQueryTokens);

        evalJS(webView, "highlightSearchedWordsInParagraphs('" + jsonPrgNames + "', '" + jsonSearchQueryTokens + "');", null);


    }

    /**
     * Item 0 is the book's first language and item 1 the other one; each loads that language's
     * audiobook through initAudioBook.
     */
    public void showDialogSelectAudioBookLanguage() {
        String[] mCharSequenceItems = {Utils.getLangName(book.getLangCodeFirst(), this), Utils.getLangName(book.getLangCodeOther(), this)};

        new MaterialAlertDialogBuilder(BookMergedWebReadActivity.this, R.style.Theme_MyApp_Dialog_Alert)
                .setCancelable(true)
                .setTitle(R.string.dinle)
                .setItems(mCharSequenceItems, (dialog, position) -> {
                    switch (position) {
                        case 0:
                            initAudioBook(book.getUniqueBookIdFirst());
                            isPlayingTurkishAudioBook = true;
                            dialog.dismiss();


                            break;
                        case 1:
                            initAudioBook(book.getUniqueBookIdOther());
                            isPlayingTurkishAudioBook = false;
                            dialog.dismiss();
                            break;


                    }

                })
                .create().show();

    }


    /**
     * Opened with no arguments.
     */
    public void showAudioSettingsDialog() {

        AudioSettingsDialogFragment audioSettingsFragment = new AudioSettingsDialogFragment();

        audioSettingsFragment.show(getSupportFragmentManager(), "audioSettingsDialog");


    }


    /**
     * Flips which language comes first, applies it to the page and saves it under the RTL or LTR
     * key for this book.
     */
    public void triggerSwapOrder() {

        boolean targetMode = !isTurkishAtTop;
        performSwapOrder(targetMode);
        if (book.isRTL()) {

            sharedPreferences.edit().putBoolean("turkishAtTopPrefRTL_v2", targetMode).apply();
        } else {
            sharedPreferences.edit().putBoolean("turkishAtTopPref_v2", targetMode).apply();
        }
    }


    /**
     * Acts only when the target differs from the current order. Only the comparative layouts are
     * swapped; in a single-language mode just the flag changes, and it takes effect when a
     * comparative tab is chosen next.
     */
    public void performSwapOrder(boolean targetMode) {
        if (!isTurkishAtTop && targetMode) {
            isTurkishAtTop = true;
            if (currentReadingMode.equals(ReadingMode.COMPARATIVE_SIDE_BY_SIDE_OTHER_FIRST)) {
                changeReadingMode(ReadingMode.COMPARATIVE_SIDE_BY_SIDE_TR_FIRST);


            } else if (currentReadingMode.equals(ReadingMode.COMPARATIVE_TOP_AND_BOTTOM_OTHER_FIRST)) {
                changeReadingMode(ReadingMode.COMPARATIVE_TOP_AND_BOTTOM_TR_FIRST);
            }
        } else if (isTurkishAtTop && !targetMode) {
            isTurkishAtTop = false;
            if (currentReadingMode.equals(ReadingMode.COMPARATIVE_SIDE_BY_SIDE_TR_FIRST)) {
                changeReadingMode(ReadingMode.COMPARATIVE_SIDE_BY_SIDE_OTHER_FIRST);


            } else if (currentReadingMode.equals(ReadingMode.COMPARATIVE_TOP_AND_BOTTOM_TR_FIRST)) {
                changeReadingMode(ReadingMode.COMPARATIVE_TOP_AND_BOTTOM_OTHER_FIRST);
            }
        }
    }

    /**
     * Shows the bar when it is hidden in any way and hides it when visible.
     */
    public void toggleReadingModesNV() {
        if (readingModesTopNV != null) {
            if (readingModesTopNV.getVisibility() != View.VISIBLE) {
                toggleReadingModesNV(true);
            } else {
                toggleReadingModesNV(false);

            }

        }

    }

    /**
     * Shows or hides the reading mode bar at once, without animation.
     */
    public void toggleReadingModesNV(boolean mode) {
        if (readingModesTopNV != null) {
            if (mode) {
                if (readingModesTopNV.getVisibility() != View.VISIBLE) {

                    readingModesTopNV.setVisibility(View.VISIBLE);
                }
            } else {
                readingModesTopNV.setVisibility(View.GONE);

            }

        }

    }


    /**
     * Flips between full screen and normal.
     */
    public void toggleFullscreen() {
        toggleFullscreen(!isFullscreen);

    }

    /**
     * Full screen here hides only the action bar and the reading mode bar; the system bars are
     * hidden once by hideSystemUI in onCreate. A hint toast appears each time full screen is
     * entered.
     */
    public void toggleFullscreen(boolean mode) {

        if (mode) {
            toggleReadingModesNV(false);

            actionBar.hide();
            Toast.makeText(getApplicationContext(), R.string.msg_exitfullscreen, Toast.LENGTH_LONG).show();
            isFullscreen = true;
        } else {
            actionBar.show();
            isFullscreen = false;

        }

    }

    /**
     * Android R and later hide the system bars through the insets controller, letting a swipe show
     * them for a moment; older versions set fullscreen and immersive sticky flags on the decor
     * view.
     */
    public void hideSystemUI() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController insetsController = getWindow().getInsetsController();

            if (insetsController != null) {
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                insetsController.hide(WindowInsets.Type.systemBars());
                getWindow().setNavigationBarColor(getColor(R.color.primaryDarkColor));


            }


        } else {

            View decorView = getWindow()
                    .getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            decorView.setSystemUiVisibility(uiOptions);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
    }

    /**
     * Android R and later bring back only the navigation bar; older versions clear the hide,
     * fullscreen and immersive flags.
     */
    public void showSystemUI() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.show(WindowInsets.Type.navigationBars());


            }
        } else {

            View decorView = getWindow()
                    .getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE;
                uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            decorView.setSystemUiVisibility(uiOptions);

        }
    }

    /**
     * Back first leaves full screen, then closes an open side menu, and only then leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (isFullscreen) {
            toggleFullscreen(false);
        } else if (mainSML != null && (mainSML.isLeftSlideOpen() || mainSML.isRightSlideOpen())) {
            closeSlideMenu();

        } else {
            super.onBackPressed();

        }
    }


    /**
     * Accepts text zoom from 30 to 400 percent and ignores other values; the value is saved to
     * preferences in onPause. The pinch clamp of 0.3..4.0 gives exactly this range.
     */
    public void setZoomWebViews(int value) {
        Log.d("setZoomWebViews", "newZoom " + value);


        if (value < 30 || value > 400) return;

        webView.getSettings().setTextZoom(value);


        currentZoom = value;


    }


    /**
     * The page changes colours at once, and the default night mode is set for the whole app, which
     * recreates started activities whose mode changes.
     */
    public void changeNightMode(boolean mode) {

        isInNightMode = mode;
        evalJS(webView, "changeNightMode(" + mode + ");", null);

        AppCompatDelegate.setDefaultNightMode(mode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);


    }


    /**
     * Both sides are closed, since the open side depends on the app language.
     */
    public void closeSlideMenu() {

        if (mainSML != null && (mainSML.isLeftSlideOpen() || mainSML.isRightSlideOpen())) {
            mainSML.closeLeftSlide();
            mainSML.closeRightSlide();


        }

    }


    /**
     * Turns pinch gestures into text zoom. A zoom is applied only when the scale has moved more
     * than 10 percent from the last applied value: from 1.0, 1.08 is ignored and 1.12 sets zoom
     * 112 and becomes the new base. mScaleFactor starts at 1.0 in each activity and is not taken
     * from currentZoom.
     */
    public class WebViewOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        float startScale;
        float endScale;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            onScaling = true;
            mScaleFactor *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(.3f, Math.min(mScaleFactor, 4.0f));

            Log.i("onScale", " detector.getScaleFactor()=" + detector.getScaleFactor() + " mScaleFactor=" + mScaleFactor + " startScale = " + startScale + "\nmScaleFactor/startScale=" + mScaleFactor / startScale);

            int newZoom = (int) (mScaleFactor * 100);
            if ((mScaleFactor / startScale) > 1.1f || (mScaleFactor / startScale) < 0.9f) {


                setZoomWebViews(newZoom);
                startScale = mScaleFactor;
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            startScale = mScaleFactor;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Kept for logging; zoom is applied only in onScale.
            endScale = detector.getScaleFactor() ;
            Log.d("onScaleEnd", "mScaleFactor = " + mScaleFactor);

        }

    }


    /**
     * The locale is reapplied and the activity recreated; its state comes back through
     * onSaveInstanceState.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LocaleHelper.setLocaleAndRefreshApplicationContext(getBaseContext(), LocaleHelper.getPersistedLocale(this));

        recreate();
    }

    /**
     * Width in pixels of the default display, used for the side menu padding.
     */
    public int getScreenWidth(Context c) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) c.getSystemService(WINDOW_SERVICE);


        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }


    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the persisted app locale before any resources are read.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }


    /**
     * Methods the page scripts call as window.androidInterface. They run on a WebView thread, not
     * the UI thread, so view work is posted with runOnUiThread.
     */
    class MyJavaScriptInterface {

        private Context ctx;

        MyJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }


        /**
         * Stores the position the page reports and refreshes the title from it.
         */
        @JavascriptInterface
        public void receiveCurrentPrgAndPage(String prg, String page) {
            currentParagraphId = prg;
            currentPageId = page;
            currentParagraph = getNumberFromAnchor(currentParagraphId);

            currentPage = getNumberFromAnchor(currentPageId);

            runOnUiThread(() -> updateActionBarTitle());


        }

        /**
         * Lets the audio advance know when to move on to the next section.
         */
        @JavascriptInterface
        public void receiveLastPrgOfSection(String lastPrgId) {
            lastPrgOfCurrentSection = getNumberFromAnchor(lastPrgId);

        }

        /**
         * Each entry reads "anchor:::paragraph", for example "x-3:::prg-40" maps x-3 to prg-40.
         * The map is replaced on every report.
         */
        @JavascriptInterface
        public void receiveFihristPrgMapping(String[] fihristPrgMapping) {

            currentSectionFihristPrgMapping = new HashMap<>();
            for (String item : fihristPrgMapping) {
                currentSectionFihristPrgMapping.put(TextUtils.split(item, ":::")[0], TextUtils.split(item, ":::")[1]);

            }

        }

        /**
         * When the active paragraph changes during playback, the restart flag is set and playback
         * paused and resumed, so the audio jumps to the start of the new paragraph or to the file
         * that holds it.
         */
        @JavascriptInterface
        public void activePrgChanged(String activeParagraphId, String prevParagraphId, final String activePageId) {
            currentParagraphId = "" + activeParagraphId;
            currentPageId = "" + activePageId;
            currentParagraph = getNumberFromAnchor(currentParagraphId);
            int prevParagraph = getNumberFromAnchor(prevParagraphId);
            currentPage = getNumberFromAnchor(currentPageId);

            runOnUiThread(() -> {

                updateActionBarTitle();
            });
            runOnUiThread(() -> {
                if (manager != null && isPlayingAudioBook()) {
                    repeatCurrentPrg = true;
                    pauseAudioBook();
                    playAudioBook();
                }
            });


        }


        /**
         * The page has finished setting up, so the veil is removed and the title refreshed.
         */
        @JavascriptInterface
        public void initPageFinished() {
            runOnUiThread(() -> {
                updateActionBarTitle();
                hideProgressAndRevealWebView();


            });


        }


        /**
         * Stores the paragraph reached by a finished scroll and restarts audio that is out of step
         * with it. Playback keeps going when the paragraph did not change, or moved forward by one
         * with the position already at its start. A step back, a jump of two or more, or a step
         * forward before the audio reaches the paragraph restarts it: with prev 5, current 6,
         * position 40000 and checkpoint 6 starting at 42000, playback restarts at 6; at 42100 it
         * continues.
         */
        @JavascriptInterface
        public void scrollFinished(String activeParagraphId, String prevParagraphId, int activeParagraphDistanceToWindow, final String activePageId) {
            runOnUiThread(() -> {
                currentParagraphId = "" + activeParagraphId;
                currentPageId = "" + activePageId;
                currentParagraph = getNumberFromAnchor(currentParagraphId);
                int prevParagraph = getNumberFromAnchor(prevParagraphId);
                currentPage = getNumberFromAnchor(currentPageId);
                if (manager != null && isPlayingAudioBook()) {

                    boolean isPositionOutOfRangeLowerThanExpected = currentPositionAudioMillis < checkpoints.get(currentParagraph).getStartMillis();
                    boolean goesNextSectionWithSideButtons = (currentParagraph - prevParagraph) == 1 && isPositionOutOfRangeLowerThanExpected;
                    boolean isParagraphChangeOutOfStepWithAudio = !(!goesNextSectionWithSideButtons
                            && !(prevParagraph - currentParagraph == 1)
                            && (Math.abs(currentParagraph - prevParagraph) <= 1));

                    // A pending move to the next file also forces a restart, and the latch is
                    // cleared after it.
                    if (passToNextAudio || isParagraphChangeOutOfStepWithAudio) {


                        Log.d("JSINT AUDIOBOOK", "pause&play() block currentParagraph: " + currentParagraph + " / prevParagraph : " + prevParagraph);
                        pauseAudioBook();
                        playAudioBook();
                        passToNextAudio = false;
                    }
                }

                updateActionBarTitle();
                Log.d("JSINT", "currPrgId: " + currentParagraphId + " / currPage: " + currentPageId);
            });


        }

        /**
         * Handles the selection sent when the menu opens. Quotes and the marks ; ' . ? ! : are
         * removed. Chinese and Japanese selections of any length pass, others need two or more
         * characters, and text with a space is ignored. TR app with EN or TR text, or EN app with
         * EN text, uses the local word database; other languages go to the translator.
         */
        @JavascriptInterface
        public void receiveSelectedText(String selected, String paragraphText, String selectedLocale) {
            String cleanedSelected = selected.trim().replaceAll("[\";'.?!:]", "");
            if ((selectedLocale.equals("JA") || selectedLocale.equals("CN")) || cleanedSelected.length() >= 2) {
                //NORMAL CASE
                if (!cleanedSelected.contains(" ")) {

                    if (currentAppLang.equals("TR") && (selectedLocale.equals("EN") || selectedLocale.equals("TR"))) {

                        showLugatFromLocalDB(cleanedSelected, paragraphText, selectedLocale);


                    } else if (currentAppLang.equals("EN") && selectedLocale.equals("EN")) {
                        showLugatFromLocalDB(cleanedSelected, paragraphText, selectedLocale);


                    } else if ((selectedLocale.equals("CN"))) {
                        // Chinese is sent to the translator as "zh-CN".
                        googleTranslator.translate(cleanedSelected, "zh-CN", currentAppLang.toLowerCase(Locale.ENGLISH), googleTranslatorListener);


                    } else {
                        // Text already in the app language is translated into TR instead, so it is
                        // not translated into itself: a DE selection in a DE app gets target "tr".
                        String targetLanguage = (selectedLocale.toLowerCase(Locale.ENGLISH).equals(currentAppLang.toLowerCase(Locale.ENGLISH)) ? "TR" : currentAppLang).toLowerCase(Locale.ENGLISH);

                        googleTranslator.translate(cleanedSelected, selectedLocale.toLowerCase(Locale.ENGLISH), targetLanguage, googleTranslatorListener);

                    }
                }


            }
        }


        /**
         * The popup's speech button reads the selected word in the language it was selected in.
         */
        void showLugatFromLocalDB(String cleanedSelected, String paragraphText, String selectedLocale) {
            searchWordInLugatAndShowPopup(cleanedSelected, paragraphText, selectedLocale, (dialogInterface, i) -> {

                googleTranslator.playTTS(cleanedSelected, selectedLocale.toLowerCase(Locale.ENGLISH), BookMergedWebReadActivity.this);
            });
        }


    }


    /**
     * Refreshes the action bar: the book title line shows "page N | name", and the subtitle shows
     * the table of contents entry that holds the current paragraph. It picks the last entry, in
     * list order, whose mapped paragraph is not after currentParagraph; with entries at prg-10 and
     * prg-30 and current paragraph 25, the first wins. Without a mapped entry, it falls back to
     * the last entry whose page number is below the current page.
     */
    public void updateActionBarTitle() {
        if (actionBar == null || bookNameActionBarTV == null) return;

        if (currentPageId != null) {
            int pageNumber = getNumberFromAnchor(currentPageId);


            bookNameActionBarTV.setText(getString(R.string.sayfa) + " " + pageNumber + " | " + book.getName());


        }
        // The subtitle needs the page id, the entries and the mapping the page reports; until all
        // exist only the title line is set.
        if (currentPageId == null || fihristList == null || currentSectionFihristPrgMapping == null) return;


        int pageNumber = getNumberFromAnchor(currentPageId);

        currentFihristItem = null;
        for (FihristItem item : fihristList) {

            String itemParagraphId = null;
            for (Map.Entry<String, String> entry : currentSectionFihristPrgMapping.entrySet()) {
                String key = entry.getKey();

                if (key.equals(item.getAnchorId())) {
                    itemParagraphId = currentSectionFihristPrgMapping.get(item.getAnchorId());
                }
            }
            if (itemParagraphId != null) {
                if (this.currentParagraph >= getNumberFromAnchor(itemParagraphId)) {
                    currentFihristItem = item;

                }
            }


        }

        if (currentFihristItem == null) {
            for (FihristItem item : fihristList) {
                if (pageNumber > item.getPageNumber()) {
                    currentFihristItem = item;
                }

            }
        }

        if (currentFihristItem != null)
            fihristNameActionBarTV.setText(currentFihristItem.getMergedLabels());


    }

    /**
     * Saves the last-read bookmark from the page's current anchors; nothing is saved until the
     * page has reported a position.
     */
    public void saveLastReadParagraph() {
        if (currentPageId != null && currentParagraphId != null) {
            BookmarksService.setLastReadBookmark(bookId, currentParagraphId, getNumberFromAnchor(currentPageId), this);

        }
    }

    @Override
    protected void onResume() {
        // Start of the visit timed for the reading analytics event sent in onPause.
        startTimeAnalytics = System.currentTimeMillis();
        //ANALYTICS DATE

        Log.d("ANALYTICS", "startTime = " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(startTimeAnalytics)));

        super.onResume();
    }

    /**
     * Saves zoom, reading mode under the RTL or LTR key, and the last-read position, then logs the
     * visit length. 125000 ms gives 2 minutes and 125 seconds, each counted from the full
     * duration.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sharedPreferences.edit().putInt("textZoomPreference", currentZoom).apply();
        if (book.isRTL()) {
            sharedPreferences.edit().putString("readingModePrefRTL", currentReadingMode).apply();
        } else {
            sharedPreferences.edit().putString("readingModePref", currentReadingMode).apply();
        }

        saveLastReadParagraph();

        endTimeAnalytics = System.currentTimeMillis();

        long timeSpentMillis = (endTimeAnalytics - startTimeAnalytics);

        long timeSpendMinutes = TimeUnit.MILLISECONDS.toMinutes(timeSpentMillis);
        long timeSpendSeconds = TimeUnit.MILLISECONDS.toSeconds(timeSpentMillis);
        Log.d("ANALYTICS", "endTimeAnalytics = " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(endTimeAnalytics)));
        Log.d("ANALYTICS", "timeSpend seconds = " + timeSpendSeconds);

        Bundle params = new Bundle();
        params.putString("bookId", book.getBookId());
        params.putString("commonBookId", book.getCommonBookId());

        params.putLong("timeSpendMinutes", timeSpendMinutes);
        params.putLong("timeSpendSeconds", timeSpendSeconds);
        params.putString("langCodeOther", book.getLangCodeOther());
        params.putString("appLang", LocaleHelper.getPersistedLocale(this).toUpperCase());
        analyticsService.logEvent("readBook", params);

    }


    /**
     * Acts only after a section has finished loading and while the veil is up, so repeated calls
     * leave the view as it is.
     */
    public void hideProgressAndRevealWebView() {
        if (!bookPageLoaded) return;
        runOnUiThread(() -> {
            if (findViewById(R.id.loadingVeil).getVisibility() == View.VISIBLE) {
                webView.setVisibility(View.VISIBLE);
                findViewById(R.id.loadingVeil).setVisibility(View.GONE);
                updateActionBarTitle();

            }
        });

    }

    /**
     * INVISIBLE keeps the WebView laid out while the veil covers it, so the page can render before
     * it is revealed.
     */
    public void showProgressAndHideWebView() {

        runOnUiThread(() -> {
            findViewById(R.id.loadingVeil).setVisibility(View.VISIBLE);

            webView.setVisibility(View.INVISIBLE);


        });


    }


}
