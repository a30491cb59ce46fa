/*
 * Stores and loads DbForm rows in a Room SQLite database. The constructor builds an insertion
 * adapter whose INSERT OR REPLACE statement is bound field by field. save runs that adapter inside
 * a transaction, and get reads back at most one row by id. Both methods assert that no suspending
 * transaction is open before touching the database.
 */
package ru.eltebex.chat_sdk.data.repository.form.entity;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class FormDao_Impl implements FormDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<DbForm> insertionAdapterOfDbForm;

  public FormDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfDbForm = new EntityInsertionAdapter<DbForm>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE makes a row that conflicts on a unique or primary key overwrite the stored
        // one instead of failing, so saving again acts as an update.
        return "INSERT OR REPLACE INTO `DbForm` (`id`,`userKey`,`fields`,`sent`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, DbForm value) {
        // Placeholders are 1-based and follow the column order in the query; each nullable string
        // binds SQL NULL when absent.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getUserKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserKey());
        }
        if (value.getFields() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFields());
        }
        final int _tmp;
        // SQLite has no boolean type, so sent is stored as 1 or 0, and get turns any nonzero value
        // back into true.
        _tmp = value.getSent() ? 1 : 0;
        stmt.bindLong(4, _tmp);
      }
    };
  }

  @Override
  public void save(final DbForm dbForm) {
    db.assertNotSuspendingTransaction();
    // Insert and commit share one transaction; if insert throws, setTransactionSuccessful is
    // skipped and endTransaction in finally rolls it back.
    db.beginTransaction();
    try {
      insertionAdapterOfDbForm.insert(dbForm);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public DbForm get(final String formId) {
    final String _sql = "SELECT * FROM DbForm WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null formId binds NULL, and since id = NULL is never true in SQL, the query matches no row
    // and get returns null.
    if (formId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, formId);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserKey = CursorUtil.getColumnIndexOrThrow(_cursor, "userKey");
      final int _cursorIndexOfFields = CursorUtil.getColumnIndexOrThrow(_cursor, "fields");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
      final DbForm _result;
      // Only the first row is read; with no match the result is null rather than an exception.
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpUserKey;
        if (_cursor.isNull(_cursorIndexOfUserKey)) {
          _tmpUserKey = null;
        } else {
          _tmpUserKey = _cursor.getString(_cursorIndexOfUserKey);
        }
        final String _tmpFields;
        if (_cursor.isNull(_cursorIndexOfFields)) {
          _tmpFields = null;
        } else {
          _tmpFields = _cursor.getString(_cursorIndexOfFields);
        }
        final boolean _tmpSent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp != 0;
        _result = new DbForm(_tmpId,_tmpUserKey,_tmpFields,_tmpSent);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even if a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
