/*
 * Adapts the shared list of open tab fragments for the tab switcher, showing each tab's URL,
 * title, favicon and screenshot. The list is held by reference, so removals made by the activity
 * show up on the next notifyDataSetChanged. Each row gets the swipe touch listener handed in, and
 * its close button reports the tab to the deletion listener. Ids are taken from each fragment's
 * tag and declared stable, which lets the activity match rows by id across a data change.
 */
package com.ralbetro.privatebrowser.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbetro.privatebrowser.R;
import com.ralbetro.privatebrowser.activities.TabActivity;
import com.ralbetro.privatebrowser.fragments.FiftyWebViewFragment;

import java.util.List;
import java.util.Random;

public class TabSwitchAdapter extends BaseAdapter {

    private Context context;

    /**
     * Same list object the caller passed in; not copied.
     */
    private List<FiftyWebViewFragment> openTabs;

    private View.OnTouchListener touchListener;

    private TabDeletionListener tabDeletionListener;

    public interface TabDeletionListener {
        void onTabDeleted(FiftyWebViewFragment tab, View view);
    }

    public TabSwitchAdapter(List<FiftyWebViewFragment> tabs, View.OnTouchListener swipeToDismiss, Context context) {
        openTabs = tabs;
        this.context = context;
        touchListener = swipeToDismiss;
        // The context must be a TabActivity, otherwise this cast throws ClassCastException.
        tabDeletionListener = (TabActivity) context;
    }

    @Override
    public int getCount() {
        return openTabs.size();
    }

    @Override
    public Object getItem(int position) {
        return openTabs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A tag must parse as a long or parseLong throws; a tab with no tag gets a new random id
        // on each call.
        return openTabs.get(position).getTag() == null ? new Random().nextLong() : Long.parseLong(openTabs.get(position).getTag());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TabHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_tab_list, parent, false);
            holder = new TabHolder();
            holder.domain = (TextView) convertView.findViewById(R.id.text_page_domain);
            holder.description = (TextView) convertView.findViewById(R.id.text_page_description);
            holder.icon = (ImageView) convertView.findViewById(R.id.image_page_icon);
            holder.screenshot = (ImageView) convertView.findViewById(R.id.image_screenshot);
            holder.closeButton = (ImageView) convertView.findViewById(R.id.image_close_button);
            convertView.setTag(holder);
            // The touch listener is set only on freshly inflated rows; recycled rows already carry
            // it.
            convertView.setOnTouchListener(touchListener);
        } else {
            holder = (TabHolder) convertView.getTag();
        }

        FiftyWebViewFragment webViewFragment = openTabs.get(position);

        holder.domain.setText(webViewFragment.getUrl());
        holder.description.setText(webViewFragment.getTitle());
        holder.icon.setImageBitmap(webViewFragment.getFavicon());
        holder.screenshot.setImageBitmap(webViewFragment.getScreenshot());
        // Replaced on every bind so the click uses the position of the tab now shown in this row,
        // read from the list at click time.
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FiftyWebViewFragment fragment = openTabs.get(position);
                tabDeletionListener.onTabDeleted(fragment, view);
            }
        });

        return convertView;
    }

    @Override
    public boolean hasStableIds(){
        // Tells the list that an id keeps naming the same tab across data changes.
        return true;
    }

    private static class TabHolder {
        TextView domain;
        TextView description;
        ImageView icon;
        ImageView screenshot;
        ImageView closeButton;
    }
}
