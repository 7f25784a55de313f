package com.ralbetro.privatebrowser.activities;

import android.animation.Animator;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralbetro.privatebrowser.R;
import com.ralbetro.privatebrowser.adapters.TabSwitchAdapter;
import com.ralbetro.privatebrowser.application.Ferrum;
import com.ralbetro.privatebrowser.fragments.FiftyWebViewFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity that lists open tabs and allows the user to switch, delete, or create new tabs
 */
public class TabActivity extends ListActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TabSwitchAdapter.TabDeletionListener {

    /**
     * Result codes sent back to the caller alongside the "tab" position and the "deleted_ids"
     * extras; RESULT_TAB_SELECTED carries the tapped tab, RESULT_NEW_TAB asks the caller to open a
     * fresh tab.
     */
    public static final int RESULT_TAB_SELECTED = 2;
    public static final int RESULT_NEW_TAB = 3;

    /**
     * Collection of open tab fragments to be shown in the ListView
     */
    private List<FiftyWebViewFragment> fragments;

    /**
     * Tags of the deleted tabs, returned to the caller with the result
     */
    private ArrayList<String> deletedIds;

    // ANIMATION
    private static final int SWIPE_DURATION = 250;
    private static final int MOVE_DURATION = 150;

    /**
     * Maps adapter item ids to each visible row's top before a removal, so the pre-draw pass can
     * slide survivors from their old positions; cleared after every pass.
     */
    private HashMap<Long, Integer> mItemIdTopMap = new HashMap<>();
    /**
     * Shared between the touch listener and the removal animation; set once a move passes the
     * touch slop and cleared when the list is re-enabled or the gesture is cancelled.
     */
    boolean isSwiping = false;
    /**
     * Guards against a second finger starting another press while one row is already being
     * handled.
     */
    boolean isItemPressed = false;

