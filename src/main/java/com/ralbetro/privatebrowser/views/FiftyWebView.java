package com.ralbetro.privatebrowser.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The tab's WebView: JavaScript and page-opened windows are on, and every scroll change is
 * reported to the listener so the browser can hide or show its bars.
 */
public class FiftyWebView extends WebView {
    private OnScrollChangedListener onScrollChangedListener;

    public FiftyWebView(Context context) {
        super(context);
        // Both constructors apply the same settings, so views made in code match views made from a
        // layout.
        setUpSettings();
    }

    public FiftyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpSettings();
    }

    private void setUpSettings() {
        getSettings().setJavaScriptEnabled(true);
        // Page-opened windows then reach FiftyWebChromeClient.onCreateWindow.
        getSettings().setSupportMultipleWindows(true);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        onScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener gets the new and old offsets, e.g. scrollTo(0, 1) from the top gives t=1,
        // oldt=0.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScroll(l, t, oldl, oldt);
        }
    }

    public interface OnScrollChangedListener {
        void onScroll(int l, int t, int oldl, int oldt);
    }
}
