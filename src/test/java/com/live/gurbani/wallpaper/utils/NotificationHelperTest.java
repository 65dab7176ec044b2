/*
 * Checks the notifications NotificationHelper posts, plus helpers they rely on: the artwork
 * content URI, the rotating region loader and the sample-size calculation. Bitmaps are drawn in
 * code, encoded and decoded with real pixels, and their colours are compared loosely with
 * assertColor. The host's artwork is read through a content provider under the app's authority.
 * setUp registers one that has no file, and one test registers ArtworkFileProvider under the same
 * authority to serve a drawn image.
 */
package com.live.gurbani.wallpaper.utils;

import static com.live.gurbani.wallpaper.TestSupport.context;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.live.gurbani.wallpaper.BuySubscriptionActivity;
import com.live.gurbani.wallpaper.GwallActivity;
import com.live.gurbani.wallpaper.R;
import com.live.gurbani.wallpaper.TestSupport;
import com.live.gurbani.wallpaper.render.BitmapRegionLoader;
import com.live.gurbani.wallpaper.render.ImageUtil;
import com.live.gurbani.wallpaper.room.ArtworkLite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

// Legacy graphics neither decode pixels nor sample regions.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private NotificationManager manager;

    @Before
    public void setUp() {
        // Granted so that posting is allowed on platform versions that require the permission.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        manager = context().getSystemService(NotificationManager.class);
        // A host provider with no artwork file, as on a device (Robolectric's unregistered stream throws on read).
        Robolectric.setupContentProvider(TestSupport.MediaProvider.class, "com.live.gurbani.wallpaper");
    }

    @Test
    public void sendNotificationPostsReminderWithFeaturedGraphicCrop() {
        NotificationHelper.sendNotification(context(), "sub", 7);
        // The notification is looked up by the tag and id passed in.
        Notification n = shadowOf(manager).getNotification("sub", 7);
        assertEquals("NEW WALLPAPER", n.getChannelId());
        assertNotNull(manager.getNotificationChannel("NEW WALLPAPER"));
        assertEquals("GWall Subscription", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Bitmap icon = ((BitmapDrawable) n.getLargeIcon().loadDrawable(context())).getBitmap();
        // A square of the featured graphic (the platform scales it down to its icon size).
        assertEquals(icon.getWidth(), icon.getHeight());
        Bitmap graphic = BitmapFactory.decodeResource(context().getResources(), R.raw.featured_graphics1024x500);
        // The graphic is 1024x500, so (512, 250) is its centre; the icon's centre must match it,
        // as a centred square crop does.
        assertColor(graphic.getPixel(512, 250), icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        // Tapping opens the subscription screen, while the public version shown on a secure lock
        // screen opens the main activity.
        assertEquals(BuySubscriptionActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(GwallActivity.class.getName(), shadowOf(n.publicVersion.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void sendNotificationCropsCurrentArtworkFromHostFile() throws Exception {
        // 300x100: blue, red, blue thirds; the centred square is all red.
        Bitmap artwork = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        artwork.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Fills x 100 to 200 over the full height, which is the middle third.
        new Canvas(artwork).drawRect(100, 0, 200, 100, red);
        File file = File.createTempFile("artwork", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            artwork.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set before the provider is registered, since openFile reads this static field.
        ArtworkFileProvider.sFile = file;
        // Registered under the same authority as in setUp, so the helper reads the drawn file.
        Robolectric.setupContentProvider(ArtworkFileProvider.class, "com.live.gurbani.wallpaper");

        NotificationHelper.sendNotification(context(), "mytag", 11);
        Bitmap icon = ((BitmapDrawable) shadowOf(manager).getNotification("mytag", 11).getLargeIcon().loadDrawable(context())).getBitmap();
        assertEquals(icon.getWidth(), icon.getHeight());
        // Checked one pixel in from opposite corners, where an off-centre crop would pick up blue.
        assertColor(Color.RED, icon.getPixel(1, 1));
        assertColor(Color.RED, icon.getPixel(icon.getWidth() - 2, icon.getHeight() - 2));
    }

    /** Serves the current artwork as a file, as a wallpaper host does. */
    public static class ArtworkFileProvider extends TestSupport.MediaProvider {
        /**
         * Static because the framework creates the provider instance; each test that needs the
         * provider sets this first.
         */
        static File sFile;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(sFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Test
    public void notifyPermissionDeniedOpensExactAlarmSettings() {
        NotificationHelper.notifyPermissionDenied(context());
        // Posted without a tag, under id 1949.
        Notification n = shadowOf(manager).getNotification(1949);
        assertEquals("ALERT_SYSTEM_SETTINGS", n.getChannelId());
        assertNotNull(manager.getNotificationChannel("ALERT_SYSTEM_SETTINGS"));
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", intent.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.live.gurbani.wallpaper", intent.getDataString());
    }

    @Test
    public void artworkLiteContentUriAppendsId() {
        ArtworkLite artwork = new ArtworkLite();
        artwork.id = 42;
        assertEquals("content://com.live.gurbani.wallpaper/artwork/42", artwork.getContentUri().toString());
    }

    @Test
    public void regionLoaderRotatesAndSampleSizeIsPowerOfTwo() throws Exception {
        // 200x100: red top-left, green top-right, blue bottom-left, yellow bottom-right.
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            Paint paint = new Paint();
            paint.setColor(colors[i]);
            // i % 2 picks the column and i / 2 the row; for example, i = 2 gives x 0 to 100 and y
            // 50 to 100, which is blue at bottom-left.
            canvas.drawRect(i % 2 * 100, i / 2 * 50, i % 2 * 100 + 100, i / 2 * 50 + 50, paint);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // A rotation of 90 degrees swaps width and height, so the 200x100 source reports 100x200.
        BitmapRegionLoader loader = BitmapRegionLoader.newInstance(new ByteArrayInputStream(jpeg.toByteArray()), 90);
        assertEquals(100, loader.getWidth());
        assertEquals(200, loader.getHeight());
        // Turned clockwise: blue, red on top; yellow, green below. The lower right half is green.
        Bitmap region = loader.decodeRegion(new Rect(50, 100, 100, 200), new BitmapFactory.Options());
        assertEquals(50, region.getWidth());
        assertEquals(100, region.getHeight());
        assertColor(Color.GREEN, region.getPixel(25, 50));
        // The left half of the rotated image: blue above yellow.
        Bitmap left = loader.decodeRegion(new Rect(0, 0, 50, 200), new BitmapFactory.Options());
        assertColor(Color.BLUE, left.getPixel(25, 50));
        assertColor(Color.YELLOW, left.getPixel(25, 150));
        // Bytes that are not an image give null rather than a loader.
        assertNull(BitmapRegionLoader.newInstance(new ByteArrayInputStream(new byte[]{1, 2, 3}), 0));

        // The expected sizes are the largest power of two not above the ratio: 800/100 = 8 gives
        // 8, 500/64 ≈ 7.8 gives 4, equal sizes give 1, and a zero target gives 1.
        assertEquals(8, ImageUtil.calculateSampleSize(800, 100));
        assertEquals(4, ImageUtil.calculateSampleSize(500, 64));
        assertEquals(1, ImageUtil.calculateSampleSize(100, 100));
        assertEquals(1, ImageUtil.calculateSampleSize(500, 0));
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may differ by less than 40, which absorbs JPEG loss and scaling; the
        // failure message is the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }
}