    /**
     * Initializes and lays out the UI
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);

        // Prevent screenshots
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        findViewById(R.id.button_new_tab).setOnClickListener(this);
        findViewById(R.id.button_close).setOnClickListener(this);
        // The list is the application's own tab list, not a copy, so removals here also change the
        // tabs the caller sees.
        fragments = ((Ferrum) getApplication()).getTabs();
        deletedIds = new ArrayList<>();

        TabSwitchAdapter adapter = new TabSwitchAdapter(fragments, swipeToDismissListener, this);
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();

        getListView().setOnItemClickListener(this);

        // Registered here and unregistered in onDestroy; both must stay paired or the receiver
        // leaks or unregister throws.
        receiver = new LogoutReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralbetro.logout");
        registerReceiver(receiver, filter);
    }

    /**
     * Sets the selected tab as the result and closes
     * @param adapterView
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent data = new Intent();
        // The extra holds the list position, not the tag, so it is only meaningful against the
        // same shared list after any removals made here.
        data.putExtra("tab", position);
        // Deleted tags are attached only when something was removed; the caller must treat a
        // missing extra as an empty list.
        if (!deletedIds.isEmpty()) {
            data.putStringArrayListExtra("deleted_ids", deletedIds);
        }
        setResult(RESULT_TAB_SELECTED, data);
        finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    /**
     * Button click handler, sets the result and finishes
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.button_close:
                Intent closeData = new Intent();
                if (!deletedIds.isEmpty()) {
                    closeData.putStringArrayListExtra("deleted_ids", deletedIds);
                }
                setResult(RESULT_CANCELED, closeData);
                finish();
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                break;
            case R.id.button_new_tab:
                Intent data = new Intent();
                if (!deletedIds.isEmpty()) {
                    data.putStringArrayListExtra("deleted_ids", deletedIds);
                }
                setResult(RESULT_NEW_TAB, data);
                finish();
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                break;
        }
    }

    /**
     * User expects to get out of the TabSwitcher, so just finish the activity and return
     */
    @Override
    public void onBackPressed() {
        Intent closeData = new Intent();
        if (!deletedIds.isEmpty()) {
            closeData.putStringArrayListExtra("deleted_ids", deletedIds);
        }
        setResult(RESULT_CANCELED, closeData);
        finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    /**
     * Finishes this activity on the logout broadcast
     */
    public class LogoutReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishing here does not set a result, so any tabs deleted so far are not reported to
            // the caller.
            Log.e("SecretActivity", "Got broadcast");
            finish();
        }
    }
    private LogoutReceiver receiver;

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public void onTabDeleted(FiftyWebViewFragment fragment, View view) {
        // The tag is recorded before animateRemoval drops the fragment from the shared list.
        deletedIds.add(fragment.getTag());
        animateRemoval(getListView(), view);
        // Checked after animateRemoval has already removed the fragment, so this fires when the
        // last tab is deleted.
        if (fragments.isEmpty()) {
            // if there are no tabs left, return the new tab result
            Intent data = new Intent();
            if (!deletedIds.isEmpty()) {
                data.putStringArrayListExtra("deleted_ids", deletedIds);
            }
            setResult(RESULT_NEW_TAB, data);
            finish();
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        }
    }

    /**
     * Sets the animation for a swipe-to-dismiss action. Prevents user interaction until the animation completes.
     */
    private View.OnTouchListener swipeToDismissListener = new View.OnTouchListener() {
        float mDownX;
        private int mSwipeSlop = -1;

        @Override
        public boolean onTouch(final View v, MotionEvent e) {
            // Lazily read once, because the touch slop depends on the display density available
            // from the activity context.
            if (mSwipeSlop < 0) {
                mSwipeSlop = ViewConfiguration.get(TabActivity.this).
                        getScaledTouchSlop();
            }
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A second concurrent press is refused, so only one row can be dragged at a
                    // time.
                    if (isItemPressed) {
                        return false;
                    }
                    isItemPressed = true;
                    mDownX = e.getX();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1);
                    v.setTranslationX(0);
                    isSwiping = false;
                    isItemPressed = false;
                    break;
                case MotionEvent.ACTION_UP: {
                    if (isSwiping) {
                        // Adding the current translation converts the event x, which is relative
                        // to the moved view, back into the coordinates recorded at ACTION_DOWN.
                        float x = e.getX() + v.getTranslationX();
                        float deltaX = x - mDownX;
                        float deltaXAbs = Math.abs(deltaX);
                        float fractionCovered;
                        float endX;
                        float endAlpha;
                        final boolean remove;
                        // Integer division: for a 900 px row the threshold is 300 px.
                        if (deltaXAbs > v.getWidth() / 3) {
                            // Greater than a third of the width, animate it all the way off
                            fractionCovered = deltaXAbs / v.getWidth();
                            endX = deltaX < 0 ? -v.getWidth() : v.getWidth();
                            endAlpha = 0;
                            remove = true;
                        } else {
                            // Not far enough, animate it back
                            fractionCovered = 1 - (deltaXAbs / v.getWidth());
                            endX = 0;
                            endAlpha = 1;
                            remove = false;
                        }
                        // Animate position and alpha of swiped item
                        long duration = (long) ((1 - fractionCovered) * SWIPE_DURATION);
                        // Disabled until the slide-off or removal animation ends, preventing taps
                        // on rows that are about to move.
                        getListView().setEnabled(false);
                        v.animate().setDuration(duration).
                                alpha(endAlpha).translationX(endX).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // Restore animated values
                                v.setAlpha(1);
                                v.setTranslationX(0);
                                if (remove) {
                                    // Looked up after the animation, since positions may have
                                    // shifted while it ran.
                                    final int position = getListView().getPositionForView(v);
                                    FiftyWebViewFragment tabToRemove = (FiftyWebViewFragment) getListAdapter().getItem(position);
                                    // The list stays disabled here; it is re-enabled by the first
                                    // move animation in animateRemoval, or there when no row moves.
                                    onTabDeleted(tabToRemove, v);
                                } else {
                                    // Otherwise, just move item back to normal
                                    isSwiping = false;
                                    getListView().setEnabled(true);
                                }
                            }
                        });
                    } else {
                        // A press that never passed the slop counts as a normal tap, because this
                        // listener consumes the events the list would otherwise use.
                        final int position = getListView().getPositionForView(v);
                        if (position != ListView.INVALID_POSITION) {
                            getListView().performItemClick(v, position, getListView().getItemIdAtPosition(position));
                        }
                    }
                    isItemPressed = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    float x = e.getX() + v.getTranslationX();
                    float deltaX = x - mDownX;
                    float deltaXAbs = Math.abs(deltaX);
                    if (!isSwiping && deltaXAbs > mSwipeSlop) {
                        isSwiping = true;
                        // Stops the ListView from taking over the gesture as a vertical scroll
                        // once a horizontal swipe has started.
                        getListView().requestDisallowInterceptTouchEvent(true);
                    }
                    if (isSwiping) {
                        v.setTranslationX(deltaX);
                        // Alpha fades linearly with distance, reaching zero at a full row width.
                        v.setAlpha(1 - deltaXAbs / v.getWidth());
                    }
                    break;
                }
                default:
                    return false;
            }
            return true;
        }
    };


    /**
     * Deletes a tab from the list with an animation
     * @param listview List that is key to the fragments
     * @param viewToRemove The view that needs animating.
     */
    private void animateRemoval(final ListView listview, View viewToRemove) {
        // Record the tops of all other visible rows by stable item id before the data changes.
        int firstVisiblePosition = listview.getFirstVisiblePosition();
        for (int i = 0; i < listview.getChildCount(); ++i) {
            View child = listview.getChildAt(i);
            if (child != viewToRemove) {
                int position = firstVisiblePosition + i;
                long itemId = getListAdapter().getItemId(position);
                // Relies on the adapter's stable, tag-derived ids so the same row is found after
                // the list is rebuilt.
                mItemIdTopMap.put(itemId, child.getTop());
            }
        }
        final int position = getListView().getPositionForView(viewToRemove);
        FiftyWebViewFragment tabToRemove = (FiftyWebViewFragment) getListAdapter().getItem(position);
        fragments.remove(tabToRemove);
        ((TabSwitchAdapter) getListAdapter()).notifyDataSetChanged();

        // Notify the adapter that the data set has changed. This means that new views for every
        // row have to be created/bound/etc.

        // Have the listview track a pre-draw and do all the magic
        final ViewTreeObserver observer = listview.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // Removed at once so the offsets are applied to a single layout pass only.
                observer.removeOnPreDrawListener(this);
                boolean firstAnimation = true;
                int firstVisiblePosition = listview.getFirstVisiblePosition();
                for (int i = 0; i < listview.getChildCount(); ++i) {
                    final View child = listview.getChildAt(i);
                    int position = firstVisiblePosition + i;
                    long itemId = getListAdapter().getItemId(position);
                    // A null result means the row was not on screen before, so it is slid in from
                    // an edge.
                    Integer startTop = mItemIdTopMap.get(itemId);
                    int top = child.getTop();
                    if (startTop != null) {
                        // Compares boxed Integer with int, which unboxes, so this is a value
                        // comparison.
                        if (startTop != top) {
                            int delta = startTop - top;
                            // Start at the old position and animate the translation back to zero.
                            child.setTranslationY(delta);
                            // Use translation to animate each child.
                            child.animate().setDuration(MOVE_DURATION).translationY(0);
                            // Only the first animated child gets the end hook, so the list is
                            // re-enabled once rather than once per row.
                            if (firstAnimation) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    child.animate().withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            isSwiping = false;
                                            getListView().setEnabled(true);
                                        }
                                    });
                                } else {
                                    child.animate().setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            isSwiping = false;
                                            getListView().setEnabled(true);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animator) {

                                        }
                                    });
                                }
                                firstAnimation = false;
                            }
                        }
                    } else {
                        // Animate any completely new view entering from the top or bottom of the listview
                        int childHeight = child.getHeight() + listview.getDividerHeight();
                        // The first visible child enters from above
                        if (i <= 0) {
                            childHeight = -childHeight;
                        }
                        child.setTranslationY(childHeight);
                        // Use translation to animate each child.
                        child.animate().setDuration(MOVE_DURATION).translationY(0);
                        if (firstAnimation) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                child.animate().withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        isSwiping = false;
                                        getListView().setEnabled(true);
                                    }
                                });
                            } else {
                                child.animate().setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        isSwiping = false;
                                        getListView().setEnabled(true);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {

                                    }
                                });
                            }
                            firstAnimation = false;
                        }
                    }
                }
                // With no row to move, nothing ends an animation, so the list is re-enabled here.
                if (firstAnimation) {
                    isSwiping = false;
                    getListView().setEnabled(true);
                }
                mItemIdTopMap.clear();
                return true;
            }
        });
    }
}
