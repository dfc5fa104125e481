/*
 * Lazily creates one shared catalogue of books, loaded from the asset comparative/books.json.
 * Favourite flags for the books are read from SharedPreferences keys "isFavorite:" plus the book
 * id. On first use, initBooks fills the book and favourite lists and indexes each book under both
 * its langCodeOther and langCodeFirst. It then builds the bookshelf groups: a favourites shelf
 * followed by one shelf per language code. getBookshelfGroups rebuilds the shelves on every call,
 * moving the shelf for the persisted locale right after favourites. setBookFavorite writes the
 * flag, updates the book object and refills the favourites list.
 */
package com.zenlario.risaleinur.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenlario.risaleinur.App;
import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.Utils;
import com.zenlario.risaleinur.model.Book;
import com.zenlario.risaleinur.model.BookshelfGroup;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BooksService {
    /**
     * Every parsed book, kept in the order of the asset file.
     */
    private List<Book> allBooks;
    private List<Book> favoriteBooks;
    /**
     * LinkedHashMap keeps language codes in first-seen order, and that order is the default order
     * of the shelves.
     */
    private Map<String, List<Book>> booksMappedWithLangCode;
    /**
     * The same list object is cleared and refilled on each rebuild, so a list a caller got earlier
     * changes under it.
     */
    private List<BookshelfGroup> bookshelfGroups;

    private static BooksService instance;

    private BooksService() {
    }

    /**
     * synchronized so concurrent first calls cannot create two instances. initBooks runs once and
     * reads assets through App.getContext().
     */
    public static synchronized BooksService getInstance() {
        if (instance == null) {
            instance = new BooksService();
            instance.initBooks();
        }
        return instance;
    }

    // rebuilds the bookshelf groups, optionally moving one language's shelf to the top
    public void buildBookshelfGroups(String topLangCode) {
        bookshelfGroups.clear();

        // add favorites
        bookshelfGroups.add(new BookshelfGroup(App.getContext().getString(R.string.myfavorites), favoriteBooks, "FAVORITES"));

        // Favourites are always at index 0, and the language shelves follow in map order.
        Set<Map.Entry<String, List<Book>>> mapEntries = booksMappedWithLangCode.entrySet();
        for (Map.Entry<String, List<Book>> entry : mapEntries
        ) {
            // The "TR" list gets no shelf of its own.
            if (entry.getKey().equals("TR")) {
                continue;
            }

            bookshelfGroups.add(new BookshelfGroup(getShelfTitle(entry.getKey()), entry.getValue(), entry.getKey()));

        }

        // move the shelf of the given lang code to the top if not null
        if (topLangCode != null) {
            BookshelfGroup toBeRemoved = null;
            // If more than one group matches, the last match is the one moved.
            for (BookshelfGroup bookshelfGroup :
                    bookshelfGroups) {
                if (bookshelfGroup.getLangCode() != null && bookshelfGroup.getLangCode().equals(topLangCode)) {
                    toBeRemoved = bookshelfGroup;
                }
            }

            if (toBeRemoved != null) {
                bookshelfGroups.remove(toBeRemoved);
                // Example with map order EN, AR, DE and topLangCode "DE": the shelves become
                // favourites, DE, EN, AR. A code with no shelf, such as "TR", leaves the order
                // unchanged.
                bookshelfGroups.add(1, toBeRemoved); // at pos 1, right after favorites
            }
        }
    }

    private void initBooks() {
        bookshelfGroups = new ArrayList<>();
        allBooks = new ArrayList<>();
        booksMappedWithLangCode = new LinkedHashMap<>();
        favoriteBooks = new ArrayList<>();

        fillAllBooks();

        for (Book book : allBooks) {
            // A book is added to the list of each of its two language codes, so one Book object
            // can appear on two shelves.
            if (booksMappedWithLangCode.get(book.getLangCodeOther()) != null) {
                booksMappedWithLangCode.get(book.getLangCodeOther()).add(book);
            } else {
                List<Book> list = new ArrayList<>();
                list.add(book);
                booksMappedWithLangCode.put(book.getLangCodeOther(), list);
            }

            if (booksMappedWithLangCode.get(book.getLangCodeFirst()) != null) {
                booksMappedWithLangCode.get(book.getLangCodeFirst()).add(book);
            } else {
                List<Book> list = new ArrayList<>();
                list.add(book);
                booksMappedWithLangCode.put(book.getLangCodeFirst(), list);
            }
        }

        buildBookshelfGroups(null);
    }

    private String getShelfTitle(String langCodeOther) {
        // Title reads as the language's own name followed by its localized name in parentheses.
        return String.format("%s (%s)", Utils.getOriginalLangName(langCodeOther), Utils.getLangName(langCodeOther));
    }

    /**
     * Refills the list in place from each book's isFavorite flag, following the order of allBooks.
     */
    public void refreshFavoriteBooks() {
        favoriteBooks.clear();
        for (Book book : allBooks) {
            if (book.isFavorite()) {
                favoriteBooks.add(book);
            }
        }
    }

    /**
     * Linear search by id; returns null if no book matches.
     */
    public Book getBook(String bookId) {
        for (Book book : allBooks) {
            if (bookId.equals(book.getBookId())) {
                return book;
            }
        }

        return null;
    }

    public String getBookNameByCommonId(String commonId) {

        for (Book aBook :
                allBooks) {
            if (aBook.getCommonBookId().equals(commonId)) {
                // The name comes from Utils using the book id of the first book whose common id
                // matches.
                return Utils.getLocalizedBookName(aBook.getBookId());
            }
        }

        return null;
    }


    public String getCommonBookIdByBookId(String bookId) {

        for (Book aBook :
                allBooks) {
            if (aBook.getBookId().equals(bookId)) {
                return aBook.getCommonBookId();
            }
        }

        return null;
    }

    public List<Book> getBooksOfLang(String langCode) {
        if (booksMappedWithLangCode != null) {
            // Returns null when no book carries that language code.
            return booksMappedWithLangCode.get(langCode);
        }
        return null;
    }

    public List<BookshelfGroup> getBookshelfGroups() {
        // The persisted locale is uppercased so it matches the map keys; for example, "de" selects
        // the "DE" shelf.
        String persistedLang = LocaleHelper.getPersistedLocale(App.getContext()).toUpperCase();
        buildBookshelfGroups(persistedLang);
        return bookshelfGroups;
    }

    public void setBookFavorite(String bookId, boolean favorite) {
        SharedPreferences config = App.getContext().getSharedPreferences(App.getContext().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        // The flag is persisted first, then the in-memory book and the favourites list are updated
        // so they agree with it.
        editor.putBoolean("isFavorite:" + bookId, favorite);
        editor.apply();
        getBook(bookId).setFavorite(favorite);

        // refresh
        refreshFavoriteBooks();
    }

    private boolean isBookFavoriteFromSharedPref(String bookId) {
        SharedPreferences config = App.getContext().getSharedPreferences(App.getContext().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        return config.getBoolean("isFavorite:" + bookId, false);
    }

    private void fillAllBooks() {
        try (InputStreamReader reader = new InputStreamReader(App.getContext().getAssets().open("comparative/books.json"))) {
            Gson gson = new Gson();
            allBooks = gson.fromJson(reader, new TypeToken<ArrayList<Book>>() {
            }.getType());

        } catch (Exception e) {
            Log.e("BooksService", "initBooks: parse error ", e);
            // Any failure to open or parse the asset leaves an empty catalogue instead of
            // propagating the error.
            allBooks = new ArrayList<>();
        }


        // Favourites are collected here during loading, in asset order, because initBooks does not
        // call refreshFavoriteBooks.
        for (Book book : allBooks) {
            if (isBookFavoriteFromSharedPref(book.getBookId())) {
                book.setFavorite(true);
                favoriteBooks.add(book);
            }
        }
    }

}
