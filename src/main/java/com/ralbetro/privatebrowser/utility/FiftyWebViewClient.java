/*
 * The URL bar shows the requested address when a page starts and the reached one when it finishes.
 * startedUrl carries the start address to the finish, so a secret-mode history row records both,
 * with favicon, title and time read from the web view then. Listeners added with addListener hear
 * of each finished page in order of registration, after the history insert.
 */
package com.ralbetro.privatebrowser.utility;

import android.content.ContentValues;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.ralbetro.privatebrowser.activities.MainActivity;
import com.ralbetro.privatebrowser.providers.WebHistoryProviderAPI;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the URL bar on the page's address, records pages finished in secret mode in the history
 * and tells the listeners of each finished page.
 */
public class FiftyWebViewClient extends WebViewClient {
    private static final String TAG = "FiftyWebViewClient";
    private EditText urlBar;
    /**
     * Never cleared, so it pairs with the next finish; if no start was seen, the history row uses
     * the finished url.
     */
    private String startedUrl;
    private List<PageLoadedListener> listeners = new ArrayList<>();

    public FiftyWebViewClient(EditText urlBar) {
        this.urlBar = urlBar;
    }

    public void addListener(PageLoadedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        startedUrl = url;
        urlBar.setText(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Replaces the start address with where the page ended, e.g. after a redirect.
        urlBar.setText(url);

        if (((MainActivity) view.getContext()).getBrowsingMode() == MainActivity.BROWSING_MODE_SECRET) {
            addToHistory(view, url);
        }

        for (PageLoadedListener listener : listeners) {
            listener.onPageLoaded(view, url);
        }
    }

    private void addToHistory(WebView view, String url) {
        ContentValues cv = new ContentValues();

        Bitmap favicon = view.getFavicon();
        if (favicon != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The PNG bytes fill the BLOB column; PNG ignores the quality value.
            favicon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            cv.put("favicon", stream.toByteArray());
        } else {
            cv.put("favicon", (byte[]) null);
        }

        cv.put("url", startedUrl != null ? startedUrl : url);
        cv.put("final_url", url);
        cv.put("title", view.getTitle());
        cv.put("timestamp", System.currentTimeMillis());

        try {
            view.getContext().getContentResolver().insert(WebHistoryProviderAPI.WebHistoryColumns.CONTENT_URI, cv);
        } catch (SQLException ex) {
            Log.e(TAG, "Unable to add history entry.");
        }
    }

    public interface PageLoadedListener {
        void onPageLoaded(WebView webView, String url);
    }
}
