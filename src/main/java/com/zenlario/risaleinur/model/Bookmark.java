package com.zenlario.risaleinur.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A named place in a book. BookmarksService stores it as Gson JSON, so the field names are the
 * stored keys; date is the creation time in milliseconds.
 */
public class Bookmark {
    private String anchorId;
    private String bookId;
    private long date;
    private String name;
    private int pageNumber;

    public Bookmark(String anchorId, String bookId, long date, String name, int pageNumber) {
        this.anchorId = anchorId;
        this.bookId = bookId;
        this.date = date;
        this.name = name;
        this.pageNumber = pageNumber;
    }

    public String getAnchorId() {
        return anchorId;
    }

    public void setAnchorId(String anchorId) {
        this.anchorId = anchorId;
    }

    public String getBookId() {
        return bookId;
    }

    public String getName() {
        return name;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getFormattedDate() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH).format(new Date(date));
    }
}
