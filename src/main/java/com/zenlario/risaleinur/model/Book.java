/*
 * Carries a book's ids, its two language codes, page and section counts and flags, and passes them
 * between Android components as a Parcelable. The only constructor reads from a Parcel in the same
 * order writeToParcel writes, so the two must change together. Fields outside that pair are not
 * carried: id, isFavorite and defaultStartPage. A rebuilt Book has id 0, isFavorite false and
 * defaultStartPage 1.
 */
package com.zenlario.risaleinur.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenlario.risaleinur.Utils;

public class Book implements Parcelable {
    public long id;

    /**
     * Package-private with no setter in this class; the initializer value 1 also applies to a Book
     * rebuilt from a Parcel.
     */
    int defaultStartPage = 1;

    protected Book(Parcel in) {
        bookId = in.readString();
        commonBookId = in.readString();
        langCode = in.readString();
        langCodeOther = in.readString();
        photoId = in.readString();
        pageCount = in.readInt();
        totalSections = in.readInt();
        sectionOffset = in.readInt();
        // Each boolean travels as one byte, 1 or 0, and any nonzero byte reads back as true.
        isNew = in.readByte() != 0;
        isRTL = in.readByte() != 0;
    }

    public boolean isRTL() {
        return isRTL;
    }

    public String getName() {
        return Utils.getLocalizedBookName(bookId);
    }

    public String getBookId() {
        return bookId;
    }

    public int getDefaultStartPage() {
        return defaultStartPage;
    }

    private String bookId;

    public String getPhotoId() {
        return photoId;
    }

    private String photoId;


    public boolean isNew() {
        return isNew;
    }

    private boolean isNew;
    private boolean isFavorite;
    private int pageCount;
    private int totalSections;
    private int sectionOffset;
    private String commonBookId;

    private String langCode;
    private String langCodeOther;
    private boolean isRTL;




    public static final Creator<Book> CREATOR = new Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel in) {
            return new Book(in);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };


    /**
     * Gives the bookId_langCode form that AudioBook splits and AudioBookFilesService expects:
     * "abc" with "TR" gives "abc_TR". A null code turns into the text "null".
     */
    public String getUniqueBookIdFirst(){
        return bookId + "_" + getLangCodeFirst();
    }

    public String getUniqueBookIdOther(){
        return bookId + "_" + getLangCodeOther();
    }

    public String getLangCodeFirst() {
        return langCode;
    }

    public String getLangCodeOther() {
        return langCodeOther;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getTotalSections() {
        return totalSections;
    }

    public int getSectionOffset() {
        return sectionOffset;
    }

    public String getCommonBookId() {
        return commonBookId;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bookId);
        dest.writeString(commonBookId);
        dest.writeString(langCode);
        dest.writeString(langCodeOther);
        dest.writeString(photoId);
        dest.writeInt(pageCount);
        dest.writeInt(totalSections);
        dest.writeInt(sectionOffset);
        dest.writeByte((byte) (isNew ? 1 : 0));
        dest.writeByte((byte) (isRTL ? 1 : 0));
    }
}
