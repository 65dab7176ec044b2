/*
 * Implements SubscriptionDao's read and write of the single subscription row on top of a
 * RoomDatabase. The constructor builds one insertion adapter that holds the INSERT OR REPLACE
 * statement and binds an entity's id and flag. insert runs that adapter inside a transaction.
 * getSubscriptionBlocking runs the LIMIT 1 query on the calling thread, maps the first row back to
 * a Subscription, and then frees the cursor and the pooled statement.
 */
package com.live.gurbani.wallpaper.room;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SubscriptionDao_Impl extends SubscriptionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Subscription> __insertionAdapterOfSubscription;

  public SubscriptionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter is built once per DAO instance and reused for every insert.
    this.__insertionAdapterOfSubscription = new EntityInsertionAdapter<Subscription>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE overwrites the row that has the same id.
        return "INSERT OR REPLACE INTO `subscription` (`_id`,`subscription`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Subscription value) {
        // The placeholders are 1-based and follow the column order in createQuery: `_id` first,
        // then `subscription`.
        stmt.bindLong(1, value.id);
        // Booleans are stored as 1 or 0.
        final int _tmp = value.subscription ? 1 : 0;
        stmt.bindLong(2, _tmp);
      }
    };
  }

  @Override
  public void insert(final Subscription subscription) {
    // Throws if the calling thread is inside a suspending transaction, where this blocking call
    // cannot join it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSubscription.insert(subscription);
      // Without this mark, endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Subscription getSubscriptionBlocking() {
    final String _sql = "SELECT * FROM `subscription` LIMIT 1";
    // The query has no arguments, so it is acquired from the pool with zero bind slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Throws IllegalArgumentException when the table lacks the column, instead of reading from
      // index -1.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSubscription = CursorUtil.getColumnIndexOrThrow(_cursor, "subscription");
      final Subscription _result;
      // An empty table gives null.
      if (_cursor.moveToFirst()) {
        _result = new Subscription();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSubscription);
        // Any nonzero stored value reads back as true: 1 gives true and 0 gives false.
        _result.subscription = _tmp != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query returned even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
      // No type converters are involved, because both columns map to plain integer fields.
      return Collections.emptyList();
  }
}
