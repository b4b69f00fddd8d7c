package com.ralmevex.selfservice.db;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.util.Objects;

/**
 * Holds a single AppDatabase on the "poket" file, separate from the instance
 * AppDatabase.getDatabase builds on "selfservice".
 */
public class Db {
    private static AppDatabase instance = null;

    /**
     * Synchronized on the class so concurrent first calls build only one instance. The context is
     * passed to Room as given.
     */
    public static synchronized AppDatabase getInstance(Context _context) {
        if (instance == null) {
            instance = Room.databaseBuilder(
                                    _context,
                                    AppDatabase.class,
                                    "poket"
                            )
                            .fallbackToDestructiveMigration()
                            .addCallback(new RoomDatabase.Callback() {
                                @Override
                                public void onCreate(@NonNull SupportSQLiteDatabase db) {
                                }

                                @Override
                                public void onOpen(@NonNull SupportSQLiteDatabase db) {
                                }
                            })
                            .build();

        }
        return instance;
    }

    /**
     * After closing, the next getInstance call builds a new database object.
     */
    public static void CloseDb() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * Returns false when no database has been opened yet. Returns true when quick_check gives no
     * row, a first row other than "ok" (a row describing a fault), or the check throws; failures go
     * to logcat and Sentry.
     */
    public static boolean isDatabaseCorrupted() throws IOException {
        boolean isCorrupted = true;
        try {
            if (instance == null) {
                Log.i("DB-CHECK", "Need to init db first");
                return false;
            }

            SupportSQLiteDatabase db = instance.getOpenHelper().getWritableDatabase();
            // A healthy database gives the single row "ok"; an empty cursor counts as corrupt.
            Cursor cursor = db.query("PRAGMA quick_check(1)");
            isCorrupted = !cursor.moveToFirst() || !"ok".equals(cursor.getString(0));
            cursor.close();
        } catch (Exception ex) {

            SentryLogcatAdapter.e("DB-CHECK", Objects.requireNonNull(ex.getMessage()));
            Sentry.captureMessage("Database corrupted", SentryLevel.ERROR);
        }

        return isCorrupted;
    }

}
