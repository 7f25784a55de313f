/*
 * Stand-in for the device's WebView icon database: Robolectric has no WebView provider, so
 * WebIconDatabase.getInstance() would throw. This Robolectric shadow, listed in
 * robolectric.properties, hands out a database that keeps no icons. Compiled with the tests only.
 */
package com.ralbetro.privatebrowser.host;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {
    private static final WebIconDatabase NO_ICONS = new WebIconDatabase() {
        @Override public void open(String path) {}
        @Override public void close() {}
        @Override public void removeAllIcons() {}
        @Override public void requestIconForPageUrl(String url, IconListener listener) {}
        @Override public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {}
        @Override public void retainIconForPageUrl(String url) {}
        @Override public void releaseIconForPageUrl(String url) {}
    };

    @Implementation
    protected static WebIconDatabase getInstance() {
        return NO_ICONS;
    }
}
