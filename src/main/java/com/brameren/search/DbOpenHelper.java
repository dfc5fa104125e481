/*
 * Builds the search database behind SearchService: onCreate creates four tables, then loadTable
 * fills each one in TABLES order from its asset. Each asset row is inserted under the column names
 * read from the header, with every value passed as a string. SQLite's INTEGER affinity stores
 * numeric text such as "12" as a number in the id columns.
 */
package com.brameren.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The search database: the tables SearchService queries, filled from assets/search/<table>.tsv
 * when the file is first created. Each file's first line names the columns, tab-separated.
 */
public class DbOpenHelper extends SQLiteOpenHelper {

    /**
     * Not one of the names MainActivity.triggerDatabaseUpdates deletes on every start.
     */
    public static final String DATABASE_NAME = "search_database_v8.db";
    /**
     * onCreate, and with it the asset load, runs only when the file does not exist yet. For an
     * existing file with a lower version, SQLiteOpenHelper calls onUpgrade instead.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Each name serves as both the asset file name and the insert target, so it must match a table
     * created in onCreate.
     */
    private static final String[] TABLES = {"books", "booksSections", "paragraphs", "indexList"};

    private final Context context;

    public DbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // books has no primary key, so repeated book_id rows are all kept. In the other tables a
        // repeated key makes db.insert return -1 and that row is dropped.
        db.execSQL("CREATE TABLE books (book_id INTEGER, book_name TEXT, lang_code TEXT)");
        db.execSQL("CREATE TABLE booksSections (section_id INTEGER PRIMARY KEY, book_id INTEGER, section_name TEXT)");
        db.execSQL("CREATE TABLE paragraphs (paragraph_id INTEGER PRIMARY KEY, section_id INTEGER,"
                + " paragraph_name TEXT, paragraph_text_tr TEXT, paragraph_text_other TEXT)");
        db.execSQL("CREATE TABLE indexList (id INTEGER PRIMARY KEY, word TEXT, count INTEGER, lang_code TEXT)");
        for (String table : TABLES) {
            loadTable(db, table);
        }
    }

    private void loadTable(SQLiteDatabase db, String table) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("search/" + table + ".tsv"), StandardCharsets.UTF_8))) {
            String header = reader.readLine();
            // An empty asset leaves the table empty.
            if (header == null) {
                return;
            }
            String[] columns = header.split("\t");
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                // The limit -1 keeps trailing empty fields, so "5\t\t" yields three values, two of
                // them empty strings rather than null.
                String[] fields = line.split("\t", -1);
                ContentValues values = new ContentValues();
                // Fields beyond the header are ignored, and missing ones stay NULL. With the
                // header "book_id\tbook_name\tlang_code", the line "3\tSözler" stores lang_code as
                // NULL.
                for (int i = 0; i < columns.length && i < fields.length; i++) {
                    values.put(columns[i], fields[i]);
                }
                db.insert(table, null, values);
            }
        } catch (FileNotFoundException e) {
            Log.d("DbOpenHelper", "no rows for " + table);
        } catch (IOException e) {
            Log.e("DbOpenHelper", "reading " + table + ": " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
