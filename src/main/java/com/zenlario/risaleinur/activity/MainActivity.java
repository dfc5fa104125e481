/*
 * Hosts the app's main screen: a drawer menu, a bottom navigation bar and a content frame that
 * starts with the book list fragment. onCreate sets the layout before wiring the drawer and bottom
 * bar, because both look their views up by id. Most menu entries start other screens through the
 * application context with FLAG_ACTIVITY_NEW_TASK. The language dialog stores the chosen code,
 * reapplies the locale and recreates the activity. Each creation also runs a background job that
 * deletes a fixed set of database files behind a non-cancelable spinner.
 */
package com.zenlario.risaleinur.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.Utils;
import com.zenlario.risaleinur.fragment.AnnouncementDialogFragment;
import com.zenlario.risaleinur.fragment.BookListFragment;
import com.zenlario.risaleinur.service.AnalyticsService;
import com.zenlario.risaleinur.service.LocaleHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.brameren.search.SearchActivity;

public class MainActivity extends LocaleAppCompatActivity {

    /**
     * Opened in onCreate from the file named by R.string.shared_preferences; the language dialog
     * writes the 'appLanguage' key through it.
     */
    SharedPreferences sharedPreferences;

    /**
     * Set each time the books tab is selected; the fragment loaded in onCreate is not stored here.
     */
    BookListFragment bookListFragment;

    /**
     * Holds this activity so the anonymous dialog listener can call recreate() and read the
     * persisted locale.
     */
    Activity activity;

    DrawerLayout drawerLayout;

    /**
     * Night mode in effect when this instance was created. onRestart compares against it to decide
     * whether to rebuild the screen.
     */
    private int mLastDayNightMode;

    /**
     * The spinner shown while triggerDatabaseUpdates runs. Both the worker's completion step and
     * onDestroy dismiss it only if it is still showing.
     */
    ProgressDialog lugatLoadProgressDialog;

    AnalyticsService analyticsService;

    BottomNavigationView bottomNavigation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // setContentView must come before prepareNavigationView and prepareBottomNavigationView,
        // since both find their views in this layout.
        super.onCreate(savedInstanceState);

        activity = this;

        sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE);

        analyticsService = new AnalyticsService(this);

        setContentView(R.layout.activity_main);

        // Recorded before any menu can change the mode, so a later switch is detectable in
        // onRestart.
        mLastDayNightMode = AppCompatDelegate.getDefaultNightMode();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.app_name);
        }

        // Runs on every creation, including each recreate() after a language or night-mode change,
        // so the spinner appears each time.
        triggerDatabaseUpdates();

        prepareNavigationView();
        prepareBottomNavigationView();

        // show hamburger
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeAsUpIndicator(R.drawable.menu);

        // The first fragment goes through loadFragment and so also lands on the back stack.
        this.loadFragment(new BookListFragment());


    }

    @Override
    public void onBackPressed() {

        // On the books tab, back runs the default handling and then finish(), so the activity
        // closes even when the default step only popped a fragment transaction. On any other tab,
        // back selects the books tab, which fires the bottom bar listener and loads a fresh book
        // list.
        if (bottomNavigation.getSelectedItemId() == R.id.bottomaction_books) {
            super.onBackPressed();
            this.finish();
        } else {
            bottomNavigation.setSelectedItemId(R.id.bottomaction_books);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainactivity_actionbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void prepareBottomNavigationView() {
        bottomNavigation = findViewById(R.id.bottomNavigationView);

        // Returning true marks the tapped item as selected; returning false leaves the selection
        // where it was. Only the books tab returns true, so after opening another screen the bar
        // still highlights the previous tab.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    // A new BookListFragment is created and pushed on every selection rather than
                    // reusing an existing one.
                    case R.id.bottomaction_books: {
                        bookListFragment = new BookListFragment();
                        loadFragment(bookListFragment);
                        return true;
                    }
                    case R.id.bottomaction_vecizeler: {
                        Intent intent = new Intent(MainActivity.this, VecizeCategoriesActivity.class);
                        // The intent is started from the application context, which is not an
                        // activity, so FLAG_ACTIVITY_NEW_TASK is needed for the launch.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MainActivity.this.getApplicationContext().startActivity(intent);
                        return false;
                    }
                    case R.id.bottomaction_search: {
                        Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MainActivity.this.getApplicationContext().startActivity(intent);
                        return false;
                    }
                    case R.id.bottomaction_downloadaudio: {
                        Intent intent = new Intent(MainActivity.this, DownloadFilesActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MainActivity.this.getApplicationContext().startActivity(intent);
                        return false;
                    }
                }
                return false;
            }
        });
    }

    public void prepareNavigationView() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        // The current night bit in the resources configuration decides what the day/night drawer
        // item shows and what it switches to. In night mode it offers the day label and sun icon
        // and sets MODE_NIGHT_NO; otherwise it offers night and sets MODE_NIGHT_YES. When the bit
        // is undefined, the item keeps its menu-resource title and icon and gets no click
        // listener.
        switch (this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                navigationView.getMenu().findItem(R.id.action_daynight_mode)
                        .setTitle(R.string.gunduzmod)
                        .setIcon(R.drawable.sun)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                                return false;
                            }
                        });
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                navigationView.getMenu().findItem(R.id.action_daynight_mode)
                        .setTitle(R.string.gecemod)
                        .setIcon(R.drawable.night)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                                return false;
                            }
                        });
                break;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                break;
        }

        // Every branch ends by returning true. Items that open a screen or dialog uncheck
        // themselves right after being checked, so no drawer entry stays highlighted.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(
                            MenuItem menuItem) {

                        // Checked and the drawer closed before the switch, so every item,
                        // including unmatched ids, closes the drawer.
                        menuItem.setChecked(true);
                        drawerLayout.closeDrawers();

                        switch (menuItem.getItemId()) {
                            case R.id.action_vecizeeditor: {
                                Intent intent = new Intent(MainActivity.this, VecizeCategoriesActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                MainActivity.this.getApplicationContext().startActivity(intent);
                                menuItem.setChecked(false);
                            }
                            break;
                            case R.id.action_search: {
                                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                MainActivity.this.getApplicationContext().startActivity(intent);
                                menuItem.setChecked(false);
                            }
                            break;
                            case R.id.action_lugat: {
                                Intent intent = new Intent(MainActivity.this, LugatActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                MainActivity.this.getApplicationContext().startActivity(intent);
                                menuItem.setChecked(false);
                            }
                            break;

                            // Only opens the dialog; the language is applied from the dialog's
                            // click listener.
                            case R.id.action_change_lang: {
                                MainActivity.this.showSelectLangDialog();
                                menuItem.setChecked(false);
                            }
                            return true;
                            case R.id.action_eng_lugat:
                                Intent intent = new Intent(MainActivity.this, EnglishLugatActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                MainActivity.this.getApplicationContext().startActivity(intent);
                                menuItem.setChecked(false);
                                break;
                            case R.id.action_download_audiobooks: {
                                Intent intent1 = new Intent(MainActivity.this, DownloadFilesActivity.class);
                                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Unlike the other entries, this one starts the activity from this
                                // activity rather than the application context.
                                startActivity(intent1);
                                menuItem.setChecked(false);
                            }
                            break;

                            case R.id.action_hakkimizda: {
                                // A simple about box whose single positive button has no listener,
                                // so tapping it just closes the dialog.
                                new MaterialAlertDialogBuilder(MainActivity.this, R.style.Theme_MyApp_Dialog_Alert)
                                        .setTitle(R.string.hakkimizda)
                                        .setIcon(R.drawable.info)
                                        .setPositiveButton(R.string.tamam, null)
                                        .setMessage(R.string.hakkimizda_text)
                                        .create()
                                        .show();
                                menuItem.setChecked(false);
                            }
                            return true;

                            case R.id.action_iletisim: {
                                Utils.sendMailIntent(MainActivity.this);
                                menuItem.setChecked(false);
                            }
                            return true;

                            case R.id.action_paylas: {
                                // Plain-text share with the app name as subject, shown through a
                                // system chooser titled with R.string.paylas.
                                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                String text = getString(R.string.paylas_text);

                                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                                startActivity(Intent.createChooser(shareIntent, getString(R.string.paylas)));
                                menuItem.setChecked(false);
                            }
                            return true;

                            case R.id.action_privacy: {
                                Uri webpage = Uri.parse("https://docs.google.com/document/d/e/YOUR_DOCUMENT_ID/pub");
                                Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                                startActivity(myIntent);
                                menuItem.setChecked(false);
                            }
                            return true;

                            case R.id.action_website: {
                                Uri webpage = Uri.parse("https://risale.example");
                                Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                                startActivity(myIntent);
                                menuItem.setChecked(false);
                            }
                            return true;

                            // Toggles the drawer from its start edge: it closes it when open and
                            // opens it otherwise.
                            case android.R.id.home: {
                                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                                    drawerLayout.closeDrawer(GravityCompat.START);
                                } else {
                                    drawerLayout.openDrawer(GravityCompat.START);
                                }
                            }
                            break;
                        }
                        return true;
                    }
                });
    }

    /**
     * Replaces whatever is in content_frame and records the transaction on the back stack with no
     * name. Selecting the books tab repeatedly therefore stacks one entry per selection.
     */
    private void loadFragment(Fragment fragment) {
        // load fragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void openIntentChooseLang() {
    }

    public void showSelectLangDialog() {

        // The list position of each entry must match the case numbers in the click listener: index
        // 0 is Turkish, 1 Arabic, 2 English, 3 Russian, 4 French, 5 Spanish and 6 German.
        String[] langItems = new String[]{
                getString(R.string.langname_TR) + " - " + getString(R.string.originallangname_TR),
                getString(R.string.langname_AR) + " - " + getString(R.string.originallangname_AR),
                getString(R.string.langname_EN) + " - " + getString(R.string.originallangname_EN),
                getString(R.string.langname_RU) + " - " + getString(R.string.originallangname_RU),
                getString(R.string.langname_FR) + " - " + getString(R.string.originallangname_FR),
                getString(R.string.langname_ES) + " - " + getString(R.string.originallangname_ES),
                getString(R.string.langname_DE) + " - " + getString(R.string.originallangname_DE),
        };

        new MaterialAlertDialogBuilder(this, R.style.Theme_MyApp_Dialog_Alert)
                .setTitle(R.string.choose_lang)
                .setItems(langItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String langCode;
                        // Maps the tapped row to a language code. For example, tapping the third
                        // row gives which = 2 and langCode "en". With seven rows, the default
                        // branch is reached only if the list and the switch fall out of step.
                        switch(which) {
                            case 0:
                                langCode = "tr";
                                break;
                            case 1:
                                langCode = "ar";
                                break;
                            case 2:
                                langCode = "en";
                                break;
                            case 3:
                                langCode = "ru";
                                break;
                            case 4:
                                langCode = "fr";
                                break;
                            case 5:
                                langCode = "es";
                                break;
                            case 6:
                                langCode = "de";
                                break;
                            default:
                                langCode = "UNDEFINED";
                                break;
                        }

                        String currentLang = LocaleHelper.getPersistedLocale(activity);
                        // Picking the language already persisted returns early, skipping the save,
                        // the locale refresh and the recreate.
                        if(currentLang.equals(langCode)) {
                            return;
                        }

                        // Saved before recreate() so the new instance reads the chosen code as the
                        // persisted locale. apply() writes asynchronously, but the in-memory value
                        // is updated at once.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("appLanguage", langCode);
                        editor.apply();

                        dialog.dismiss();
                        LocaleHelper.setLocaleAndRefreshApplicationContext(getBaseContext(), langCode);

                        // Rebuilds this activity so the new resources take effect. The analytics
                        // property is set afterwards from the same listener call.
                        activity.recreate();

                        analyticsService.setUserProfile("appLanguage", langCode);

                    }
                })
                .create()
                .show();
    }

    public void showAppstoreAnnouncementDialog() {

        // The flag defaults to false, so the announcement shows until its don't-show key has been
        // set to true.
        boolean dontShowAppstoreAnnouncement = getSharedPreferences(this.getString(R.string.shared_preferences), MODE_PRIVATE)
                .getBoolean(AnnouncementDialogFragment.DONT_SHOW_APPSTORE_MSG_AGAIN, false);

            if (!dontShowAppstoreAnnouncement) {

                AnnouncementDialogFragment announcementDialogFragment = new AnnouncementDialogFragment();

                Bundle bundle = new Bundle();
                // The fragment is told which preference key is its own don't-show flag, so one
                // fragment class serves both announcements with separate keys.
                bundle.putString(AnnouncementDialogFragment.ANNOUNCEMENT_DONT_SHOW_PREF_KEY, AnnouncementDialogFragment.DONT_SHOW_APPSTORE_MSG_AGAIN);
                bundle.putInt(
                        AnnouncementDialogFragment.ANNOUNCEMENT_MSG_RES,
                        R.string.appstore_msg
                );

                bundle.putString(AnnouncementDialogFragment.ANNOUNCEMENT_SHARE_STR, this.getString(R.string.paylas_text));

                // Only the app store announcement passes an image resource; the website variant
                // sets none.
                bundle.putInt(
                        AnnouncementDialogFragment.ANNOUNCEMENT_IMG_RES,
                        R.drawable.appstore
                );
                bundle.putString(AnnouncementDialogFragment.ANNOUNCEMENT_URL, "https://apps.apple.com/app/idYOUR_APP_ID");

                announcementDialogFragment.setArguments(bundle);
                // The tag differs from the website dialog's, so the two can be told apart in the
                // fragment manager.
                announcementDialogFragment.show(getSupportFragmentManager(), "appstoredialog");
            }
    }

    public void showWebsiteAnnouncementDialog() {

        // Same pattern as the app store announcement, keyed by its own don't-show flag and showing
        // the website message and link.
        boolean dontShowWebsiteAnnouncement = getSharedPreferences(this.getString(R.string.shared_preferences), MODE_PRIVATE)
                .getBoolean(AnnouncementDialogFragment.DONT_SHOW_WEBSITE_MSG_AGAIN, false);

        if(!dontShowWebsiteAnnouncement) {

            AnnouncementDialogFragment announcementDialogFragment = new AnnouncementDialogFragment();

            Bundle bundle = new Bundle();
            bundle.putString(AnnouncementDialogFragment.ANNOUNCEMENT_DONT_SHOW_PREF_KEY, AnnouncementDialogFragment.DONT_SHOW_WEBSITE_MSG_AGAIN);
            bundle.putInt(
                    AnnouncementDialogFragment.ANNOUNCEMENT_MSG_RES,
                    R.string.website_msg
            );

            bundle.putString(AnnouncementDialogFragment.ANNOUNCEMENT_SHARE_STR, this.getString(R.string.paylas_text));
            bundle.putString(AnnouncementDialogFragment.ANNOUNCEMENT_URL, "https://risale.example");

            announcementDialogFragment.setArguments(bundle);
            announcementDialogFragment.show(getSupportFragmentManager(), "websitedialog");

        }

    }

    public void triggerDatabaseUpdates() {

        // Non-cancelable, so the user cannot dismiss it by tapping outside or pressing back while
        // the worker runs.
        lugatLoadProgressDialog = new ProgressDialog(MainActivity.this);
        lugatLoadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        lugatLoadProgressDialog.setMessage(MainActivity.this.getString(R.string.lugatupdating));
        lugatLoadProgressDialog.setCancelable(false);
        lugatLoadProgressDialog.show();
        // Deleting database files is file I/O, so it runs on a separate thread.
        // Context.deleteDatabase returns false for a name that does not exist, so repeating this
        // on every creation simply does nothing for files already gone.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("triggerDatabaseUpdates", "STARTED");
                getApplicationContext().deleteDatabase("lugat_database_v8.db");
                getApplicationContext().deleteDatabase("lugat_database.db");
                getApplicationContext().deleteDatabase("search_database_v1.db");
                getApplicationContext().deleteDatabase("search_database_v2.db");
                getApplicationContext().deleteDatabase("search_database_v3.db");
                getApplicationContext().deleteDatabase("search_database_v4.db");
                getApplicationContext().deleteDatabase("search_database_v5.db");
                getApplicationContext().deleteDatabase("search_database_v6.db");
                getApplicationContext().deleteDatabase("search_database_v7.db");

                // The dialog must be dismissed on the UI thread. By then, onDestroy may already
                // have dismissed it, which the isShowing check covers.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("triggerDatabaseUpdates", "FINISHED");

                        if (lugatLoadProgressDialog != null && lugatLoadProgressDialog.isShowing()) {
                            lugatLoadProgressDialog.dismiss();
                        }
                    }
                });
            }
        });
        thread.start();

    }

    @Override
    protected void onDestroy() {
        // A spinner still showing when the activity goes (e.g. a language change) is dismissed
        // so its window does not outlive it.
        if (lugatLoadProgressDialog != null && lugatLoadProgressDialog.isShowing()) {
            lugatLoadProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds only when the default night mode changed while the activity was stopped. Before
        // recreating, it pushes the persisted locale into the base context so the new instance
        // keeps the chosen language.
        if (AppCompatDelegate.getDefaultNightMode() != mLastDayNightMode) {
            LocaleHelper.setLocaleAndRefreshApplicationContext(getBaseContext(), LocaleHelper.getPersistedLocale(this));
            recreate();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every configuration change delivered here reapplies the persisted locale and recreates
        // the activity, whatever changed.
        LocaleHelper.setLocaleAndRefreshApplicationContext(getBaseContext(), LocaleHelper.getPersistedLocale(this));
        recreate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the toolbar search action and the hamburger icon, returning true for both; any
        // other id is passed to the superclass.
        int id = item.getItemId();
        switch (id) {
            case R.id.main_activity_action_search:
                // Started through the application context, so FLAG_ACTIVITY_NEW_TASK is required.
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainActivity.this.getApplicationContext().startActivity(intent);
                break;
            case android.R.id.home: {
                // The hamburger set in onCreate arrives as android.R.id.home. It opens the drawer
                // from the start edge, or closes it if already open.
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }

            break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


}
