/*
 * Holds one browser tab: a FiftyWebView whose clients are wired to the url bar, progress bar and
 * video layouts of the hosting MainActivity. onCreateView builds the view and toggles window
 * fullscreen when the chrome client reports video fullscreen. It also completes a pending
 * new-window request passed as a "message" argument, then picks a start page from the onboarding
 * preferences. onPause records title, url, favicon and a screenshot so the getters can return them
 * while the tab is in the background. onResume and onDestroy pass the lifecycle on to the web
 * view.
 */
package com.ralbetro.privatebrowser.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;

import com.ralbetro.privatebrowser.R;
import com.ralbetro.privatebrowser.activities.MainActivity;
import com.ralbetro.privatebrowser.utility.FiftyWebChromeClient;
import com.ralbetro.privatebrowser.utility.FiftyWebViewClient;
import com.ralbetro.privatebrowser.views.FiftyWebView;

/**
 * The fragment containing the web view for a tab.
 */
public class FiftyWebViewFragment extends Fragment {
    private static final String TAG = "FiftyWebViewFragment";
    /**
     * In seconds, since it is compared with currentTimeMillis divided by 1000.
     */
    private static final long ONE_HOUR = 60 * 60;

    private FiftyWebView webView;
    private FiftyWebViewClient webViewClient;
    private FiftyWebChromeClient webChromeClient;
    /**
     * These stay null until the first onPause fills them.
     */
    private @Nullable String title, url;
    private @Nullable Bitmap favicon, screenshot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.fragment_tab, container, false);

        // When the view is rebuilt, the old web view is destroyed before the field is replaced.
        if (webView != null)
            webView.destroy();

        // Keep a reference to the WebView instance we set on each tab to save/restore state
        webView = (FiftyWebView) convertView.findViewById(R.id.webView);
        // The host must be a MainActivity, because any other activity fails this cast.
        webViewClient = new FiftyWebViewClient(((MainActivity) getActivity()).getUrlBar());
        webView.setWebViewClient(webViewClient);
        webViewClient.addListener((MainActivity) getActivity());

        // Using a loading view from inflater to have context
        View loadingView = inflater.inflate(R.layout.view_loading_video, null);
        webChromeClient = new FiftyWebChromeClient(((MainActivity) getActivity()).getNonVideoLayout(),
                ((MainActivity) getActivity()).getVideoLayout(),
                loadingView,
                webView,
                ((MainActivity) getActivity()).getProgressBar());

        webChromeClient.setOnToggledFullscreen(new FiftyWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                Log.e(TAG, "Toggled Fullscreen");
                if (fullscreen) {
                    Log.e(TAG, "Made fullscreen");
                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    // OR sets only these two flags, and the AND with the inverse below clears only
                    // them, leaving the window's other flags as they were.
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivity().getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } else {
                    Log.e(TAG, "Removed fullscreen");
                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivity().getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            }
        });

        webView.setWebChromeClient(webChromeClient);
        WebIconDatabase.getInstance().open(getActivity().getDir("icons", Context.MODE_PRIVATE).getPath());

        // The message carries a WebViewTransport in obj, and giving it this web view and sending
        // it hands the new window to the page that asked for it. This runs after both clients are
        // set, so the new window's loads already go through them.
        if (getArguments() != null && getArguments().containsKey("message")) {
            // We have special message stuff happening
            Message resultMsg = getArguments().getParcelable("message");
            Log.e(TAG, "Sending to target.");
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(webView);
            resultMsg.sendToTarget();
        }

        webView.setOnScrollChangedListener((MainActivity) getActivity());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edit = prefs.edit();

        // With onboarding done, the search page opens. Otherwise, no adult referral gives the
        // first-run page and marks onboarding done. With a referral, a recent first run opens the
        // adult page and clears first_run, leaving onboarding undone. For example, a
        // playstore_timestamp 1800 s old is under ONE_HOUR (3600) and qualifies, while the default
        // 0 never does. Any other case gives the first-run page and marks onboarding done.
        if (prefs.getBoolean("done_onboarding", false)) {
            // User has done onboarding already, open default search page
            webView.loadUrl(getResources().getString(R.string.search_url));
        } else {
            // User doesn't have onboarding done
            if (prefs.getInt("adult_referrer", 0) == 0) {
                // User hasn't gotten an adult referral
                webView.loadUrl(getResources().getString(R.string.firstrun_url));

                edit.putBoolean("done_onboarding", true);
                // commit writes synchronously, so the flag is stored before the next tab reads it.
                edit.commit();
            } else if (!prefs.getBoolean("first_run", false) || // Not the first run of the app
                    (System.currentTimeMillis() / 1000L - prefs.getLong("playstore_timestamp", 0L)) >= ONE_HOUR) {
                // The time in which the app was opened isn't recent enough
                webView.loadUrl(getResources().getString(R.string.firstrun_url));
                edit.putBoolean("done_onboarding", true);
                edit.commit();
            } else {
                // Everything is aligned and the user is good
                webView.loadUrl(getResources().getString(R.string.adult_url));
                edit.putBoolean("first_run", false);
                edit.commit();
            }
        }
        return convertView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        title = webView.getTitle();
        url = webView.getUrl();
        favicon = webView.getFavicon();
        // createBitmap rejects zero sizes, so before the web view is laid out the display size is
        // used instead.
        if (webView.getWidth() > 0 && webView.getHeight() > 0)
            screenshot = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
        else
            screenshot = Bitmap.createBitmap(getActivity().getWindowManager().getDefaultDisplay().getWidth(),
                    getActivity().getWindowManager().getDefaultDisplay().getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(screenshot);
        // Draws the current page into the bitmap before the web view is paused.
        webView.draw(c);
        webView.onPause();
    }

    @Override
    public void onResume ()
    {
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The null check covers a fragment whose view was never created, and clearing the field
        // keeps onCreateView from destroying it a second time.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    public FiftyWebView getWebView() { return webView; }

    public FiftyWebChromeClient getWebChromeClient() { return webChromeClient; }

    public String getTitle() { return title; }

    public String getUrl() { return url; }

    public Bitmap getFavicon() { return favicon; }

    public Bitmap getScreenshot() { return screenshot; }
}
