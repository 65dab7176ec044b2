package com.live.gurbani.wallpaper.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public abstract class SubscriptionDao {

    /**
     * Reads the stored row on the calling thread, which must not be the main thread. Returns null
     * when no row has been stored yet.
     */
    @Query("SELECT * FROM `subscription` LIMIT 1")
    public abstract Subscription getSubscriptionBlocking();

    /**
     * Stores the row, replacing any row with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(Subscription subscription);

}
