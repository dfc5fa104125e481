/*
 * Keeps one shared store of quotation data. It downloads two CSV files, one of quotations and one
 * of category names, rebuilds the local database tables from them, and answers lookups by id,
 * category, language, search text and favourite status. A reload runs
 * initCategoryTranslationsAndThenVecizes, then DownloadCSVFilesTask, then
 * loadCategoryTranslationsAndThenVecizes, then initVecizes, and each step starts the next only
 * after its own work succeeds. Background images come separately from a JSON endpoint through
 * Retrofit into bgList. Registered observers get update() when tables or backgrounds have been
 * filled, and onError() with the connection error text when a download or file read fails.
 */
package com.zenlario.risaleinur.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.zenlario.risaleinur.App;
import com.zenlario.risaleinur.Observer;
import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.Subject;
import com.zenlario.risaleinur.Utils;
import com.zenlario.risaleinur.model.Category;
import com.zenlario.risaleinur.model.VecizeBackground;
import com.zenlario.risaleinur.model.VecizeCategory;
import com.zenlario.risaleinur.model.VecizeNew;
import com.google.gson.GsonBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Headers;

/**
 * Implements Subject so screens can register for reload and background-list events; the
 * constructor is private, so callers go through getInstance().
 */
public class VecizeService implements Subject {
    final String LOG_TAG = VecizeService.class.getSimpleName();
    static private VecizeService instance;

    /**
     * Prefix to which a file id is appended to form a direct download link; the two constants
     * below are built from it when the class loads.
     */
    public static String DRIVE_DOWNLOAD_ROOT_URL = "https://drive.google.com/uc?export=download&confirm=no_antivirus&id=";

    /**
     * These exact strings are also compared against each downloaded URL to decide which path field
     * gets the temp file, so changing them changes that routing too.
     */
    public static String VECIZES_CSV_URL = DRIVE_DOWNLOAD_ROOT_URL + "1johyrGJv81jbvQhtuRw1fNDNj2_Y37dZ";
    public static String CATEGORIES_CSV_URL = DRIVE_DOWNLOAD_ROOT_URL + "1sxHz13TFr6RSwdbJlCcmF4Q4bjoyodx0";

    /**
     * Set by DownloadCSVFilesTask to temp files in the cache directory and opened by the parsers;
     * null until the download for that URL has completed.
     */
    String vecizeFilePath = null;
    String categoryFilePath = null;

    /**
     * The same list object is handed to callers of getAllVecizeBackgrounds and refilled in place
     * by the network callback, so holders of it see new entries once observers are notified.
     */
    private ArrayList<VecizeBackground> bgList;
    /**
     * Favourites captured just before the tables are cleared, then marked again by id after the
     * new quotations are inserted.
     */
    private List<VecizeNew> favoriteVecizes = new ArrayList<>();

    private List<Observer> observers;

    private VecizeService() {
    }

    /**
     * Synchronized so two threads cannot each build an instance; the first call also creates the
     * empty lists and the Retrofit service, so they exist for every later caller.
     */
    public static synchronized VecizeService getInstance() {
        if (instance == null) {
            instance = new VecizeService();
            instance.bgList = new ArrayList<>();
            instance.observers = new ArrayList<>();

            // The 30-second limits apply separately to connecting, reading and writing.
            OkHttpClient client = new OkHttpClient
                    .Builder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();

            // Lenient Gson accepts slightly malformed JSON from the background endpoint instead of
            // failing the whole call.
            Retrofit retrofit = new Retrofit
                    .Builder()
                    .client(client)
                    .baseUrl(FEYYAZ_BACKGROUND_SERVICE_URL)
                    .addConverterFactory(GsonConverterFactory.create(
                            new GsonBuilder()
                                    .setLenient()
                                    .create()))
                    .build();

            instance.feyyazVecizeBackgroundService = retrofit.create(FeyyazVecizeBackgroundService.class);
        }

        return instance;
    }

