/*
 * Builds and publishes wallpaper Artwork objects that pair an image with the daily Hukumnama text
 * from DailyHukumnama, and schedules the WorkManager jobs that refresh them. onUpdate either
 * publishes a bundled starting image or defers to the base class. onTryUpdate picks the image:
 * non-subscribers always get the first bundled asset, while subscribers get one chosen by date
 * from an artwork_details.json downloaded from Firebase Storage, with a fallback to bundled and
 * cached images when that fails. onTryFetchQuote swaps only the text over the current image.
 * Downloads are cached in one folder, each beside a "_metadata.json" sidecar; the folder is pruned
 * against the details file, and all timing is computed in the first DailyHukumnama time zone, or
 * "Asia/Calcutta" when that list is empty.
 */
package com.live.gurbani.wallpaper.featuredart;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.live.gurbani.wallpaper.GwallApplication;
import com.live.gurbani.wallpaper.R;
import com.live.gurbani.wallpaper.api.Artwork;
import com.live.gurbani.wallpaper.api.RemoteGwallArtSource;
import com.live.gurbani.wallpaper.api.UserCommand;
import com.live.gurbani.wallpaper.api.internal.GwallQuoteArtSourceTask;
import com.live.gurbani.wallpaper.utils.IOUtil;
import com.live.gurbani.wallpaper.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Subclass of GwallQuoteArtSourceTask that fills its hooks for publishing, retrying and
 * scheduling; onUpdate is synchronized, so overlapping updates on one instance run one after
 * another.
 */
public class FeaturedArtSourceTask extends GwallQuoteArtSourceTask {
    private static final String TAG = LogUtil.makeLogTag("FeaturedArtSourceTask");
    /**
     * Bundled asset images. Entry 0 is the only image non-subscribers ever see, and it matches the
     * artwork that onUpdate publishes for reason 1. getLocalArtworks keys the whole array by file
     * name, and the 12 names are distinct, so the fallback pool always has at least 12 entries.
     */
    private static final LocalArtworkDetails sArtworks[] = {
            new LocalArtworkDetails("file:///android_asset/goldentempleamritsar.jpg",
                    "The Golden Temple, Amritsar", "Edwin Lord Weeks, 1890.",
                    "wikiart.org", "http://www.wikiart.org/en/edwin-lord-weeks/the-golden-temple-amritsar-1890"),
            new LocalArtworkDetails("file:///android_asset/kirpan.jpg",
                    "Kirpan, One of the Five 'K' in sikhism.", "Unknown", null, ""),
            new LocalArtworkDetails("file:///android_asset/baba_deep_singh_ji.jpg",
                    "Baba Deep Singh Ji", "Unknown", null, ""),
            new LocalArtworkDetails("file:///android_asset/chaarshaibjade.jpg",
                    "Chaar Sahibjade", "Unknown", null, ""),
            new LocalArtworkDetails("file:///android_asset/guruamardasji_2.jpg",
                    "Guru Amardas Ji", "Unknown", null, ""),
            new LocalArtworkDetails("file:///android_asset/gurugobindsinghji_3.jpg",
                    "Guru Gobind Singh Ji", "Unknown", null, ""),
            new LocalArtworkDetails("file:///android_asset/gurugobindsinghji_4.jpg",
                    "Guru Gobind Singh Ji & Sahibjade", "Unknown", null, ""),
            new LocalArtworkDetails("file:///android_asset/dastar.jpg",
                    "Dastar", "Unknown", null, ""),
            new LocalArtworkDetails("file:///android_asset/guru_granth_sahib.jpg",
                    "Sri Guru Granth Sahib", "Unknown", null, ""),
            new LocalArtworkDetails("file:///android_asset/gurugobindsinghji_5.jpg",
                    "Guru Gobind Singh Ji", "Unknown", null, ""),
            new LocalArtworkDetails("file:///android_asset/guru_granth_sahib_1.jpg",
                    "Sri Guru Granth Sahib", "Unknown", null, ""),
            new LocalArtworkDetails("file:///android_asset/gurugobindsinghji_6.jpg",
                    "Guru Gobind Singh Ji", "Unknown", null, ""),
    };
    /**
     * Shared generator, used only for the scheduling jitter in getRandomJitterMillis.
     */
    private static final Random sRandom = new Random();

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds this task.
     * This handler is handed to publishArtwork and setUserCommands.
     */
    private final Handler handler = new Handler();

