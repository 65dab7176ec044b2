/*
 * A Room entity for the products table: _id is assigned on insert, productId defaults to empty,
 * and purchaseId comes from the constructor.
 */
package com.live.gurbani.wallpaper.billing.room;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "products")
public class Product {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    public long id;

    @ColumnInfo(name = "productId")
    public String productId = "";

    @ColumnInfo(name = "purchaseId")
    public String purchaseId;

    public Product(String purchaseId) {
        this.purchaseId = purchaseId;
    }
}
