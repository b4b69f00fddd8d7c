/*
 * Declares the Room database that exposes the user and district DAOs, and hands out one lazily
 * built, process-wide instance of it through getDatabase.
 */
package com.ralmevex.selfservice.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.ralmevex.selfservice.dao.DaoInfoDistrict;
import com.ralmevex.selfservice.dao.DaoUser;

public abstract class AppDatabase extends RoomDatabase {
    public abstract DaoUser userDao();
    public abstract DaoInfoDistrict infoDistrictDao();

    /**
     * Marked volatile so a thread that reads it outside the lock in getDatabase sees a fully built
     * database, not a partly constructed one.
     */
    private static volatile AppDatabase INSTANCE;

    static AppDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                // Checked a second time under the lock so that two threads passing the first check
                // together build only one database.
                if (INSTANCE == null) {
                    INSTANCE = Room
                            .databaseBuilder(context.getApplicationContext(), AppDatabase.class, "selfservice")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return INSTANCE;
    }


}
