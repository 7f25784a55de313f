/*
 * Holds a single LinearLayout in a horizontal scroll view and fills it, when setViewPager is
 * called, with one tab view per pager page. setCustomTabView and setDistributeEvenly must be
 * called first, since their values are read only while the strip is built. Tab clicks and page
 * changes meet in one rule: a click moves the pager to the tab's index, and the pager's
 * page-selected event marks that index's tab selected.
 */
package com.ralbetro.privatebrowser.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs above a ViewPager, one for each page: tapping a tab shows its page, and the tab
 * of the page shown is marked selected.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout tabStrip;
    private boolean distributeEvenly;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the strip to the scroll view's width when the tabs are narrower, so weighted
        // tabs can span it.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Each tab is inflated from layoutResId; its text goes in the view with textViewId, or in the
     * layout's root when no view has that id.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        populateTabStrip();
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab's index in the strip is its page index, since tabs are added in page
                // order and nothing else enters the strip.
                viewPager.setCurrentItem(tabStrip.indexOfChild(v));
            }
        };

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            TextView tabTitleView = (TextView) tabView.findViewById(tabViewTextViewId);
            // Without a view of that id, the inflated root itself must be a TextView or the cast
            // fails.
            if (tabTitleView == null) {
                tabTitleView = (TextView) tabView;
            }
            if (distributeEvenly) {
                // The params are LinearLayout ones because inflate was given tabStrip as parent;
                // width 0 and weight 1 share the width equally, e.g. three tabs get a third each.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }
            tabTitleView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);
            tabStrip.addView(tabView);
        }
        // The page listener fires only on later changes, so the current page is marked here.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
    }
}
