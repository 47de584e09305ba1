/*
 * Robolectric tests that launch YouTubeActivity, run the YouTubeService intent it started on the
 * test thread, and check list rows, progress views, the refresh item and the channel's stored
 * last_update. Feeds come from a local HttpServer on the port of youtube_feed_url, which answers
 * from FEEDS by request path. The server is made once and kept static, while FEEDS is emptied
 * before each test, so each test puts its feeds in before the service runs.
 */
package com.Seltezo.Bathroom.Cleaning.Sparkle.Sink.Cleaner.Tips;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's jobs, from the launcher activity, against the stand-in feed server.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {

    /**
     * Equals the action YouTubeService broadcasts before loading.
     */
    private static final String STARTING = "com.Seltezo.Bathroom.Cleaning.Sparkle.Sink.Cleaner.Tips.intent.action.FEED_STARTING";

    /** Stand-in for the YouTube feed server: serves the feed text set here by path, 404 for others */
    private static final Map<String, String> FEEDS = new ConcurrentHashMap<>();
    /**
     * Static so the port is bound once for the whole run; binding it again would fail.
     */
    private static HttpServer server;

    private Application app;
    private String url;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        url = app.getString(R.string.youtube_feed_url);
        FEEDS.clear();
        if (server == null) {
            // Binds the feed URL's own port, so the service's fetches reach this server; the URL
            // needs an explicit port, as getPort gives -1 otherwise.
            server = HttpServer.create(new InetSocketAddress("localhost", new URL(url).getPort()), 0);
            server.createContext("/", exchange -> {
                // Matched by path only; an unset path gets 404, which makes the service's parse
                // throw.
                String feed = FEEDS.get(exchange.getRequestURI().getPath());
                byte[] body = feed == null ? new byte[0] : feed.getBytes("UTF-8");
                exchange.sendResponseHeaders(feed == null ? 404 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
    }

    /** A channel feed holding the videos with these ids, published on days 1 to 9 of a month by id */
    private static String feed(String next, String... ids) {
        // Ids become the day of the month, so they must be single digits: id 2 gives published
        // 2024-01-02T10:00:00+00:00, which sorts after id 1. Prefixes are left undeclared, which
        // the service's parser accepts because it is not namespace aware.
        StringBuilder xml = new StringBuilder("<feed><title>Channel</title>");
        if (next != null) {
            xml.append("<link rel=\"next\" href=\"" + next + "\"/>");
        }
        for (String id : ids) {
            xml.append("<entry><yt:videoId>" + id + "</yt:videoId><title>Video " + id + "</title><published>2024-01-0" + id
                    + "T10:00:00+00:00</published><media:group><media:thumbnail url=\"http://i/"
                    + id + ".jpg\"/><media:description>About " + id + "</media:description></media:group></entry>");
        }
        return xml.append("</feed>").toString();
    }

    private YouTubeActivity launch() {
        // setup() runs through resume and visible, so a service start is already recorded when
        // this returns.
        return Robolectric.buildActivity(YouTubeActivity.class).setup().get();
    }

    /** Runs the service that the activity started, as Android would, and delivers its broadcasts */
    private void runService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // handleIntent runs onHandleIntent on this thread, so fetching and all database writes
        // finish before this returns.
        Robolectric.buildIntentService(YouTubeService.class, started).create().handleIntent();
    }

    /** Waits for the list's loader, then checks the titles shown, row by row */
    private void assertTitles(YouTubeActivity activity, String expected) throws InterruptedException {
        ListView list = activity.findViewById(R.id.list);
        String shown = null;
        // Up to 300 passes of 10 ms, about 3 seconds, idling the main looper each time since rows
        // arrive asynchronously; titles are joined as Video 2;Video 1;.
        for (int i = 0; i < 300 && !expected.equals(shown); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
            shown = "";
            for (int row = 0; row < list.getAdapter().getCount(); row++) {
                shown += ((TextView) list.getAdapter().getView(row, null, list).findViewById(android.R.id.text1)).getText() + ";";
            }
        }
        assertEquals(expected, shown);
    }

    private String lastUpdate() {
        // Needs a channel row with this link; with none, getString on the unmoved cursor throws.
        Cursor channel = app.getContentResolver().query(YouTubeContract.Channel.CONTENT_URI, null, "link=?", new String[] { url }, null);
        channel.moveToFirst();
        String lastUpdate = channel.getString(channel.getColumnIndexOrThrow("last_update"));
        channel.close();
        return lastUpdate;
    }

    @Test
    public void launchListsChannelVideosNewestFirst() throws Exception {
        FEEDS.put("/feeds/videos.xml", feed(null, "1", "2"));
        // Channel 99's video with pubdate 2030 would sort above both feed videos, so the expected
        // titles show the list holds only this channel.
        ContentValues other = new ContentValues();
        other.put("channel_id", 99);
        other.put("title", "Other channel");
        other.put("pubdate", "2030");
        app.getContentResolver().insert(YouTubeContract.Video.CONTENT_URI, other);

        YouTubeActivity activity = launch();
        LinearLayout ad = activity.findViewById(R.id.contentAdLayout);
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));

        runService();
        assertEquals(STARTING, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTitles(activity, "Video 2;Video 1;");
        ListView list = activity.findViewById(R.id.list);
        assertEquals("About 2", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2)).getText());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertTrue(lastUpdate().length() > 0);
    }

    @Test
    public void nextPageIsFollowedOnRequestAndVideosLeftOutAreDropped() throws Exception {
        // url.replace gives .../feeds/page2.xml; the first load still shows only 2 and 1, so the
        // next link is not followed there.
        FEEDS.put("/feeds/videos.xml", feed(url.replace("videos", "page2"), "1", "2"));
        FEEDS.put("/feeds/page2.xml", feed(null, "3"));
        YouTubeActivity activity = launch();
        runService();
        assertTitles(activity, "Video 2;Video 1;");

        // After loadFeed(true, true), 3 and 2 show: page 2 was followed, and video 1, on neither
        // page, was deleted.
        FEEDS.put("/feeds/videos.xml", feed(url.replace("videos", "page2"), "2"));
        activity.loadFeed(true, true);
        runService();
        assertTitles(activity, "Video 3;Video 2;");
    }

    @Test
    public void unreadableFeedStopsRefreshAndKeepsVideos() throws Exception {
        FEEDS.put("/feeds/videos.xml", feed(null, "1"));
        YouTubeActivity activity = launch();
        runService();
        assertTitles(activity, "Video 1;");

        // Every request now gets 404, so the service's parse fails.
        FEEDS.clear();
        activity.reloadFeed();
        // reloadFeed empties last_update before the service runs; after the failed load it is set
        // again and the stored video remains.
        assertEquals("", lastUpdate());
        runService();
        assertTrue(lastUpdate().length() > 0);
        assertEquals(1, app.getContentResolver().query(YouTubeContract.Video.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void refreshProgressWaitsForTheMenuAndStopsWhenProcessed() {
        FEEDS.put("/feeds/videos.xml", feed(null, "1"));
        // Only create() has run, so STARTING goes out before the options menu exists, yet the
        // refresh item must show a ProgressBar once the activity is visible.
        ActivityController<YouTubeActivity> controller = Robolectric.buildActivity(YouTubeActivity.class).create();
        app.sendBroadcast(new Intent(STARTING).putExtra("URL", url));
        YouTubeActivity activity = controller.start().resume().visible().get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        runService();
        assertNull(refresh.getActionView());
        // A STARTING broadcast for another URL leaves the refresh item without an action view.
        app.sendBroadcast(new Intent(STARTING).putExtra("URL", "http://localhost/other"));
        shadowOf(getMainLooper()).idle();
        assertNull(refresh.getActionView());

        // Inside the 5-minute window the refresh item still loads, one load at a time
        shadowOf(activity).clickMenuItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        runService();
        // runService consumed the first click's start, so nothing left means the second click
        // started no load.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pauseStopsAndResumeLoadsOnlyWhenStale() {
        ActivityController<YouTubeActivity> controller = Robolectric.buildActivity(YouTubeActivity.class).setup();
        // setup() started a load; pause stops the service and unregisters every receiver.
        assertNotNull(shadowOf(app).getNextStartedService());
        controller.pause();
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());

        // last_update 3 and 6 minutes ago, and unreadable
        String[] stamps = { minutesAgo(3), minutesAgo(6), "unreadable" };
        // Three minutes old counts as fresh, while six minutes old and text not in the stored date
        // format count as stale, so the cutoff lies between three and six minutes.
        boolean[] loads = { false, true, true };
        for (int i = 0; i < stamps.length; i++) {
            ContentValues values = new ContentValues();
            values.put("last_update", stamps[i]);
            app.getContentResolver().update(YouTubeContract.Channel.CONTENT_URI, values, "link=?", new String[] { url });
            controller.resume();
            assertEquals(stamps[i], loads[i], shadowOf(app).getNextStartedService() != null);
            controller.pause();
        }

        // A second feed screen leaves this one's feed as it was
        Robolectric.buildActivity(OtherFeedActivity.class).setup().pause();
        // Only this resume's start remains, and its URL must still be this screen's feed.
        shadowOf(app).clearStartedServices();
        controller.resume();
        assertEquals(url, shadowOf(app).getNextStartedService().getStringExtra("URL"));
    }

    /** Another channel's feed screen */
    public static class OtherFeedActivity extends YouTubeActivity {
        @Override
        protected String getFeedUrl() {
            return "http://localhost/other";
        }
    }

    private static String minutesAgo(int minutes) {
        // Same pattern as DateUtils, so parseDate reads these stamps.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - minutes * 60000));
    }
}
