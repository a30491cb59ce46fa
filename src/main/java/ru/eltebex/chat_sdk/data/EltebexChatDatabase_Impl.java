/*
 * Implements the database the way Room's builder expects. createOpenHelper builds the SQLite
 * helper, whose callback creates the DbForm table. createInvalidationTracker watches that table.
 * formDao lazily builds one shared FormDao_Impl. The version in the callback and the table name
 * must match the @Database declaration.
 */
package ru.eltebex.chat_sdk.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.eltebex.chat_sdk.data.repository.form.entity.FormDao;
import ru.eltebex.chat_sdk.data.repository.form.entity.FormDao_Impl;

/**
 * Room's form of EltebexChatDatabase, written by hand since FormDao_Impl is already generated.
 */
@SuppressWarnings("unchecked")
public final class EltebexChatDatabase_Impl extends EltebexChatDatabase {
  private volatile FormDao _formDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new SupportSQLiteOpenHelper.Callback(1) {
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs only when the database file is first made. The three strings are nullable TEXT, and
        // the Boolean sent is stored as INTEGER 0 or 1, hence NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `DbForm` (`id` TEXT, `userKey` TEXT, `fields` TEXT, `sent` INTEGER NOT NULL, PRIMARY KEY(`id`))");
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Both steps come before any query: the base class keeps this connection, and the tracker
        // sets itself up on it to notice writes to DbForm.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public void onUpgrade(@NonNull final SupportSQLiteDatabase db, final int oldVersion, final int newVersion) {
      }
    };
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both empty maps mean there are no shadow tables and no views; DbForm is the only table
    // observed.
    return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "DbForm");
  }

  @Override
  public void clearAllTables() {
    // The DELETE runs inside a transaction so that the tracker sees a single change.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `DbForm`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Tells Room which type converters FormDao_Impl needs, keyed by the DAO interface.
    return Collections.singletonMap(FormDao.class, FormDao_Impl.getRequiredConverters());
  }

  @Override
  public FormDao formDao() {
    // Double-checked locking. The volatile read lets later calls skip the lock, and the second
    // check inside the lock stops two threads from each building a DAO.
    if (_formDao != null) {
      return _formDao;
    }
    synchronized (this) {
      if (_formDao == null) {
        _formDao = new FormDao_Impl(this);
      }
      return _formDao;
    }
  }
}
