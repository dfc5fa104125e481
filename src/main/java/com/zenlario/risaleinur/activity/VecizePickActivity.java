/*
 * Shows quotes in one of three modes chosen by the "ACTION" extra: one category, a search term in
 * a given language, or the favorites. onCreate builds the adapter over the shared vecizeList,
 * fills that list from VecizeService on a background thread, and then calls update(), which
 * regroups and refreshes the adapter on the UI thread. Row buttons call onVecizeAction, which
 * copies text, speaks it through GoogleTranslatorV2 or offers image or text sharing. Each of these
 * is logged through sendVecizeAnalyticsData. The toolbar search filters the loaded quotes through
 * the adapter's filter instead of reloading them.
 */
package com.zenlario.risaleinur.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlario.risaleinur.GoogleTranslatorV2;
import com.zenlario.risaleinur.Observer;
import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.Utils;
import com.zenlario.risaleinur.adapter.VecizeTextRVAdapter;
import com.zenlario.risaleinur.fragment.VecizeBackgroundPickDialogFragment;
import com.zenlario.risaleinur.model.VecizeNew;
import com.zenlario.risaleinur.service.AnalyticsService;
import com.zenlario.risaleinur.service.LocaleHelper;
import com.zenlario.risaleinur.service.VecizeService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class VecizePickActivity extends LocaleAppCompatActivity implements Observer {

    /**
     * Values for the "ACTION" extra, sent by VecizeCategoriesActivity. The switch in onCreate
     * picks the data source from them.
     */
    static final String ACTION_CATEGORYVIEW = "ACTION_CATEGORYVIEW";
    static final String ACTION_SEARCHVECIZE = "ACTION_SEARCHVECIZE";
    static final String ACTION_FAVORITESVIEW = "ACTION_FAVORITESVIEW";

    Context context;

    List<VecizeNew> vecizeList;
    RecyclerView vecizeRV;
    VecizeTextRVAdapter rvAdapter;
    SearchView searchView;
    GoogleTranslatorV2 googleTranslator;
    /**
     * Stays -1 unless in category mode; -1 is also the default when the "categoryId" extra is
     * missing.
     */
    int currentCategoryId = -1;
    /**
     * Kept in a field so the share dialog callback, which runs later, still has the quote that was
     * tapped.
     */
    VecizeNew selectedVecizeTranslation;
    String currentSearchQuery = "";
    String currentSearchLang = "";

    AnalyticsService analyticsService;
    /**
     * Share-method values logged as "shareMethod" in the "shareVecize" analytics event.
     */
    public static final String ANALYTICS_SHARE_TEXT = "SHARE_TEXT";
    public static final String ANALYTICS_SHARE_IMAGE = "SHARE_IMAGE";
    public static final String ANALYTICS_COPY_TEXT = "COPY_TEXT";
    public static final String ANALYTICS_PLAYBACK_TTS = "PLAYBACK_TTS";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analyticsService = new AnalyticsService(this);
        setContentView(R.layout.activity_vecizepick);

        context = this;
        vecizeRV = (RecyclerView) findViewById(R.id.vecizeRV);
        MyLinearLayoutManager mRVLayoutManager = new MyLinearLayoutManager(this);
        vecizeRV.setLayoutManager(mRVLayoutManager);

        googleTranslator = new GoogleTranslatorV2();

        vecizeList = new ArrayList<>();
        String mTitle = getString(R.string.vecizeler);
        // Defaults to the saved locale. Category mode replaces it with the caller's language,
        // which may be the EN fallback. Search mode uses the search language, and favorites keep
        // the locale.
        String vecizePreviewLang = LocaleHelper.getPersistedLocale(this).toUpperCase();
        rvAdapter = new VecizeTextRVAdapter(vecizeList, vecizePreviewLang, this);

        // The ACTION extra is required: switching on a null String throws NullPointerException.
        switch (getIntent().getStringExtra("ACTION")) {
            case ACTION_CATEGORYVIEW:
                currentCategoryId = getIntent().getIntExtra("categoryId", -1);
                mTitle = getIntent().getStringExtra("categoryName");
                vecizePreviewLang = getIntent().getStringExtra("vecizePreviewLang");
                rvAdapter.setPreviewLangCode(vecizePreviewLang);
                new Thread(() -> {

                    vecizeList.addAll(VecizeService.getInstance().getVecizesByCategory(currentCategoryId));
                    update();
                }).start();
                break;

            case ACTION_SEARCHVECIZE:
                currentSearchLang = getIntent().getStringExtra("searchLang");
                // The search query also becomes the toolbar title.
                currentSearchQuery = mTitle = getIntent().getStringExtra("searchQuery");
                vecizePreviewLang = currentSearchLang;
                rvAdapter.setPreviewLangCode(vecizePreviewLang);
                new Thread(() -> {

                    vecizeList.addAll(VecizeService.getInstance().getVecizesBySearchTerm(currentSearchQuery, currentSearchLang));
                    update();
                }).start();

                break;
            case ACTION_FAVORITESVIEW:
                mTitle = getString(R.string.myfavorites);
                new Thread(() -> {

                    vecizeList.addAll(VecizeService.getInstance().getAllFavoriteVecizes());
                    update();
                }).start();
                break;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle);
        }

        vecizeRV.setAdapter(rvAdapter);
        vecizeRV.setNestedScrollingEnabled(false);
        vecizeRV.setItemAnimator(new DefaultItemAnimator());

    }





    /**
     * Dispatches on the id of the tapped button; each id matches at most one branch. The quote is
     * stored first so later dialog callbacks can read it.
     */
    public void onVecizeAction(VecizeNew vecizeNew, View clickedView) {

        selectedVecizeTranslation = vecizeNew;

        if (clickedView.getId() == R.id.copyClipboardButton) {
            Utils.copyClipboard(vecizeNew.getText(), this);
            sendVecizeAnalyticsData(selectedVecizeTranslation.getLangCode(), ANALYTICS_COPY_TEXT);
        }
        if (clickedView.getId() == R.id.playbackTTSButton) {
            // Language codes are stored upper-case, so they are lowered for speech, e.g. "EN"
            // becomes "en".
            googleTranslator.playTTS(vecizeNew.getText(), vecizeNew.getLangCode().toLowerCase(), this);
            sendVecizeAnalyticsData(selectedVecizeTranslation.getLangCode(), ANALYTICS_PLAYBACK_TTS);
        }
        if (clickedView.getId() == R.id.shareVecizeButton) {


            // The item order must match the switch below: index 0 shares as an image, index 1
            // shares as text.
            String[] items = new String[]{getString(R.string.resimPaylas), getString(R.string.metinPaylas)};
            new MaterialAlertDialogBuilder(this, R.style.Theme_MyApp_Dialog_Alert)
                    .setItems(items, (dialog, which) -> {

                        switch (which) {
                            case 0: // Resim paylas
                                if (selectedVecizeTranslation != null) {
                                    DialogFragment bgDialog = new VecizeBackgroundPickDialogFragment();
                                    Bundle bundle = new Bundle();
                                    // The background picker receives the text and its language
                                    // through arguments, since it renders the shared image itself.
                                    bundle.putInt("ACTION", VecizeBackgroundPickDialogFragment.MODE_VECIZEBACKGROUNDS);
                                    bundle.putString("sharedText", selectedVecizeTranslation.getText());
                                    bundle.putString("sharedTextLangCode", selectedVecizeTranslation.getLangCode());
                                    bgDialog.setArguments(bundle);
                                    bgDialog.show(getSupportFragmentManager(), "bgpickdialog");
                                }

                                break;

                            case 1: // Metin Paylas

                                Utils.shareTextIntent(vecizeNew.getText(), VecizePickActivity.this);
                                sendVecizeAnalyticsData(selectedVecizeTranslation.getLangCode(), ANALYTICS_SHARE_TEXT);
                                break;

                        }
                    })
                    .create()
                    .show();

        }

    }

    /**
     * Logs one "shareVecize" event carrying the quote's language and how it was used, for example
     * "TR" with COPY_TEXT.
     */
    public void sendVecizeAnalyticsData(String langCode, String sharingMethod) {

        Bundle bundle = new Bundle();
        bundle.putString("sharedTextLangCode", langCode);
        bundle.putString("shareMethod", sharingMethod);
        analyticsService.logEvent("shareVecize", bundle);

    }



    @Override
    public void update() {

        // The adapter regroups the quotes before the full refresh, so rows reflect the list
        // contents added by the loading thread.
        runOnUiThread(() -> {
            rvAdapter.makeGroupedVecizes();
            rvAdapter.notifyDataSetChanged();
        });

    }

    @Override
    public void onError(String msg) {
        runOnUiThread(() -> {
            showErrorAlertDialog(getString(R.string.connectionerror), (dialog, which) -> {
                dialog.cancel();
            });
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.vecize_options, menu);


        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchMenuItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering runs on submit only, over quotes already loaded. Returning false
                // leaves the default submit handling to the SearchView.
                rvAdapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });


        return true;
    }


    @Override
    protected void onStop() {
        super.onStop();
        VecizeService.getInstance().removeObserver(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulled after finish so the translator is released only once.
        if (googleTranslator != null) {
            googleTranslator.finish();
            googleTranslator = null;
        }
    }

    /**
     * Reports that it can never scroll vertically, so the RecyclerView does not scroll on its own.
     */
    public class MyLinearLayoutManager extends LinearLayoutManager {
        public MyLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }
    }

}
