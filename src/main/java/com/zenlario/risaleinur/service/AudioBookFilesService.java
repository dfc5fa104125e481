/*
 * Finds, checks and deletes audiobook folders on app-specific or removable storage, reports free
 * and total space, and reads each book's checkpoints JSON. Methods take an id of the form
 * bookId_langCode, and getAudioBookFolderPath turns it into a folder path ending in "/".
 * findAudioBookDirPath prefers the app-specific folder, and isAudioBookFilesFound then requires
 * that folder, its checkpoints file and every audio file the checkpoints name. Building a path
 * also creates the storage root folder, so lookups can create directories.
 */
package com.zenlario.risaleinur.service;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import com.zenlario.risaleinur.App;
import com.zenlario.risaleinur.Utils;
import com.zenlario.risaleinur.model.AudioBookCheckpoint;
import com.zenlario.risaleinur.model.Book;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class AudioBookFilesService {

    /**
     * Folder created under each storage root to hold one subfolder per audiobook.
     */
    public static final String AUDIOBOOK_ROOT_FOLDER = "RNurKarsilastirmaliSesler";
    public static final String AUDIOBOOKS_DOWNLOAD_META_URL = "https://drive.google.com/uc?export=download&confirm=no_antivirus&id=1rQET21lrbycT0IcnUc89PIuaxzDgOpPh";
    public static final String AUDIOBOOK_CHECKPOINTS_FILENAME_TEMPLATE = "audioBook-checkpoints.json";

    /**
     * @param bookId should come as only bookId+"_"+langCode
     */
    public static boolean isAudioBookFilesFound(String bookId) {
        String bookPath = findAudioBookDirPath(bookId);

        if(bookPath == null){
            return false;
        }

        File folder = new File(bookPath);

        if(!folder.exists() || !folder.isDirectory()){
                return false;
        }

        // checkpoints file check
        if(!isFileFound(bookPath + getAudiobookCheckpointsFilename(bookId))){
            return false;
        }

        List<AudioBookCheckpoint> checkpointList = getAudioBookCheckpointList(bookId);
        if(checkpointList != null){
            // lastSrc skips repeated checks for consecutive checkpoints in the same file: srcs a,
            // a, b, a check a, b, a, which is three lookups. An empty list passes the loop and
            // returns true.
            String lastSrc = "";
            for(AudioBookCheckpoint checkpoint : checkpointList ){
                if(!lastSrc.equals(checkpoint.getSrc())) {
                    lastSrc = checkpoint.getSrc();
                    if(!isFileFound(bookPath + lastSrc)){
                        return false;
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Both candidate paths are built first, which creates the root folders on both storages and,
     * for TR ids, looks the book up. The app-specific path wins when both exist, and the result is
     * null when neither is an existing directory.
     */
    public static String findAudioBookDirPath(String bookId){
        String pathFromSDCard = getAudioBookFolderPath(bookId, true);
        String pathInAppDocs = getAudioBookFolderPath(bookId, false);

        if(pathInAppDocs != null){
            File dirFile = new File(pathInAppDocs);
            if(dirFile.exists() && dirFile.isDirectory()){
                return pathInAppDocs;
            }
        }

        if(pathFromSDCard != null){
            File dirFile = new File(pathFromSDCard);
            if(dirFile.exists() && dirFile.isDirectory()){
                return pathFromSDCard;
            }
        }

        return null;
    }

    public static boolean isFileFound(String path){
        File file  = new File(path);
        return file.exists();
    }

    /**
     * Turkish AudioBooks use a checkpoints file prefixed with the unique book id
     */
    public static String getAudiobookCheckpointsFilename(String uniqueBookId){

        // For a TR id, unique id X gives X + "__audioBook-checkpoints.json"; any other code gives
        // the bare template name.
        String langCode = Utils.getLangCodeFromUniqueId(uniqueBookId);
        if(langCode.equals("TR")){
            return uniqueBookId + "__" + AUDIOBOOK_CHECKPOINTS_FILENAME_TEMPLATE;
        }

        return AUDIOBOOK_CHECKPOINTS_FILENAME_TEMPLATE;
    }

    /**
     * for Turkish AudioBooks
     * folder name is commonBookId + "_TR"
     */
    public static String getTurkishAudioBookFolderName(String bookId){
        // The bookId part of the unique id resolves the Book through BooksService, and the folder
        // name comes from its commonBookId.
        Book book = BooksService.getInstance().getBook(Utils.getBookIdFromUniqueId(bookId));

        String commonId = book.getCommonBookId();
        if (commonId != null && commonId.length() > 0){
            String path = commonId + "_TR";

            File f = new File(path + "/");

            if (!f.exists()) {
                f.mkdirs();
            }

            // Returns a bare folder name, commonId + "_TR", which getAudioBookFolderPath appends
            // to the storage root; a null or empty commonBookId yields null.
            return path;
        }

        return null;
    }

    /**
     * Removes the resolved folder and everything inside it. A null or empty bookId resolves to the
     * root folder itself, which removes every book on that storage. Returns false when no path
     * resolves or a delete fails, and files already removed stay removed.
     */
    public static boolean deleteAudioBookFiles(String bookId, boolean fromSdCard){
        String audioBookFolder = null;
        boolean result = true;

        try
        {
            audioBookFolder = getAudioBookFolderPath(bookId, fromSdCard);
            if (audioBookFolder == null) {
                return false;
            }

            deleteFileRecursive(new File(audioBookFolder));

        }
        catch(IOException e){
            Log.d("DELETE FAILED", e.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Deletes children first because File.delete fails on a non-empty directory. A null listFiles
     * result skips the children, so the directory's own delete then throws; the first failure
     * stops the walk.
     */
    private static void deleteFileRecursive(File fileOrDirectory) throws IOException
    {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteFileRecursive(child);
                }
            }
        }

        if (!fileOrDirectory.delete()) {
            throw new IOException("Failed to delete " + fileOrDirectory);
        }
    }

    /**
     * @param bookId should come as only bookId+"_"+langCode
     */
    public static String getAudioBookFolderPath(String bookId, boolean useSdCard){
        String path = null;

        // Uses the first entry of getSdCardPaths without the primary volume: the parent of this
        // app's files folder on the first mounted secondary volume, or the root of a single
        // non-emulated volume.
        if (useSdCard){
            List<String> sdCardPaths = getSdCardPaths(App.getContext(), false);
            if (sdCardPaths != null){
                String sdCardPath = sdCardPaths.get(0);

                path = sdCardPath + File.separator + AUDIOBOOK_ROOT_FOLDER + "/";
            }
        } else {
            // From Android Q on, the path is the app-specific external files folder, which needs
            // no storage permission; older versions use the shared external storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                path = App.getContext().getExternalFilesDir(null) + File.separator + AUDIOBOOK_ROOT_FOLDER + "/";
            } else {
                path = Environment.getExternalStorageDirectory() + File.separator + AUDIOBOOK_ROOT_FOLDER + "/";
            }
        }

        if (path == null) {
            return null;
        }

        // Creates the root folder as a side effect and ignores whether mkdirs succeeded.
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }

        if (bookId == null || bookId.length() == 0) {
            return path;
        }

        String langCode = Utils.getLangCodeFromUniqueId(bookId);

        if(langCode.equals("TR")){
            String turkishAudioBookFolderName = getTurkishAudioBookFolderName(bookId);
            if(turkishAudioBookFolderName != null){
                return path + turkishAudioBookFolderName + "/";
            }
            else{
                return null;
            }
        }

        // Other languages use the unique id as the folder name: root R/ and "abc_EN" give
        // "R/abc_EN/". The trailing slash lets callers append file names directly.
        return path + bookId + "/";
    }

    /**
     * Switches to GB only above 1024 MB and shows one decimal: 1536 gives "1.5 GB", while 1024
     * gives "1024 MB".
     */
    public static String getMemorySpaceWithUnits(long sizeMb){
        DecimalFormat formatter = new DecimalFormat("0.0");

        double sizeGbFloat = sizeMb;
        sizeGbFloat = sizeGbFloat/1024;

        if(sizeGbFloat > 1){
            return formatter.format(sizeGbFloat).concat(" GB");
        }
        else{
            return String.format("%d MB", sizeMb);

        }
    }

    /**
     * Index 0 is the primary volume root and index 1 the first secondary volume. Returns -1 when
     * no volume is available, or external is asked for but only one volume exists. The division
     * floors to whole MB.
     */
    public static long getMegabytesAvailable(boolean externalStorage) {
        String path;

        List<String> sdCardPaths = getSdCardPaths(App.getContext(),true);
        if(sdCardPaths == null) return -1;

        if(externalStorage && sdCardPaths.size() > 1){
            path = sdCardPaths.get(1);
        }
        else if(!externalStorage){
            path = sdCardPaths.get(0);
        }
        else{
            return -1;
        }

        // Both branches give the same figure; the older one widens the int values to long before
        // multiplying, so the product cannot overflow int.
        StatFs stat = new StatFs(path);
        long bytesAvailable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        }
        else {
            bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }
        return bytesAvailable / (1024 * 1024);
    }

    /**
     * Picks the volume exactly as getMegabytesAvailable does, including the -1 cases, but counts
     * all blocks instead of available ones.
     */
    public static long getMegabytesTotal(boolean externalStorage) {
        String path;

        List<String> sdCardPaths = getSdCardPaths(App.getContext(),true);
        if(sdCardPaths == null) return -1;

        if(externalStorage && sdCardPaths.size() > 1){
            path = sdCardPaths.get(1);
        }
        else if(!externalStorage){
            path = sdCardPaths.get(0);
        }
        else{
            return -1;
        }

        StatFs stat = new StatFs(path);
        long bytesTotal;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesTotal = stat.getBlockSizeLong() * stat.getBlockCountLong();
        }
        else {
            bytesTotal = (long) stat.getBlockSize() * (long) stat.getBlockCount();
        }
        return bytesTotal / (1024 * 1024);
    }

    /**
     * Returns null instead of an empty list. With one volume it returns null when that volume is
     * missing or unmounted, or when the primary is excluded and emulated. Index 0 is a mount root,
     * added when the primary is included or is the only volume. Later entries are the parents of
     * this app's files folders on mounted secondary volumes, with unavailable ones skipped.
     */
    public static List<String> getSdCardPaths(final Context context, final boolean includePrimaryExternalStorage) {
        final File[] files = ContextCompat.getExternalFilesDirs(context, null);
        if (files == null || files.length == 0) return null;
        // only one storage available
        else if (files.length == 1) {
            if (files[0] == null) return null;
            if (!Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(files[0]))) return null;
            if (!includePrimaryExternalStorage
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Environment.isExternalStorageEmulated())
                return null;
        }
        final List<String> result = new ArrayList<>();
        if (includePrimaryExternalStorage || files.length == 1) result.add(getRootOfInnerSdCardFolder(files[0]));
        for (int i = 1; i < files.length; i++) {
            if (files[i] == null) continue;
            if (Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(files[i])))
                result.add(files[i].getParentFile().getAbsolutePath());
        }
        if (result.isEmpty()) return null;
        return result;
    }

    /**
     * Climbs from the app's files folder while each parent reports the same total space, taken as
     * the same file system, and returns the topmost such folder as the volume root.
     */
    private static String getRootOfInnerSdCardFolder(File file) {
        if (file == null) return null;
        final long totalSpace = file.getTotalSpace();
        while (true) {
            final File parentFile = file.getParentFile();
            if (parentFile == null || parentFile.getTotalSpace() != totalSpace)
                return file.getAbsolutePath();
            file = parentFile;
        }
    }

    /**
     * Returns null unless the folder exists and passes isAudioBookFilesFound. Otherwise it returns
     * every file directly in the folder with an mp3, ogg, wav or mp4 extension, in listFiles
     * order, which is not guaranteed.
     */
    public static ArrayList<String> getAudioBookMP3FilePaths(String bookId){
        ArrayList<String> audioFiles = new ArrayList<>();

        String audioBookFolderPath = AudioBookFilesService.findAudioBookDirPath(bookId);
        Log.d("Files", "Path: " + audioBookFolderPath);
        if(audioBookFolderPath == null || !AudioBookFilesService.isAudioBookFilesFound(bookId)){
            return null;
        }

        File f = new File(audioBookFolderPath);
        File[] files = f.listFiles();
        if (files != null){
            Log.d("Files", "Size: "+ files.length);

            for (int i = 0; i < files.length; i++){
                Log.d("Files", "FileName:" + files[i].getPath());

                String name = files[i].getName();
                // The extension is whatever follows the last dot, lower-cased and trimmed:
                // "Part1.MP3" gives "mp3". A name without a dot is compared whole.
                String extension = name.substring(name.lastIndexOf(".") + 1);
                extension = extension.toLowerCase().trim();

                if (extension.equals("mp3") || extension.equals("ogg") || extension.equals("wav") || extension.equals("mp4")){
                    audioFiles.add(files[i].getPath());
                }
            }
        }

        return audioFiles;
    }

    /**
     * @param bookId should come as only bookId+"_"+langCode
     */
    public static List<AudioBookCheckpoint> getAudioBookCheckpointList(String bookId){
        try {
            String folderPath = AudioBookFilesService.findAudioBookDirPath(bookId);

            JsonReader reader = new JsonReader(new FileReader(folderPath + getAudiobookCheckpointsFilename(bookId)));
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the AudioBookCheckpoint element type, which
            // erasure would otherwise lose, so Gson builds checkpoint objects.
            Type listType = new TypeToken<ArrayList<AudioBookCheckpoint>>(){}.getType();

            try {
                return gson.fromJson(reader, listType);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }



}
