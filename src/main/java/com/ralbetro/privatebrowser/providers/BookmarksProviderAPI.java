package com.ralbetro.privatebrowser.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the contract for the browser's bookmarks provider
 */
public class BookmarksProviderAPI {

    // This class is a set of API's, so no need to instantiate
    private BookmarksProviderAPI() {
    }

    /**
     * Authority used to build CONTENT_URI; content resolvers only reach the provider registered
     * under this exact string.
     */
    public static final String AUTHORITY = "com.privatebrowser.bookmarks";

    /**
     * Column names for bookmark rows; _ID and _COUNT come from BaseColumns.
     */
    public static final class BookmarksColumns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY +
                "/bookmarks");

        // No need to instantiate
        private BookmarksColumns() {}


        public static final String URL = "url";
        public static final String TITLE = "title";
        public static final String FAVICON = "favicon";
        public static final String TIMESTAMP = "timestamp";
    }
}
