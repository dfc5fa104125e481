/*
 * Describes one audiobook for a book and language, built from an id of the form bookId_langCode,
 * and holds the list of files to download for it, whose sizes it sums into a whole-megabyte label.
 */
package com.zenlario.risaleinur.model;

import java.util.List;

public class AudioBook {
    private String bookId;
    private String uniqueBookId;
    private String langCode;
    private List<AudioBookDownloadMeta> downloadMetaList;

    /**
     * Splits at the first underscore, so "abc_EN" gives bookId "abc" and langCode "EN"; an id
     * without an underscore throws StringIndexOutOfBoundsException.
     */
    public AudioBook(String uniqueBookId) {
        this.uniqueBookId = uniqueBookId;
        this.bookId = uniqueBookId.substring(0, uniqueBookId.indexOf("_"));
        this.langCode = uniqueBookId.substring(uniqueBookId.indexOf("_")+1);
    }


    /**
     * Sums filesizeKB, divides by 1000 and floors: 2500 KB gives "2 MB", while anything under 1000
     * KB or a null list gives "0 MB".
     */
    public String getTotalDownloadSizeDisplay(){
        int totalSizeKB = 0;

        if(downloadMetaList != null){
            for(AudioBookDownloadMeta meta : downloadMetaList){
                totalSizeKB += meta.getFilesizeKB();
            }
        }

        double totalSizeMB = totalSizeKB;
        totalSizeMB = totalSizeMB / 1000d;
        totalSizeKB = (int)Math.floor(totalSizeMB);

        return totalSizeKB + " MB";
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getUniqueBookId() {
        return uniqueBookId;
    }

    public void setUniqueBookId(String uniqueBookId) {
        this.uniqueBookId = uniqueBookId;
    }

    public String getLangCode() {
        return langCode;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    public List<AudioBookDownloadMeta> getDownloadMetaList() {
        return downloadMetaList;
    }

    public void setDownloadMetaList(List<AudioBookDownloadMeta> downloadMetaList) {
        this.downloadMetaList = downloadMetaList;
    }
}
