package com.zenlario.risaleinur;

import android.app.Application;
import android.content.Context;

import androidx.room.Room;

import com.zenlario.risaleinur.service.LocaleHelper;

/**
 * The application object named in the manifest. It keeps the application context for code that
 * has no context of its own, and holds the one Room database, built on first use.
 */
public class App extends Application {

    /**
     * Not one of the names MainActivity.triggerDatabaseUpdates deletes on every start.
     */
    public static final String DATABASE_NAME = "lugat_database_v9.db";

    private static Context context;
    private static WordVecizeRoomDB database;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Strings read through getContext() follow the stored app language from the start.
        LocaleHelper.setLocaleAndRefreshApplicationContext(context, LocaleHelper.getPersistedLocale(context));
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Every caller queries from a worker thread, so main-thread queries stay forbidden. The
     * dictionary rows are loaded when the file is first created.
     */
    public static synchronized WordVecizeRoomDB getDatabase() {
        if (database == null) {
            database = Room.databaseBuilder(context, WordVecizeRoomDB.class, DATABASE_NAME)
                    .addCallback(new WordVecizeRoomDB.DictionaryLoader(context))
                    .build();
        }
        return database;
    }
}
