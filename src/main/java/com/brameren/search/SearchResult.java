/*
 * Holds one search hit: the book and paragraph it came from, its fihrist key, and the passage in
 * Turkish next to one other language, whose code is kept with it. Its natural ordering compares
 * the number after the first "-" in paragraphName, so sorting a list follows paragraph numbers
 * rather than text order.
 */
package com.brameren.search;

public class SearchResult implements Comparable {
    private String bookName;
     private int sectionId;
    private String paragraphName;
    private String fihrist;
    private String textTr;
    private String textOther;
    private String otherLangCode;



    public String getOtherLangCode() {
        return otherLangCode;
    }

    public void setOtherLangCode(String otherLangCode) {
        this.otherLangCode = otherLangCode;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public String getParagraphName() {
        return paragraphName;
    }

    public void setParagraphName(String paragraphName) {
        this.paragraphName = paragraphName;
    }

    public String getFihrist() {
        return fihrist;
    }

    public void setFihrist(String fihrist) {
        this.fihrist = fihrist;
    }

    public String getTextTr() {
        return textTr;
    }

    public void setTextTr(String textTr) {
        this.textTr = textTr;
    }

    public String getTextOther() {
        return textOther;
    }

    public void setTextOther(String textOther) {
        this.textOther = textOther;
    }

    @Override
    public int compareTo(Object compared) {

        int currentbolumNo,comparedbolumNo;

        try {
            // Orders by the number after the first "-" in paragraphName. This is numeric, not
            // lexical: "x-12" vs "x-3" gives 9. A name that is null, has no "-" or no number
            // after it counts as -1, so it sorts ahead of the numbered ones.
            currentbolumNo = Integer.parseInt(this.getParagraphName().split("-")[1]);
        } catch (IndexOutOfBoundsException | NullPointerException | NumberFormatException e){
            currentbolumNo = -1;
        }
        try {
            comparedbolumNo = Integer.parseInt(((SearchResult) compared).getParagraphName().split("-")[1]);
        } catch (IndexOutOfBoundsException | NullPointerException | NumberFormatException e){
            comparedbolumNo = -1;
        }

        // For example, "x-3" against "x-12" gives 3 - 12 = -9, so "x-3" sorts first.
        return currentbolumNo-comparedbolumNo;
    }
}
