/*
 * Supplies the feed URL from the youtube_feed_url string and shows the progress view while a
 * refresh runs, hiding it again when the refresh ends.
 */
package com.Seltezo.Bathroom.Cleaning.Sparkle.Sink.Cleaner.Tips;

import android.view.View;

/**
 * Launcher activity that shows the feed set in youtube_feed_url.
 */
public class YouTubeActivity extends YouTubeActivityBase {

    @Override
    protected String getFeedUrl() {
        return getString(R.string.youtube_feed_url);
    }

    @Override
    protected void onRefreshStarted() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRefreshFinished() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }
}
