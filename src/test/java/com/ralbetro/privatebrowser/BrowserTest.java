/*
 * Robolectric tests that start MainActivity through Device's helpers and check what the user sees:
 * the page the first run picks, how typed text becomes an address or a search, back and refresh
 * following the web view, the progress bar, new windows as tabs, fullscreen video, and the bars
 * hiding on scroll, fling and landscape. Web views are backed by ShadowWebView, which records
 * loaded URLs and goBack and reload calls, so the tests call the clients' callbacks themselves to
 * play a page's events.
 */
package com.ralbetro.privatebrowser;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.ralbetro.privatebrowser.views.FiftyWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends Device {

    /**
     * Looked up on each call so it follows the current tab after restarts or new tabs.
     */
    private ShadowWebView page() {
        return shadowOf(main.getCurrentTab().getWebView());
    }

    private String loaded() {
        return page().getLastLoadedUrl();
    }

    @Test
    public void startLoadsThePageTheFirstRunRulesPick() {
        // In seconds, the unit playstore_timestamp is given in below, so now - 60 is a minute ago.
        long now = System.currentTimeMillis() / 1000L;
        start();
        assertEquals(1, app.getTabs().size());
        assertEquals(app.getString(R.string.firstrun_url), loaded());
        assertTrue(prefs.getBoolean("done_onboarding", false));

        // Back closed the browser; started again, it lists only its own new tab
        controller.pause().stop().destroy();
        start();
        // With done_onboarding set by the first run, the first-run page is not loaded again.
        assertEquals(app.getString(R.string.search_url), loaded());
        assertEquals(1, app.getTabs().size());
        assertSame(main.getCurrentTab(), app.getTabs().get(0));

        // A first run with adult_referrer set and a store timestamp a minute old picks the adult
        // page; it clears first_run but leaves done_onboarding unset.
        prefs.edit().clear().putInt("adult_referrer", 1).putBoolean("first_run", true).putLong("playstore_timestamp", now - 60).commit();
        start();
        assertEquals(app.getString(R.string.adult_url), loaded());
        assertFalse(prefs.getBoolean("first_run", true));
        assertFalse(prefs.getBoolean("done_onboarding", false));

        // An adult referral older than an hour gets the first-run page
        prefs.edit().putBoolean("first_run", true).putLong("playstore_timestamp", now - 2 * 3600).commit();
        start();
        assertEquals(app.getString(R.string.firstrun_url), loaded());
    }

    @Test
    public void goLoadsAnAddressOrSearchesForWords() {
        start();
        EditText bar = view(main, R.id.editText);
        bar.setText("example.com");
        click(main, R.id.toolbar_go);
        assertEquals("http://example.com", loaded());
        assertEquals("http://example.com", bar.getText().toString());

        // Text with a space is searched for, its space becoming + in the q parameter; the
        // keyboard's Go action takes the same path as the button.
        bar.setText("private browsing");
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://duckduckgo.com/?q=private+browsing", loaded());

        // An address that has a scheme loads as typed.
        bar.setText("https://example.org/a");
        click(main, R.id.toolbar_go);
        assertEquals("https://example.org/a", loaded());
    }

    @Test
    public void navigationFollowsThePage() {
        start();
        WebView webView = main.getCurrentTab().getWebView();
        WebViewClient client = page().getWebViewClient();
        View back = view(main, R.id.toolbar_back);
        View forward = view(main, R.id.toolbar_forward);

        // Start and finish use different URLs to play a redirect; the bar follows each.
        webView.loadUrl("https://example.org/1");
        client.onPageStarted(webView, "https://example.org/1", null);
        assertEquals("https://example.org/1", main.getUrlBar().getText().toString());
        // Set before the finish because back and forward enabled states are checked right after
        // it.
        page().setCanGoBack(true);
        client.onPageFinished(webView, "https://example.org/final");
        assertEquals("https://example.org/final", main.getUrlBar().getText().toString());
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());

        click(main, R.id.toolbar_back);
        assertEquals(1, page().getGoBackInvocations());
        click(main, R.id.toolbar_refresh);
        assertEquals(1, page().getReloadInvocations());

        // Back with history left goes back and keeps the activity; once canGoBack is false, Back
        // finishes it.
        main.onBackPressed();
        assertEquals(2, page().getGoBackInvocations());
        assertFalse(main.isFinishing());
        page().setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void progressBarShowsLoading() {
        start();
        WebChromeClient chrome = page().getWebChromeClient();
        ProgressBar bar = view(main, R.id.progress_bar);
        chrome.onProgressChanged(main.getCurrentTab().getWebView(), 30);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(30, bar.getProgress());
        chrome.onProgressChanged(main.getCurrentTab().getWebView(), 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void newWindowOpensInANewTab() {
        start();
        FiftyWebView opener = main.getCurrentTab().getWebView();
        // A page's window request carries this transport in the message's obj; the new tab must
        // put its web view into it, checked at the end.
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        page().getWebChromeClient().onCreateWindow(opener, false, true, message);
        // Idling lets main-looper work from the request run before the tabs are counted.
        idle(100);
        assertEquals(2, app.getTabs().size());
        assertSame(app.getTabs().get(1), main.getCurrentTab());
        assertSame(main.getCurrentTab().getWebView(), transport.getWebView());
    }

    @Test
    public void fullscreenVideoTakesTheScreenUntilBack() {
        start();
        // A one-element array lets the anonymous callback record that it ran.
        final boolean[] hidden = {false};
        View video = new View(main);
        page().getWebChromeClient().onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        ViewGroup videoLayout = main.getVideoLayout();
        assertSame(videoLayout, video.getParent());
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        assertEquals(View.INVISIBLE, main.getNonVideoLayout().getVisibility());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // With page history available, Back must still close the video first: the callback runs
        // and goBack is never called.
        page().setCanGoBack(true);
        main.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(0, page().getGoBackInvocations());
        assertEquals(0, videoLayout.getChildCount());
        assertEquals(View.VISIBLE, main.getNonVideoLayout().getVisibility());
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private float topBarY() {
        return view(main, R.id.top_toolbar).getY();
    }

    /**
     * Down, a midway move and up, 20 ms apart; e.g. 400 to 100 moves through 250, and falling y is
     * an upward swipe.
     */
    private void fling(float fromY, float toY) {
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 100, toY, 0));
        idle(100);
    }

    @Test
    public void barsHideOnScrollAndFling() {
        start();
        FiftyWebView webView = main.getCurrentTab().getWebView();
        assertEquals(0f, topBarY(), 0);
        // Scrolling one pixel down already hides the top bar, its y going negative; back at the
        // top it returns to 0.
        webView.scrollTo(0, 1);
        idle(100);
        assertTrue(topBarY() < 0);
        webView.scrollTo(0, 0);
        idle(100);
        assertEquals(0f, topBarY(), 0);

        // An upward fling from y 400 to 100 hides the bars, and the reverse shows them.
        fling(400, 100);
        assertTrue(topBarY() < 0);
        fling(100, 400);
        assertEquals(0f, topBarY(), 0);

        // Landscape hides them; a tap near the top brings them back
        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The new orientation goes to the running activity, which is then idled half a second
        // before the check.
        controller.configurationChange(landscape);
        idle(500);
        assertTrue(topBarY() < 0);
        // A tap at y 5, at the very top of the screen.
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 5, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 5, 0));
        idle(100);
        assertEquals(0f, topBarY(), 0);
    }
}
