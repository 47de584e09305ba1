package com.Seltezo.Bathroom.Cleaning.Sparkle.Sink.Cleaner.Tips;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

/**
 * Base class for activities that show a YouTube feed.
 */
public abstract class YouTubeActivityBase extends AndromoRecyclerActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /** Loader id for this activity's data */
    private static final int LOADER_CHANNEL_VIDEOS = 1;

    /** The name of the SharedPreferences file that stores refresh dates */
    private static final String PREFS_NAME = "com.Seltezo.Bathroom.Cleaning.Sparkle.Sink.Cleaner.Tips.YouTubeRefreshDates";

    /** Feed URL added to the intent as an extra */
    private static final String URL = "URL";

    /** If refresh was triggered while the menu item wasn't available, it will start right away */
    private boolean refreshPending;

    /** Theme of the activity */
    int themeId = -1;

    /** URL for the YouTube feed */
    private String feedUrl;

    /**
     * Local ID for this feed's channel
     */
    private long channelId = -1;

    /**
     * Refresh menu item being animated
     */
    private MenuItem refreshItem;

    /** Receiver that updates refreshing status of this feed */
    private YouTubeResponseReceiver responseReceiver;

    /** Receiver notified when the service starts loading a feed */
    private YouTubeStartReceiver startReceiver;

    /** Register the YouTube start receiver (if necessary) */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter startFilter = new IntentFilter("com.Seltezo.Bathroom.Cleaning.Sparkle.Sink.Cleaner.Tips.intent.action.FEED_STARTING");
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);

            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, startFilter);
        }
    }

    /**
     * Returns the URL for the feed to be displayed
     *
     * @return URL for the feed
     */
    protected abstract String getFeedUrl();

    /**
     * Starts loading the feed from YouTube to the local database
     *
     * @param forceReload <code>true</code> to load the feed regardless of when it was last updated,
     * <code>false</code> to skip loading if it was updated within the last 5 minutes
     * @param loadNextPageIfAvailable <code>true</code> to load items from the feed for the next
     * page on YouTube, <code>false</code> to ignore that page
     */
    public final void loadFeed(boolean forceReload, boolean loadNextPageIfAvailable) {
        // A registered response receiver means a load is already running, so a second call returns
        // here instead of starting the service again. A null or empty URL never loads.
        if (responseReceiver != null || feedUrl == null || feedUrl.equals("")) {
            return;
        }

        // First get the channel ID of the feed
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);
        Uri channelUri = resolver.insert(YouTubeContract.Channel.CONTENT_URI, values);
        String now = DateUtils.getCurrentDateString();

        // Decide if we should refresh the feed, depending on the last update date for the feed
        boolean shouldLoad = false;
        Cursor channel = resolver.query(channelUri, null, null, null, null);
        if (channel != null && channel.moveToFirst()) {
            // channelId is set only when the channel row can be read. Otherwise it keeps its
            // previous value (-1 at first), and shouldLoad stays false.
            channelId = ContentUris.parseId(channelUri);

            // Check if we should load the feed (if it wasn't updated only 5 minutes ago)
            if (!forceReload) {
                String lastUpdateText =
                        channel.getString(channel.getColumnIndexOrThrow("last_update"));
                if (lastUpdateText == null || lastUpdateText.equals("")) {
                    shouldLoad = true;
                } else {
                    Date lastUpdate = DateUtils.parseDate(lastUpdateText);
                    if (lastUpdate != null) {
                        Calendar fiveMinutesLater = Calendar.getInstance();
                        fiveMinutesLater.setTime(lastUpdate);
                        // The feed counts as fresh for 5 minutes after its last update. Example:
                        // last update 10:00 gives 10:05; a load happens at 10:06 (compare < 0) but
                        // not at 10:03 or exactly 10:05.
                        fiveMinutesLater.add(Calendar.MINUTE, 5);
                        Date freshUntil = fiveMinutesLater.getTime();
                        Date updateDate = DateUtils.parseDate(now);

                        // If either date fails to parse, compare stays -1 and the feed is loaded.
                        int compare = -1;
                        if (freshUntil != null && updateDate != null) {
                            compare = freshUntil.compareTo(updateDate);
                        }

                        shouldLoad = (compare < 0);
                    } else {
                        // A last_update that cannot be parsed is treated as never updated.
                        shouldLoad = true;
                    }
                }
            } else {
                shouldLoad = true;
            }

            channel.close();
        }

        if (shouldLoad) {
            // Only automatic loads report onRefreshStarted; forced reloads from the menu or
            // reloadFeed do not.
            if (!forceReload) {
                onRefreshStarted();
            }

            // Register a receiver that will update the refreshing status
            IntentFilter filter = new IntentFilter("com.Seltezo.Bathroom.Cleaning.Sparkle.Sink.Cleaner.Tips.intent.action.FEED_PROCESSED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The receiver is registered before the service starts, so a FEED_PROCESSED broadcast
            // sent right after startService is not missed.
            responseReceiver = new YouTubeResponseReceiver();
            registerReceiver(responseReceiver, filter);

            // Reset the last update date before updating the channel
            ContentValues clear = new ContentValues();
            // Clearing last_update first means a load interrupted by onPause leaves an empty date,
            // so the next loadFeed reloads regardless of the 5-minute window.
            clear.put("last_update", "");
            resolver.update(YouTubeContract.Channel.CONTENT_URI, clear, "_id=?", new String[] { "" + channelId });

            // Start the service to load the feed from YouTube
            Intent getFeed = new Intent(this, YouTubeService.class);
            getFeed.putExtra(URL, feedUrl);
            getFeed.putExtra("CHANNEL_ID", channelId);
            getFeed.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            getFeed.putExtra("NEXT_PAGE", loadNextPageIfAvailable);

            startService(getFeed);
        } else {
            unregisterResponseReceiver();
        }
    }

    /** Called when a feed has finished refreshing */
    protected abstract void onRefreshFinished();

    /** Called when a feed starts refreshing */
    protected abstract void onRefreshStarted();

    /** Unregisters the active response receiver for this activity, if any */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /** Reloads the entire feed. */
    public final void reloadFeed() {
        loadFeed(true, false);
    }

    /**
     * Call when refresh starts to start the animation in the menu item
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            // Without a menu item yet, the request is remembered and replayed by
            // onCreateOptionsMenu.
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Call when refresh finishes to stop the animation in the menu item
     */
    protected final void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        // onRefreshFinished is called even when there is no menu item to stop, including from
        // onPause.
        onRefreshFinished();

        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each activity keeps its own feed URL, which both receivers compare broadcasts against.
        feedUrl = getFeedUrl();
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        registerStartReceiver();
        // loadFeed must run before initLoader because onCreateLoader filters on channelId, which
        // loadFeed sets.
        loadFeed(false, false);

        if (feedUrl != null && !feedUrl.equals("")) {
            getSupportLoaderManager().initLoader(LOADER_CHANNEL_VIDEOS, null, this);
        }

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[] {
                "_id",
                "title",
                "video_id",
                "description",
                "pubdate",
                "thumb"
        };

        // Filter videos by this activity's channel and last update time (if available)
        String channelIdString = Long.toString(channelId);
        String selection = "channel_id = ?";
        String[] selectionArgs = new String[] { channelIdString };

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // Prefs are keyed by the channel id string. When a date is stored, only videos whose
            // last_update is at or after it are shown.
            String lastUpdate = prefs.getString(channelIdString, null);
            if (lastUpdate != null) {
                selection += " AND last_update >= ?";
                selectionArgs = new String[] { channelIdString, lastUpdate };
            }
        }

        return new android.support.v4.content.CursorLoader(this, YouTubeContract.Video.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // This replays a startRefreshing call that arrived before the menu existed.
        if (refreshPending) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
        // Only the channel-videos loader feeds the list. Other ids are ignored.
        switch (loader.getId()) {
            case LOADER_CHANNEL_VIDEOS:
                swapCursor(result);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the old cursor once the loader resets it.
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Forces a reload but still returns early if a load is already in progress.
                loadFeed(true, false);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both receivers and the service are torn down on pause. onResume registers the start
        // receiver again and calls loadFeed.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();
        stopRefreshing();

        stopService(new Intent(this, YouTubeService.class));
    }

    @Override
    public void onResume() {
        super.onResume();

        registerStartReceiver();
        // After onCreate this second call returns early if the first one left a response receiver
        // registered.
        loadFeed(false, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /** Starts the refresh animation when the service begins loading this activity's feed */
    public class YouTubeStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String feed = intent.getStringExtra(URL);

            // Broadcasts for other feeds are ignored.
            if (feed != null && feed.equals(feedUrl)) {
                startRefreshing();
            }
        }
    }

    /** Updates the refresh status when the service reports progress on this activity's feed */
    public class YouTubeResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String feed = intent.getStringExtra(URL);
            boolean starting = intent.getBooleanExtra("STARTING", false);

            if (intent.getAction().equals("com.Seltezo.Bathroom.Cleaning.Sparkle.Sink.Cleaner.Tips.intent.action.FEED_STARTING")) {
                startRefreshing();
            } else if (feed != null && feed.equals(feedUrl)) {
                // A STARTING extra keeps the animation running. Any other processed broadcast for
                // this feed ends the refresh.
                if (starting) {
                    startRefreshing();
                } else {
                    // Stop the animation and unregister the receiver
                    stopRefreshing();
                    // Clearing the receiver lets the guard in loadFeed pass on the next call.
                    unregisterResponseReceiver();

                    // Also save the last refresh time (to "now")
                    String now = DateUtils.getCurrentDateString();

                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", now);
                    // Storing the finish time starts the 5-minute window that loadFeed checks
                    // before loading again.
                    resolver.update(
                            YouTubeContract.Channel.CONTENT_URI,
                            values,
                            "_id=?",
                            new String[] { "" + channelId });
                }
            }
        }
    }
}
