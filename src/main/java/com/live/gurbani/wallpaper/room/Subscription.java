package com.live.gurbani.wallpaper.room;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The user's subscription status. The table holds a single row with id 0, which a new
 * Subscription already has, so inserting with REPLACE overwrites that row.
 */
@Entity(tableName = "subscription")
public class Subscription {
    @PrimaryKey
    @ColumnInfo(name = "_id")
    public long id;

    /** True while the user has an active subscription. */
    public boolean subscription;
}
