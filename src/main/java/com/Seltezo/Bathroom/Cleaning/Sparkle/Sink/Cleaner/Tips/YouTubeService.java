/*
 * Handles each start intent by reading the feed at the URL extra into video rows for the
 * CHANNEL_ID extra. It broadcasts FEED_STARTING, parses each page with DOM, updates or else
 * inserts one row per entry, follows a rel=next link when NEXT_PAGE is set, and with
 * REMOVE_ITEMS_NOT_IN_FEED deletes that channel's videos missing from every page read.
 * FEED_PROCESSED is broadcast afterwards whether or not the load failed.
 */
package com.Seltezo.Bathroom.Cleaning.Sparkle.Sink.Cleaner.Tips;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Loads a YouTube feed into the local database.
 */
public class YouTubeService extends IntentService {

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // A missing extra gives the text -1.
        String channelId = "" + intent.getLongExtra("CHANNEL_ID", -1);
        sendBroadcast(new Intent("com.Seltezo.Bathroom.Cleaning.Sparkle.Sink.Cleaner.Tips.intent.action.FEED_STARTING").putExtra("URL", url));

        ContentResolver resolver = getContentResolver();
        // One timestamp shared by every row written in this run.
        String now = DateUtils.getCurrentDateString();
        // The channel id, then the video ids of every page loaded
        List<String> kept = new ArrayList<>();
        // The channel id goes first so the list lines up with the delete's placeholders:
        // channel_id=? and then one ? per video id.
        kept.add(channelId);
        try {
            String page = url;
            while (page != null) {
                // The default factory is not namespace aware, so getElementsByTagName matches
                // prefixed names such as yt:videoId literally.
                Element feed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(page).getDocumentElement();
                NodeList entries = feed.getElementsByTagName("entry");
                for (int i = 0; i < entries.getLength(); i++) {
                    Element entry = (Element) entries.item(i);
                    String videoId = text(entry, "yt:videoId");
                    ContentValues values = new ContentValues();
                    values.put("channel_id", channelId);
                    values.put("title", text(entry, "title"));
                    values.put("video_id", videoId);
                    values.put("description", text(entry, "media:description"));
                    values.put("pubdate", text(entry, "published"));
                    // An entry lacking this element, or any element that text() asks for, throws
                    // here; rows already written stay, and the delete below is skipped.
                    values.put("thumb", ((Element) entry.getElementsByTagName("media:thumbnail").item(0)).getAttribute("url"));
                    values.put("last_update", now);
                    // A video already stored for this channel is updated in place
                    if (resolver.update(YouTubeContract.Video.CONTENT_URI, values, "channel_id=? AND video_id=?",
                            new String[] { channelId, videoId }) == 0) {
                        resolver.insert(YouTubeContract.Video.CONTENT_URI, values);
                    }
                    kept.add(videoId);
                }

                // Follow the feed's next page only when asked
                page = null;
                NodeList links = feed.getElementsByTagName("link");
                for (int i = 0; i < links.getLength(); i++) {
                    Element link = (Element) links.item(i);
                    // Without NEXT_PAGE the loop ends after the first page; with several next
                    // links, the last one wins.
                    if (link.getAttribute("rel").equals("next") && intent.getBooleanExtra("NEXT_PAGE", false)) {
                        page = link.getAttribute("href");
                    }
                }
            }

            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                // One ? per video id, leaving out the channel id: kept = [7, a, b] gives ?,? with
                // arguments 7, a, b.
                String marks = String.join(",", Collections.nCopies(kept.size() - 1, "?"));
                resolver.delete(YouTubeContract.Video.CONTENT_URI, "channel_id=? AND video_id NOT IN (" + marks + ")",
                        kept.toArray(new String[0]));
            }
        } catch (Exception e) {
            // A feed that can't be read or parsed deletes nothing
        }

        sendBroadcast(new Intent("com.Seltezo.Bathroom.Cleaning.Sparkle.Sink.Cleaner.Tips.intent.action.FEED_PROCESSED").putExtra("URL", url));
    }

    /** Returns the text of the element's first descendant with this name */
    private static String text(Element element, String name) {
        return element.getElementsByTagName(name).item(0).getTextContent();
    }
}
