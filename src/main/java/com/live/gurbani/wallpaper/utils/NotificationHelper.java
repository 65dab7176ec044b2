/*
 * Builds and posts two kinds of notification, each with a large icon cut from the current artwork.
 * Each sender first calls getInputStream. It opens the artwork content URI, or a bundled raw image
 * as a fallback, reads the EXIF rotation from one stream and hands a second stream to the
 * callback. The callback crops a centred square through getLargeIcon and uses the launcher icon if
 * that fails. It then builds the notification and, on Oreo or later, makes sure the channel exists
 * before posting. Everything runs synchronously on the caller's thread.
 */
package com.live.gurbani.wallpaper.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.exifinterface.media.ExifInterface;

import com.live.gurbani.wallpaper.BuySubscriptionActivity;
import com.live.gurbani.wallpaper.GwallActivity;
import com.live.gurbani.wallpaper.R;
import com.live.gurbani.wallpaper.api.GwallContract;
import com.live.gurbani.wallpaper.render.BitmapRegionLoader;
import com.live.gurbani.wallpaper.render.ImageUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class NotificationHelper {

    /**
     * Receives an image stream and its clockwise rotation in degrees. getInputStream calls it
     * exactly once per call.
     */
    public interface Callback {
        void onImageInputStream(InputStream stream, Integer rotation);
    }

    /**
     * Posts a subscription reminder under the given tag and ID, and a tap opens
     * BuySubscriptionActivity. Posting again with the same tag and ID replaces the earlier
     * reminder.
     */
    public static void sendNotification(Context cxt, String tag, int notifId) {
        getInputStream(cxt, (is, rotation) -> {
            Bitmap big = null;
            Bitmap small = null;
            try {
                // A null rotation counts as 0 degrees. A read failure leaves both bitmaps null.
                Pair<Bitmap, Bitmap> pair = getLargeIcon(cxt, is, (rotation != null) ? rotation : 0);
                big = pair.first;
                small = pair.second;
            } catch (IOException ignore) {
            }
            // If either bitmap is missing, the launcher icon becomes the large icon.
            if (big == null || small == null) {
                big = BitmapFactory.decodeResource(cxt.getResources(), R.mipmap.ic_launcher);
            }
            // Android S and later require a pending intent to state its mutability, so
            // FLAG_IMMUTABLE is added there. FLAG_UPDATE_CURRENT refreshes an existing matching
            // intent instead of creating another.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (BackwardsCompatibility.isSOrLater()) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(cxt, "NEW WALLPAPER")
                    .setSmallIcon(R.drawable.ic_subs_gwall)
                    .setColor(ContextCompat.getColor(cxt, R.color.notification_alert))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setAutoCancel(true)
                    .setContentTitle(cxt.getString(R.string.app_name) + " Subscription")
                    .setContentText(cxt.getString(R.string.notification_subscribe))
                    .setLargeIcon(big)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setContentIntent(PendingIntent.getActivity(cxt, 0, Intent.makeMainActivity(new ComponentName(cxt, BuySubscriptionActivity.class)), flags));


            // The expanded form shows a longer prompt to start the subscription.
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(cxt.getString(R.string.app_name) + " Subscription")
                    .setSummaryText(cxt.getString(R.string.notification_subscribe))
                    .bigText("Please click here to initiate the subscription dialog."));

            {
                // Public version for the lock screen. It keeps the same title and text but has no
                // large icon, and a tap opens GwallActivity instead of the subscription screen.
                final NotificationCompat.Builder bd = new NotificationCompat.Builder(cxt, "NEW WALLPAPER")
                        .setSmallIcon(R.drawable.ic_subs_gwall)
                        .setColor(ContextCompat.getColor(cxt, R.color.notification_alert))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true)
                        .setContentTitle(cxt.getString(R.string.app_name) + " Subscription")
                        .setContentText(cxt.getString(R.string.notification_subscribe))
                        .setChannelId("NEW WALLPAPER")
                        .setCategory(NotificationCompat.CATEGORY_REMINDER)
                        .setContentIntent(PendingIntent.getActivity(cxt, 0, Intent.makeMainActivity(new ComponentName(cxt, GwallActivity.class)), flags));

                builder.setPublicVersion(bd.build());
            }
            // Channels exist only from Oreo on. Earlier versions post directly through the compat
            // manager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationManager notificationManager = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
                // On Oreo and later a notification whose channel does not exist is not shown, so
                // the channel is ensured before notify.
                createNotificationChannel(notificationManager, "NEW WALLPAPER", "New Wallpaper", "New Wallpaper posted notification.",
                        NotificationManager.IMPORTANCE_DEFAULT, true, Color.MAGENTA);
                if (notificationManager != null) {
                    notificationManager.notify(tag, notifId, builder.build());
                }
            } else {
                NotificationManagerCompat.from(cxt).notify(tag, notifId, builder.build());
            }
        });
    }

    /**
     * Posts an alert whose tap opens the system screen where this package can be granted exact
     * alarm scheduling.
     */
    public static void notifyPermissionDenied(Context cxt) {
        getInputStream(cxt, (is, rotation) -> {
            Bitmap big = null;
            Bitmap small = null;
            try {
                Pair<Bitmap, Bitmap> pair = getLargeIcon(cxt, is, (rotation != null) ? rotation : 0);
                big = pair.first;
                small = pair.second;
            } catch (IOException ignore) {
            }
            if (big == null || small == null) {
                big = BitmapFactory.decodeResource(cxt.getResources(), R.mipmap.ic_launcher);
            }

            Intent intent = new Intent();
            // The package URI limits the settings screen to this app.
            intent.setData(Uri.parse("package:" + cxt.getPackageName()));
            intent.setAction("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK lets the activity start from a non-activity context. The other two flags
            // keep the settings screen out of history and recents.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // Unlike sendNotification, this call sets FLAG_IMMUTABLE on every Android version.
            PendingIntent pi = PendingIntent.getActivity(cxt, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(cxt, "ALERT_SYSTEM_SETTINGS");
            builder.setContentIntent(pi);
            builder.setWhen(System.currentTimeMillis()).setContentText("Permission to schedule notifications is not granted. Please click to grant the permission!");
            builder.setContentTitle("Alarms permission not available!").setCategory(NotificationCompat.CATEGORY_ERROR);
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.ic_subs_gwall).setLargeIcon(big);
            // The builder's sound applies only before Oreo. On later versions the channel's
            // settings decide the sound.
            Notification notification = builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI).build();
            if (BackwardsCompatibility.isOreoOrLater()) {
                final NotificationManager notificationManager = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
                createNotificationChannel(notificationManager, "ALERT_SYSTEM_SETTINGS", "Alarm Permission Notification", "Notifications related to seek permission for exact alarm scheduling", NotificationManager.IMPORTANCE_DEFAULT, false, Color.RED);
                if (notificationManager != null) {
                    // The alert is posted without a tag under a fixed ID, so each call replaces
                    // the previous alert.
                    notificationManager.notify(1949, notification);
                }
            } else {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(cxt);
                notificationManager.notify(1949, notification);
            }
        });
    }

    /**
     * Does nothing when the manager is null. Name, description, lock-screen visibility and lights
     * are set only when no channel with this ID exists yet.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createNotificationChannel(final NotificationManager notificationManager,
                                                 final String channelId, final String channelName, final String channelDescription,
                                                 final int importance, final boolean enableLight, final int lightColor) {
        if (notificationManager != null) {
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                channel = new NotificationChannel(channelId, channelName, importance);
                channel.setDescription(channelDescription);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                channel.enableLights(enableLight);
                channel.setLightColor(lightColor);
                notificationManager.createNotificationChannel(channel);
            }
            channel.setImportance(importance);
        }
    }

    /**
     * Always calls back with a stream: the artwork when it opens, otherwise the bundled raw image
     * with rotation 0. The callback takes ownership of the stream, and getLargeIcon closes it.
     */
    public static void getInputStream(Context cxt, Callback callback) {
        try {
            ContentResolver cr = cxt.getContentResolver();
            InputStream is = cr.openInputStream(GwallContract.Artwork.CONTENT_URI);
            if (is != null) {
                // The first stream is consumed for EXIF rotation, so a fresh one is handed on.
                callback.onImageInputStream(cr.openInputStream(GwallContract.Artwork.CONTENT_URI), getRotation(is));
            } else {
                // A null stream from the resolver also falls back to the raw image.
                callback.onImageInputStream(cxt.getResources().openRawResource(R.raw.featured_graphics1024x500), 0);
            }
        } catch (FileNotFoundException e) {
            // Either open of the artwork URI can throw here, and the raw image is used in that
            // case too.
            callback.onImageInputStream(cxt.getResources().openRawResource(R.raw.featured_graphics1024x500), 0);
        }
    }

    /**
     * Maps an EXIF orientation to clockwise degrees: 3 gives 180, 6 gives 90, 8 gives 270.
     * Mirrored or unknown values and read errors all give 0. The stream is closed.
     */
    private static int getRotation(final InputStream is) {
        try (InputStream stream = is) {
            ExifInterface exif = new ExifInterface(stream);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                case ExifInterface.ORIENTATION_UNDEFINED:
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
            }
        } catch (IOException ignore) {
        }
        return 0;
    }

    /**
     * Large icon version.
     *
     * @param cxt      Context.
     * @param is       InputStream, closed here.
     * @param rotation Image rotation in degrees.
     * @return large icon.
     * @throws IOException If unable to get image.
     */
    public static Pair<Bitmap, Bitmap> getLargeIcon(Context cxt, InputStream is, int rotation) throws IOException {
        // A null loader returns a pair of two nulls. The stream is closed once the loader has read it.
        BitmapRegionLoader loader;
        try (InputStream stream = is) {
            loader = BitmapRegionLoader.newInstance(stream, rotation);
        }
        Bitmap big_bmp = null;
        Bitmap small_bmp = null;
        if (loader != null) {
            Rect decodeRange = new Rect();
            final int width = loader.getWidth();
            final int height = loader.getHeight();
            // For a landscape image the centred square of the shorter side is cropped. For
            // example, 1024x500 gives x 262..762 and y 0..500.
            if (width > height) {
                decodeRange.set((width - height) / 2, 0, (width + height) / 2, height);
            } else {
                // Portrait or square images are cropped vertically. For example, 600x800 gives x
                // 0..600 and y 100..700.
                decodeRange.set(0, (height - width) / 2, width, (height + width) / 2);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first sample size is computed from the full height against the system large-icon
            // height.
            options.inSampleSize = ImageUtil.calculateSampleSize(height, cxt.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height));
            big_bmp = loader.decodeRegion(decodeRange, options);
            if (big_bmp != null) {
                // The options object is reused, so the second decode differs only in sample size,
                // computed against 400 pixels. It runs only when the first decode succeeded, so a
                // failed first decode gives two nulls.
                options.inSampleSize = ImageUtil.calculateSampleSize(height, 400);
                small_bmp = loader.decodeRegion(decodeRange, options);
            }
        }
        return new Pair<>(big_bmp, small_bmp);
    }
}
