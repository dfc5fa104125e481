package com.zenlario.risaleinur;

import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.RoomWarnings;

import com.zenlario.risaleinur.model.Word;

import java.util.List;

/**
 * Dictionary lookups. Patterns are LIKE patterns on simpleWord, e.g. "kit%".
 */
@Dao
public interface WordDAO {

    /**
     * Candidates for the reader's word lookup, longest simpleWord first. A word with several
     * definitions appears once per definition.
     */
    @Query("SELECT * FROM Word WHERE language = :lang AND simpleWord LIKE :likePattern"
            + " ORDER BY length(simpleWord) DESC, id")
    List<Word> getAllPrefixCandidateLugatMatchesOrderedByLength1Prefix(String lang, String likePattern);

    @Query("SELECT definition FROM Word WHERE simpleWord = :simpleWord AND language = :lang ORDER BY id")
    List<String> getMultipleDefinitionsOfWord(String simpleWord, String lang);

    /**
     * One row per word for the dictionary lists, without the definition (left null); its id is
     * the word's first row, which getDefinitionOfWord takes.
     */
    @SuppressWarnings(RoomWarnings.CURSOR_MISMATCH)
    @Query("SELECT MIN(id) AS id, fullWord, simpleWord, language FROM Word"
            + " WHERE language = 'TR' AND simpleWord LIKE :likePattern"
            + " GROUP BY fullWord ORDER BY simpleWord")
    List<Word> getAllTurkishWordsPrefixWithoutDefinition(String likePattern);

    @SuppressWarnings(RoomWarnings.CURSOR_MISMATCH)
    @Query("SELECT MIN(id) AS id, fullWord, simpleWord, language FROM Word"
            + " WHERE language = 'EN' AND simpleWord LIKE :likePattern"
            + " GROUP BY fullWord ORDER BY simpleWord")
    List<Word> getAllEnglishWordsPrefixWithoutDefinition(String likePattern);

    /**
     * All definitions of the word whose row has this id, in row order, one per line.
     */
    @Query("SELECT group_concat(definition, char(10)) FROM (SELECT w.definition FROM Word w, Word r"
            + " WHERE r.id = :id AND w.fullWord = r.fullWord AND w.language = r.language ORDER BY w.id)")
    String getDefinitionOfWord(int id);
}
