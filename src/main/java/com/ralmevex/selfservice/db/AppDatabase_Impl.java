/*
 * Opens the app's SQLite database at schema version 1, creating the User and DsInfoDistrict tables
 * on first open, and hands out the two DAOs. The open helper's delegate relays create, open and
 * destructive-migration events to the registered callbacks. onOpen stores the database and starts
 * invalidation tracking before those callbacks run. Each DAO is built lazily once and then shared
 * by all callers.
 */
package com.ralmevex.selfservice.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.ralmevex.selfservice.dao.DaoInfoDistrict;
import com.ralmevex.selfservice.dao.DaoInfoDistrict_Impl;
import com.ralmevex.selfservice.dao.DaoUser;
import com.ralmevex.selfservice.dao.DaoUser_Impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Room's glue for AppDatabase (Room.databaseBuilder finds it by the "_Impl" suffix): the schema of
 * the `User` and `DsInfoDistrict` tables and the DAO implementations, DaoUser_Impl among them.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so the unlocked first read in userDao sees a fully built DAO published by another
  // thread.
  private volatile DaoUser _daoUser;

  private volatile DaoInfoDistrict _daoInfoDistrict;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `User` (`userUid` TEXT NOT NULL, `userId` INTEGER, `userName` TEXT, `userToken` TEXT, `publicToken` TEXT, `verificationCode` TEXT, `isVerified` INTEGER, `name` TEXT, `phone` TEXT, `icno` TEXT, `email` TEXT, PRIMARY KEY(`userUid`))");
        // districtId is the primary key and NOT NULL, which is what makes DaoInfoDistrict_Impl's
        // insert replace a row with the same id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `DsInfoDistrict` (`uuid` TEXT, `districtId` TEXT NOT NULL, `districtName` TEXT, `isSelected` INTEGER, PRIMARY KEY(`districtId`))");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs on a destructive migration: both tables are dropped, then each callback hears
        // onDestructiveMigration.
        db.execSQL("DROP TABLE IF EXISTS `User`");
        db.execSQL("DROP TABLE IF EXISTS `DsInfoDistrict`");
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Reports any existing schema as valid; no columns are compared here.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "selfservice-schema-1", "selfservice-schema-1");
    // Builds the helper's configuration from the builder's context and database name plus the
    // callback above, and the configured factory creates the helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration
        .builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Watches both tables for changes; the empty maps mean no shadow tables and no views.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, java.util.Set<String>>(0), "User", "DsInfoDistrict");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or, if one fails,
      // neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `User`");
      _db.execSQL("DELETE FROM `DsInfoDistrict`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint and then VACUUM shrink the file; VACUUM
      // is skipped while a transaction is still open, since SQLite rejects it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DaoUser.class, DaoUser_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoInfoDistrict.class, DaoInfoDistrict_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public DaoUser userDao() {
    // Double-checked locking: the fast path skips the lock, and the re-check inside it makes two
    // racing threads share one DaoUser_Impl.
    if (_daoUser != null) {
      return _daoUser;
    } else {
      synchronized (this) {
        if (_daoUser == null) {
          _daoUser = new DaoUser_Impl(this);
        }
        return _daoUser;
      }
    }
  }

  @Override
  public DaoInfoDistrict infoDistrictDao() {
    if (_daoInfoDistrict != null) {
      return _daoInfoDistrict;
    } else {
      synchronized (this) {
        if (_daoInfoDistrict == null) {
          _daoInfoDistrict = new DaoInfoDistrict_Impl(this);
        }
        return _daoInfoDistrict;
      }
    }
  }
}
