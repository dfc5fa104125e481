/*
 * Runs the search screen: the user ticks languages in the options grid and types into a SearchView
 * that suggests completions for the last word. On submit, a background thread asks SearchService
 * for results grouped by book title. The grouped map is copied on the main thread into
 * mappedResults, which the drawer's book list adapter reads. Picking a book there fills
 * shownResults, the list the RecyclerView adapter shows with the searched keywords highlighted.
 * langCheckedList is shared by the checkbox listeners, the suggestions and the search, and
 * prepareOptionsLayout needs searchService to be set first in onCreate.
 */
package com.brameren.search;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.Utils;
import com.zenlario.risaleinur.activity.LocaleAppCompatActivity;
import com.zenlario.risaleinur.service.AnalyticsService;
import com.zenlario.risaleinur.service.FihristService;
import com.zenlario.risaleinur.service.LocaleHelper;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.unnamed.b.atv.model.TreeNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends LocaleAppCompatActivity implements SearchView.OnQueryTextListener {

    LinearLayout progressBar;
    private ExpandableListView  booksExpandableListView;
    LinearLayout resultsView;
    private GridLayout optionsLayout;
    RelativeLayout bookListSlider;
    DrawerLayout drawerLayout;
    ExtendedFloatingActionButton drawerOpenButton;
    private RecyclerView bookResultsRV;
    /**
     * Rows of the currently selected book. The same list object is handed to
     * searchResultsRVAdapter, so it is cleared and refilled in place and never reassigned.
     */
    private List<SearchResult> shownResults;
    private BookResultsGroupedListAdapter bookExpandedListAdapter;
    private SearchService searchService;
    private AnalyticsService analyticsService;
    /**
     * Codes of the languages whose checkboxes are ticked, in tick order until a search sorts it.
     * Both the suggestions and the searches read it.
     */
    private ArrayList<String> langCheckedList = new ArrayList<>();
    SearchResultRVAdapter searchResultsRVAdapter;
    /**
     * Maps each book title to that book's results from the latest search. The drawer's adapter
     * holds this same map, so it is cleared and refilled rather than replaced.
     */
    Map<String, List<SearchResult>> mappedResults;
    private SearchView searchView;
    String[] searchedKeywords;
    private CheckBox turkishSearchOptionCB;
    /**
     * Becomes true after the first search that found something. From then on, typing shows the
     * drawer button again so earlier results stay reachable.
     */
    boolean hasSearchedEver = false;
    private TextView noResultsTV;
    final String LOG_TAG = "SearchActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);


        progressBar = findViewById(R.id.llProgressBar);
        booksExpandableListView = findViewById(R.id.booksExpandableListView);
        resultsView = findViewById(R.id.resultsView);
        optionsLayout = findViewById(R.id.optionsLayout);
        bookResultsRV = findViewById(R.id.resultRecyclerView);
        bookListSlider = findViewById(R.id.bookListSlider);
        drawerLayout = findViewById(R.id.drawerLayout);
        searchView = findViewById(R.id.searchView);
        drawerOpenButton = findViewById(R.id.drawerOpenButton);
        noResultsTV = findViewById(R.id.noResultsTV);
        // The Turkish checkbox belongs to the options layout itself; the other language checkboxes
        // are inflated and added in prepareOptionsLayout.
        turkishSearchOptionCB = optionsLayout.findViewById(R.id.turkishSearchOptionCB);

        analyticsService = new AnalyticsService(this);


        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        searchView.setOnQueryTextListener(this);
        searchView.setIconifiedByDefault(false); // always show

        // set threshold 0, so on each focus we can see word suggestions
        AutoCompleteTextView searchAutoCompleteTV = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchAutoCompleteTV.setThreshold(0);


        // Must be set before prepareOptionsLayout below, which reads the available languages from
        // it.
        searchService = SearchService.getInstance(getApplicationContext());


        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        bookResultsRV.setLayoutManager(mLayoutManager);
        shownResults = new ArrayList<>();
        mappedResults = new HashMap<>();

        searchResultsRVAdapter = new SearchResultRVAdapter(this, shownResults);
        bookResultsRV.setAdapter(searchResultsRVAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(bookResultsRV.getContext(),DividerItemDecoration.VERTICAL);
        bookResultsRV.addItemDecoration(dividerItemDecoration);

        // Book taps in the drawer come back through bookSelectListener, which fills shownResults
        // for the RecyclerView.
        bookExpandedListAdapter = new BookResultsGroupedListAdapter(this, mappedResults, bookSelectListener);
        booksExpandableListView.setAdapter(bookExpandedListAdapter);


        // Reopens the drawer on the last search's results without searching again.
        drawerOpenButton.setOnClickListener(view -> {
            optionsLayout.setVisibility(View.GONE);
            resultsView.setVisibility(View.VISIBLE);
            searchView.clearFocus();
            openBookListDrawer();
        });


        prepareOptionsLayout();
        // The button and the drawer are never shown together: the button hides when the drawer
        // opens and returns when it closes.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                                           @Override
                                           public void onDrawerOpened(View drawerView) {
                                               drawerOpenButton.hide();
                                           }

                                           @Override
                                           public void onDrawerClosed(View drawerView) {
                                               drawerOpenButton.show();
                                           }

                                           @Override
                                           public void onDrawerSlide(View drawerView, float slideOffset) {

                                           }

                                           @Override
                                           public void onDrawerStateChanged(int newState) {

                                           }
                                       }
        );

    }


    /**
     * Builds one checkbox per language and ticks the app's persisted locale. It then sizes the
     * drawer by orientation and widens the drawer's edge swipe area.
     */
    public void prepareOptionsLayout(){

        optionsLayout.setVisibility(View.VISIBLE);



        List<String> avaliableLangsInBooks = searchService.getAvaliableLangsInBooks();
        Collections.sort(avaliableLangsInBooks, new Comparator<String>() {
            @Override
            public int compare(String lang1, String lang2) {
                //ascending order
                return Utils.getLangName(lang1).compareToIgnoreCase(Utils.getLangName(lang2));
            }
        });
        // Moving RU, then AR, then EN to index 0 leaves them as EN, AR, RU; adding TR below gives
        // TR, EN, AR, RU, then the rest by name. A code not in the list is skipped because remove
        // returns false.
        String[] originalLangBooks = new String[]{"RU", "AR", "EN"};
        // pull AR, EN and RU languages to the top of the language list
        for(int i =0; i<originalLangBooks.length; i++){
            String lang = originalLangBooks[i];
            if(avaliableLangsInBooks.remove(lang))
                avaliableLangsInBooks.add(0, lang);
        }


        // add "TR" as first lang
        avaliableLangsInBooks.add(0,"TR");

        for (String lang : avaliableLangsInBooks){

            CheckBox langCB;
            if(lang.equals("TR"))
                langCB = turkishSearchOptionCB;
            else {
                langCB = (CheckBox) getLayoutInflater().inflate(R.layout.search_options_checkbox, null);
                langCB.setText(Utils.getLangName(lang));
                optionsLayout.addView(langCB);
            }

            // The persisted locale is compared ignoring case, so a stored "tr" ticks the TR box.
            if(lang.equalsIgnoreCase(LocaleHelper.getPersistedLocale(this))){
                langCB.setChecked(true);
                langCheckedList.add(lang);
            }

            // Attached after the initial setChecked, so the pre-ticked language is added once, by
            // the line above, and not again by this listener. Unticking removes one occurrence.
            langCB.setOnCheckedChangeListener((compoundButton, b) -> {
                if(b)
                    langCheckedList.add(lang);
                else
                    langCheckedList.remove(lang);
            });



        }

        // set width of slide according to orientation; portrait 1/2 screen, landscape 2/3
        switch (getResources().getConfiguration().orientation){
            // Uses integer division. A 1080 px wide screen gives 540 px in portrait and 1080/3*2 =
            // 720 px in landscape; any other orientation value leaves the width as it was.
            case Configuration.ORIENTATION_PORTRAIT:
                bookListSlider.getLayoutParams().width = (getScreenWidth(this)/2);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                bookListSlider.getLayoutParams().width = (getScreenWidth(this)/3*2);
                break;
        }


        // widen the drawer's touch drag area five times
        Field mDragger = null;//mRightDragger for right obviously
        // Reads DrawerLayout's left ViewDragHelper and its edge size by reflection, then
        // multiplies the size by five (20 px becomes 100 px). If either field is missing or
        // inaccessible, the stack trace is printed and the default edge stays.
        try {
            mDragger = drawerLayout.getClass().getDeclaredField(
                    "mLeftDragger");
            mDragger.setAccessible(true);
            ViewDragHelper draggerObj = (ViewDragHelper) mDragger
                    .get(drawerLayout);

            Field mEdgeSize = draggerObj.getClass().getDeclaredField(
                    "mEdgeSize");
            mEdgeSize.setAccessible(true);
            int edge = mEdgeSize.getInt(draggerObj);

            mEdgeSize.setInt(draggerObj, edge * 5);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a search for the whole query in the ticked languages. With none ticked, it only shows
     * a toast. Both paths return false.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d(LOG_TAG, "onQueryTextSubmit query = " + query);

        hideKeyboard(this);
        if(langCheckedList.size() == 0){
            Toast toast = Toast.makeText(this, getString(R.string.selectlang), Toast.LENGTH_SHORT );
            toast.show();
            return false;
        }
        // Splits on single blanks for highlighting only: "risale nur" gives {"risale", "nur"},
        // while the service still gets the full query string.
        String[] splittedKeywords = TextUtils.split(query, " ");
        searchedKeywords = splittedKeywords;

        searchResultsRVAdapter.setHighlightedKeywords(splittedKeywords);

        progressBar.setVisibility(View.VISIBLE);

        // Sorting first makes the logged list independent of tick order: ticking EN then AR logs
        // "[AR, EN]". The search receives this sorted order too.
        Collections.sort(langCheckedList);
        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        bundle.putString("searchedLangs", langCheckedList.toString());
        bundle.putString("appLang", LocaleHelper.getPersistedLocale(this).toUpperCase());
        analyticsService.logEvent("searchRequest", bundle);
        // Searches off the main thread; only the copied result map crosses back through
        // runOnUiThread.
        new Thread() {
            public void run() {

                long startTime = System.nanoTime();
                Map<String, List<SearchResult>> foundResults;

                // A clone is passed so that checkbox changes made during the search do not alter
                // the list the search is reading. The service refills one shared map on each search,
                // so searches run one at a time and the results are copied before the next one.
                synchronized (searchService) {
                    foundResults = new HashMap<>(searchService.searchTextAndGetMappedResults(query, (ArrayList<String>) langCheckedList.clone()));
                }
                long endTime = System.nanoTime();
                double timeElapsed = endTime - startTime;
                // Nanoseconds are divided by 1,000,000 and truncated, so 12,345,678 ns logs 12.
                Log.d(LOG_TAG, "total database search in ms: "+((int)(timeElapsed / 1000000.0)));

                runOnUiThread(() -> {
                    // The drawer's map and adapter change only here, on the main thread that reads them.
                    mappedResults.clear();
                    bookExpandedListAdapter.clearBookTitles();
                    mappedResults.putAll(foundResults);
                    bookExpandedListAdapter.updateBookTitles();
                    noResultsTV.setVisibility(View.GONE);
                    // The book rows stay empty until the user picks a book from the new results.
                    shownResults.clear();

                    bookExpandedListAdapter.notifyDataSetChanged();
                    // With exactly one book, its group is opened. Otherwise group 0 is collapsed,
                    // so an earlier expansion does not carry over.
                    if(bookExpandedListAdapter.getGroupCount() == 1)
                        booksExpandableListView.expandGroup(0,true);
                    else
                        booksExpandableListView.collapseGroup(0);

                    searchResultsRVAdapter.notifyDataSetChanged();
                    optionsLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    searchView.clearFocus();


                    resultsView.setVisibility(View.VISIBLE);
                    // An empty map leaves the drawer closed and hasSearchedEver unchanged, and
                    // shows the no-results text instead.
                    if(mappedResults.size()>0){
                        openBookListDrawer();
                        hasSearchedEver = true;
                    } else{
                        showSnackbar(getString(R.string.noresults) );
                        noResultsTV.setVisibility(View.VISIBLE);
                    }
                });
            }
        }.start();
        return false;

    }

    private void openBookListDrawer(){
        drawerLayout.openDrawer(GravityCompat.START,true);
    }

    private void closeBookListDrawer(){
        drawerLayout.closeDrawer(GravityCompat.START,true);
    }


    /**
     * Each edit brings the options back, hides the results, then loads suggestions for the last
     * word being typed. Returning true skips the SearchView's default suggestion handling when
     * nothing was queried; returning false lets it show the new adapter's suggestions.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d(LOG_TAG, "searchview onQueryTextChange");
        optionsLayout.setVisibility(View.VISIBLE);
        resultsView.setVisibility(View.GONE);
        if(hasSearchedEver)
            drawerOpenButton.show();


        String word;
        // if length <= 1 or no selected langs, no need to call db inquiry
        if(newText.length()<=1 || langCheckedList.size()==0 || newText.endsWith(" ")) {

            // Also returns here after a trailing blank, as in "Bende ", since the word before the
            // blank is complete.
            return true;
        }

            // take the last word of the query as search prefix
            // e.g. "Bende ve benim ceylu" -> "ceylu"
            word = newText.substring(newText.lastIndexOf(" ") + 1).trim();

            // The prefix is matched against every ticked language in langCheckedList.
            Cursor cursor = SearchService.getInstance(this).
                    getSuggestionsWithPrefix(word, langCheckedList );

        // A new adapter is built on every qualifying keystroke and replaces the previous one,
        // whose cursor is closed.
        if (searchView.getSuggestionsAdapter() != null)
            searchView.getSuggestionsAdapter().changeCursor(null);
        WordSuggestionCursorAdapter cursorAdapter = new WordSuggestionCursorAdapter( this,
                cursor, searchView);
        searchView.setSuggestionsAdapter(cursorAdapter);


            return false;

    }

    /**
     * Returns the default display's width in pixels, which sizes the drawer.
     */
    public int getScreenWidth(Context c) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;

        return width;
    }

    /**
     * Receives a title key of mappedResults and replaces shownResults with that book's results. It
     * also gives the adapter that book's fihrist tree for the row paths, scrolls to the top and
     * closes the drawer.
     */
    BookSelectListener bookSelectListener = new BookSelectListener() {
        @Override
        public void onBookResultSelected(String bookTitle) {
            shownResults.clear();
            List<SearchResult> list = mappedResults.get(bookTitle);
            shownResults.addAll(list);
            TreeNode fihristTree = FihristService.getFihristTree(bookTitle);
            searchResultsRVAdapter.setFihristTreeOfSelectedBook(fihristTree);
            searchResultsRVAdapter.notifyDataSetChanged();
            bookResultsRV.scrollToPosition(0);
            closeBookListDrawer();
        }
    };

    /**
     * Lets the drawer's book list report a tapped title back to this activity.
     */
    interface BookSelectListener{
        void onBookResultSelected(String bookTitle);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // check if no view has focus:
        View v = activity.getCurrentFocus();
        // With no focused view, a new unattached View is used, and its null window token is what
        // gets passed to hideSoftInputFromWindow.
        if (v == null)
            v = new View(activity);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

}