    /**
     * Assigned only in getInstance(); the null check in getAllVecizeBackgroundsFeyyaz guards any
     * use before that.
     */
    private FeyyazVecizeBackgroundService feyyazVecizeBackgroundService;
    public static String FEYYAZ_BACKGROUND_SERVICE_URL = "https://depo.feyyaz.org/";

    /**
     * Retrofit builds the HTTP client from this interface; the relative path is resolved against
     * FEYYAZ_BACKGROUND_SERVICE_URL.
     */
    public interface FeyyazVecizeBackgroundService {
        @GET("ezansaatleri/api/backgrounds.json")
        @Headers("Content-Type: application/json")
        Call<List<VecizeBackground>> getListOfVecizeBackgroundsFromFeyyaz();
    }

    /**
     * Starts an asynchronous request and returns at once; the target list changes only later,
     * inside the callback, so callers must not expect entries on return.
     */
    public void getAllVecizeBackgroundsFeyyaz(List<VecizeBackground> vecizeBackgroundList) {
        if (instance.feyyazVecizeBackgroundService != null) {
            feyyazVecizeBackgroundService.getListOfVecizeBackgroundsFromFeyyaz().enqueue(new Callback<List<VecizeBackground>>() {
                @Override
                public void onResponse(Call<List<VecizeBackground>> call, Response<List<VecizeBackground>> response) {
                    Log.d(LOG_TAG, "getAllVecizeBackgroundsFeyyaz onResponse " + response.toString() + response.raw().toString());
                    // A null body leaves the old entries untouched and sends no notification; a
                    // present but empty body clears the list and still notifies.
                    if (response.body() != null) {
                        vecizeBackgroundList.clear();
                        // Null elements in the JSON array are dropped, so the list never holds
                        // null backgrounds.
                        for (VecizeBackground vecizeBackground : response.body()) {
                            if (vecizeBackground != null) {
                                vecizeBackgroundList.add(vecizeBackground);
                            }
                        }
                        notifyObservers();
                    }
                }

                @Override
                public void onFailure(Call<List<VecizeBackground>> call, Throwable t) {
                    // Failures are only logged: observers are not told, and the list keeps
                    // whatever it held.
                    Log.d(LOG_TAG, "getAllVecizeBackgroundsFeyyaz onFailure " + t.getMessage());
                }
            });
        }
    }

    /**
     * True only when both the category table and the quotation table hold at least one row; either
     * one empty means a reload is needed. The counts run on the calling thread.
     */
    public boolean checkDBLoaded(){
        int rowCountOfCategories = App.getDatabase().vecizeDAO().getRowCountOfCategoryTable();
        if (rowCountOfCategories > 0 && App.getDatabase().vecizeDAO().getRowCountOfVecizeTable() > 0) {
            Context context = App.getContext();
            context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            return true;
        }else {
            return false;
        }
    }

