/*
 * Implements ProductDao against the products table through Room's statement helpers. Insert goes
 * through an adapter that binds a Product's three fields. Delete reuses one shared prepared
 * statement bound with the purchase id. Each operation runs in its own transaction, which commits
 * only if the statement completes. The constructor also builds a delete-by-id adapter and an
 * update adapter.
 */
package com.live.gurbani.wallpaper.billing.room;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProductDao_Impl extends ProductDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Product> __insertionAdapterOfProduct;

  private final EntityDeletionOrUpdateAdapter<Product> __deletionAdapterOfProduct;

  private final EntityDeletionOrUpdateAdapter<Product> __updateAdapterOfProduct;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public ProductDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProduct = new EntityInsertionAdapter<Product>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0, the default for a new Product, into NULL so SQLite
        // assigns the next key; ABORT fails the insert on a constraint clash.
        return "INSERT OR ABORT INTO `products` (`_id`,`productId`,`purchaseId`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Product value) {
        stmt.bindLong(1, value.id);
        // Null fields are bound explicitly as SQL NULL rather than passed to bindString.
        if (value.productId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.productId);
        }
        if (value.purchaseId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.purchaseId);
        }
      }
    };
    this.__deletionAdapterOfProduct = new EntityDeletionOrUpdateAdapter<Product>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `products` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Product value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfProduct = new EntityDeletionOrUpdateAdapter<Product>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `products` SET `_id` = ?,`productId` = ?,`purchaseId` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Product value) {
        stmt.bindLong(1, value.id);
        if (value.productId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.productId);
        }
        if (value.purchaseId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.purchaseId);
        }
        // The id is bound twice: once as the new _id value and once in the WHERE clause that
        // selects the row.
        stmt.bindLong(4, value.id);
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM `products` where `purchaseId`=?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Product product) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfProduct.insert(product);
      // Without this call, endTransaction rolls the insert back, so an exception from the adapter
      // leaves the table unchanged.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String purchaseId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement must be released in finally so that later deletes can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    if (purchaseId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, purchaseId);
    }
    __db.beginTransaction();
    try {
      // Removes every row with that purchase id, whether zero or many; a null id binds NULL, which
      // matches no row under =.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  // Empty because every column maps to long or String without a converter.
  public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
  }
}
