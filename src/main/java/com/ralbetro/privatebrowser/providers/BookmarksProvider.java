/*
 * Hands TableProvider the name bookmarks, which also names the database file, and a schema of an
 * autoincrement id, url, title, favicon blob and integer timestamp.
 */
package com.ralbetro.privatebrowser.providers;

import com.ralbetro.privatebrowser.providers.BookmarksProviderAPI.BookmarksColumns;

/**
 * Stores the bookmarks at BookmarksProviderAPI's CONTENT_URI.
 */
public class BookmarksProvider extends TableProvider {
    public BookmarksProvider() {
        super("bookmarks", "CREATE TABLE bookmarks ("
                + BookmarksColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + BookmarksColumns.URL + " TEXT, "
                + BookmarksColumns.TITLE + " TEXT, "
                + BookmarksColumns.FAVICON + " BLOB, "
                + BookmarksColumns.TIMESTAMP + " INTEGER)");
    }
}
