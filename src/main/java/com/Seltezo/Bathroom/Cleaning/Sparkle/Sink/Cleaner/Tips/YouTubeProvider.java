/*
 * Keeps channels and their videos in two SQLite tables behind a content provider, where the first
 * uri path segment names the table and a second segment picks one row by _id, for queries only.
 * Queries register their uri for change notification, and update, delete and each new insert
 * notify it, so cursors on a table reload after writes. A channel insert whose link is already
 * stored returns that row instead of adding one.
 */
package com.Seltezo.Bathroom.Cleaning.Sparkle.Sink.Cleaner.Tips;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/**
 * Stores YouTube channels and their videos in SQLite.
 */
public class YouTubeProvider extends ContentProvider {

    /** Database of the channel and video tables */
    private SQLiteOpenHelper database;

    @Override
    public boolean onCreate() {
        // Version 1, with both tables created the first time the database is opened.
        database = new SQLiteOpenHelper(getContext(), "youtube.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT, last_update TEXT)");
                db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT,"
                        + " video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // An item uri (.../channel/ID) queries that row
        if (path.size() > 1) {
            // Replaces any selection the caller passed, so filters on an item uri are dropped.
            selection = "_id=?";
            selectionArgs = new String[] { path.get(1) };
        }
        // Videos are listed newest first
        if (sortOrder == null && path.get(0).equals("video")) {
            // pubdate holds the feed's timestamp text, so the order is textual:
            // 2024-01-02T10:00:00+00:00 comes before 2024-01-01T10:00:00+00:00.
            sortOrder = "pubdate DESC";
        }
        Cursor cursor = database.getReadableDatabase().query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        // A channel's link is stored once: inserting it again returns the stored row
        if (table.equals("channel")) {
            // Goes through this provider's own query with the channel uri, so the lookup follows
            // the same path as outside callers.
            Cursor channel = query(uri, new String[] { "_id" }, "link=?", new String[] { values.getAsString("link") }, null);
            if (channel.moveToFirst()) {
                long id = channel.getLong(0);
                channel.close();
                // An existing link returns its uri without notifying, so nothing reloads.
                return ContentUris.withAppendedId(uri, id);
            }
            channel.close();
        }
        long id = database.getWritableDatabase().insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the table segment is used, here and in delete, so an item uri's id is ignored and
        // the caller's selection alone picks the rows.
        int count = database.getWritableDatabase().update(uri.getPathSegments().get(0), values, selection, selectionArgs);
        // Notifies even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = database.getWritableDatabase().delete(uri.getPathSegments().get(0), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
