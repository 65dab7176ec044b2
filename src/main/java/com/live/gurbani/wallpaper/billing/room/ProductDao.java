/*
 * Room access for the products table: insert one Product, or delete every row sharing a purchase
 * id.
 */
package com.live.gurbani.wallpaper.billing.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public abstract class ProductDao {

    @Insert
    public abstract void insert(Product product);

    @Query("DELETE FROM `products` where `purchaseId`=:purchaseId")
    public abstract void delete(String purchaseId);

}
