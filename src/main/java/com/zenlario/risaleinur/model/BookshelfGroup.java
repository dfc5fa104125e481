/*
 * Groups books under a title for an expandable list, optionally tagged with a language code.
 */
package com.zenlario.risaleinur.model;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class BookshelfGroup extends ExpandableGroup<Book> {

    public BookshelfGroup(String title, List<Book> books) {
        super(title, books);
        this.books = books;
    }

    public BookshelfGroup(String title, List<Book> books, String langCode) {
        super(title, books);
        this.books = books;
        this.langCode = langCode;
    }

    /**
     * Appends to the list given to the constructor and does nothing when that list was null.
     */
    public void addBook(Book book){
        if (books != null) {
            books.add(book);
        }
    }

    private List<Book> books;
    /**
     * Stays null when the two-argument constructor is used.
     */
    private String langCode = null;

    public String getLangCode() {
        return langCode;
    }
}
