/*
 * Tests the tab switcher opened from MainActivity's toolbar: listing, picking, adding and closing
 * tabs by button or swipe. It also checks how MainActivity's current tab and tab-count icon
 * follow. Each switcher trip pauses main, acts on the switcher's list, then returns its result and
 * resumes main, as a real activity change would. Tab identity is checked with assertSame on the
 * fragment objects rather than by URL.
 */
package com.ralbetro.privatebrowser;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbetro.privatebrowser.activities.TabActivity;
import com.ralbetro.privatebrowser.fragments.FiftyWebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsTest extends Device {

    /**
     * Pausing main matches the lifecycle when the switcher covers it.
     */
    private TabActivity openSwitcher() {
        click(main, R.id.toolbar_tabs);
        controller.pause();
        return next(main, TabActivity.class);
    }

    /**
     * Main resumes only after the result is delivered, so it sees the switcher's choice when it
     * comes back.
     */
    private void backToBrowser(TabActivity switcher) {
        returnResult(switcher, main);
        controller.resume();
        idle(100);
    }

    /**
     * Clicks the close button in the row at position, then idles one second before the list is
     * checked.
     */
    private void closeRow(TabActivity switcher, int position) {
        switcher.getListView().getChildAt(position).findViewById(R.id.image_close_button).performClick();
        idle(1000);
    }

    /**
     * Drags the row half its width to the right, which the swipe test shows is enough to dismiss
     * it.
     */
    private void swipeRow(TabActivity switcher, int position) {
        View row = switcher.getListView().getChildAt(position);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, row.getWidth() / 2, 10, 0));
        // The row has moved with the finger, so the lift is at the same place in the row
        row.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(1000);
    }

    /**
     * Returns the resource id the tab button's drawable came from. The icon follows the tab count:
     * filter_1 for one tab, filter_2 for two.
     */
    private int tabIcon() {
        return shadowOf(((ImageView) view(main, R.id.toolbar_tabs)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void switcherListsPicksAddsAndClosesTabs() {
        start();
        FiftyWebViewFragment first = main.getCurrentTab();
        TabActivity switcher = openSwitcher();
        ListView list = switcher.getListView();
        assertEquals(1, list.getAdapter().getCount());
        TextView domain = (TextView) list.getChildAt(0).findViewById(R.id.text_page_domain);
        // A new browser's single tab shows the first-run URL as its domain.
        assertEquals(app.getString(R.string.firstrun_url), domain.getText().toString());

        click(switcher, R.id.button_new_tab);
        backToBrowser(switcher);
        assertEquals(2, app.getTabs().size());
        FiftyWebViewFragment second = main.getCurrentTab();
        assertNotSame(first, second);
        assertEquals(R.drawable.ic_action_filter_2, tabIcon());

        switcher = openSwitcher();
        // Picking row 0 makes the first tab current and visible again.
        switcher.getListView().performItemClick(null, 0, 0);
        backToBrowser(switcher);
        assertSame(first, main.getCurrentTab());
        assertTrue(first.isVisible());

        // Closing the current tab makes the last one current
        switcher = openSwitcher();
        // Closing the current first tab makes the remaining second tab current and removes the
        // first fragment.
        closeRow(switcher, 0);
        assertEquals(1, switcher.getListView().getAdapter().getCount());
        click(switcher, R.id.button_close);
        backToBrowser(switcher);
        assertEquals(1, app.getTabs().size());
        assertSame(second, main.getCurrentTab());
        assertEquals(null, main.getFragmentManager().findFragmentByTag(first.getTag()));
        assertEquals(R.drawable.ic_action_filter_1, tabIcon());

        // Closing the last tab opens a new one
        switcher = openSwitcher();
        // Closing the only tab finishes the switcher on its own, and main gets a fresh tab.
        closeRow(switcher, 0);
        assertTrue(switcher.isFinishing());
        backToBrowser(switcher);
        assertEquals(1, app.getTabs().size());
        assertNotSame(second, main.getCurrentTab());
        assertEquals(R.drawable.ic_action_filter_1, tabIcon());

        // Back pressed before the switcher is gone still leaves one new tab
        FiftyWebViewFragment third = main.getCurrentTab();
        switcher = openSwitcher();
        closeRow(switcher, 0);
        // Pressing back while the close is still pending must still leave exactly one new tab.
        switcher.onBackPressed();
        backToBrowser(switcher);
        assertEquals(1, app.getTabs().size());
        assertNotSame(third, main.getCurrentTab());
    }

    @Test
    public void swipingTheBottomTabAwayLeavesTheListUsable() {
        start();
        FiftyWebViewFragment first = main.getCurrentTab();
        TabActivity switcher = openSwitcher();
        click(switcher, R.id.button_new_tab);
        backToBrowser(switcher);

        switcher = openSwitcher();
        // Swiping away row 1, the bottom and current tab, leaves one tab and a list that still
        // takes input.
        swipeRow(switcher, 1);
        assertEquals(1, app.getTabs().size());
        assertTrue(switcher.getListView().isEnabled());
        View row = switcher.getListView().getChildAt(0);
        // A plain tap on the remaining row picks it and finishes the switcher.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(switcher.isFinishing());
        backToBrowser(switcher);
        assertSame(first, main.getCurrentTab());
    }
}
