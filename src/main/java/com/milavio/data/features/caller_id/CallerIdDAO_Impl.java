/*
 * Implements CallerIdDAO with Room over the caller_id table, whose five columns are phone, name,
 * is_spam, is_exist_on_server and date. The constructor builds two statement adapters that do all
 * writes: an INSERT OR REPLACE that binds every column and a DELETE that matches on phone alone.
 * Each write method wraps its adapter call in its own transaction, while the two read methods run
 * SELECT queries and map rows back into CallerEntity objects, turning the integer flag columns
 * into booleans. Every method first asserts it is not inside a suspending transaction.
 */
package com.milavio.data.features.caller_id;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.milavio.data.features.caller_id.models.CallerEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CallerIdDAO_Impl implements CallerIdDAO {
  // The database that every query and transaction in this class runs against.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CallerEntity> __insertionAdapterOfCallerEntity;

  private final EntityDeletionOrUpdateAdapter<CallerEntity> __deletionAdapterOfCallerEntity;

  public CallerIdDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Compiled once and reused for each insert; INSERT OR REPLACE makes a row that clashes with an
    // existing unique key replace it instead of failing.
    this.__insertionAdapterOfCallerEntity = new EntityInsertionAdapter<CallerEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `caller_id` (`phone`,`name`,`is_spam`,`is_exist_on_server`,`date`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CallerEntity value) {
        // Statement parameters are 1-based and follow the column order of the query: phone, name,
        // is_spam, is_exist_on_server, date; null strings are bound as SQL NULL.
        if (value.getPhone() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPhone());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        final int _tmp;
        // SQLite has no boolean type, so flags are stored as 1 for true and 0 for false; both read
        // methods turn them back with != 0.
        _tmp = value.isSpam() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isExistOnServer() ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        // The date is a primitive long, so it is never null and is bound directly.
        stmt.bindLong(5, value.getDate());
      }
    };
    // Deletes by phone alone, so every other field of the passed entity is ignored; a null phone
    // binds NULL, and since phone = NULL is never true in SQL, no row is removed.
    this.__deletionAdapterOfCallerEntity = new EntityDeletionOrUpdateAdapter<CallerEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `caller_id` WHERE `phone` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CallerEntity value) {
        if (value.getPhone() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPhone());
        }
      }
    };
  }

  @Override
  public void insertCaller(final CallerEntity caller) {
    // Rejects a call made inside a suspending transaction before any work begins.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCallerEntity.insert(caller);
      // Marks the transaction for commit; if insert throws, this line is skipped and
      // endTransaction in finally rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertCallers(final List<CallerEntity> callers) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entities go in one transaction, so a failure on any of them rolls back the whole list.
      __insertionAdapterOfCallerEntity.insert(callers);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteCaller(final CallerEntity caller) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows removed, but that count is dropped here.
      __deletionAdapterOfCallerEntity.handle(caller);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<CallerEntity> getAllCallers() {
    final String _sql = "SELECT * FROM caller_id";
    // Takes a pooled query object with zero arguments; it is released in finally so the pool can
    // reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs with no cancellation signal and without copying the cursor, so the cursor stays open
    // until it is closed in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; a missing column throws
      // IllegalArgumentException.
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIsSpam = CursorUtil.getColumnIndexOrThrow(_cursor, "is_spam");
      final int _cursorIndexOfIsExistOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist_on_server");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      // Sized to the row count; an empty table gives an empty list, never null.
      final List<CallerEntity> _result = new ArrayList<CallerEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CallerEntity _item;
        final String _tmpPhone;
        // Text columns are checked for NULL first, so a NULL phone or name becomes a Java null.
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final boolean _tmpIsSpam;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSpam);
        // Any non-zero stored value counts as true: 1 or 2 both give true, and only 0 gives false.
        _tmpIsSpam = _tmp != 0;
        final boolean _tmpIsExistOnServer;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsExistOnServer);
        _tmpIsExistOnServer = _tmp_1 != 0;
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        // Arguments must follow the CallerEntity constructor's order: phone, name, spam flag,
        // server flag, date.
        _item = new CallerEntity(_tmpPhone,_tmpName,_tmpIsSpam,_tmpIsExistOnServer,_tmpDate);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement both run even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public CallerEntity getCallerByPhone(final String phone) {
    final String _sql = "SELECT * FROM caller_id WHERE phone = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null phone is bound as NULL, and since phone = NULL never matches in SQL, the lookup then
    // returns null.
    if (phone == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, phone);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIsSpam = CursorUtil.getColumnIndexOrThrow(_cursor, "is_spam");
      final int _cursorIndexOfIsExistOnServer = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist_on_server");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final CallerEntity _result;
      // Only the first matching row is read and any others are ignored; with no match the method
      // returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final boolean _tmpIsSpam;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSpam);
        _tmpIsSpam = _tmp != 0;
        final boolean _tmpIsExistOnServer;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsExistOnServer);
        _tmpIsExistOnServer = _tmp_1 != 0;
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        _result = new CallerEntity(_tmpPhone,_tmpName,_tmpIsSpam,_tmpIsExistOnServer,_tmpDate);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reports that this DAO needs no type converters, as an empty immutable list.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
