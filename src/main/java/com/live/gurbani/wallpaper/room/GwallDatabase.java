package com.live.gurbani.wallpaper.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.live.gurbani.wallpaper.GwallApplication;
import com.live.gurbani.wallpaper.billing.room.Product;
import com.live.gurbani.wallpaper.billing.room.ProductDao;

/**
 * The app's database, stored as "gwall.db". The Application owns the single instance, so every
 * app instance gets its own. Queries must run off the main thread.
 */
@Database(entities = {Subscription.class, Product.class}, version = 1, exportSchema = false)
public abstract class GwallDatabase extends RoomDatabase {

    /**
     * Returns the database of the application that {@code context} belongs to, building it on
     * first use.
     */
    public static GwallDatabase getInstance(Context context) {
        return ((GwallApplication) context.getApplicationContext()).getDatabase();
    }

    public abstract SubscriptionDao subscriptionDao();

    public abstract ProductDao productDao();
}
