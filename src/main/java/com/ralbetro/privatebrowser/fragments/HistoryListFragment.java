/*
 * Queries the history provider through the content resolver when the activity is created, and
 * binds each row's favicon and title columns to the icon and title views of item_menu via
 * MenuCursorAdapter. refreshList runs the same query again and swaps the result into the adapter.
 * A tap reads the tapped row's url column, sets it as the activity's result under RESULT_URL, and
 * finishes the activity.
 */
package com.ralbetro.privatebrowser.fragments;

import android.app.ListFragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.ralbetro.privatebrowser.R;
import com.ralbetro.privatebrowser.activities.SecretActivity;
import com.ralbetro.privatebrowser.adapters.MenuCursorAdapter;
import com.ralbetro.privatebrowser.providers.WebHistoryProviderAPI;

/**
 * Lists the pages visited in secret mode, newest first; a tap returns the page's URL to the
 * calling activity.
 */
public class HistoryListFragment extends ListFragment {
    private final String TAG = "HistoryListFragment";
    /**
     * Shared by both queries: larger timestamps sort first.
     */
    private static final String NEWEST_FIRST = WebHistoryProviderAPI.WebHistoryColumns.TIMESTAMP + " DESC";
    private MenuCursorAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Cursor c = getActivity().getContentResolver().query(WebHistoryProviderAPI.WebHistoryColumns.CONTENT_URI, null, null, null, NEWEST_FIRST);

        String[] from = new String[] {"favicon", "title"};
        adapter = new MenuCursorAdapter(getActivity(), R.layout.item_menu, c, from,
                new int[] {R.id.menu_item_icon, R.id.menu_item_title}, 0);

        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor c = (Cursor) l.getItemAtPosition(position);
        Intent data = new Intent();
        data.putExtra("url", c.getString(c.getColumnIndex("url")));
        getActivity().setResult(SecretActivity.RESULT_URL, data);
        getActivity().finish();
    }

    public void refreshList() {
        // Without an attached activity there is no content resolver to ask, so the refresh is
        // skipped.
        if (getActivity() != null) {
            Log.e(TAG, "Refreshing list");
            Cursor c = getActivity().getContentResolver().query(WebHistoryProviderAPI.WebHistoryColumns.CONTENT_URI, null, null, null, NEWEST_FIRST);
            // changeCursor closes the previous cursor as it swaps in the new one.
            adapter.changeCursor(c);
            adapter.notifyDataSetChanged();
        }
    }
}
