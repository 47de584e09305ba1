package com.Seltezo.Bathroom.Cleaning.Sparkle.Sink.Cleaner.Tips;

import android.net.Uri;

/**
 * Uris of the channels and videos that YouTubeProvider stores.
 */
public final class YouTubeContract {

    /** Authority of YouTubeProvider */
    private static final String AUTHORITY = "com.Seltezo.Bathroom.Cleaning.Sparkle.Sink.Cleaner.Tips.youtube";

    /** Channels: _id, title, link, last_update */
    public static final class Channel {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channel");
    }

    /** Videos: _id, channel_id, title, video_id, description, pubdate, thumb, last_update */
    public static final class Video {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/video");
    }
}
