/*
 * Fetches a JSON catalog of downloadable audio books, lists them by common book id, and downloads
 * the files of a chosen book into a local folder. On creation the activity starts
 * FetchAudioBooksMeta, which saves the catalog to a cache file. It then parses the catalog into
 * audioBooks, each holding its per-file download metadata, and fills commonBookIdsList, the list
 * the adapter shows. showAudioBookLangsDialog builds filteredAudioBooks for one common id and
 * opens a language dialog registered as an observer. downloadAudioBook checks storage and, before
 * Android Q, write permission, then runs DownloadAudioBookAllParts, which writes each file through
 * a temporary file and notifies observers on success.
 */
package com.zenlario.risaleinur.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlario.risaleinur.Observer;
import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.Subject;
import com.zenlario.risaleinur.Utils;
import com.zenlario.risaleinur.adapter.AudioBookNamesRVAdapter;
import com.zenlario.risaleinur.fragment.AnnouncementDialogFragment;
import com.zenlario.risaleinur.fragment.AudioBookLanguagesDialogFragment;
import com.zenlario.risaleinur.model.AudioBook;
import com.zenlario.risaleinur.model.AudioBookDownloadMeta;
import com.zenlario.risaleinur.service.AnalyticsService;
import com.zenlario.risaleinur.service.AudioBookFilesService;
import com.zenlario.risaleinur.service.BooksService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the Subject for observers such as the language dialog, and receives permission results
 * from EasyPermissions through the callback interface.
 */
public class DownloadFilesActivity  extends LocaleAppCompatActivity implements EasyPermissions.PermissionCallbacks, Subject {

    private static final String TAG = DownloadFilesActivity.class.getSimpleName();

    /**
     * Returned by both background tasks in place of a file path or message. Their onPostExecute
     * methods compare against it to choose the connection error dialog.
     */
    private static final String CONNECTION_ERROR = "CONNECTION_ERROR";

    /**
     * Every catalog entry whose book id BooksService can resolve. It is filled once by
     * parseAudioBookMeta and read by the filter methods below.
     */
    private List<AudioBook> audioBooks;

    /**
     * Rebuilt on each showAudioBookLangsDialog call with clear() and add(). The same list object
     * is kept, so anyone holding a reference sees the new contents.
     */
    public List<AudioBook> filteredAudioBooks;

    private RecyclerView audioBooksNamesRV;

    public AudioBookNamesRVAdapter audioBookNamesRVAdapter;

    /**
     * Distinct common book ids shown by the adapter. The adapter receives this same instance in
     * onCreate, so parseAudioBookMeta refills it in place instead of assigning a new list.
     */
    List<String> commonBookIdsList;
    /**
     * Stays null until the first registerObserver call.
     */
    List<Observer> observers;
    private AnalyticsService analyticsService;

