/*
 * WebView calls these hooks; the fullscreen state lives in customView and customViewCallback, set
 * by onShowCustomView and cleared by onHideCustomView. While it is set, nonVideoLayout is
 * invisible and the page's view fills videoLayout; onBackPressed reads the same state so a caller
 * can close fullscreen before other back handling. The optional ToggledFullscreenCallback hears
 * each switch after the layouts change. A window request is passed with its result message to the
 * MainActivity that owns the web view.
 */
package com.ralbetro.privatebrowser.utility;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.ralbetro.privatebrowser.activities.MainActivity;
import com.ralbetro.privatebrowser.views.FiftyWebView;

/**
 * Shows the page's loading progress, puts a page's fullscreen (video) view in place of the browser
 * and opens windows that a page asks for as new tabs.
 */
public class FiftyWebChromeClient extends WebChromeClient {
    private View nonVideoLayout;
    private ViewGroup videoLayout;
    private View loadingView;
    private FiftyWebView webView;
    private ProgressBar progressBar;
    private View customView;
    private CustomViewCallback customViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    public FiftyWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView,
                                FiftyWebView webView, ProgressBar progressBar) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
        this.webView = webView;
        this.progressBar = progressBar;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        toggledFullscreenCallback = callback;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Below 100 the bar shows the value, e.g. 30 shows 30; 100 means done and GONE frees its
        // space.
        if (newProgress < 100) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        customView = view;
        customViewCallback = callback;

        // INVISIBLE, unlike GONE, keeps the browser layout's size while hidden.
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // With nothing shown the callback is null too, so returning early avoids notifying it and
        // reporting a fullscreen exit that did not happen.
        if (customView == null) {
            return;
        }
        videoLayout.setVisibility(View.GONE);
        videoLayout.removeView(customView);
        nonVideoLayout.setVisibility(View.VISIBLE);
        // Clearing both fields after notifying makes a second hide stop at the guard.
        customViewCallback.onCustomViewHidden();
        customView = null;
        customViewCallback = null;

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        ((MainActivity) webView.getContext()).createNewTab(resultMsg);
        return true;
    }

    /**
     * Leaves fullscreen if a custom view is showing; returns whether it did.
     */
    public boolean onBackPressed() {
        if (customView != null) {
            onHideCustomView();
            return true;
        }
        return false;
    }

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }
}