    /**
     * Runs the DAO query on a new thread and joins it, so the caller blocks until the list is
     * full; if the wait is interrupted it returns null, not a partial list. The lookups below
     * follow the same pattern.
     */
    public List<VecizeNew> getVecizesByVecizeId(int vecizeId) {
        List<VecizeNew> vecizeList = new ArrayList<>();
        Thread t = new Thread(() -> {
            vecizeList.addAll(App.getDatabase().vecizeDAO().getAllVecizeTranslations(vecizeId));
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
            return null;
        }

        return vecizeList;
    }

    public List<VecizeNew> getVecizesByCategoryAndLang(int categoryId, String ln) {
        List<VecizeNew> vecizeList = new ArrayList<>();
        Thread t = new Thread(() -> {
            vecizeList.addAll(App.getDatabase().vecizeDAO().getVecizesByCategoryAndLang(categoryId, ln));
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
            return null;
        }

        return vecizeList;
    }

    public List<VecizeNew> getVecizesByCategory(int categoryId) {
        List<VecizeNew> vecizeList = new ArrayList<>();
        Thread t = new Thread(() -> {
            vecizeList.addAll(App.getDatabase().vecizeDAO().getVecizesByCategory(categoryId));
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
            return null;
        }

        return vecizeList;
    }

    /**
     * The term is normalised, trimmed and wrapped in % wildcards for a substring pattern; for
     * example, if normalizeWord returns " nur ", the DAO receives "%nur%".
     */
    public List<VecizeNew> getVecizesBySearchTerm(String searchTerm) {
        searchTerm = Utils.normalizeWord(searchTerm);
        List<VecizeNew> vecizeList = new ArrayList<>();
        final String finalSearchTerm = searchTerm;
        Thread t = new Thread(() -> {
            vecizeList.addAll(App.getDatabase().vecizeDAO().getVecizesBySearchTerm("%"+ finalSearchTerm.trim() +"%"));
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
            return null;
        }
        return vecizeList;
    }

    /**
     * Same search, narrowed by language code.
     */
    public List<VecizeNew> getVecizesBySearchTerm(String searchTerm, String ln) {
        searchTerm = Utils.normalizeWord(searchTerm);
        List<VecizeNew> vecizeList = new ArrayList<>();
        final String finalSearchTerm = searchTerm;
        Thread t = new Thread(() -> {
            vecizeList.addAll(App.getDatabase().vecizeDAO().getVecizesBySearchTerm("%"+ finalSearchTerm.trim() +"%", ln));
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
            return null;
        }
        return vecizeList;
    }

    /**
     * Same thread-and-join pattern; null is returned if interrupted.
     */
    public List<VecizeNew> getAllFavoriteVecizes(){
        List<VecizeNew> vecizeList = new ArrayList<>();
        Thread t = new Thread(() -> {
            vecizeList.addAll(App.getDatabase().vecizeDAO().getAllFavoriteVecizes());
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
            return null;
        }
        return vecizeList;
    }

    /**
     * Same search, narrowed by both language code and category id.
     */
    public List<VecizeNew> getVecizesBySearchTerm(String searchTerm, String ln, int categoryId, boolean inSearchTerm) {
        searchTerm = Utils.normalizeWord(searchTerm);
        List<VecizeNew> vecizeList = new ArrayList<>();
        final String finalSearchTerm = searchTerm;
        Thread t = new Thread(() -> {
            vecizeList.addAll(App.getDatabase().vecizeDAO().getVecizesBySearchTerm("%"+ finalSearchTerm.trim() +"%", ln, categoryId));
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
            return null;
        }

        return vecizeList;
    }

    /**
     * Same search, narrowed by category id alone.
     */
    public List<VecizeNew> getVecizesBySearchTerm(String searchTerm, int categoryId) {
        searchTerm = Utils.normalizeWord(searchTerm);
        List<VecizeNew> vecizeList = new ArrayList<>();
        final String finalSearchTerm = searchTerm;
        Thread t = new Thread(() -> {
            vecizeList.addAll(App.getDatabase().vecizeDAO().getVecizesBySearchTerm("%"+ finalSearchTerm.trim() +"%", categoryId));
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
            return null;
        }

        return vecizeList;
    }

    /**
     * Entry point for a full reload: the download runs off the main thread, and the tables are
     * rebuilt only when it reports success. The argument order fixes the download order,
     * quotations first and categories second.
     */
    public void initCategoryTranslationsAndThenVecizes(){
        new DownloadCSVFilesTask().execute(VECIZES_CSV_URL, CATEGORIES_CSV_URL);
    }

    /**
     * Called from onPostExecute, so the wait for clearing and the category CSV parsing below
     * happen on the main thread; only the inserts and the quotation parsing move to worker
     * threads.
     */
    private void loadCategoryTranslationsAndThenVecizes(){
        Log.d("VECIZESERVICE", "Kategori loading started..");

        Thread t = new Thread(() -> {
            // Tables are emptied and the thread is joined before any parsing, so a reload never
            // mixes old rows with new ones. The favourites are kept to be set again on the new rows.
            favoriteVecizes = App.getDatabase().vecizeDAO().getAllFavoriteVecizes();
            App.getDatabase().vecizeDAO().clearVecizeCategoryTable();
            App.getDatabase().vecizeDAO().clearCategoriesTable();
            App.getDatabase().vecizeDAO().clearVecizesTable();
            Log.d("VECIZESERVICE", "clearVecizesTable FINISHED");
        });
        t.start();

        // If interrupted, the stack trace is printed and loading carries on, whether or not the
        // clear finished.
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The first CSV line is skipped as a header. Category ids come from rowCount, the data row
        // index from zero, and every language label in a row shares that id; for example, the
        // third data row gives id 2 to its TR, AR, EN and RU labels. Blank cells add no label but
        // still use up the id, so ids stay aligned with row positions. Each row needs at least
        // four columns.
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(this.categoryFilePath));
             CSVReader csvReader = new CSVReaderBuilder(reader).withSkipLines(1).build()) {
            String[] nextLine;
            List<Category> catList = new ArrayList<>();
            int rowCount = 0;
            while ((nextLine = csvReader.readNext()) != null) {
                if (nextLine[0] != null && nextLine[0].length() > 0) {
                    Category categoryTranslation = new Category(rowCount, "TR", nextLine[0].trim());
                    catList.add(categoryTranslation);
                }
                if (nextLine[1] != null && nextLine[1].length() > 0) {
                    Category categoryTranslation = new Category(rowCount, "AR", nextLine[1].trim());
                    catList.add(categoryTranslation);
                }
                if (nextLine[2] != null && nextLine[2].length() > 0) {
                    Category categoryTranslation = new Category(rowCount, "EN", nextLine[2].trim());
                    catList.add(categoryTranslation);
                }
                if (nextLine[3] != null && nextLine[3].length() > 0) {
                    Category categoryTranslation = new Category(rowCount, "RU", nextLine[3].trim());
                    catList.add(categoryTranslation);
                }

                rowCount++;
            }
            // Categories must be stored before initVecizes runs, because it resolves each
            // quotation's labels against the Turkish labels in this table; running both on one
            // thread keeps that order. The log line below prints before the insert is done.
            Thread catTranslationThread = new Thread(() -> {
                App.getDatabase().vecizeDAO().insertAllCategories(catList);
                initVecizes();
            });
            catTranslationThread.start();

            Log.d("VECIZESERVICE", "Kategori loading finished..");

        } catch (IOException ioException) {
            Log.e("VECIZESERVICE", "error reading kategoriler csv\nIOException " + ioException.getMessage());
            sendErrorObservers(App.getContext().getString(R.string.connectionerror));
        }
    }

    /**
     * Runs on the category insert thread. Column 0 must be an integer id, column 1 holds category
     * labels, and columns 2 to 7 hold the AR, TR, EN, FR, RU and FA texts, an order unlike the
     * category file. Each non-empty text becomes its own row sharing the quotation id. A
     * non-numeric id makes parseInt throw NumberFormatException, which neither catch below
     * handles.
     */
    private void initVecizes() {
        Log.d("VECIZESERVICE", "vecizeler.csv loading started..");

        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(this.vecizeFilePath));
             CSVReader csvReader = new CSVReaderBuilder(reader).withSkipLines(1).build()) {

            String[] nextLine;
            List<VecizeNew> vecizeList = new ArrayList<>();
            List<VecizeCategory> vecizeCategoryList = new ArrayList<>();
            while ((nextLine = csvReader.readNext()) != null) {
                int vecizeId = Integer.parseInt(nextLine[0]);
                if (nextLine[2] != null && nextLine[2].length() > 0) {
                    VecizeNew vecizeTranslation = new VecizeNew(vecizeId, nextLine[2], "AR", 0);
                    vecizeList.add(vecizeTranslation);
                }
                if (nextLine[3] != null && nextLine[3].length() > 0) {
                    VecizeNew vecizeTranslation = new VecizeNew(vecizeId, nextLine[3], "TR", 0);
                    vecizeList.add(vecizeTranslation);
                }
                if (nextLine[4] != null && nextLine[4].length() > 0) {
                    VecizeNew vecizeTranslation = new VecizeNew(vecizeId, nextLine[4], "EN", 0);
                    vecizeList.add(vecizeTranslation);
                }
                if (nextLine[5] != null && nextLine[5].length() > 0) {
                    VecizeNew vecizeTranslation = new VecizeNew(vecizeId, nextLine[5], "FR", 0);
                    vecizeList.add(vecizeTranslation);
                }
                if (nextLine[6] != null && nextLine[6].length() > 0) {
                    VecizeNew vecizeTranslation = new VecizeNew(vecizeId, nextLine[6], "RU", 0);
                    vecizeList.add(vecizeTranslation);
                }
                if (nextLine[7] != null && nextLine[7].length() > 0) {
                    VecizeNew vecizeTranslation = new VecizeNew(vecizeId, nextLine[7], "FA", 0);
                    vecizeList.add(vecizeTranslation);
                }
                // StringUtils.split treats each character of "%%" as a separator and drops empty
                // tokens, so "A%%B%%A" gives A, B, A, and the set then removes the repeat. The set
                // does not keep order.
                ArrayList<String> categoryLabelList = new ArrayList<>(Arrays.asList(StringUtils.split(nextLine[1], "%%")));
                Set<String> uniqueCategoryLabels = new HashSet<>(categoryLabelList);
                categoryLabelList.clear();
                categoryLabelList.addAll(uniqueCategoryLabels);
                // Each row's label lookups run on a further thread that is joined before the next
                // row is read, so only one thread appends to vecizeCategoryList at a time. The ids
                // come from getCategoryIdByTurkishLabel, and what it returns for an unknown label
                // is up to the DAO.
                Thread t = new Thread(() -> {
                    for (String categorylabel : categoryLabelList) {
                        int categoryId = App.getDatabase().vecizeDAO().getCategoryIdByTurkishLabel(categorylabel.trim());
                        VecizeCategory vecizeCategory = new VecizeCategory(categoryId, vecizeId);
                        vecizeCategoryList.add(vecizeCategory);
                    }
                });

                t.start();
                t.join();
            }

            Log.d("VECIZESERVICE", "vecizeler.csv loading finished..");
            // load into vecizes table
            Thread tInsert = new Thread(() -> {
                App.getDatabase().vecizeDAO().insertAllVecizes(vecizeList);
                for (VecizeNew favorite : favoriteVecizes) {
                    App.getDatabase().vecizeDAO().addToFavorites(favorite.getId());
                }
                App.getDatabase().vecizeDAO().insertAllVecizeCategories(vecizeCategoryList);
                notifyObservers();
            });
            tInsert.start();
            // The fetch timestamp, in milliseconds since the epoch, is written as soon as the
            // insert thread starts, without waiting for it to finish.
            Context context = App.getContext();
            String PREFS_NAME = context.getString(R.string.shared_preferences);
            SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putLong("vecizelerLastFetchedTimestamp", System.currentTimeMillis());
            editor.apply();

        } catch (IOException ioException) {
            Log.e("VECIZESERVICE", "error reading kategoriler csv\nIOException " + ioException.getMessage());
            sendErrorObservers(App.getContext().getString(R.string.connectionerror));
        } catch (InterruptedException interruptedException) {
            Log.e("VECIZESERVICE", "error reading kategoriler csv\nInterruptedException " + interruptedException.getMessage());
            sendErrorObservers(App.getContext().getString(R.string.connectionerror));
        }
    }

    /**
     * Returns the shared list at once. When it is empty, a fetch starts and the same list fills
     * later, followed by notifyObservers(), so callers should read it again on update().
     */
    public List<VecizeBackground> getAllVecizeBackgrounds() {
        if (bgList == null || bgList.size() == 0) {
            getAllVecizeBackgroundsFeyyaz(this.bgList);
        }

        return bgList;
    }

    /**
     * Downloads each given URL, in argument order, into its own temp file in the app cache
     * directory. The first IOException sets isSuccessful to false and stops the loop, so later
     * URLs are never fetched; otherwise each download matching one of the two constants sets it to
     * true.
     */
    private class DownloadCSVFilesTask extends AsyncTask<String, Void, String> {
        private boolean isSuccessful = false;
        private File tempFile;
        @Override
        protected String doInBackground(String... origin_urls) {
            for(int i = 0; i < origin_urls.length; i++){
                InputStream input = null;
                OutputStream output = null;
                try {
                    URL url = new URL(origin_urls[i]);
                    //open the URL connection
                    URLConnection conn = url.openConnection();
                    conn.setConnectTimeout(8000); // connect timeout 8 seconds
                    conn.setReadTimeout(30000); // 30 seconds read timeout
                    conn.connect();
                    //get the total size of the file
                    conn.getContentLength();
                    // Download file
                    input = conn.getInputStream();

                    // A fresh temp file for each URL; tempFile is reused across iterations, so
                    // only the path stored in the outer field keeps each file reachable.
                    tempFile = File.createTempFile("download", null,
                            App.getContext().getCacheDir());
                    output = new FileOutputStream(tempFile);

                    // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                    byte data[] = new byte[1024];

                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.flush();

                    output.close();

                    input.close();
                    // Exact string match against the constants picks the path field that the
                    // matching parser will open.
                    if(url.toString().equals(VECIZES_CSV_URL)) {
                        vecizeFilePath = tempFile.getPath();

                        isSuccessful = true;
                    }
                    else if(url.toString().equals(CATEGORIES_CSV_URL)) {
                        categoryFilePath = tempFile.getPath();

                        isSuccessful = true;
                    }
                } catch (IOException ioException) {
                    isSuccessful = false;
                    Log.e("VECIZESERVICE", "error reading csv\nIOException " + ioException.getMessage());
                    // Streams are closed here because the exception skipped the normal closes
                    // above; a failure while closing is ignored.
                    try {
                        if (output != null) output.close();
                        if (input != null) input.close();
                    } catch (IOException closeException) {
                        // The download error is reported either way.
                    }
                    break;
                }
            }

            return null;
        }

        /**
         * Runs on the main thread after doInBackground: success starts the table rebuild, and
         * otherwise observers get the connection error text.
         */
        @Override
        protected void onPostExecute(String unused) {
            if(isSuccessful) {
                loadCategoryTranslationsAndThenVecizes();
            }
            else {
                sendErrorObservers(App.getContext().getString(R.string.connectionerror));
            }
        }
    }

    /**
     * Duplicate registrations are ignored, so each observer gets one callback per event.
     */
    @Override
    public void registerObserver(Observer o) {
        if(!observers.contains(o)){
            observers.add(o);
        }
    }

    @Override
    public void removeObserver(Observer o) {
        if(observers.contains(o)){
            observers.remove(o);
        }
    }

    /**
     * Calls update() on the caller's thread, which is a worker thread after a reload. Observers
     * must not register or remove themselves inside the callback, since the list is iterated
     * directly and changing it would throw ConcurrentModificationException.
     */
    @Override
    public void notifyObservers() {
        for(Observer observer : observers){
            observer.update();
        }
    }

    /**
     * Same iteration as notifyObservers, passing the message text to onError.
     */
    @Override
    public void sendErrorObservers(String errorMsg) {
        for(Observer observer : observers){
            observer.onError(errorMsg);
        }
    }
}
