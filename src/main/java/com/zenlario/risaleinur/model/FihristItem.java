/*
 * Links an anchor in a book to a labelTR and a labelOther label, a page number and a depth level,
 * and formats the two labels together for display.
 */
package com.zenlario.risaleinur.model;

public class FihristItem{
    private String bookId;
    private String anchorId;
    private String labelTR;
    private String labelOther;
    private int pageNumber;
    private int depthLevel;

    /**
     * Leaves both labels null and pageNumber and depthLevel at 0, so getMergedLabels then yields
     * "null / null".
     */
    public FihristItem(String bookId, String anchorId) {
        this.bookId = bookId;
        this.anchorId = anchorId;
    }

    /**
     * depthLevel and pageNumber are stored as given, with no range check.
     */
    public FihristItem(String bookId, String anchorId, String labelTR, String labelOther, int pageNumber, int depthLevel) {
        this.bookId = bookId;
        this.anchorId = anchorId;
        this.labelTR = labelTR;
        this.labelOther = labelOther;
        this.pageNumber = pageNumber;
        this.depthLevel = depthLevel;
    }

    /**
     * Joins the labels with " / ": labelTR "A" and labelOther "B" give "A / B".
     */
    public String getMergedLabels() {
        return String.format("%s / %s", getLabelTR(), getLabelOther());
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getAnchorId() {
        return anchorId;
    }

    public void setAnchorId(String anchorId) {
        this.anchorId = anchorId;
    }

    public String getLabelTR() {
        return labelTR;
    }

    public void setLabelTR(String labelTR) {
        this.labelTR = labelTR;
    }

    public String getLabelOther() {
        return labelOther;
    }

    public void setLabelOther(String labelOther) {
        this.labelOther = labelOther;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getDepthLevel() {
        return depthLevel;
    }

    public void setDepthLevel(int depthLevel) {
        this.depthLevel = depthLevel;
    }

    @Override
    public String toString() {
        return getBookId() + " : " +  getAnchorId() + " : " + getMergedLabels();
    }
}