    public FeaturedArtSourceTask(Context context) {
        super(context);
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public ComponentName getComponentName() {
        // Names FeaturedArtSource as the component that owns every Artwork built here.
        return new ComponentName(getContext(), FeaturedArtSource.class);
    }

    @Override
    protected void onCustomCommand(int id) {
        // The base class sees each command before the ids handled below.
        super.onCustomCommand(id);
        // Command 1 is the share action that onUpdate registers. It sends the title, a byline
        // trimmed to its first sentence, and a link through a text chooser.
        if (1 == id) {
            Artwork artwork = getCurrentArtwork();

            if (artwork == null) {
                LogUtil.LOGW(TAG, "No current artwork, can't share.");
                // The toast is posted to the main looper, because Toast needs a looper thread and
                // commands may arrive on another thread.
                new Handler(Looper.getMainLooper()).post(
                        () -> Toast.makeText(getContext(),
                                R.string.featuredart_source_error_no_artwork_to_share,
                                Toast.LENGTH_SHORT).show());
                return;
            }

            Intent viewIntent = artwork.getViewIntent();
            String viewUrl = "";

            // The token "initial" marks the bundled artwork from onUpdate; its link is written out
            // here instead of being read from the view intent. Any other artwork shares its view
            // intent's data, or an empty string when it has none.
            if ("initial".equals(artwork.getToken())){
                viewUrl = "http://www.wikiart.org/en/edwin-lord-weeks/the-golden-temple-amritsar-1890";
            } else if (viewIntent != null){
                viewUrl = viewIntent.getDataString();
            }

            // The regex drops everything from the first period that ends a line. For "Artist,
            // 1890.\nMore text", the \s* backtracks so that \n matches, .* eats "More text", and
            // the result is "Artist, 1890". Only the rest of that one line is removed, because .
            // does not match further newlines.
            String attribution = artwork.getByline().replaceFirst("\\.\\s*($|\\n).*", "").trim();

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Sharing wallpaper '" +
                    artwork.getTitle().trim() + "'" + " by " + attribution +
                    ". #GwallFeaturedArt\n\n" + viewUrl);
            Intent chooserIntent = Intent.createChooser(sharingIntent, "Share artwork");
            // NEW_TASK is required because the chooser is started from a Context that may not be
            // an Activity.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooserIntent);
        } else if (51 == id) {
            // Command 51 shows the stored time of the next full update. A missing or zero value
            // prints "None", and any positive value is formatted in the device locale.
            SharedPreferences sp = getSharedPreferences();
            long nextUpdateTimeMillis = sp.getLong("scheduled_update_time_millis", 0);
            String nextUpdateDateTimeString = "None";

            if (nextUpdateTimeMillis > 0) {
                Date nextUpdateDateTime = new Date(nextUpdateTimeMillis);
                nextUpdateDateTimeString = SimpleDateFormat.getDateTimeInstance().format(
                        nextUpdateDateTime);
            }
            String debugText = "Next update time: " + nextUpdateDateTimeString;
            new Handler(Looper.getMainLooper()).post(
                    () -> Toast.makeText(getContext(), debugText, Toast.LENGTH_LONG).show());
        } else if (52 == id) {
            // Command 52 hands the test-purchase consumption to the application instance on the
            // main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                GwallApplication.getInstance().consumeTestSKUsAsync();
            });
        } else if (53 == id){
            // Command 53 runs a full update with reason 2 on the calling thread. Because onUpdate
            // is synchronized, it waits for any update already running.
            Log.d(TAG, "starting onUpdate(UPDATE_REASON_USER_NEXT) for next wallpaper");
            onUpdate(2);
            Log.d(TAG, "finished onUpdate(UPDATE_REASON_USER_NEXT) for next wallpaper");
        }
    }

    @Override
    protected synchronized void onUpdate(int reason) {
        // Reason 1 publishes the bundled first image with the token "initial" and a notice in
        // place of the quote. It then asks for an artwork and quote update 60 seconds later. Every
        // other reason is passed to the base class.
        if (1 == reason) {
            publishArtwork(getHandler(), new Artwork.Builder()
                    .componentName(getComponentName())
                    .imageUri(Uri.parse("file:///android_asset/goldentempleamritsar.jpg"))
                    .title("The Golden Temple, Amritsar")
                    .token("initial")
                    .byline("Edwin Lord Weeks, 1890.\nGWall shows a random shabad against an artwork every day.")
                    .attribution("wikiart.org")
                    .textQuote("Hukumnama from Sri Darbar Sahib will be downloaded in couple of mins, Please make sure you have internet connectivity.")
                    .useFont(1)
                    .quoteTimeStamp(null)
                    .viewIntent(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("http://www.wikiart.org/en/edwin-lord-weeks/the-golden-temple-amritsar-1890")))
                    .metaFont("elegant")
                    .build());
            scheduleUpdate(System.currentTimeMillis() + 60000, FLAG_ARTWORK | FLAG_QUOTE);
        } else {
            super.onUpdate(reason);
        }
        // Whatever the branch, the command list is rebuilt: share (id 1) is always present, and id
        // 1001 is added only while a subscription is active. 1001 is also the COMMAND_ID that
        // setUpdateAlarm attaches to artwork-flag work.
        Context context = getContext();
        List<UserCommand> commandList = new ArrayList<>();
        commandList.add(new UserCommand(1,
                context.getString(R.string.action_share_artwork)));
        if (isUserHasActiveSubscription()){
            commandList.add(new UserCommand(1001));
        }
        setUserCommands(getHandler(), commandList);
    }

    /**
     * Refreshes only the quote. It keeps the current image and its metadata, sets the latest
     * Hukumnama text and timestamp, publishes when the result differs from the current artwork,
     * and then picks the next quote check. Fetch and parse failures become a RetryException whose
     * delay shrinks as the time nears 5:30.
     */
    @Override
    protected void onTryFetchQuote(int reason) throws RemoteGwallArtSource.RetryException {
        Artwork currentArtwork = getCurrentArtwork();
        // With no current artwork there is no image to lay text over, so an artwork update is
        // requested a minute later and nothing is published.
        if (null == currentArtwork){
            scheduleUpdate(System.currentTimeMillis() + 60000, FLAG_ARTWORK);
            return;
        }

        Artwork artwork = null;

        try {

            // getHukumnama may throw the IO and parser exceptions caught below. A null result
            // leaves the quote, timestamp and page null.
            DailyHukumnama.Hukumnama hukumnama = DailyHukumnama.getHukumnama(getContext());
            String latestWak = hukumnama != null ? hukumnama.mGurmukhiWaak : null;

            String[] words = null;
            if (latestWak != null){
                // The text is split into lines for search at newlines and at runs of ']'
                // characters mixed with optional digits.
                String wordSplitter = "(]+\\d*(]+)?(\\d*(]+)?)+)|\\n";
                words = latestWak.split(wordSplitter);
            }

            // The split above happens before truncation, so the search extras carry the full lines
            // even when a non-subscriber sees a shortened quote.
            latestWak = adjustQuoteForSubscription(isUserHasActiveSubscription(), latestWak);

            String timeStamp = hukumnama != null ? hukumnama.mTimeStamp : null;
            // Every field except the quote, font and timestamp is copied from the current artwork.
            // A changed quote is therefore the main thing compareTo can detect below.
            Artwork.Builder artworkBuilder = new Artwork.Builder()
                    .componentName(getComponentName())
                    .imageUri(currentArtwork.getImageUri())
                    .title(currentArtwork.getTitle())
                    .token(currentArtwork.getToken())
                    .byline(currentArtwork.getByline())
                    .attribution(currentArtwork.getAttribution())
                    .textQuote(latestWak)
                    .useFont(10)
                    .quoteTimeStamp(timeStamp)
                    .viewIntent(currentArtwork.getViewIntent())
                    .metaFont(currentArtwork.getMetaFont());

            // The four search extras are attached only when the split produced lines. The page
            // hint may be null.
            Integer page = hukumnama != null ? hukumnama.mPage : null;
            if (words != null && words.length > 0) {
                artworkBuilder.extraDataStringArray(new Pair<>("com.search.gurbani.api.search.extra.LINES_TO_SEARCH", words))
                        .extraDataString(new Pair<>("com.search.gurbani.api.search.extra.DATA_SOURCE", "SGGS"))
                        .extraDataInt(new Pair<>("com.search.gurbani.api.search.extra.PAGE_HINT_FOR_SEARCH", page))
                        .extraDataString(new Pair<>("com.live.gurbani.wallpaper.api.extra.FROM_GWALL_DATE", timeStamp));
            }

            artwork = artworkBuilder.build();
        } catch (IOException | ParserConfigurationException | SAXException e) {
            LogUtil.LOGE(TAG, "Error reading Hukumnama from server", e);
            // Retry sooner the closer the current time is to 5:30 AM in the Hukumnama timezone
            String timeZoneId = DailyHukumnama.timezones.length > 0 ? DailyHukumnama.timezones[0] : "Asia/Calcutta";
            // Calendar.set changes only the hour and minute, so this is 5:30 today in that zone,
            // carrying the current seconds. The gap is the absolute distance from now. For
            // example, 7:00 is 1.5 hours away and gives a 10-minute retry.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            long currentTimeInMillis = c.getTimeInMillis();
            c.set(Calendar.HOUR_OF_DAY, 5);
            c.set(Calendar.MINUTE, 30);

            long millisBetweenCurrentTimeAnd530AM = Math.abs(currentTimeInMillis - c.getTimeInMillis());
            // A same-day gap is at most about 18.5 hours in a zone without clock shifts, which is
            // under the 20-hour threshold, so normally one of these four exceptions is thrown.
            if (millisBetweenCurrentTimeAnd530AM < 3600000) {  // within 1 hour, then recover in 2 minutes
                throw new RemoteGwallArtSource.RetryException(e, 120000, FLAG_QUOTE);
            } else if (millisBetweenCurrentTimeAnd530AM < 10800000) {  // within 3 hours, then recover in 10 minutes
                throw new RemoteGwallArtSource.RetryException(e, 600000, FLAG_QUOTE);
            } else if (millisBetweenCurrentTimeAnd530AM < 36000000) {  // within 10 hours, then recover in 30 minutes
                throw new RemoteGwallArtSource.RetryException(e, 1800000, FLAG_QUOTE);
            } else if (millisBetweenCurrentTimeAnd530AM < 72000000) {  // within 20 hours, then recover in 60 minutes
                throw new RemoteGwallArtSource.RetryException(e, 3600000, FLAG_QUOTE);
            }
        }

        // An artwork that compares equal to the current one is not published again.
        if (artwork != null && artwork.compareTo(currentArtwork) == 0) {
            LogUtil.LOGD(TAG, "Skipping update of same artwork.");
        } else if(artwork != null) {
            LogUtil.LOGD(TAG, "Publishing artwork update:- ImageUri:" + artwork.getImageUri());
            LogUtil.LOGD(TAG, "Publishing artwork update:- Quote:" + artwork.getQuote());
            publishArtwork(getHandler(), artwork);
        }

        // Schedule next quote update for hukumnama
        String timeZoneId = DailyHukumnama.timezones.length > 0 ? DailyHukumnama.timezones[0] : "Asia/Calcutta";
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        long currentTimeInMillis = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 8);
        c.set(Calendar.MINUTE, 0);
        long max8AMInAmritsar = c.getTimeInMillis();

        if (currentTimeInMillis <= max8AMInAmritsar && currentArtwork.compareTo(artwork) == 0){
            scheduleUpdate(System.currentTimeMillis() + 600000, FLAG_QUOTE);
        } else {
            c.set(Calendar.HOUR_OF_DAY, 5);
            c.set(Calendar.MINUTE, 35);
            // One day is always added, so even before 5:35 the next check lands on tomorrow's
            // 5:35, not today's.
            c.add(Calendar.DAY_OF_MONTH, 1);
            scheduleUpdate(c.getTime().getTime(), FLAG_QUOTE);
        }
    }

    /**
     * Full update: picks an image, attaches the latest Hukumnama text, publishes it unless reason
     * 3 finds the same token already shown, and then schedules the next quote and artwork updates.
     * IO and parser failures from the Hukumnama fetch or the folder setup become a RetryException
     * for both flags. Any failure while downloading or selecting subscriber art falls back to
     * bundled or cached images instead.
     */
    @Override
    protected void onTryUpdate(int reason) throws RemoteGwallArtSource.RetryException {
        Artwork currentArtwork = getCurrentArtwork();
        Artwork artwork = null;

        try {
            Context context = getContext();
            DailyHukumnama.Hukumnama hukumnama = null;

            String latestWak = null;
            String[] words = null;

            // Throws IOException when the folder cannot be created, which leads to the retry path
            // below.
            File downloadRootFolder = getExternalRoot(context);
            // Pruning the download folder runs on its own thread while the Hukumnama is fetched.
            // It keeps only the files named in the local artwork_details.json, and its errors are
            // ignored.
            Thread cleaningThread = new Thread(() -> {
                try {
                    cleanUpLocalDownloads(downloadRootFolder, new File(downloadRootFolder, "artwork_details.json"));
                } catch (Throwable t) {
                }
            });
            cleaningThread.start();

            hukumnama = DailyHukumnama.getHukumnama(context);
            latestWak = hukumnama != null ? hukumnama.mGurmukhiWaak : null;
            if (latestWak != null){
                String wordSplitter = "(]+\\d*(]+)?(\\d*(]+)?)+)|\\n";
                words = latestWak.split(wordSplitter);
            }

            LocalArtworkDetails artworkDetails = null;
            String lastImageUri = null;
            // The image shown last is passed to each picker, so the same picture is avoided when
            // another one is available.
            if (currentArtwork != null){
                lastImageUri = currentArtwork.getImageUri().toString();
            }

            // The token is day-month-year in the Hukumnama zone. Calendar.MONTH is zero-based, so
            // day 5 of the third month gives "5-2-" followed by the year. Equal tokens let reason
            // 3 skip a second publish on the same day.
            String timeZoneId = DailyHukumnama.timezones.length > 0 ? DailyHukumnama.timezones[0] : "Asia/Calcutta";
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            String artToken = c.get(Calendar.DAY_OF_MONTH) +
                    "-" + c.get(Calendar.MONTH) + "-" +
                    c.get(Calendar.YEAR);

            LogUtil.LOGD(TAG, "User Subscription Status :" + isUserHasActiveSubscription());

            Uri artImageUri = null;
            // Non-subscribers always get bundled entry 0 and a shortened quote. Their token is the
            // constant "un-subscribed", so a reason-3 update never republishes for them.
            if (!isUserHasActiveSubscription()) {
                artworkDetails = sArtworks[0];
                artImageUri = Uri.parse(artworkDetails.mImageUri);
                latestWak = adjustQuoteForSubscription(false, latestWak);
                artToken = "un-subscribed";
            } else {
                File artWorkDetailsDownloadLocation = null;
                try {
                    // Subscribers first fetch the catalogue at metadata/artwork_details.json into
                    // the download folder; it is re-downloaded only when the remote copy changed.
                    // The image is then chosen and downloaded from the catalogue.
                    StorageReference storageRef = FirebaseStorage.getInstance().getReference();
                    artWorkDetailsDownloadLocation = downloadArtworkDetailsJSON(
                            storageRef.child("metadata").child("artwork_details.json"),
                            downloadRootFolder);

                    artworkDetails = getArtWorkDetails(storageRef,
                            downloadRootFolder,
                            artWorkDetailsDownloadLocation,
                            c, lastImageUri);

                    // no usable artwork details, skip this update
                    if (artworkDetails == null){
                        // Returning here also skips the publish, the wait for the pruning thread,
                        // and scheduleNextUpdates.
                        return;
                    }

                    artImageUri = Uri.parse(artworkDetails.mImageUri);
                } catch (Throwable e) {
                    Random random = new Random();
                    LocalArtworkDetails localArtworkDetails[] = getLocalArtworks(downloadRootFolder);
                    int artworkIndex = random.nextInt(localArtworkDetails.length);
                    int attempts = Math.min(10, localArtworkDetails.length);
                    int count = 0;
                    do {
                        if (count > 0) {
                            artworkIndex++;
                            artworkIndex %= localArtworkDetails.length;
                        }
                        artworkDetails = localArtworkDetails[artworkIndex];
                        artImageUri = Uri.parse(artworkDetails.mImageUri);
                    } while (artImageUri.toString().equals(lastImageUri) && (++count < attempts));
                }
            }

            try {
                // Pruning is awaited before the artwork is built and published.
                cleaningThread.join();
            } catch (Throwable t) {
            }

            String timeStamp = hukumnama != null ? hukumnama.mTimeStamp : null;
            // Unlike onTryFetchQuote, the image, title, byline, attribution and token all come
            // from the new selection. The text font is 10 and the meta font is "elegant".
            Artwork.Builder artworkBuilder = new Artwork.Builder()
                    .componentName(getComponentName())
                    .imageUri(artImageUri)
                    .title(artworkDetails.mTitle)
                    .token(artToken)
                    .byline(artworkDetails.mByline)
                    .attribution(artworkDetails.mAttribution)
                    .textQuote(latestWak)
                    .useFont(10)
                    .metaFont("elegant")
                    .quoteTimeStamp(timeStamp);

            Integer page = hukumnama != null ? hukumnama.mPage : null;
            if (words != null && words.length > 0) {
                artworkBuilder.extraDataStringArray(new Pair<>("com.search.gurbani.api.search.extra.LINES_TO_SEARCH", words))
                        .extraDataString(new Pair<>("com.search.gurbani.api.search.extra.DATA_SOURCE", "SGGS"))
                        .extraDataInt(new Pair<>("com.search.gurbani.api.search.extra.PAGE_HINT_FOR_SEARCH", page))
                        .extraDataString(new Pair<>("com.live.gurbani.wallpaper.api.extra.FROM_GWALL_DATE", timeStamp));
            }

            // A view intent is attached only when the details link is non-empty, and the share
            // command then uses it.
            if (!TextUtils.isEmpty(artworkDetails.mDetails)){
                artworkBuilder.viewIntent(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(artworkDetails.mDetails)));
            }

            artwork = artworkBuilder.build();
        } catch (IOException | ParserConfigurationException | SAXException e) {
            LogUtil.LOGE(TAG, "Error reading Hukumnama from server", e);
            // Retry sooner the closer the current time is to 5:30 AM in the Hukumnama timezone
            String timeZoneId = DailyHukumnama.timezones.length > 0 ? DailyHukumnama.timezones[0] : "Asia/Calcutta";
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            long currentTimeInMillis = c.getTimeInMillis();
            c.set(Calendar.HOUR_OF_DAY, 5);
            c.set(Calendar.MINUTE, 30);

            long millisBetweenCurrentTimeAnd530AM = Math.abs(currentTimeInMillis - c.getTimeInMillis());
            if (millisBetweenCurrentTimeAnd530AM < 3600000) {  // within 1 hour, then recover in 2 minutes
                throw new RemoteGwallArtSource.RetryException(e, 120000, FLAG_ARTWORK | FLAG_QUOTE);
            } else if (millisBetweenCurrentTimeAnd530AM < 10800000) {  // within 3 hours, then recover in 10 minutes
                throw new RemoteGwallArtSource.RetryException(e, 600000, FLAG_ARTWORK | FLAG_QUOTE);
            } else if (millisBetweenCurrentTimeAnd530AM < 36000000) {  // within 10 hours, then recover in 30 minutes
                throw new RemoteGwallArtSource.RetryException(e, 1800000, FLAG_ARTWORK | FLAG_QUOTE);
            } else if (millisBetweenCurrentTimeAnd530AM < 72000000) {  // within 20 hours, then recover in 60 minutes
                throw new RemoteGwallArtSource.RetryException(e, 3600000, FLAG_ARTWORK | FLAG_QUOTE);
            }
        }

        // Only a reason-3 update with the same token as the current artwork is skipped; any other
        // non-null artwork is published even when it is unchanged.
        if (artwork != null && currentArtwork != null && artwork.getToken().equals(currentArtwork.getToken()) &&
                3 == reason) {
            LogUtil.LOGD(TAG, "Skipping update of same artwork.");
        } else {
            LogUtil.LOGD(TAG, "Publishing artwork update: " + artwork);
            if (artwork != null) {
                LogUtil.LOGD(TAG, "Publishing artwork update:- ImageUri:" + artwork.getImageUri());
                LogUtil.LOGD(TAG, "Publishing artwork update:- Quote:" + artwork.getQuote());
                publishArtwork(getHandler(), artwork);
            }
        }

        // Runs after every publish or skip that reaches this point; thrown retries and the early
        // return above bypass it.
        scheduleNextUpdates();
    }

    /**
     * Schedules a quote check in 10 minutes and the next full update at 5:30 (plus jitter) in the
     * Hukumnama time zone.
     */
    protected void scheduleNextUpdates() {
        // Adds 0 to just under 10 minutes to the artwork slot.
        int randomJitterMillis = getRandomJitterMillis();
        String timeZoneId = DailyHukumnama.timezones.length > 0 ? DailyHukumnama.timezones[0] : "Asia/Calcutta";
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        long currentTimeInMillis = c.getTimeInMillis();
        // Starts from 5:30 today in the Hukumnama zone, with the current seconds, plus the jitter.
        c.set(Calendar.HOUR_OF_DAY, 5);
        c.set(Calendar.MINUTE, 30);
        long nextScheduleTimeInMillis = c.getTimeInMillis() + randomJitterMillis;

        // When an artwork time is already stored, its date is kept and its clock is reset to 5:30
        // plus fresh jitter. An old stored value only moves the starting day; the loop below then
        // rolls it forward.
        String nextScheduleWallpaperDatePrefKey = getPrefKeyScheduledUpdateTime(FLAG_ARTWORK);
        SharedPreferences sp = getSharedPreferences();
        if (sp.contains(nextScheduleWallpaperDatePrefKey)){
            long scheduledTime = sp.getLong(nextScheduleWallpaperDatePrefKey, nextScheduleTimeInMillis);
            c.setTimeInMillis(scheduledTime);
            c.set(Calendar.HOUR_OF_DAY, 5);
            c.set(Calendar.MINUTE, 30);
            nextScheduleTimeInMillis = c.getTimeInMillis() + randomJitterMillis;
        }

        c.setTimeInMillis(nextScheduleTimeInMillis);
        // While the slot has passed, it moves forward one day.
        while (currentTimeInMillis >= c.getTimeInMillis()){
            c.add(Calendar.DAY_OF_MONTH, 1);
        }

        Date nextScheduleWallpaperDate = c.getTime();
        // The quote check always comes 10 minutes from now; the artwork update goes to the
        // computed morning slot.
        scheduleUpdate(System.currentTimeMillis() + 600000, FLAG_QUOTE);
        scheduleUpdate(nextScheduleWallpaperDate.getTime(), FLAG_ARTWORK);
    }

    private int getRandomJitterMillis() {
        // Uniform in 0 to 599999 ms, which spreads morning requests over 10 minutes.
        return sRandom.nextInt(600000);
    }

    /**
     * For non-subscribers, the text is cut back to the last whitespace within max(half, 100)
     * characters and "..." is added. A 300-character quote is cut within its first 150 characters.
     * A 60-character quote is still cut at its last whitespace, and a cut part without whitespace is
     * kept whole. Null and empty text pass through unchanged.
     */
    private String adjustQuoteForSubscription(boolean subscription, String wak) {
        if (!subscription){
            if (wak != null && !wak.isEmpty()){
                // cut the quote at the last whitespace within its first half (at least 100 chars)
                int len = Math.min(Math.max(wak.length()/2, 100), wak.length());
                wak = wak.substring(0, len);
                int index = len - 1;
                char chr = wak.charAt(index);
                // The scan walks back from the last kept character and stops at the first
                // whitespace or at index 0.
                while (index > 0 && !Character.isWhitespace(chr)){
                    --index;
                    chr = wak.charAt(index);
                }
                // For "ab cd": len is 5, the scan goes from 'd' to 'c' to the space at index 2,
                // and the result is "ab...". When only index 0 is whitespace, the result is just
                // "...".
                wak = wak.substring(0, Character.isWhitespace(chr) ? index : len) + "...";
            }
        }
        return wak;
    }

    /**
     * Returns the gwall/featured_artwork folder, creating it if needed. It prefers the root from
     * IOUtil when external storage is mounted and that root is writable, and otherwise uses
     * FileUtils.getDir.
     */
    private File getExternalRoot(Context context) throws IOException {
        File externalRootFolder = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // We have true external storage, try to get the new directory.
            File root = IOUtil.getBestAvailableFilesRoot(context);
            if (root != null&& root.canWrite()) {
                externalRootFolder = new File(root, "gwall");
                externalRootFolder = new File(externalRootFolder, "featured_artwork");
            }
        }

        // No writable external storage, fall back to FileUtils.getDir.
        if (externalRootFolder == null) {
            final File root = FileUtils.getDir(context, "gwall");
            externalRootFolder = new File(root, "featured_artwork");
        }

        // A folder that neither exists nor can be created ends the update with an IOException.
        if (!externalRootFolder.exists() && !externalRootFolder.mkdirs()) {
            throw new IOException("Creation of directory " + externalRootFolder.getAbsolutePath() +
                    " failed!");
        }

        try {
            // An empty .nomedia file keeps the Android media scanner from listing the cached
            // images. Failure to create it is ignored.
            new File(externalRootFolder, ".nomedia").createNewFile();
        } catch (Throwable t) {
        }

        return externalRootFolder;
    }

    /**
     * Reads the whole file into a JSONObject with the platform default charset. Lines are joined
     * without separators, which JSON allows since raw newlines only appear as whitespace between
     * tokens.
     */
    private JSONObject readJSON(File localArtworkDetailsFile) throws IOException, JSONException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;

        try {
            FileInputStream fin = new FileInputStream(localArtworkDetailsFile);
            InputStreamReader isr = new InputStreamReader(fin);
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            // Closing the BufferedReader also closes the reader and stream it wraps. If the
            // FileInputStream cannot be opened, nothing has been opened yet.
            if (br != null) {
                br.close();
            }
        }

        return new JSONObject(sb.toString());
    }

    /**
     * Deletes every file in the download folder, except .nomedia, that is not the details file, an
     * artList filename, or one of their "_metadata.json" sidecars. Without a local details file
     * nothing is deleted.
     */
    private void cleanUpLocalDownloads(File downloadRootFolder, File localArtworkDetailsFile) throws IOException, JSONException {
        if (!localArtworkDetailsFile.exists()){
            return;
        }
        JSONObject jsonObject = readJSON(localArtworkDetailsFile);
        JSONArray artList = getArtListJSONArray(jsonObject);

        Map<String, Pair<String, String>> validArtworks = new HashMap<>();

        // Valid cache list is the list of files that may live in downloadRootFolder
        String localArtworkDetailsCleansedName = localArtworkDetailsFile.getName();
        // The base name is cut at the first '.', so "artwork_details.json" keeps
        // "artwork_details_metadata.json", and "a.b.jpg" keeps "a_metadata.json".
        int localArtworkDetailsCleansedLen = localArtworkDetailsCleansedName.contains(".") ? localArtworkDetailsCleansedName.indexOf(".") : localArtworkDetailsCleansedName.length();
        localArtworkDetailsCleansedName = localArtworkDetailsCleansedName.substring(0, localArtworkDetailsCleansedLen);
        validArtworks.put(localArtworkDetailsFile.getName(), new Pair<>(localArtworkDetailsFile.getName(), localArtworkDetailsCleansedName + "_metadata.json"));
        validArtworks.put(localArtworkDetailsCleansedName + "_metadata.json", new Pair<>(localArtworkDetailsFile.getName(), localArtworkDetailsCleansedName + "_metadata.json"));

        for (int i = 0; i < artList.length(); ++i){
            JSONObject artInfo = artList.getJSONObject(i);
            if (artInfo.has("filename")) {
                String artFileName = artInfo.getString("filename");

                int artFileNameLen = artFileName.contains(".") ? artFileName.indexOf(".") : artFileName.length();
                artFileName = artFileName.substring(0, artFileNameLen);

                validArtworks.put(artInfo.getString("filename"), new Pair<>(artInfo.getString("filename"), artFileName + "_metadata.json"));
                validArtworks.put(artFileName + "_metadata.json", new Pair<>(artInfo.getString("filename"), artFileName + "_metadata.json"));
            }
        }

        String cacheFiles[] = downloadRootFolder.list((dir, name) -> !name.equalsIgnoreCase(".nomedia"));
        if (cacheFiles != null){
            for (String cacheFile : cacheFiles) {
                // compute returns the existing value unchanged, so the map is never altered; its
                // only effect is deleting names that have no entry.
                validArtworks.compute(cacheFile, (s, s2) -> {
                    if (s2 == null) {
                        new File(downloadRootFolder, cacheFile).delete();
                    }
                    return s2;
                });
            }
        }
    }

    private JSONArray getArtListJSONArray(JSONObject jsonObject) throws JSONException {
        return jsonObject.getJSONArray("artList");
    }

    /**
     * Builds the fallback pool. Bundled assets are keyed by their last path segment, such as
     * "kirpan.jpg". Each cached .jpg or .png with a sibling sidecar then replaces or adds an entry
     * under its file name. Any error is logged, and whatever was gathered so far is returned.
     */
    private LocalArtworkDetails[] getLocalArtworks(File downloadRootFolder) {
        Map<String, LocalArtworkDetails> all = Arrays.stream(sArtworks).collect(Collectors.toMap(
                (localArtworkDetails) -> {
                    List<String> artImageUriSegments = Uri.parse(localArtworkDetails.mImageUri).getPathSegments();
                    return artImageUriSegments.get(artImageUriSegments.size() - 1);
                },
                (localArtworkDetails) -> localArtworkDetails,
                (v1, v2) -> v1,
                HashMap::new));
        try {
            File[] artWorks = downloadRootFolder.listFiles((dir, name) -> dir.compareTo(downloadRootFolder) == 0 &&
                    (name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".png")));

            if (artWorks != null) {
                String metaExt = "_metadata.json";
                for (File artWork : artWorks) {
                    String validArtworkFileName = artWork.getName();

                    int len = validArtworkFileName.contains(".") ?
                            validArtworkFileName.indexOf(".") : validArtworkFileName.length();
                    String validArtworkFileNameWithoutExt = validArtworkFileName.substring(0, len);
                    String validDetailsName = validArtworkFileNameWithoutExt + metaExt;
                    File details = new File(downloadRootFolder, validDetailsName);
                    if (details.exists()) {
                        JSONObject jsonObject = readJSON(details);
                        // Keys missing from the sidecar become empty strings, which covers the
                        // fields that downloadFile leaves out when they are null.
                        String title = jsonObject.has("title") ? jsonObject.getString("title") : "";
                        String byline = jsonObject.has("byline") ? jsonObject.getString("byline") : "";
                        String attribution = jsonObject.has("attribution") ? jsonObject.getString("attribution") : "";
                        String detailUri = jsonObject.has("details") ? jsonObject.getString("details") : "";
                        LocalArtworkDetails localArtworkDetails = new LocalArtworkDetails(Uri.fromFile(artWork).toString(),
                                title, byline, attribution, detailUri);
                        all.put(artWork.getName(), localArtworkDetails);
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, t);
        }

        return all.values().toArray(new LocalArtworkDetails[]{});
    }

    /**
     * Fetches the catalogue with no title or other fields, so its sidecar holds only the
     * timestamps and the local uri.
     */
    private File downloadArtworkDetailsJSON(StorageReference fileToDownload,
                                            File downloadRootFolder) throws Exception {
        return downloadFile(fileToDownload, downloadRootFolder, "artwork_details.json", null, null, null, null);
    }

    /**
     * Download is needed when the sidecar is missing or its stored times differ from the remote
     * ones by more than 30 seconds. The updated time is compared when it is non-zero, and the
     * creation time otherwise. A remote update time of 1,000,000 against a stored 990,000 differs
     * by 10,000, so nothing is fetched. Missing keys count as 0.
     */
    private boolean isDownloadRequired(File details, StorageMetadata metadata) throws IOException, JSONException {
        if (!details.exists()){
            return true;
        }

        final long metaDataUpdatedTimeMillis = metadata.getUpdatedTimeMillis();
        final long metaDataCreTimeMillis = metadata.getCreationTimeMillis();

        boolean isDownloadRequired = true;
        JSONObject jsonObject = readJSON(details);
        long lastModifiedTimeMillis = jsonObject.has("lastModified") ? jsonObject.getLong("lastModified") : 0;
        long creTimeMillis = jsonObject.has("created") ? jsonObject.getLong("created") : 0;
        if (0 != metaDataUpdatedTimeMillis){
            isDownloadRequired = Math.abs(metaDataUpdatedTimeMillis - lastModifiedTimeMillis) > 30000;
        } else {
            isDownloadRequired = Math.abs(metaDataCreTimeMillis - creTimeMillis) > 30000;
        }

        return isDownloadRequired;
    }

    /**
     * Blocks on Tasks.await for the metadata and then for the file, so it must run off the main
     * thread. A fetch happens only when the file or its sidecar is missing or out of date, and the
     * local file is returned either way.
     */
    private File downloadFile(StorageReference fileToDownload,
                                        File downloadRootFolder,
                                        String toFileName, String title, String byline, String attribution, String details) throws Exception {
        Task<StorageMetadata> storageMetadataTask = fileToDownload.getMetadata();
        Tasks.await(storageMetadataTask);
        if (! storageMetadataTask.isSuccessful()) {
            if (storageMetadataTask.getException() != null) {
                throw storageMetadataTask.getException();
            }
            throw new IOException("Storage Metadata Task is Unsuccessful!");
        }

        StorageMetadata metadata = storageMetadataTask.getResult();
        if (metadata == null){
            throw new IOException("Storage Metadata is null!");
        }

        // The sidecar name comes from the text before the first '.': "art.jpg" gives
        // "art_metadata.json".
        int metadataJsonFileLen = toFileName.indexOf(".");
        metadataJsonFileLen = -1 == metadataJsonFileLen ? toFileName.length() : metadataJsonFileLen;
        String baseNameFromFile = toFileName.substring(0, metadataJsonFileLen);
        File toLocalArtWorkFile = new File(downloadRootFolder, toFileName);
        File toLocalArtWorkMetaDataFile = new File(downloadRootFolder, baseNameFromFile + "_metadata.json");
        if (!toLocalArtWorkFile.exists() || !toLocalArtWorkMetaDataFile.exists() ||
                isDownloadRequired(toLocalArtWorkMetaDataFile, metadata)){
            Task<FileDownloadTask.TaskSnapshot> fileDownloadTask = fileToDownload.getFile(toLocalArtWorkFile);
            Tasks.await(fileDownloadTask);

            if (!toLocalArtWorkMetaDataFile.exists() &&
                    !toLocalArtWorkMetaDataFile.createNewFile()) {
                throw new IOException("Failed to create " + toLocalArtWorkMetaDataFile.getAbsolutePath());
            }

            // The sidecar records the remote times and the local file URI. Each optional string is
            // escaped with JSONObject.quote, and null fields are left out entirely.
            String jsonStr = "{\"lastModified\":"+metadata.getUpdatedTimeMillis()+","+
                    "\"created\":"+ metadata.getCreationTimeMillis() +","+
                    "\"uri\":\""+Uri.fromFile(toLocalArtWorkFile)+"\"" +
                    (title != null ? ",\"title\":"+JSONObject.quote(title) : "") +
                    (byline != null ? ",\"byline\":"+JSONObject.quote(byline) : "") +
                    (attribution != null ? ",\"attribution\":"+JSONObject.quote(attribution) : "") +
                    (details != null ? ",\"details\":"+JSONObject.quote(details) : "") +
                     "}";
            try (FileOutputStream fos = new FileOutputStream(toLocalArtWorkMetaDataFile)) {
                // Written with the platform default charset, which readJSON also uses.
                fos.write(jsonStr.getBytes());
            }

            // A failed download task is reported after the sidecar is written. Its exception, or
            // an IOException, reaches the fallback catch in onTryUpdate.
            if (!fileDownloadTask.isSuccessful()) {
                if (fileDownloadTask.getException() != null) {
                    throw fileDownloadTask.getException();
                }
                throw new IOException("Stream Download Task is Unsuccessful!");
            }
        }

        return toLocalArtWorkFile;
    }

    /**
     * Immutable description of one image: a bundled asset, a cached file or a fresh download.
     * equals dereferences mImageUri, so that field must not be null.
     */
    private static class LocalArtworkDetails {
        final String mImageUri;
        final String mTitle;
        final String mByline;
        final String mAttribution;
        final String mDetails;

        LocalArtworkDetails(String imageUri, String title, String byline, String attribution, String details) {
            mImageUri = imageUri;
            mTitle = title;
            mByline = byline;
            mAttribution = attribution;
            mDetails = details;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LocalArtworkDetails that = (LocalArtworkDetails) o;
            return mImageUri.equals(that.mImageUri) &&
                    Objects.equals(mTitle, that.mTitle) &&
                    Objects.equals(mByline, that.mByline) &&
                    Objects.equals(mAttribution, that.mAttribution) &&
                    Objects.equals(mDetails, that.mDetails);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mImageUri, mTitle, mByline, mAttribution, mDetails);
        }

        @Override
        public String toString() {
            // Only the image URI is printed; the other fields are omitted.
            return "LocalArtworkDetails{" +
                    "mImageUri='" + mImageUri + '\'' +
                    '}';
        }
    }

    /**
     * Result of a date lookup. An index of -1 means no entry was found; description holds the
     * event text that goes with it.
     */
    private static class ArtIndexAndEvent {
        int index;
        String description;

        public ArtIndexAndEvent(int index, String description) {
            this.index = index;
            this.description = description;
        }
    }

    /**
     * Reads entry idx in one of two formats. In the plain format it is an int, and the description
     * is the event's single "description". In the obj format it is an object with "index" and
     * "descIndex" into the event's "descriptions" array; an out-of-range descIndex yields "".
     */
    private ArtIndexAndEvent parse(JSONObject calendarEvent, JSONArray idxJSONArray, boolean obj, int idx) throws JSONException {
        ArtIndexAndEvent indexAndEvent = new ArtIndexAndEvent(-1, "");
        if (!obj){
            int artIdx = idxJSONArray.getInt(idx);
            String eventDescription = calendarEvent.getString("description");
            indexAndEvent.index = artIdx;
            indexAndEvent.description = eventDescription;
        } else {
            JSONObject idxAndDescIdx = idxJSONArray.getJSONObject(idx);
            int artIdx = idxAndDescIdx.getInt("index");
            int descIdx = idxAndDescIdx.getInt("descIndex");
            JSONArray descArray = calendarEvent.getJSONArray("descriptions");
            String eventDescription = "";
            if (descIdx < descArray.length()){
                eventDescription = descArray.getString(descIdx);

            }
            indexAndEvent.index = artIdx;
            indexAndEvent.description = eventDescription;
        }
        return indexAndEvent;
    }

    /**
     * Looks up dateKey in the catalogue and chooses among that event's art indices. It starts at a
     * random one and steps forward for up to min(10, n) tries, stopping at the first entry with no
     * filename or with a file different from lastImage. When every try matches lastImage, the last
     * parsed entry is still returned. A missing key or an empty list returns -1.
     */
    private ArtIndexAndEvent findIndex(File downloadRootFolder, JSONObject jsonObject, String dateKey, Random rand, String lastImage) throws JSONException {
        ArtIndexAndEvent artIndexAndEvent = new ArtIndexAndEvent(-1, "");
        JSONArray artList = getArtListJSONArray(jsonObject);
        if (jsonObject.has(dateKey)) {
            boolean isIndexWithDesc = false;
            JSONObject calendarEvent = jsonObject.getJSONObject(dateKey);
            JSONArray indices = calendarEvent.optJSONArray("indices");
            // Without "indices" the event must have "indicesObj"; when both are missing,
            // getJSONArray throws JSONException.
            if (indices == null){
                isIndexWithDesc = true;
                indices = calendarEvent.getJSONArray("indicesObj");
            }
            if (indices.length() > 0) {
                int randomIndexInt = rand.nextInt(indices.length());
                int artWallPaperIndex = -1;
                int attempts = Math.min(10, indices.length()), count = 0;
                do {
                    if (count > 0) {
                        ++randomIndexInt;
                        randomIndexInt %= indices.length();
                    }
                    artIndexAndEvent = parse(calendarEvent, indices, isIndexWithDesc, randomIndexInt);
                    artWallPaperIndex = artIndexAndEvent.index;

                    // An index outside artList makes getJSONObject throw JSONException, which
                    // propagates to the fallback in onTryUpdate.
                    if (!artList.getJSONObject(artWallPaperIndex).has("filename") ||
                        !Uri.fromFile(new File(downloadRootFolder, artList.getJSONObject(artWallPaperIndex)
                            .getString("filename"))).toString().equals(lastImage)) {
                        break;
                    }
                } while (++count < attempts);
            }
        }
        return artIndexAndEvent;
    }

    /**
     * Tries six date keys in order and returns the first match. For day 5 of March they are
     * "5-Mar-" plus the year, its lowercase form, "05-03-" plus the year, then "5-Mar", "5-mar"
     * and "05-03". Year-specific events therefore win over yearly ones. With no match, the index
     * stays -1.
     */
    private ArtIndexAndEvent findRelatedWallpaper(File downloadRootFolder, Calendar gCal,
                                                  Random rand, JSONObject jsonObject, String lastImage) throws JSONException {
        String currTimeStamp = gCal.get(Calendar.DAY_OF_MONTH)+"-"
                +gCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)+"-"
                +gCal.get(Calendar.YEAR);

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        String currTimeStampNum = sdf.format(new Date(gCal.getTimeInMillis()));

        String currDateMonthStamp = gCal.get(Calendar.DAY_OF_MONTH)+"-"
                +gCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);

        SimpleDateFormat sdd = new SimpleDateFormat("dd-MM", Locale.ENGLISH);
        String currDateMonthStampNum = sdd.format(new Date(gCal.getTimeInMillis()));

        ArtIndexAndEvent indexAndEvent = findIndex(downloadRootFolder, jsonObject, currTimeStamp, rand, lastImage);
        if (-1 != indexAndEvent.index){
            return indexAndEvent;
        }

        indexAndEvent = findIndex(downloadRootFolder, jsonObject, currTimeStamp.toLowerCase(), rand, lastImage);
        if (-1 != indexAndEvent.index){
            return indexAndEvent;
        }

        indexAndEvent = findIndex(downloadRootFolder, jsonObject, currTimeStampNum, rand, lastImage);
        if (-1 != indexAndEvent.index){
            return indexAndEvent;
        }

        indexAndEvent = findIndex(downloadRootFolder, jsonObject, currDateMonthStamp, rand, lastImage);
        if (-1 != indexAndEvent.index){
            return indexAndEvent;
        }

        indexAndEvent = findIndex(downloadRootFolder, jsonObject, currDateMonthStamp.toLowerCase(), rand, lastImage);
        if (-1 != indexAndEvent.index){
            return indexAndEvent;
        }

        indexAndEvent = findIndex(downloadRootFolder, jsonObject, currDateMonthStampNum, rand, lastImage);
        if (-1 != indexAndEvent.index){
            return indexAndEvent;
        }

        return indexAndEvent;
    }

    /**
     * The catalogue must have a "version" object, or JSONException is thrown. It is accepted when
     * its code is 1 or its "compatibility" array lists 1.
     */
    private boolean isJSONVersionCompatible(JSONObject jsonObject) throws JSONException {
        JSONObject version = jsonObject.getJSONObject("version");
        if (1 == version.getInt("code")){
            return true;
        }

        JSONArray compatible = version.optJSONArray("compatibility");
        if (compatible != null && compatible.length() > 0){
            for (int i = 0; i < compatible.length(); ++i){
                if (1 == compatible.getInt(i)){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the local catalogue and returns null when its version is incompatible. It tries a date
     * match first, and then a random entry that steps forward away from lastImage. The chosen file
     * is downloaded into the folder, and its details come back with the local file URI.
     */
    private LocalArtworkDetails getArtWorkDetails(StorageReference storageRef,
                                                  File downloadRootFolder,
                                                  File localArtworkDetailsFile, Calendar gCal,
                                                  String lastImage) throws Exception {
        Random rand = new Random();
        JSONObject artJSONObject = readJSON(localArtworkDetailsFile);

        if (!isJSONVersionCompatible(artJSONObject)){
            // incompatible details version, skip this update
            return null;
        }

        ArtIndexAndEvent artIndexAndEvent = findRelatedWallpaper(downloadRootFolder, gCal, rand, artJSONObject, lastImage);
        int artWallPaperIndex = artIndexAndEvent.index;

        JSONArray artList = getArtListJSONArray(artJSONObject);
        JSONObject artworkDetailsJSON = artWallPaperIndex >= 0 && artWallPaperIndex < artList.length() ?
                artList.getJSONObject(artWallPaperIndex) : null;
        // The random pick runs when the dated index is out of range or has no filename. The loop
        // also stops on an entry without a filename, which then leads to the null return below.
        if ((artworkDetailsJSON == null || !artworkDetailsJSON.has("filename")) && artList.length() > 0){
            int attempts = Math.min(10, artList.length()), count = 0;
            artWallPaperIndex = rand.nextInt(artList.length());
            do {
                if (count > 0) {
                    ++artWallPaperIndex;
                    artWallPaperIndex %= artList.length();
                }
                artworkDetailsJSON = artList.getJSONObject(artWallPaperIndex);
            } while (artworkDetailsJSON.has("filename") && Uri.fromFile(new File(downloadRootFolder,
                    artworkDetailsJSON.getString("filename"))).toString().equals(lastImage) && (++count < attempts));
        }

        if (artworkDetailsJSON != null && artworkDetailsJSON.has("filename")) {
            String toFileName = artworkDetailsJSON.getString("filename");

            String title = artworkDetailsJSON.has("title") ? artworkDetailsJSON.getString("title"): "";
            String byline = artworkDetailsJSON.has("byline") ? artworkDetailsJSON.getString("byline") : "";
            // An absent attribution becomes "", while a JSON null or an empty string becomes null.
            String attribution = null;
            if (artworkDetailsJSON.has("attribution")){
                if (!artworkDetailsJSON.isNull("attribution")){
                    attribution = artworkDetailsJSON.getString("attribution");
                    attribution = TextUtils.isEmpty(attribution) ? null : attribution;
                }
            } else {
                attribution = "";
            }

            String details = artworkDetailsJSON.has("details") ? artworkDetailsJSON.getString("details") : "";
            // The image is stored under its catalogue filename, which is the name
            // cleanUpLocalDownloads keeps and getLocalArtworks can pick up later.
            File downloadedArt = downloadFile(storageRef.child("artwork").child(toFileName), downloadRootFolder,
                                            toFileName, title, byline, attribution, details);

            String imageFilePath = Uri.fromFile(downloadedArt).toString();
            return new LocalArtworkDetails(imageFilePath,
                    title, byline, attribution, details);
        }

        return null;
    }

    /**
     * Does nothing when the source is disabled or the time has passed. Otherwise, for each tag of
     * the flag, it enqueues unique one-time work with REPLACE, so a new schedule supersedes
     * pending work of the same tag. The work needs a network connection and is marked as
     * scheduled, with command id 1001 for the artwork flag and 1002 for anything else.
     */
    @Override
    protected void setUpdateAlarm(long time, int flag) {
        if (!isEnabled()) {
            Log.w(TAG, "Source has no subscribers, not actually scheduling next update, id=" + getName());
        } else if (time < System.currentTimeMillis()) {
            Log.w(TAG, "Refusing to schedule next artwork in the past, id=" + getName());
        } else {
            WorkManager workManager = WorkManager.getInstance(getContext());

            for (GwallQuoteArtSourceTask.TagHolder tagHolder : getTags(flag)) {
                workManager.enqueueUniqueWork(tagHolder.getTag(), ExistingWorkPolicy.REPLACE,
                        new OneTimeWorkRequest.Builder(getUpdateWorkerClass())
                                .setInitialDelay(time - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                                .setConstraints(new Constraints.Builder()
                                        .setRequiredNetworkType(NetworkType.CONNECTED)
                                        .build())
                                .setInputData(new Data.Builder()
                                        .putBoolean("com.live.gurbani.wallpaper.api.extra.SCHEDULED", true)
                                        .putInt("com.live.gurbani.wallpaper.api.extra.COMMAND_ID",
                                                (FLAG_ARTWORK == tagHolder.getFlag() ? 1001 : 1002))
                                        .build())
                                .addTag(tagHolder.getTag())
                                .build()
                );
            }

            Log.i(TAG, "Scheduling next artwork (source " + getName() + ") at " +
                    new Date(time));
        }
    }

    /**
     * The worker that runs this source's scheduled updates.
     */
    protected Class<? extends ListenableWorker> getUpdateWorkerClass() {
        // Subclasses can return another worker; setUpdateAlarm builds every request from this
        // class.
        return FeaturedArtSourceUpdateWorker.class;
    }

    @Override
    protected void clearUpdateAlarm(int flag) {
        // Cancels all work carrying each tag of the flag, whether or not it was enqueued by
        // setUpdateAlarm.
        WorkManager workManager = WorkManager.getInstance(getContext());

        for (GwallQuoteArtSourceTask.TagHolder tagHolder : getTags(flag)) {
            workManager.cancelAllWorkByTag(tagHolder.getTag());
        }
    }

    @Override
    protected long getEarliestUpdateTime(int flag) {   // for now, no point differentiating the tag for this dataSource
        // A missing preference reads as 0, so the result is 0 whenever either time has not been
        // stored.
        long nextFullWallpaperUpdateTime = getSharedPreferences().getLong("scheduled_update_time_millis", 0);
        long nextQuoteUpdateTime = getSharedPreferences().getLong("quote_scheduled_update_time_millis", 0);
        return Math.min(nextFullWallpaperUpdateTime, nextQuoteUpdateTime);
    }

    @Override
    public String getName() {
        // Used in the scheduling log messages.
        return "FeaturedArt";
    }

    /**
     * Adding a subscriber needs no extra work here.
     */
    @Override
    protected void onSubscriberAdded(ComponentName subscriber) {
    }

    /**
     * Removing a subscriber needs no extra work here either.
     */
    @Override
    protected void onSubscriberRemoved(ComponentName subscriber) {
    }
}
