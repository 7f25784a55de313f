/*
 * Hands TableProvider the name history, which also names the database file, and a schema holding
 * the requested url and the final_url reached, plus title, integer timestamp and favicon blob.
 */
package com.ralbetro.privatebrowser.providers;

import com.ralbetro.privatebrowser.providers.WebHistoryProviderAPI.WebHistoryColumns;

/**
 * Stores the pages visited in secret mode at WebHistoryProviderAPI's CONTENT_URI.
 */
public class WebHistoryProvider extends TableProvider {
    public WebHistoryProvider() {
        super("history", "CREATE TABLE history ("
                + WebHistoryColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + WebHistoryColumns.URL + " TEXT, "
                + WebHistoryColumns.FINAL_URL + " TEXT, "
                + WebHistoryColumns.TITLE + " TEXT, "
                + WebHistoryColumns.TIMESTAMP + " INTEGER, "
                + WebHistoryColumns.FAVICON + " BLOB)");
    }
}
