/*
 * Marks one timed span of audio, from startMillis to endMillis within the file named by src, tied
 * to a paragraph id; AudioBookFilesService reads lists of these from the checkpoints JSON with
 * Gson, so the field names double as JSON keys.
 */
package com.zenlario.risaleinur.model;

public class AudioBookCheckpoint {

    private String audioBookId;
    private int startMillis;
    private int endMillis;
    /**
     * Not taken by the constructor, so it stays 0 until setPage is called.
     */
    private int page; //set by code
    private String paragraphId;
    /**
     * isAudioBookFilesFound appends this name to the book folder path to check that each audio
     * file exists.
     */
    private String src; //not full path, just file name

    public AudioBookCheckpoint(String audioBookId, int startMillis, int endMillis, String paragraphId, String src) {
        this.audioBookId = audioBookId;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.paragraphId = paragraphId;
        this.src = src;
    }

    public String getAudioBookId() {
        return audioBookId;
    }

    public void setAudioBookId(String audioBookId) {
        this.audioBookId = audioBookId;
    }

    public int getStartMillis() {
        return startMillis;
    }

    public void setStartMillis(int startMillis) {
        this.startMillis = startMillis;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getParagraphId() {
        return paragraphId;
    }

    public void setParagraphId(String paragraphId) {
        this.paragraphId = paragraphId;
    }

    public int getEndMillis() {
        return endMillis;
    }

    public void setEndMillis(int endMillis) {
        this.endMillis = endMillis;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }
}
