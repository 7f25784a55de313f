/*
 * Exercises the secret menu that MainActivity opens from its toolbar in secret mode. It covers the
 * three pager pages, the bookmark and history content providers behind them, and the result codes
 * the menu hands back. Tests reach the menu through openMenu and drive list rows and settings
 * items directly. They check both the on-screen adapters and the provider rows counted by rows.
 * Results are passed back with returnResult and then checked on main.
 */
package com.ralbetro.privatebrowser;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralbetro.privatebrowser.activities.LogOutTimingActivity;
import com.ralbetro.privatebrowser.activities.PinActivity;
import com.ralbetro.privatebrowser.activities.SecretActivity;
import com.ralbetro.privatebrowser.fragments.BookmarksListFragment;
import com.ralbetro.privatebrowser.fragments.HistoryListFragment;
import com.ralbetro.privatebrowser.fragments.SettingsFragment;
import com.ralbetro.privatebrowser.providers.BookmarksProviderAPI;
import com.ralbetro.privatebrowser.providers.WebHistoryProviderAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecretMenuTest extends Device {
    /**
     * Both provider URIs are queried and filled directly, outside the UI, to seed and verify
     * stored rows.
     */
    private static final Uri BOOKMARKS = BookmarksProviderAPI.BookmarksColumns.CONTENT_URI;
    private static final Uri HISTORY = WebHistoryProviderAPI.WebHistoryColumns.CONTENT_URI;

    /**
     * Pausing main after the click matches the lifecycle of an activity covered by the menu. Only
     * then is the started SecretActivity taken.
     */
    private SecretActivity openMenu() {
        click(main, R.id.toolbar_menu);
        controller.pause();
        return next(main, SecretActivity.class);
    }

    /**
     * Counts every row at uri, with no projection or selection, and closes the cursor so repeated
     * calls don't leave it open.
     */
    private int rows(Uri uri) {
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Inserts one row with the given url and the current time in milliseconds. It seeds both
     * bookmarks and history.
     */
    private void store(Uri uri, String url) {
        ContentValues cv = new ContentValues();
        cv.put("url", url);
        cv.put("timestamp", System.currentTimeMillis());
        app.getContentResolver().insert(uri, cv);
    }

    /**
     * Clicks the settings row at position. The tests show 0 clears history, 1 changes the PIN, 2
     * opens log-out timing, 3 logs out, 4 deletes all data and 5 returns the app's URL.
     */
    private void settingsItem(SecretActivity menu, int position) {
        fragment(menu, SettingsFragment.class).getListView().performItemClick(null, position, position);
        idle(100);
    }

    /**
     * Accepts the latest alert dialog, because settings items 0, 3 and 4 ask for confirmation
     * first.
     */
    private void confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void tabStripShowsThreePagesAndRemembersTheLast() {
        startInSecretMode();
        SecretActivity menu = openMenu();
        // The strip's first child holds one TextView per tab. Each label ends with a newline
        // followed by the page title from secret_menu_titles.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) view(menu, R.id.pager_tab_strip)).getChildAt(0);
        String[] titles = app.getResources().getStringArray(R.array.secret_menu_titles);
        assertEquals(3, tabs.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(((TextView) tabs.getChildAt(i)).getText().toString().endsWith("\n" + titles[i]));
        }
        // The menu opens on the middle page, position 1.
        assertTrue(tabs.getChildAt(1).isSelected());

        tabs.getChildAt(2).performClick();
        idle(1000);
        assertEquals(2, ((android.support.v4.view.ViewPager) view(menu, R.id.view_pager)).getCurrentItem());
        assertTrue(tabs.getChildAt(2).isSelected());
        assertFalse(tabs.getChildAt(1).isSelected());
        assertTrue(fragment(menu, SettingsFragment.class).getView().isShown());

        // After the menu is stopped and opened again it shows page 2, so the last page chosen is
        // kept between openings.
        nextController.pause().stop();
        menu = openMenu();
        assertEquals(2, ((android.support.v4.view.ViewPager) view(menu, R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void bookmarksAddListOpenAndDelete() {
        store(BOOKMARKS, "https://example.org/kept");
        startInSecretMode();
        main.getCurrentTab().getWebView().loadUrl("https://example.org/page");
        SecretActivity menu = openMenu();
        // The page changes after the menu has opened, yet the bookmark added below is the earlier
        // page, so the menu keeps the URL it had when it started.
        main.getCurrentTab().getWebView().loadUrl("https://example.org/elsewhere");
        BookmarksListFragment bookmarks = fragment(menu, BookmarksListFragment.class);
        bookmarks.getView().findViewById(R.id.add_bookmark_button).performClick();
        ListView list = bookmarks.getListView();
        // The count is the seeded bookmark plus the added one.
        assertEquals(2, list.getAdapter().getCount());

        // Deleting row 0 removes the seeded bookmark from both the adapter and the provider, which
        // leaves the added page at row 0.
        list.getAdapter().getView(0, null, list).findViewById(R.id.menu_item_delete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, rows(BOOKMARKS));

        // Picking a bookmark ends the menu with RESULT_URL, and main then loads that URL.
        list.performItemClick(null, 0, 0);
        assertEquals(SecretActivity.RESULT_URL, shadowOf(menu).getResultCode());
        returnResult(menu, main);
        assertEquals("https://example.org/page", shadowOf(main.getCurrentTab().getWebView()).getLastLoadedUrl());

        // Opened with no current page: nothing to add
        SecretActivity bare = Robolectric.buildActivity(SecretActivity.class).setup().get();
        // Built without an intent from main, the menu has no current page, so the add bar is
        // hidden.
        View addBar = fragment(bare, BookmarksListFragment.class).getView().findViewById(R.id.add_bookmark_bar);
        assertEquals(View.GONE, addBar.getVisibility());
    }

    @Test
    public void historyRecordsSecretPagesOnly() {
        start();
        WebView web = main.getCurrentTab().getWebView();
        // In normal mode a finished page leaves no history row.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.org/normal");
        assertEquals(0, rows(HISTORY));

        prefs.edit().putString("pin", "123456").commit();
        enterPinDialog("123456");
        web = main.getCurrentTab().getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // In secret mode the URL from onPageStarted is stored as url and the one from
        // onPageFinished as final_url, so a redirect keeps both.
        client.onPageStarted(web, "https://example.org/secret", null);
        client.onPageFinished(web, "https://example.org/secret/final");
        Cursor c = app.getContentResolver().query(HISTORY, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("https://example.org/secret", c.getString(c.getColumnIndex("url")));
        assertEquals("https://example.org/secret/final", c.getString(c.getColumnIndex("final_url")));
        c.close();

        SecretActivity menu = openMenu();
        ListView list = fragment(menu, HistoryListFragment.class).getListView();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // A history pick returns the started URL, not the final one.
        assertEquals("https://example.org/secret", shadowOf(menu).getResultIntent().getStringExtra("url"));

        // Clearing history empties both the provider and the open list.
        settingsItem(menu, 0);
        confirmDialog();
        assertEquals(0, rows(HISTORY));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void settingsChangePinTimingAndAppInfo() {
        startInSecretMode();
        SecretActivity menu = openMenu();

        settingsItem(menu, 1);
        PinActivity pin = next(menu, PinActivity.class);
        // A wrong current PIN shows a toast and the screen keeps asking. 123456 is then accepted
        // as the current PIN, and 654321 becomes the new one.
        enterPin(pin, "000000");
        assertEquals("PIN incorrect", ShadowToast.getTextOfLatestToast());
        enterPin(pin, "123456");
        enterPin(pin, "654321");
        returnResult(pin, menu);
        assertEquals("654321", prefs.getString("pin", null));

        settingsItem(menu, 2);
        LogOutTimingActivity timing = next(menu, LogOutTimingActivity.class);
        RadioGroup choices = view(timing, R.id.log_out_radio_group);
        // Immediate log-out is the preselected choice.
        assertEquals(R.id.immediate_log_out, choices.getCheckedRadioButtonId());
        choices.check(R.id.one_minute_log_out);
        click(timing, R.id.back_button);
        returnResult(timing, menu);
        // One minute is stored in milliseconds: 60 × 1000 = 60000.
        assertEquals(60000L, prefs.getLong("logout_timing", 0));

        settingsItem(menu, 5);
        // The app-info item ends the menu like a bookmark pick, with RESULT_URL and the app_url
        // string.
        assertEquals(SecretActivity.RESULT_URL, shadowOf(menu).getResultCode());
        assertEquals(app.getString(R.string.app_url), shadowOf(menu).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void logOutAndDeleteAllData() {
        startInSecretMode();
        SecretActivity menu = openMenu();
        settingsItem(menu, 3);
        confirmDialog();
        // A confirmed log-out ends the menu with RESULT_LOGOUT. Once main resumes, the menu button
        // is hidden because the browser is back in normal mode.
        assertEquals(SecretActivity.RESULT_LOGOUT, shadowOf(menu).getResultCode());
        returnResult(menu, main);
        controller.resume();
        assertEquals(View.GONE, view(main, R.id.toolbar_menu).getVisibility());

        store(BOOKMARKS, "https://example.org/b");
        store(HISTORY, "https://example.org/h");
        // Entering the PIN again returns to secret mode before the wipe.
        enterPinDialog("123456");
        menu = openMenu();
        settingsItem(menu, 4);
        confirmDialog();
        PinActivity pin = next(menu, PinActivity.class);
        // A wrong PIN keeps the PIN screen open and deletes nothing.
        enterPin(pin, "999999");
        assertFalse(pin.isFinishing());
        assertEquals(1, rows(BOOKMARKS));

        enterPin(pin, "123456");
        returnResult(pin, menu);
        // The right PIN removes every bookmark, all history and the stored PIN, then logs out.
        assertEquals(0, rows(BOOKMARKS));
        assertEquals(0, rows(HISTORY));
        assertNull(prefs.getString("pin", null));
        assertEquals(SecretActivity.RESULT_LOGOUT, shadowOf(menu).getResultCode());
    }
}
