/*
 * Persists and reads user records in a `User` table through Room, mapping each DsUser property to
 * one column and back. Each write method opens its own transaction, runs one prepared statement
 * through a helper built in the constructor, and commits only when that statement returns without
 * throwing. Each read method runs a fixed SELECT, looks up all eleven column indexes by name, and
 * copies rows into new DsUser objects, carrying SQL NULL through as Java null. Each of the six
 * overridden methods also wraps its work in a Sentry child span when a parent span is active,
 * marks it OK or failed, and finishes it in a finally block.
 */
package com.ralmevex.selfservice.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ralmevex.selfservice.ds.DsUser;

import io.sentry.Sentry;
import io.sentry.SpanStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds one RoomDatabase and four reusable statement helpers, all final and set once in the
 * constructor, so the SQL text for the table is fixed for the life of the instance.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DaoUser_Impl implements DaoUser {
  // Database that owns every transaction and query here; the helpers below are created against
  // this same instance, so their statements run inside the transactions opened on it.
  private final RoomDatabase db;

  // Insert helper whose statement replaces a conflicting row instead of failing, so inserting a
  // user that clashes with a stored row's primary or unique key overwrites that row.
  private final EntityInsertionAdapter<DsUser> __insertionAdapterOfDsUser;

  // Delete helper that matches rows by userUid alone; every other property of the passed object is
  // ignored.
  private final EntityDeletionOrUpdateAdapter<DsUser> __deletionAdapterOfDsUser;

  // Update helper that rewrites all eleven columns of the row whose userUid equals the object's
  // userUid.
  private final EntityDeletionOrUpdateAdapter<DsUser> __updateAdapterOfDsUser;

  // Statement that empties the table, acquired and released on each call rather than built anew
  // each time.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllUsers;

  // Only stores the database and defines the SQL and binding for each helper; no statement is run
  // here.
  public DaoUser_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfDsUser = new EntityInsertionAdapter<DsUser>(__db) {
      @Override
      public String createQuery() {
        // Eleven placeholders in column order; bind below must fill positions 1 to 11 in this same
        // order, so adding a column means changing the column list, the VALUES count and bind
        // together.
        return "INSERT OR REPLACE INTO `User` (`userUid`,`userId`,`userName`,`userToken`,`publicToken`,`verificationCode`,`isVerified`,`name`,`phone`,`icno`,`email`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DsUser value) {
        // Every nullable property gets an explicit bindNull, so a missing value is stored as SQL
        // NULL rather than passed to a typed bind call.
        if (value.getUserUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserUid());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(2);
        } else {
          // userId is an Integer widened to long for binding; getUser and getAllUsers read it back
          // with getInt.
          stmt.bindLong(2, value.getUserId());
        }
        if (value.getUserName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUserName());
        }
        if (value.getUserToken() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUserToken());
        }
        if (value.getPublicToken() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPublicToken());
        }
        if (value.getVerificationCode() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVerificationCode());
        }
        // The Boolean flag is stored as an integer: true binds 1, false binds 0, and null binds
        // SQL NULL, keeping three distinct states in column 7.
        final Integer _tmp;
        if (value.getVerified() == null) {
          _tmp = null;
        } else {
          _tmp = value.getVerified() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp);
        }
        if (value.getName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getName());
        }
        if (value.getPhone() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPhone());
        }
        if (value.getIcno() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getIcno());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getEmail());
        }
      }
    };
    this.__deletionAdapterOfDsUser = new EntityDeletionOrUpdateAdapter<DsUser>(__db) {
      @Override
      public String createQuery() {
        // With a null userUid the WHERE clause compares against NULL, which matches no row in SQL,
        // so the delete removes nothing.
        return "DELETE FROM `User` WHERE `userUid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DsUser value) {
        if (value.getUserUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserUid());
        }
      }
    };
    this.__updateAdapterOfDsUser = new EntityDeletionOrUpdateAdapter<DsUser>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation fail the statement and throw, which the caller's
        // catch records before rethrowing; positions 1 to 11 set columns and position 12 selects
        // the row.
        return "UPDATE OR ABORT `User` SET `userUid` = ?,`userId` = ?,`userName` = ?,`userToken` = ?,`publicToken` = ?,`verificationCode` = ?,`isVerified` = ?,`name` = ?,`phone` = ?,`icno` = ?,`email` = ? WHERE `userUid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DsUser value) {
        if (value.getUserUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserUid());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getUserId());
        }
        if (value.getUserName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUserName());
        }
        if (value.getUserToken() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUserToken());
        }
        if (value.getPublicToken() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPublicToken());
        }
        if (value.getVerificationCode() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVerificationCode());
        }
        final Integer _tmp;
        if (value.getVerified() == null) {
          _tmp = null;
        } else {
          _tmp = value.getVerified() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp);
        }
        if (value.getName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getName());
        }
        if (value.getPhone() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPhone());
        }
        if (value.getIcno() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getIcno());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getEmail());
        }
        // Parameter 12 repeats userUid for the WHERE clause; because position 1 writes the same
        // value back, the update changes the other columns of the matched row, and a uid not in
        // the table updates zero rows.
        if (value.getUserUid() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getUserUid());
        }
      }
    };
    this.__preparedStmtOfDeleteAllUsers = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No placeholders and no WHERE, so every row in User is removed.
        final String _query = "DELETE FROM User";
        return _query;
      }
    };
  }

  @Override
  public void insert(final DsUser... user) {
    // A database span is opened only when a span is already active; otherwise _dbSpan9 stays null
    // and every span call below is skipped.
    final io.sentry.ISpan _parentSpan8 = Sentry.getSpan();
    io.sentry.ISpan _dbSpan9 = null;
    if (_parentSpan8 != null) {
          _dbSpan9 = _parentSpan8.startChild("db.sql.room", "com.ralmevex.selfservice.dao.DaoUser");
        }
    // Room's guard against running this blocking call inside a suspending transaction.
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // All users in the varargs array are inserted inside one transaction, so if any row fails
      // none of them is kept; an empty array commits a transaction that changes nothing.
      this.__insertionAdapterOfDsUser.insert(user);
      // Marks the transaction for commit; endTransaction in the finally block commits when this
      // ran and rolls back when an exception skipped it.
      this.db.setTransactionSuccessful();
      if (_dbSpan9 != null) {
            _dbSpan9.setStatus(SpanStatus.OK);
          }
    } catch (Exception _exception9) {
          if (_dbSpan9 != null) {
            _dbSpan9.setStatus(SpanStatus.INTERNAL_ERROR);
            _dbSpan9.setThrowable(_exception9);
          }
          // The same exception is rethrown after being attached to the span, so callers see the
          // original failure.
          throw _exception9;
        } finally {
          // endTransaction runs before the span finishes, so the span's duration includes the
          // commit or rollback.
          this.db.endTransaction();
          if (_dbSpan9 != null) {
            _dbSpan9.finish();
        }
        }
  }

  @Override
  public void delete(final DsUser user) {
    final io.sentry.ISpan _parentSpan10 = Sentry.getSpan();
    io.sentry.ISpan _dbSpan11 = null;
    if (_parentSpan10 != null) {
          _dbSpan11 = _parentSpan10.startChild("db.sql.room", "com.ralmevex.selfservice.dao.DaoUser");
        }
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // handle binds the object's userUid and runs the DELETE; removing a user that is not stored
      // changes nothing and does not throw.
      this.__deletionAdapterOfDsUser.handle(user);
      this.db.setTransactionSuccessful();
      if (_dbSpan11 != null) {
            _dbSpan11.setStatus(SpanStatus.OK);
          }
    } catch (Exception _exception11) {
          if (_dbSpan11 != null) {
            _dbSpan11.setStatus(SpanStatus.INTERNAL_ERROR);
            _dbSpan11.setThrowable(_exception11);
          }
          throw _exception11;
        } finally {
          this.db.endTransaction();
          if (_dbSpan11 != null) {
            _dbSpan11.finish();
        }
        }
  }

  @Override
  public void update(final DsUser user) {
    final io.sentry.ISpan _parentSpan12 = Sentry.getSpan();
    io.sentry.ISpan _dbSpan13 = null;
    if (_parentSpan12 != null) {
          _dbSpan13 = _parentSpan12.startChild("db.sql.room", "com.ralmevex.selfservice.dao.DaoUser");
        }
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // Zero matched rows is not an error here; the update simply changes nothing.
      this.__updateAdapterOfDsUser.handle(user);
      this.db.setTransactionSuccessful();
      if (_dbSpan13 != null) {
            _dbSpan13.setStatus(SpanStatus.OK);
          }
    } catch (Exception _exception13) {
          if (_dbSpan13 != null) {
            _dbSpan13.setStatus(SpanStatus.INTERNAL_ERROR);
            _dbSpan13.setThrowable(_exception13);
          }
          throw _exception13;
        } finally {
          this.db.endTransaction();
          if (_dbSpan13 != null) {
            _dbSpan13.finish();
        }
        }
  }

  @Override
  public void deleteAllUsers() {
    final io.sentry.ISpan _parentSpan14 = Sentry.getSpan();
    io.sentry.ISpan _dbSpan15 = null;
    if (_parentSpan14 != null) {
          _dbSpan15 = _parentSpan14.startChild("db.sql.room", "com.ralmevex.selfservice.dao.DaoUser");
        }
    this.db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction starts and handed back in the finally
    // block after the transaction has ended, so it is returned whether the delete succeeds or
    // fails.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAllUsers.acquire();
    this.db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows removed, which this method discards.
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
      if (_dbSpan15 != null) {
            _dbSpan15.setStatus(SpanStatus.OK);
          }
    } catch (Exception _exception15) {
          if (_dbSpan15 != null) {
            _dbSpan15.setStatus(SpanStatus.INTERNAL_ERROR);
            _dbSpan15.setThrowable(_exception15);
          }
          throw _exception15;
        } finally {
          this.db.endTransaction();
          if (_dbSpan15 != null) {
            _dbSpan15.finish();
        }
          this.__preparedStmtOfDeleteAllUsers.release(_stmt);
        }
  }

  @Override
  public DsUser getUser() {
    final io.sentry.ISpan _parentSpan16 = Sentry.getSpan();
    io.sentry.ISpan _dbSpan17 = null;
    if (_parentSpan16 != null) {
          _dbSpan17 = _parentSpan16.startChild("db.sql.room", "com.ralmevex.selfservice.dao.DaoUser");
        }
    // Without ORDER BY, SQL does not fix which row LIMIT 1 returns when the table holds several
    // users.
    final String _sql = "SELECT * FROM User LIMIT 1";
    // Pooled query object with zero bind arguments; it goes back to the pool through release, done
    // last in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    // false requests no cursor copy and null passes no cancellation signal; the cursor is closed
    // in the finally block.
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      // Indexes are looked up by column name, so they do not depend on the column order of SELECT
      // *; a missing column throws before any row is read.
      final int _cursorIndexOfUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "userUid");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
      final int _cursorIndexOfUserToken = CursorUtil.getColumnIndexOrThrow(_cursor, "userToken");
      final int _cursorIndexOfPublicToken = CursorUtil.getColumnIndexOrThrow(_cursor, "publicToken");
      final int _cursorIndexOfVerificationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "verificationCode");
      final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "isVerified");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfIcno = CursorUtil.getColumnIndexOrThrow(_cursor, "icno");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final DsUser _result;
      // An empty table leaves moveToFirst false and the method returns null rather than an empty
      // DsUser.
      if (_cursor.moveToFirst()) {
        _result = new DsUser();
        final String _tmpUserUid;
        if (_cursor.isNull(_cursorIndexOfUserUid)) {
          _tmpUserUid = null;
        } else {
          _tmpUserUid = _cursor.getString(_cursorIndexOfUserUid);
        }
        _result.setUserUid(_tmpUserUid);
        final Integer _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          // getInt matches the Integer property; the value was written with bindLong.
          _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        }
        _result.setUserId(_tmpUserId);
        final String _tmpUserName;
        if (_cursor.isNull(_cursorIndexOfUserName)) {
          _tmpUserName = null;
        } else {
          _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        }
        _result.setUserName(_tmpUserName);
        final String _tmpUserToken;
        if (_cursor.isNull(_cursorIndexOfUserToken)) {
          _tmpUserToken = null;
        } else {
          _tmpUserToken = _cursor.getString(_cursorIndexOfUserToken);
        }
        _result.setUserToken(_tmpUserToken);
        final String _tmpPublicToken;
        if (_cursor.isNull(_cursorIndexOfPublicToken)) {
          _tmpPublicToken = null;
        } else {
          _tmpPublicToken = _cursor.getString(_cursorIndexOfPublicToken);
        }
        _result.setPublicToken(_tmpPublicToken);
        final String _tmpVerificationCode;
        if (_cursor.isNull(_cursorIndexOfVerificationCode)) {
          _tmpVerificationCode = null;
        } else {
          _tmpVerificationCode = _cursor.getString(_cursorIndexOfVerificationCode);
        }
        _result.setVerificationCode(_tmpVerificationCode);
        final Integer _tmpVerified;
        if (_cursor.isNull(_cursorIndexOfVerified)) {
          _tmpVerified = null;
        } else {
          _tmpVerified = _cursor.getInt(_cursorIndexOfVerified);
        }
        final Boolean _tmpVerified_1;
        if (_tmpVerified == null) {
          _tmpVerified_1 = null;
        } else {
          // Any nonzero stored value becomes true: 1 gives true, 0 gives false, and a stored 2
          // would also give true.
          _tmpVerified_1 = _tmpVerified != 0;
        }
        _result.setVerified(_tmpVerified_1);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        _result.setPhone(_tmpPhone);
        final String _tmpIcno;
        if (_cursor.isNull(_cursorIndexOfIcno)) {
          _tmpIcno = null;
        } else {
          _tmpIcno = _cursor.getString(_cursorIndexOfIcno);
        }
        _result.setIcno(_tmpIcno);
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        _result.setEmail(_tmpEmail);
      } else {
        _result = null;
      }
      if (_dbSpan17 != null) {
            _dbSpan17.setStatus(SpanStatus.OK);
          }
      // The span is marked OK before returning; the finally block still closes the cursor,
      // finishes the span and releases the query.
      return _result;
    } catch (Exception _exception17) {
          if (_dbSpan17 != null) {
            _dbSpan17.setStatus(SpanStatus.INTERNAL_ERROR);
            _dbSpan17.setThrowable(_exception17);
          }
          throw _exception17;
        } finally {
          _cursor.close();
          if (_dbSpan17 != null) {
            _dbSpan17.finish();
        }
          _statement.release();
        }
  }

  @Override
  public List<DsUser> getAllUsers() {
    final io.sentry.ISpan _parentSpan18 = Sentry.getSpan();
    io.sentry.ISpan _dbSpan19 = null;
    if (_parentSpan18 != null) {
          _dbSpan19 = _parentSpan18.startChild("db.sql.room", "com.ralmevex.selfservice.dao.DaoUser");
        }
    final String _sql = "SELECT * FROM User";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      final int _cursorIndexOfUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "userUid");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
      final int _cursorIndexOfUserToken = CursorUtil.getColumnIndexOrThrow(_cursor, "userToken");
      final int _cursorIndexOfPublicToken = CursorUtil.getColumnIndexOrThrow(_cursor, "publicToken");
      final int _cursorIndexOfVerificationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "verificationCode");
      final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "isVerified");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfIcno = CursorUtil.getColumnIndexOrThrow(_cursor, "icno");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      // Capacity is preset to the row count; an empty table yields an empty list, never null.
      final List<DsUser> _result = new ArrayList<DsUser>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row once, including the
      // first, in the order the query returns them.
      while (_cursor.moveToNext()) {
        final DsUser _item;
        _item = new DsUser();
        final String _tmpUserUid;
        if (_cursor.isNull(_cursorIndexOfUserUid)) {
          _tmpUserUid = null;
        } else {
          _tmpUserUid = _cursor.getString(_cursorIndexOfUserUid);
        }
        _item.setUserUid(_tmpUserUid);
        final Integer _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        }
        _item.setUserId(_tmpUserId);
        final String _tmpUserName;
        if (_cursor.isNull(_cursorIndexOfUserName)) {
          _tmpUserName = null;
        } else {
          _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        }
        _item.setUserName(_tmpUserName);
        final String _tmpUserToken;
        if (_cursor.isNull(_cursorIndexOfUserToken)) {
          _tmpUserToken = null;
        } else {
          _tmpUserToken = _cursor.getString(_cursorIndexOfUserToken);
        }
        _item.setUserToken(_tmpUserToken);
        final String _tmpPublicToken;
        if (_cursor.isNull(_cursorIndexOfPublicToken)) {
          _tmpPublicToken = null;
        } else {
          _tmpPublicToken = _cursor.getString(_cursorIndexOfPublicToken);
        }
        _item.setPublicToken(_tmpPublicToken);
        final String _tmpVerificationCode;
        if (_cursor.isNull(_cursorIndexOfVerificationCode)) {
          _tmpVerificationCode = null;
        } else {
          _tmpVerificationCode = _cursor.getString(_cursorIndexOfVerificationCode);
        }
        _item.setVerificationCode(_tmpVerificationCode);
        final Integer _tmpVerified;
        if (_cursor.isNull(_cursorIndexOfVerified)) {
          _tmpVerified = null;
        } else {
          _tmpVerified = _cursor.getInt(_cursorIndexOfVerified);
        }
        final Boolean _tmpVerified_1;
        if (_tmpVerified == null) {
          _tmpVerified_1 = null;
        } else {
          // Same mapping as in getUser: 0 gives false, any other value true, and NULL stays null.
          _tmpVerified_1 = _tmpVerified != 0;
        }
        _item.setVerified(_tmpVerified_1);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        _item.setPhone(_tmpPhone);
        final String _tmpIcno;
        if (_cursor.isNull(_cursorIndexOfIcno)) {
          _tmpIcno = null;
        } else {
          _tmpIcno = _cursor.getString(_cursorIndexOfIcno);
        }
        _item.setIcno(_tmpIcno);
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        _item.setEmail(_tmpEmail);
        _result.add(_item);
      }
      if (_dbSpan19 != null) {
            _dbSpan19.setStatus(SpanStatus.OK);
          }
      return _result;
    } catch (Exception _exception19) {
          if (_dbSpan19 != null) {
            _dbSpan19.setStatus(SpanStatus.INTERNAL_ERROR);
            _dbSpan19.setThrowable(_exception19);
          }
          throw _exception19;
        } finally {
          _cursor.close();
          if (_dbSpan19 != null) {
            _dbSpan19.finish();
        }
          _statement.release();
        }
  }

  // Empty because each column is read and written above with built-in bind and get calls, so no
  // type converter class is needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
