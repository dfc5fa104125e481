/*
 * Lists quote categories in the user's saved language and opens VecizePickActivity for a chosen
 * category, a typed search or the favorites. onCreate registers this activity as a VecizeService
 * observer. A background thread then either loads categories at once through update() or shows a
 * blocking progress dialog and asks the service to fetch category translations and quotes.
 * update() and onError() are the Observer callbacks. update() queries the DAO off the UI thread
 * and replaces the contents of the shared categories list on the UI thread, which the adapter
 * renders.
 */
package com.zenlario.risaleinur.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlario.risaleinur.App;
import com.zenlario.risaleinur.Observer;
import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.adapter.VecizeCategoryRVAdapter;
import com.zenlario.risaleinur.model.Category;
import com.zenlario.risaleinur.service.LocaleHelper;
import com.zenlario.risaleinur.service.VecizeService;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.List;

public class VecizeCategoriesActivity extends LocaleAppCompatActivity implements Observer {


    ProgressDialog mProgressDialog;
    List<Category> categories;
    VecizeCategoryRVAdapter rvAdapter;
    SearchView searchView;
    ChipGroup searchLangChipGroup;
    Context context;
    /**
     * Upper-cased saved locale code. update() may overwrite it with "EN", and onCategorySelect
     * forwards it so the pick screen previews the same language the categories were loaded in.
     */
    String vecizePreviewLang;
    Button favoritesButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        vecizePreviewLang = LocaleHelper.getPersistedLocale(App.getContext()).toUpperCase();
        setContentView(R.layout.activity_vecizecategories);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.bekleyiniz));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the dialog stays up until update() or onDestroy dismisses it.
        mProgressDialog.setCancelable(false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.vecizeler);
        }

        RecyclerView categoriesRV = findViewById(R.id.categoriesRV);
        // A grid with span 1 lays the categories out as a single column.
        categoriesRV.setLayoutManager(new GridLayoutManager(this, 1));

        // Registered before the loading thread starts, so a notification raised by the init call
        // below can reach this activity.
        VecizeService.getInstance().registerObserver(this);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        categories = new ArrayList<>();
        new Thread(() -> {

            // checkDBLoaded runs on the worker thread, keeping any database access off the UI
            // thread.
            if (VecizeService.getInstance().checkDBLoaded()) {
                update();
            } else {
                runOnUiThread(() -> mProgressDialog.show());

                VecizeService.getInstance().initCategoryTranslationsAndThenVecizes();
            }
        }).start();


        // The adapter is created after the thread starts. This works because update() touches
        // rvAdapter only inside runOnUiThread, and from a background thread that call queues the
        // work until onCreate has returned.
        rvAdapter = new VecizeCategoryRVAdapter(categories, this);
        categoriesRV.setAdapter(rvAdapter);
        categoriesRV.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        categoriesRV.setItemAnimator(new DefaultItemAnimator());
        categoriesRV.setNestedScrollingEnabled(false);

        searchView = findViewById(R.id.vecizeSearchView);
        searchLangChipGroup = findViewById(R.id.searchLangChipGroup);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // TR is the fallback: a checked TR chip or no checked chip at all (NO_ID) matches
                // no case. For example, with chip_RU checked the search is sent with "RU".
                String searchLangCode = "TR";
                switch (searchLangChipGroup.getCheckedChipId()) {
                    case R.id.chip_EN:
                        searchLangCode = "EN";
                        break;
                    case R.id.chip_AR:
                        searchLangCode = "AR";
                        break;
                    case R.id.chip_RU:
                        searchLangCode = "RU";
                        break;
                }
                onSearchQuery(query.trim(), searchLangCode);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Search runs only on submit; text changes are left to the SearchView.
                return false;
            }
        });

        // The SearchView is shown expanded but not focusable, and focus is moved to its container,
        // so the screen opens without the keyboard.
        searchView.setFocusableInTouchMode(false);
        searchView.setFocusable(false);
        searchView.setIconified(false);
        searchView.clearFocus();


        findViewById(R.id.searchViewLinearLayout).requestFocus();

        favoritesButton = (Button) findViewById(R.id.favoritesButton);
        favoritesButton.setOnClickListener(v -> {
            Intent intent = new Intent(App.getContext(), VecizePickActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ACTION", VecizePickActivity.ACTION_FAVORITESVIEW);
            startActivity(intent);
        });
        favoritesButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(App.getContext(), R.drawable.star_red), null, null, null);
    }


    /**
     * The category id and name fill the ACTION_CATEGORYVIEW branch of VecizePickActivity, and the
     * preview language decides which translation is shown there.
     */
    public void onCategorySelect(Category selectedCategory) {

        Intent intent = new Intent(App.getContext(), VecizePickActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ACTION", VecizePickActivity.ACTION_CATEGORYVIEW);
        intent.putExtra("categoryId", selectedCategory.getId());
        intent.putExtra("categoryName", selectedCategory.getName());
        intent.putExtra("vecizePreviewLang", vecizePreviewLang);
        startActivity(intent);

    }


    /**
     * The query arrives trimmed from the submit listener and is trimmed again here, so the extra
     * never has edge whitespace.
     */
    public void onSearchQuery(String query, String prefferredLang) {

        Intent intent = new Intent(App.getContext(), VecizePickActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ACTION", VecizePickActivity.ACTION_SEARCHVECIZE);
        intent.putExtra("searchLang", prefferredLang);
        intent.putExtra("searchQuery", query.trim());
        startActivity(intent);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_categoryactivity, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // This method runs on the UI thread, so runOnUiThread shows the dialog immediately, before
        // the service reloads translations and quotes.
        if (itemId == R.id.menu_vecize_refresh){
            runOnUiThread(() -> mProgressDialog.show());
            VecizeService.getInstance().initCategoryTranslationsAndThenVecizes();
        }

        return super.onOptionsItemSelected(item);

    }


    @Override
    public void update() {
        // The DAO is queried on a new thread. If the preview language has no categories, it falls
        // back to English. For example, a saved locale "de" gives "DE"; with zero DE rows,
        // vecizePreviewLang becomes "EN" and the EN categories are loaded. If EN is also empty,
        // the list is cleared and the dialog is still dismissed.
        new Thread(() -> {
            List<Category> loaded = new ArrayList<>();

            loaded.addAll(App.getDatabase().vecizeDAO().getAllCategoriesByLang(vecizePreviewLang));
            if (loaded.size() > 0) {
                runOnUiThread(() -> {
                    // The list is replaced on the UI thread because the adapter reads it there
                    // during layout.
                    categories.clear();
                    categories.addAll(loaded);
                    rvAdapter.notifyDataSetChanged();
                    mProgressDialog.dismiss();
                });
            } else {
                vecizePreviewLang = "EN";
                loaded.addAll(App.getDatabase().vecizeDAO().getAllCategoriesByLang(vecizePreviewLang));
                runOnUiThread(() -> {
                    categories.clear();
                    categories.addAll(loaded);
                    rvAdapter.notifyDataSetChanged();
                    mProgressDialog.dismiss();
                });
            }

        }).start();

    }

    @Override
    public void onBackPressed() {
        searchView.clearFocus();
        finish();
        super.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the service no longer calls back into a destroyed activity.
        VecizeService.getInstance().removeObserver(this);
        mProgressDialog.dismiss();

    }

    @Override
    public void onError(String msg) {
        // A connection error ends this screen once the alert is closed.
        runOnUiThread(() -> showErrorAlertDialog(getString(R.string.connectionerror), (di, i) -> {
            di.cancel();
            finish();
        }));

    }
}
