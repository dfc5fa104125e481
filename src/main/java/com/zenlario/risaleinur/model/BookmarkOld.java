package com.zenlario.risaleinur.model;

import java.util.Date;

/**
 * The stored form of a bookmark before the date became a long: the same keys, with the date as
 * Gson writes a java.util.Date. Only read by the migration in BookmarksService.
 */
public class BookmarkOld {
    private String anchorId;
    private String bookId;
    private Date date;
    private String name;
    private int pageNumber;

    public BookmarkOld(String anchorId, String bookId, Date date, String name, int pageNumber) {
        this.anchorId = anchorId;
        this.bookId = bookId;
        this.date = date;
        this.name = name;
        this.pageNumber = pageNumber;
    }

    public String getAnchorId() {
        return anchorId;
    }

    public String getBookId() {
        return bookId;
    }

    public Date getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public int getPageNumber() {
        return pageNumber;
    }
}
