package com.zenlario.risaleinur.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.zenlario.risaleinur.Utils;

/**
 * One translation of a vecize. Every translation of a vecize shares its id (the number in the
 * quotes CSV); rowId is the row's own key. searchText is the text as Utils.normalizeWord folds
 * it, the form search terms are compared against.
 */
@Entity
public class VecizeNew {
    @PrimaryKey(autoGenerate = true)
    public int rowId;
    public int id;
    public String text;
    public String langCode;
    public int isFavorite;
    public String searchText;

    public VecizeNew(int id, String text, String langCode, int isFavorite) {
        this.id = id;
        this.text = text;
        this.langCode = langCode;
        this.isFavorite = isFavorite;
        this.searchText = text == null ? null : Utils.normalizeWord(text);
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getLangCode() {
        return langCode;
    }

    public int getIsFavorite() {
        return isFavorite;
    }
}
