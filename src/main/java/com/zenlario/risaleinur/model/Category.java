package com.zenlario.risaleinur.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * A category name in one language. Each category has a row per language, all with the same id
 * (its row number in the categories CSV).
 */
@Entity(primaryKeys = {"id", "langCode"})
public class Category {
    public int id;
    @NonNull
    public String langCode;
    public String name;

    public Category(int id, @NonNull String langCode, String name) {
        this.id = id;
        this.langCode = langCode;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
