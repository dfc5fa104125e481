/*
 * Holds what is needed to fetch one audio file of a book in one language: its file name, storage
 * ids for the file and its checkpoints file, its place in the playlist and its size. AudioBook
 * keeps a list of these and sums their filesizeKB for its download-size label.
 */
package com.zenlario.risaleinur.model;

public class AudioBookDownloadMeta {

    private String driveDirectDownloadLinkRoot;
    /**
     * bookId, uniqueBookId and langCode are stored as given, and nothing here checks that
     * uniqueBookId equals bookId + "_" + langCode.
     */
    private String bookId;
    private String uniqueBookId;
    private String langCode;
    private String filename;
    private String driveId;
    private String checkpointsFileDriveId;

    /**
     * Position of this file in the play order, kept as a plain int; this class applies no ordering
     * by it.
     */
    private int playlistOrder;
    /**
     * Size in kilobytes; AudioBook divides the sum by 1000, not 1024, to show megabytes.
     */
    private int filesizeKB;

    /**
     * Takes nine positional arguments, six of them adjacent Strings, so a swapped argument still
     * compiles without error.
     */
    public AudioBookDownloadMeta(String driveDirectDownloadLinkRoot, String bookId, String uniqueBookId, String langCode, String filename, String driveId, String checkpointsFileDriveId, int playlistOrder, int filesizeKB) {
        this.driveDirectDownloadLinkRoot = driveDirectDownloadLinkRoot;
        this.bookId = bookId;
        this.uniqueBookId = uniqueBookId;
        this.langCode = langCode;
        this.filename = filename;
        this.driveId = driveId;
        this.checkpointsFileDriveId = checkpointsFileDriveId;
        this.playlistOrder = playlistOrder;
        this.filesizeKB = filesizeKB;
    }

    public String getDriveDirectDownloadLinkRoot() {
        return driveDirectDownloadLinkRoot;
    }

    public void setDriveDirectDownloadLinkRoot(String driveDirectDownloadLinkRoot) {
        this.driveDirectDownloadLinkRoot = driveDirectDownloadLinkRoot;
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

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getDriveId() {
        return driveId;
    }

    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }

    public String getCheckpointsFileDriveId() {
        return checkpointsFileDriveId;
    }

    public void setCheckpointsFileDriveId(String checkpointsFileDriveId) {
        this.checkpointsFileDriveId = checkpointsFileDriveId;
    }

    public int getPlaylistOrder() {
        return playlistOrder;
    }

    public void setPlaylistOrder(int playlistOrder) {
        this.playlistOrder = playlistOrder;
    }

    public int getFilesizeKB() {
        return filesizeKB;
    }

    public void setFilesizeKB(int filesizeKB) {
        this.filesizeKB = filesizeKB;
    }
}
