/*
 * Saves, removes and lists followed districts in the DsInfoDistrict table. The constructor
 * prepares two statement adapters on the shared database: an insert-or-replace of all four columns
 * and a delete keyed by districtId. The insert and delete methods each run one of these adapters,
 * and getInfoDistricts maps every row of an unfiltered select into a new DsInfoDistrict. Every
 * method checks assertNotSuspendingTransaction before touching the database.
 */
package com.ralmevex.selfservice.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ralmevex.selfservice.ds.DsInfoDistrict;

import io.sentry.Sentry;
import io.sentry.SpanStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for the `DsInfoDistrict` table, written in the style of DaoUser_Impl: each call is
 * traced as a Sentry child span when a parent span is active, every write runs in its own
 * transaction, and every read closes its cursor and releases its query.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DaoInfoDistrict_Impl implements DaoInfoDistrict {
  // AppDatabase_Impl passes itself here, so this DAO shares its connection and transactions.
  private final RoomDatabase db;

  private final EntityInsertionAdapter<DsInfoDistrict> __insertionAdapterOfDsInfoDistrict;

  private final EntityDeletionOrUpdateAdapter<DsInfoDistrict> __deletionAdapterOfDsInfoDistrict;

  public DaoInfoDistrict_Impl(RoomDatabase __db) {
    this.db = __db;
    // OR REPLACE makes insert an upsert: districtId is the primary key, so inserting id "7" twice
    // leaves one row holding the second object's uuid, name and isSelected.
    this.__insertionAdapterOfDsInfoDistrict = new EntityInsertionAdapter<DsInfoDistrict>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `DsInfoDistrict` (`uuid`,`districtId`,`districtName`,`isSelected`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DsInfoDistrict value) {
        // Parameters 1 to 4 follow the column order of the query, and each null field is bound as
        // SQL NULL; a null districtId breaks the NOT NULL key and the insert throws.
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
        if (value.getDistrictId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDistrictId());
        }
        if (value.getDistrictName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDistrictName());
        }
        if (value.getIsSelected() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getIsSelected());
        }
      }
    };
    this.__deletionAdapterOfDsInfoDistrict = new EntityDeletionOrUpdateAdapter<DsInfoDistrict>(__db) {
      @Override
      public String createQuery() {
        // Only districtId is matched, so the other fields of the object passed to delete are
        // ignored, and an id not in the table deletes nothing without error.
        return "DELETE FROM `DsInfoDistrict` WHERE `districtId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DsInfoDistrict value) {
        // A null id binds NULL, and districtId = NULL matches no row in SQL, so nothing is
        // deleted.
        if (value.getDistrictId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDistrictId());
        }
      }
    };
  }

  @Override
  public void insert(final DsInfoDistrict district) {
    // With no active span Sentry.getSpan returns null, _dbSpan stays null and every tracing step
    // below is skipped.
    final io.sentry.ISpan _parentSpan = Sentry.getSpan();
    io.sentry.ISpan _dbSpan = null;
    if (_parentSpan != null) {
          _dbSpan = _parentSpan.startChild("db.sql.room", "com.ralmevex.selfservice.dao.DaoInfoDistrict");
        }
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      this.__insertionAdapterOfDsInfoDistrict.insert(district);
      // Reached only if the insert did not throw, so endTransaction in finally commits on success
      // and rolls back on failure.
      this.db.setTransactionSuccessful();
      if (_dbSpan != null) {
            _dbSpan.setStatus(SpanStatus.OK);
          }
    } catch (Exception _exception) {
          if (_dbSpan != null) {
            _dbSpan.setStatus(SpanStatus.INTERNAL_ERROR);
            _dbSpan.setThrowable(_exception);
          }
          // The exception goes on to the caller after the span records it; the finally block still
          // ends the transaction.
          throw _exception;
        } finally {
          this.db.endTransaction();
          if (_dbSpan != null) {
            _dbSpan.finish();
        }
        }
  }

  @Override
  public void delete(final DsInfoDistrict district) {
    final io.sentry.ISpan _parentSpan = Sentry.getSpan();
    io.sentry.ISpan _dbSpan = null;
    if (_parentSpan != null) {
          _dbSpan = _parentSpan.startChild("db.sql.room", "com.ralmevex.selfservice.dao.DaoInfoDistrict");
        }
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      this.__deletionAdapterOfDsInfoDistrict.handle(district);
      this.db.setTransactionSuccessful();
      if (_dbSpan != null) {
            _dbSpan.setStatus(SpanStatus.OK);
          }
    } catch (Exception _exception) {
          if (_dbSpan != null) {
            _dbSpan.setStatus(SpanStatus.INTERNAL_ERROR);
            _dbSpan.setThrowable(_exception);
          }
          throw _exception;
        } finally {
          this.db.endTransaction();
          if (_dbSpan != null) {
            _dbSpan.finish();
        }
        }
  }

  // The list returned is a new ArrayList, so callers may add to it.
  @Override
  public List<DsInfoDistrict> getInfoDistricts() {
    final io.sentry.ISpan _parentSpan = Sentry.getSpan();
    io.sentry.ISpan _dbSpan = null;
    if (_parentSpan != null) {
          _dbSpan = _parentSpan.startChild("db.sql.room", "com.ralmevex.selfservice.dao.DaoInfoDistrict");
        }
    // With no WHERE or ORDER BY, every row comes back in the order SQLite yields them, and an
    // empty table gives an empty list rather than null.
    final String _sql = "SELECT * FROM DsInfoDistrict";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      // Indexes are looked up by column name once, before the loop; a missing column throws.
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfDistrictId = CursorUtil.getColumnIndexOrThrow(_cursor, "districtId");
      final int _cursorIndexOfDistrictName = CursorUtil.getColumnIndexOrThrow(_cursor, "districtName");
      final int _cursorIndexOfIsSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelected");
      final List<DsInfoDistrict> _result = new ArrayList<DsInfoDistrict>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DsInfoDistrict _item = new DsInfoDistrict();
        _item.setUuid(_cursor.isNull(_cursorIndexOfUuid) ? null : _cursor.getString(_cursorIndexOfUuid));
        _item.setDistrictId(_cursor.isNull(_cursorIndexOfDistrictId) ? null : _cursor.getString(_cursorIndexOfDistrictId));
        _item.setDistrictName(_cursor.isNull(_cursorIndexOfDistrictName) ? null : _cursor.getString(_cursorIndexOfDistrictName));
        // getInt on a NULL column gives 0, so the isNull check is what keeps a NULL isSelected as
        // null instead of 0.
        _item.setIsSelected(_cursor.isNull(_cursorIndexOfIsSelected) ? null : _cursor.getInt(_cursorIndexOfIsSelected));
        _result.add(_item);
      }
      // Set OK only after all rows are mapped; if mapping throws, the span is still finished below
      // without a status from this method.
      if (_dbSpan != null) {
            _dbSpan.setStatus(SpanStatus.OK);
          }
      return _result;
    } finally {
      // Runs whether mapping succeeds or throws, closing the cursor and handing the query back to
      // RoomSQLiteQuery's pool.
      _cursor.close();
      if (_dbSpan != null) {
            _dbSpan.finish();
        }
      _statement.release();
    }
  }

  // This DAO needs no type converters; AppDatabase_Impl registers this empty list under
  // DaoInfoDistrict.class.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
