package com.zenlario.risaleinur.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One dictionary row. A word with several definitions has one row per definition, all with the
 * same fullWord and simpleWord. simpleWord is Utils.normalizeWord(fullWord, language), the form
 * lookups compare against; language is "TR" or "EN".
 */
@Entity
public class Word {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String fullWord;
    public String simpleWord;
    public String definition;
    public String language;

    public Word(String fullWord, String simpleWord, String definition, String language, int id) {
        this.fullWord = fullWord;
        this.simpleWord = simpleWord;
        this.definition = definition;
        this.language = language;
        this.id = id;
    }
}
