package com.ralbetro.privatebrowser.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the contract for the browser's web history provider
 */
public class WebHistoryProviderAPI {
    
    // No need to instantiate
    private WebHistoryProviderAPI() {}
    
    /**
     * Authority used to build CONTENT_URI; it differs from the bookmarks authority, so history and
     * bookmark URIs resolve to different providers.
     */
    public static final String AUTHORITY = "com.privatebrowser.history";
    
    /**
     * Column names for history rows; _ID and _COUNT come from BaseColumns.
     */
    public static final class WebHistoryColumns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY +
                "/history");
        
        // No need to instantiate this class
        private WebHistoryColumns() {}
        
        public static final String URL = "url";
        public static final String FINAL_URL = "final_url";
        public static final String TITLE = "title";
        public static final String TIMESTAMP = "timestamp";
        public static final String FAVICON = "favicon";
    }
}
