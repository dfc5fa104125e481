/*
 * Room database over the dictionary and vecize tables, reached through wordDao and vecizeDAO. App
 * builds it with DictionaryLoader as its callback. Room calls that callback's onCreate only when
 * the file is first made, and it turns each asset line into a Word row. simpleWord is derived from
 * fullWord and the language, and it is the column the WordDAO LIKE queries match against.
 */
package com.zenlario.risaleinur;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.zenlario.risaleinur.model.Category;
import com.zenlario.risaleinur.model.VecizeCategory;
import com.zenlario.risaleinur.model.VecizeNew;
import com.zenlario.risaleinur.model.Word;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The dictionary words and the vecizes with their categories, in one Room database.
 */
@Database(entities = {Word.class, VecizeNew.class, Category.class, VecizeCategory.class}, version = 1, exportSchema = false)
public abstract class WordVecizeRoomDB extends RoomDatabase {

    // Path relative to the assets root, opened through AssetManager.
    public static final String DICTIONARY_ASSET = "dictionary/words.tsv";

    public abstract WordDAO wordDao();

    public abstract VecizeDAO vecizeDAO();

    /**
     * Fills the Word table from the dictionary asset when the database file is created. Each line
     * is "language TAB fullWord TAB definition"; a word with several definitions has several lines.
     */
    public static class DictionaryLoader extends RoomDatabase.Callback {
        private final Context context;

        public DictionaryLoader(Context context) {
            // Keeps the application context, so the callback holds no activity alive for the
            // database's lifetime.
            this.context = context.getApplicationContext();
        }

        @Override
        public void onCreate(@NonNull SupportSQLiteDatabase db) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(DICTIONARY_ASSET), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The limit 3 keeps any further tabs inside the definition: "TR\tkitap\ta\tb"
                    // gives the definition "a\tb".
                    String[] columns = line.split("\t", 3);
                    // Lines with fewer than two tabs, blank lines included, are skipped.
                    if (columns.length < 3) {
                        continue;
                    }
                    String language = columns[0].trim();
                    String fullWord = columns[1].trim();
                    ContentValues values = new ContentValues();
                    values.put("language", language);
                    values.put("fullWord", fullWord);
                    // Computed from the trimmed fullWord, so surrounding spaces never reach
                    // simpleWord.
                    values.put("simpleWord", Utils.normalizeWord(fullWord, language));
                    values.put("definition", columns[2].trim());
                    db.insert("Word", SQLiteDatabase.CONFLICT_NONE, values);
                }
            } catch (IOException e) {
                // The exception is not rethrown, so the database still opens with the rows
                // inserted so far.
                Log.e("WordVecizeRoomDB", "dictionary not loaded: " + e.getMessage());
            }
        }
    }
}
