/*
 * Converts a ZonedDateTime to epoch milliseconds for Room storage. Both a null value and the epoch
 * instant itself are stored as null.
 */
package com.live.gurbani.wallpaper.room.converter;

import androidx.room.TypeConverter;

import java.time.ZonedDateTime;

public class ZonedDateTimeTypeConverter {
    @TypeConverter
    public static Long toTimestamp(ZonedDateTime zonedDateTime) {
        if (zonedDateTime == null) {
            return null;
        } else {
            long epochMillis = zonedDateTime.toInstant().toEpochMilli();
            return 0 != epochMillis ? epochMillis : null;
        }
    }
}