    /**
     * Request code passed to EasyPermissions when asking for the storage permissions.
     */
    private final static int WRITE_REQUEST_CODE = 300;
    /**
     * Saved when a permission request starts, so onPermissionsGranted can repeat downloadAudioBook
     * with the same book and storage choice.
     */
    private AudioBook requestedAudioBook;
    private boolean requestedDownloadOnSDCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.sesindir);
        }

        analyticsService = new AnalyticsService(DownloadFilesActivity.this);

        filteredAudioBooks = new ArrayList<>();
        audioBooks = new ArrayList<>();
        commonBookIdsList = new ArrayList<>();

        audioBooksNamesRV = findViewById(R.id.audioBooksNamesRV);
        // The adapter gets commonBookIdsList while it is still empty. The list is filled after the
        // catalog download and shown through notifyDataSetChanged.
        audioBookNamesRVAdapter = new AudioBookNamesRVAdapter(commonBookIdsList, this);
        audioBooksNamesRV.setAdapter(audioBookNamesRVAdapter);
        audioBooksNamesRV.setLayoutManager(new LinearLayoutManager(this));
        audioBooksNamesRV.addItemDecoration(new DividerItemDecoration(this,DividerItemDecoration.VERTICAL));
        audioBooksNamesRV.setItemAnimator(new DefaultItemAnimator());

        // All list data above stays empty until this task's onPostExecute parses the downloaded
        // catalog.
        new FetchAudioBooksMeta().execute();
    }

    /**
     * Shows the announcement dialog unless the user has opted out. The dialog receives the
     * preference key to store the opt-out under, the message and image resources, the share text
     * and a target address.
     */
    public void showYoutubeDialog() {
        // The key read here is the one passed as ANNOUNCEMENT_DONT_SHOW_PREF_KEY, so the opt-out
        // is honored.
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        boolean dontShowAgain = sharedPref.getBoolean(AnnouncementDialogFragment.DONT_SHOW_YOUTUBE_MSG_AGAIN, false);
        if(!dontShowAgain) {
            AnnouncementDialogFragment announcementDialogFragment = new AnnouncementDialogFragment();
            Bundle args = new Bundle();
            args.putString(AnnouncementDialogFragment.ANNOUNCEMENT_DONT_SHOW_PREF_KEY, AnnouncementDialogFragment.DONT_SHOW_YOUTUBE_MSG_AGAIN);
            args.putInt(AnnouncementDialogFragment.ANNOUNCEMENT_MSG_RES, R.string.youtube_ad);
            args.putString(AnnouncementDialogFragment.ANNOUNCEMENT_SHARE_STR, getString(R.string.youtube_ad) + " \nhttps://videos.example/playlists");
            args.putInt(AnnouncementDialogFragment.ANNOUNCEMENT_IMG_RES, R.drawable.youtube);
            args.putString(AnnouncementDialogFragment.ANNOUNCEMENT_URL, "https://videos.example/playlists");
            announcementDialogFragment.setArguments(args);
            announcementDialogFragment.show(getSupportFragmentManager(), "youtubedialog");
        }
    }

    /**
     * Non-Turkish books for the common id are always added, in catalog order. A Turkish book is
     * added in its own position only if it is the first one found without files. Otherwise the
     * last Turkish book seen is appended at the end.
     */
    public void showAudioBookLangsDialog(String commonBookId) {
        filteredAudioBooks.clear();
        // Only the first Turkish audio book without downloaded files is listed; otherwise the last Turkish one
        boolean foundTRAudioBookWithoutFiles = false;
        AudioBook selectedTRAudioBook = null;
        for(AudioBook ab: audioBooks) {
            // getBook is not null here, because parseAudioBookMeta keeps only books whose id
            // BooksService resolves.
            String audioBookCommonBookId = BooksService.getInstance().getBook(ab.getBookId()).getCommonBookId();
            if(!audioBookCommonBookId.equals(commonBookId)) continue;
            if(ab.getLangCode().equals("TR")) {
                if(!foundTRAudioBookWithoutFiles && !AudioBookFilesService.isAudioBookFilesFound(ab.getUniqueBookId())) {
                    foundTRAudioBookWithoutFiles = true;
                    filteredAudioBooks.add(ab);
                } else {
                    selectedTRAudioBook = ab;
                }
            } else {
                filteredAudioBooks.add(ab);
            }
        }
        // Example: Turkish books A and B both have files. A sets selectedTRAudioBook and B then
        // overwrites it, so B is appended after the other languages. If B had lacked files, only B
        // would be listed and A would be dropped.
        if(!foundTRAudioBookWithoutFiles && selectedTRAudioBook != null) {
            filteredAudioBooks.add(selectedTRAudioBook);
        }

        AudioBookLanguagesDialogFragment langsDialogFragment = new AudioBookLanguagesDialogFragment();
        Bundle args = new Bundle();
        args.putString("bookName", BooksService.getInstance().getBookNameByCommonId(commonBookId));
        langsDialogFragment.setArguments(args);
        // Registered before showing so the dialog is notified when a download finishes. The dialog
        // removes itself when it is destroyed.
        registerObserver(langsDialogFragment);
        langsDialogFragment.show(getSupportFragmentManager(), "AudioBookLanguagesDialogFragment");
    }

    /**
     * Collects every Turkish audio book that shares the common book id, in audioBooks order. It
     * returns null instead of an empty list when none match, so callers must check.
     */
    public List<AudioBook> findAllTurkishAudioBooksOfCommonBookId(String commonBookId) {
        List<AudioBook> turkishAudioBooksOfCommonBookId = new ArrayList<>();
        for(AudioBook ab: audioBooks) {
            if(ab.getLangCode().equals("TR") && commonBookId.equals(BooksService.getInstance().getBook(ab.getBookId()).getCommonBookId())) {
                turkishAudioBooksOfCommonBookId.add(ab);
            }
        }
        if(turkishAudioBooksOfCommonBookId.size() > 0) {
            return turkishAudioBooksOfCommonBookId;
        }
        return null;
    }

    /**
     * Starts a download for one chosen book. For a Turkish book, every Turkish book of the same
     * common id is fetched in sequence by one task. Any other language fetches only that book. The
     * analytics event is logged whenever the download branch is reached.
     */
    public void downloadAudioBook(AudioBook audioBook, boolean downloadOnSDCard) {
        // The same "SD Card not found" toast appears when no folder path can be derived for the
        // chosen location, even if a card is present.
        if(!Utils.isSDCardPresent() || (AudioBookFilesService.getAudioBookFolderPath(audioBook.getUniqueBookId(), downloadOnSDCard) == null)) {
            Toast.makeText(getApplicationContext(), "SD Card not found", Toast.LENGTH_LONG).show();
        } else {
            // From Android Q on, the permission check is skipped. Before that, both read and write
            // are requested, and onPermissionsGranted calls back into this method.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) && !EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Do not have permissions, request them now
                requestedAudioBook = audioBook;
                requestedDownloadOnSDCard = downloadOnSDCard;
                EasyPermissions.requestPermissions(this, getString(R.string.write_file),
                        WRITE_REQUEST_CODE, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
            } else {
                if (audioBook.getLangCode().equals("TR")) {
                    List<AudioBook> allTurkishAudioBooks = findAllTurkishAudioBooksOfCommonBookId(BooksService.getInstance().getBook(audioBook.getBookId()).getCommonBookId());
                    // When this is null no task starts, and the analytics event below is still
                    // logged.
                    if (allTurkishAudioBooks != null)
                        new DownloadFilesActivity.DownloadAudioBookAllParts(downloadOnSDCard).execute(allTurkishAudioBooks.toArray(new AudioBook[0]));
                } else {
                    new DownloadFilesActivity.DownloadAudioBookAllParts(downloadOnSDCard).execute(audioBook);
                }
                Bundle params = new Bundle();
                params.putString("uniqueBookId", audioBook.getUniqueBookId());
                params.putString("referrer", "DownloadFilesActivity");
                params.putString("langCode", audioBook.getLangCode());
                analyticsService.logEvent("downloadAudioBook", params);
            }
        }
    }

    /**
     * Used by both tasks on failure. The button closes the dialog and also finishes the activity,
     * so the user leaves the download screen.
     */
    public void showConnectionErrorAlertMessage() {
        showErrorAlertDialog(getString(R.string.connectionerror), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions call onPermissionsGranted or onPermissionsDenied on this
        // activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Repeats the request with the saved arguments. With permission now held,
        // downloadAudioBook takes the download branch.
        downloadAudioBook(requestedAudioBook, requestedDownloadOnSDCard);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // A denial is only logged; no download starts, and the saved request is left in place.
        Log.d(TAG, "Permission has been denied");
    }

    /**
     * Downloads the catalog JSON into a cache file behind a non-cancelable spinner, then parses it
     * on the UI thread. The result string is either the temp file path or CONNECTION_ERROR.
     */
    private class FetchAudioBooksMeta extends AsyncTask<String, Integer, String> {

        private ProgressDialog progressDialog;
        private File tempFile;
        private boolean isDownloaded;

        // Before starting background thread Show Progress Bar Dialog
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(DownloadFilesActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.audioBooksMetaFetch));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // downloading file in background thread
        @Override
        protected String doInBackground(String... url) {

            InputStream input = null;
            OutputStream output = null;
            try {
                int count;
                // Uses an 8 s connect timeout and a 30 s read timeout. Any exception in this
                // block, timeouts included, ends in the catch below and returns CONNECTION_ERROR.
                URL audioBookMetaURL = new URL(AudioBookFilesService.AUDIOBOOKS_DOWNLOAD_META_URL);
                URLConnection connection = audioBookMetaURL.openConnection();
                connection.setConnectTimeout(8*1000);
                connection.setReadTimeout(30*1000);
                connection.connect();
                // get file length
                int lenghtOfFile = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // createTempFile uses the given name as a prefix and adds a unique part. With a
                // null suffix, the name ends in ".tmp".
                tempFile = File.createTempFile("audiobook_downloadmeta.json", null,
                        getApplicationContext().getCacheDir());
                output = new FileOutputStream(tempFile);

                byte data[] = new byte[1024];

                long total = 0;

                // Copies in 1 KB chunks. The percentage is total*100/length, so 512 bytes of 2048
                // gives 25.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress((int) ((total * 100) / lenghtOfFile));
                    Log.d(TAG, "Progress: " + ((int) ((total * 100) / lenghtOfFile)));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                e.printStackTrace();
                // Closing happens here because the success path only closes the streams after the
                // read loop ends.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException closeException) {
                    // The connection error below is reported either way.
                }
                return CONNECTION_ERROR;
            }

            // The path only tells success apart from CONNECTION_ERROR. parseAudioBookMeta reads
            // the tempFile field directly.
            return tempFile.getPath();
        }

        /**
         * No progress is shown, since the spinner style has no bar.
         */
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        // After completing background task Dismiss the progress dialog
        @Override
        protected void onPostExecute(String fileName) {
            // dismiss the dialog after the file was downloaded
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // This runs on the UI thread, so the error dialog and the adapter update in
            // parseAudioBookMeta can be done directly.
            if(fileName.equals(CONNECTION_ERROR)) {
                showConnectionErrorAlertMessage();
            } else {
                parseAudioBookMeta();
            }
        }

        /**
         * The catalog maps each unique book id to its list of per-file metadata. A first pass
         * creates an AudioBook for each key BooksService knows. A second pass attaches the
         * matching metadata lists, and a third pass collects the distinct common ids.
         */
        protected void parseAudioBookMeta() {
            try {
                if(tempFile != null) {
                    Gson gson = new Gson();
                    JsonReader reader = new JsonReader(new FileReader(tempFile));
                    Map<String, List<AudioBookDownloadMeta>> audioBookDownloadMetaMap = gson.fromJson(reader, new TypeToken<Map<String, List<AudioBookDownloadMeta>>>(){}.getType());
                    reader.close();

                    for (String uniqueBookId : audioBookDownloadMetaMap.keySet()) {
                        AudioBook ab = new AudioBook(uniqueBookId);
                        if(BooksService.getInstance().getBook(ab.getBookId()) != null) {
                            audioBooks.add(ab);
                        }
                    }

                    for(List<AudioBookDownloadMeta> audioBookDownloadMetaList: audioBookDownloadMetaMap.values()) {
                        // The id is taken from the first entry rather than the map key, so each
                        // list must hold at least one entry.
                        String uniqueBookId = audioBookDownloadMetaList.get(0).getUniqueBookId();
                        for(AudioBook audioBook: audioBooks) {
                            if(audioBook.getUniqueBookId().equals(uniqueBookId)) {
                                audioBook.setDownloadMetaList(audioBookDownloadMetaList);
                            }
                        }
                    }

                    for (AudioBook audioBook : audioBooks) {
                        String commonBookId = BooksService.getInstance().getBook(audioBook.getBookId()).getCommonBookId();
                        commonBookIdsList.add(commonBookId);
                    }
                    // Duplicates are removed through a HashSet. The refilled list then follows the
                    // set's iteration order, not catalog order.
                    Set<String> commonBookIdsSet = new HashSet<>(commonBookIdsList);
                    commonBookIdsList.clear();
                    commonBookIdsList.addAll(commonBookIdsSet);

                    //Show related book languages if uniqueBookId intent is present
                    String requestedUniqueBookId = getIntent().getStringExtra("uniqueBookId");
                    if(requestedUniqueBookId != null) {
                        boolean requestedAudioBookFound = false;
                        // The scan only records whether a match exists and keeps going after
                        // finding one.
                        for(int i=0;i<audioBooks.size();++i) {
                            AudioBook ab = audioBooks.get(i);
                            if (ab.getUniqueBookId().equals(requestedUniqueBookId)) {
                                requestedAudioBookFound = true;
                            }
                        }
                        if(requestedAudioBookFound) {
                            String bookId = Utils.getBookIdFromUniqueId(requestedUniqueBookId);
                            showAudioBookLangsDialog(BooksService.getInstance().getBook(bookId).getCommonBookId());
                        } else {
                            // The requested book is not in the catalog. This non-cancelable dialog
                            // offers a mail contact or closing the activity.
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(DownloadFilesActivity.this, R.style.Theme_MyApp_Dialog_Alert);
                            builder.setMessage(R.string.audio_notfound_onserver)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.contact, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Utils.sendMailIntent(DownloadFilesActivity.this);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.tamam), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    })
                                    .create().show();
                        }
                    }
                    // Runs after any dialog is shown, so the list behind the dialog is filled as
                    // well.
                    audioBookNamesRVAdapter.notifyDataSetChanged();
                }
            } catch (IOException e) {
                // Catches failures to open, read or close the cache file. The message is shown to
                // the user as a toast.
                Toast.makeText(getApplicationContext(), "Dosyalar bulunamadi: "+e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Downloads every file of one or more audio books in sequence behind a cancelable horizontal
     * progress dialog. The result is a message naming the target folder, or CONNECTION_ERROR.
     */
    private class DownloadAudioBookAllParts extends AsyncTask<AudioBook, Integer, String> {

        /**
         * Set by downloadProcess, so it holds the folder of the last file actually fetched. It is
         * used in the success message.
         */
        private String folder;
        private String fileName;
        private List<AudioBookDownloadMeta> metaList;
        private ProgressDialog progressDialog;
        private boolean downloadOnSDCard;
        private boolean isDownloaded;
        /**
         * Index into metaList for the file in progress. downloadProcess reads it for the fallback
         * size, and onProgressUpdate reads it for the label.
         */
        private int countFilesDownloaded = 0;
        /**
         * Volatile because the cancel button sets it on the UI thread while the read loop checks
         * it on the background thread.
         */
        private volatile boolean canceled = false;

        public DownloadAudioBookAllParts(boolean downloadOnSDCard) {
            super();
            this.downloadOnSDCard = downloadOnSDCard;
        }

        // Before starting background thread Show Progress Bar Dialog
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(DownloadFilesActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(R.string.sesindir);
            progressDialog.setMessage(getString(R.string.audioBooksMetaFetch));
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            canceled = false;
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.iptalet), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel only sets the flag. The read loop stops at its next check, and the
                    // partial file keeps its _TEMP name.
                    canceled = true;
                    progressDialog.cancel();
                }
            });
            progressDialog.show();
        }

        // downloading file in background thread
        @Override
        protected String doInBackground(AudioBook... audioBooks) {
            // Each book is processed in turn. The first I/O error or timeout stops the remaining
            // books and returns CONNECTION_ERROR. A cancel skips the remaining files and books.
            for(AudioBook audioBook: audioBooks) {

                try {
                    if(downloadOnSDCard) {
                        AudioBookFilesService.deleteAudioBookFiles(audioBook.getUniqueBookId(), false);
                    } else {
                        AudioBookFilesService.deleteAudioBookFiles(audioBook.getUniqueBookId(), true);
                    }

                    // Each book starts with an empty bar.
                    progressDialog.setProgress(0);
                    metaList = audioBook.getDownloadMetaList();
                    String uniqueBookId = audioBook.getUniqueBookId();
                    String checkpointsFileDownloadUrl = null;
                    String bookFilesFolderPath = null;
                    countFilesDownloaded = 0;
                    // The checkpoints URL and folder path come from the first entry. Files already
                    // present are skipped, so a repeated run only fetches what is missing. The
                    // file path is the folder path plus the file name, joined with no separator.
                    for (AudioBookDownloadMeta audioBookDownloadMeta : metaList) {
                        if(checkpointsFileDownloadUrl == null) {
                            checkpointsFileDownloadUrl = audioBookDownloadMeta.getDriveDirectDownloadLinkRoot() + audioBookDownloadMeta.getCheckpointsFileDriveId();
                        }
                        if(bookFilesFolderPath == null) {
                            bookFilesFolderPath = AudioBookFilesService.getAudioBookFolderPath(audioBookDownloadMeta.getUniqueBookId(), downloadOnSDCard);
                        }
                        String filePath = bookFilesFolderPath + audioBookDownloadMeta.getFilename();
                        if(!AudioBookFilesService.isFileFound(filePath)) {
                            downloadProcess(audioBookDownloadMeta.getFilename(), audioBookDownloadMeta.getDriveDirectDownloadLinkRoot() + audioBookDownloadMeta.getDriveId(), bookFilesFolderPath);
                        }
                        if (canceled) break;
                        // The counter never passes the last index. With three files it goes 0, 1,
                        // 2 and then stays at 2, because 2 < 2 fails. This keeps metaList.get
                        // valid during the checkpoints download that follows.
                        if (countFilesDownloaded < metaList.size() - 1) countFilesDownloaded++;
                    }

                    // The checkpoints file is fetched after all audio files, and only if the run
                    // was not canceled and the file is missing.
                    String checkpointsFilename = AudioBookFilesService.getAudiobookCheckpointsFilename(uniqueBookId);
                    String checkpointsFilePath = bookFilesFolderPath + checkpointsFilename;
                    if (!canceled && !AudioBookFilesService.isFileFound(checkpointsFilePath)) {
                        downloadProcess(checkpointsFilename, checkpointsFileDownloadUrl, bookFilesFolderPath);
                    }
                } catch (SocketTimeoutException e) {
                    return CONNECTION_ERROR;
                } catch (MalformedURLException mURLe) {
                    Log.e("MalformedURLException:", mURLe.getMessage());
                    return CONNECTION_ERROR;
                } catch (IOException ioe) {
                    Log.e("IOException : ", ioe.getMessage());
                    return CONNECTION_ERROR;
                }
                if (canceled) break;
            }

            // Also returned after a cancel. onPostExecute checks canceled to show the cancel toast
            // instead of this message.
            return getString(R.string.downloaded)+": "+folder;
        }

        /**
         * Streams one URL into folderPath + filename + "_TEMP" and renames it to the final name
         * only if not canceled. So a present final file means a finished copy, which lets the
         * isFileFound check skip it.
         */
        private void downloadProcess(String filename, String driveDirectDownloadUrl, String folderPath)
                throws MalformedURLException, IOException, SocketTimeoutException {
            int count;
            Log.d("DOWNLOAD", filename+ " / "+ driveDirectDownloadUrl+" / "+folderPath);

            File folderDir = new File(folderPath);
            // Rejects names that resolve outside folderPath, such as "../x.mp3". The IOException
            // ends the whole task with CONNECTION_ERROR.
            if (!isInsideFolder(folderDir, new File(folderPath + filename))
                    || !isInsideFolder(folderDir, new File(folderPath + filename + "_TEMP"))) {
                throw new IOException("Invalid file name: " + filename);
            }

            URL audioBookURL = new URL(driveDirectDownloadUrl);
            URLConnection connection = audioBookURL.openConnection();
            connection.setConnectTimeout(8*1000);
            connection.setReadTimeout(8*1000);
            connection.connect();
            // get file length, falling back to the size from the meta data
            int lenghtOfFile = connection.getContentLength();
            // getContentLength is -1 when unknown. Values below 1000 are replaced by the catalog
            // size, so 250 KB gives 256000 bytes; this is used only for the percentage.
            if(lenghtOfFile < 1000) lenghtOfFile = metaList.get(countFilesDownloaded).getFilesizeKB()*1024;
            // input stream to read file - with 8k buffer
            InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
            folder = folderPath;
            File dirFolder = new File(folder);
            if (!dirFolder.exists()) {
                dirFolder.mkdirs();
            }
            File tempFile = new File(folder + filename + "_TEMP");
            // Output stream to write file
            OutputStream output = new FileOutputStream(tempFile);
            byte data[] = new byte[1024];
            long total = 0;
            // The cancel flag is checked before every read, so a cancel stops within one chunk.
            while(!canceled) {
                if ((count = input.read(data)) == -1) break;
                total += count;
                // publishing the progress....
                // After this onProgressUpdate will be called
                publishProgress((int) ((total * 100) / lenghtOfFile));
                Log.d(TAG, "Progress: " + ((int) ((total * 100) / lenghtOfFile)));
                // writing data to file
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();

            // Only rename file if not cancelled
            if(!canceled) {
                tempFile.renameTo(new File(folder + filename));
            }

            // closing streams
            output.close();
            input.close();
        }

        private boolean isInsideFolder(File dir, File file) throws IOException {
            // The trailing separator stops a sibling folder with the same prefix from passing.
            // With dir /a/b the prefix is /a/b/, which /a/bc/f does not start with.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        }

        protected void onProgressUpdate(Integer... progress) {
            // The label shows the book name, the language and the file position, for example
            // "(2/3)" while countFilesDownloaded is 1.
            progressDialog.setProgress(progress[0]);
            runOnUiThread(() -> {
                progressDialog.setMessage(Utils.getLocalizedBookName(metaList.get(countFilesDownloaded).getBookId()) + " - " + Utils.getLangName(metaList.get(countFilesDownloaded).getLangCode(), DownloadFilesActivity.this) + " (" + (countFilesDownloaded + 1) + "/" + metaList.size() + ")");
            });
        }

        // After completing background task Dismiss the progress dialog
        @Override
        protected void onPostExecute(String result) {
            // dismiss the dialog after the file was downloaded
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Errors are checked first. Observers are notified only when the task ends neither in
            // error nor canceled.
            if(result.equals(CONNECTION_ERROR)) {
                showConnectionErrorAlertMessage();
            } else if(!canceled) {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                // Registered dialogs such as the language list are told to refresh after a
                // completed download.
                notifyObservers();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.iptalet), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void registerObserver(Observer o) {
        if(observers == null) {
            observers = new ArrayList<>();
        }
        // Duplicate registrations are ignored, so one removeObserver call unregisters an observer.
        if(!observers.contains(o)) {
            observers.add(o);
        }
    }

    @Override
    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    @Override
    public void notifyObservers() {
        // Every registered observer's update is called in registration order.
        for(Observer o: observers) {
            o.update();
        }
    }

    /**
     * Does nothing; both tasks report errors through dialogs and toasts instead of observers.
     */
    @Override
    public void sendErrorObservers(String error) {

    }
}
