/*
 * Shows every stored bookmark and, above the list, a bar for bookmarking the page that was open,
 * whose title, url and favicon come in the fragment arguments. onCreate reads those arguments,
 * onCreateView fills the bar and hides it when there is no url, and onActivityCreated queries the
 * bookmarks provider into a cursor adapter. Tapping a row sends its url back to the host activity
 * as RESULT_URL and finishes it. The add button inserts a row, and refreshList then re-queries so
 * the new bookmark appears.
 */
package com.ralbetro.privatebrowser.fragments;

import android.app.ListFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbetro.privatebrowser.R;
import com.ralbetro.privatebrowser.activities.SecretActivity;
import com.ralbetro.privatebrowser.adapters.BookmarkCursorAdapter;
import com.ralbetro.privatebrowser.providers.BookmarksProviderAPI;

import java.io.ByteArrayOutputStream;

public class BookmarksListFragment extends ListFragment implements View.OnClickListener {
    private final String TAG = "BookmarksListFragment";
    private BookmarkCursorAdapter adapter;
    private Bitmap currentIcon;
    private String currentTitle;
    private String currentUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read without a null check, so the fragment must be created with an arguments bundle.
        Bundle args = getArguments();
        currentTitle = args.getString("current_description");
        currentUrl = args.getString("current_url");
        currentIcon = args.getParcelable("current_favicon");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null projection and selection fetch every column of every bookmark in the provider's
        // default order.
        Cursor c = getActivity().getContentResolver().query(BookmarksProviderAPI.BookmarksColumns.CONTENT_URI, null, null, null, null);

        // Matched by index with the view ids below, so favicon goes to the icon view and url goes
        // to the title view.
        String[] from = new String[] {"favicon", "url"};
        adapter = new BookmarkCursorAdapter(getActivity(), R.layout.item_menu_delete, c, from,
                new int[] {R.id.menu_item_icon, R.id.menu_item_title}, 0);

        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView (LayoutInflater inflater,
                            ViewGroup container,
                            Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.fragment_bookmarks, container, false);

        ((TextView) convertView.findViewById(R.id.bookmark_description)).setText(currentTitle);
        ((TextView) convertView.findViewById(R.id.bookmark_title)).setText(currentUrl);
        ((ImageView) convertView.findViewById(R.id.bookmark_favicon)).setImageBitmap(currentIcon);
        convertView.findViewById(R.id.add_bookmark_button).setOnClickListener(this);

        // The add bar is hidden for both a null and an empty url, since there is then nothing to
        // bookmark.
        if (currentUrl != null && !currentUrl.isEmpty())
            convertView.findViewById(R.id.add_bookmark_bar).setVisibility(View.VISIBLE);
        else
            convertView.findViewById(R.id.add_bookmark_bar).setVisibility(View.GONE);

        return convertView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter's item is its cursor moved to the tapped row, so the url is read from that
        // row.
        Cursor c = (Cursor) l.getItemAtPosition(position);
        String url = c.getString(c.getColumnIndex("url"));
        Intent data = new Intent();
        data.putExtra("url", url);
        // RESULT_URL with a "url" extra is the same reply SettingsFragment sends for its app info
        // item.
        getActivity().setResult(SecretActivity.RESULT_URL, data);
        getActivity().finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Add bookmark
            case R.id.add_bookmark_button:
                ContentValues cv = new ContentValues();

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (currentIcon != null) {
                    // PNG is lossless, so the quality value 100 has no effect.
                    currentIcon.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    cv.put("favicon", byteArray);
                } else {
                    // The cast picks the byte[] overload of put, since a bare null would match
                    // several overloads.
                    cv.put("favicon", (byte[]) null);
                }

                cv.put("url", currentUrl);
                cv.put("title", currentTitle);
                cv.put("timestamp", System.currentTimeMillis());

                try {
                    getActivity().getContentResolver().insert(BookmarksProviderAPI.BookmarksColumns.CONTENT_URI, cv);
                    refreshList();
                } catch (SQLException ex) {
                    // Only SQLException is caught here; when it occurs the list is not refreshed.
                    Log.e(TAG, "Unable to add bookmark.");
                }
                break;
        }
    }

    public void refreshList() {
        // getActivity is null once the fragment is detached, and the refresh is then skipped.
        if (getActivity() != null) {
            Log.e(TAG, "Refreshing list");
            Cursor c = getActivity().getContentResolver().query(BookmarksProviderAPI.BookmarksColumns.CONTENT_URI, null, null, null, null);
            // changeCursor closes the cursor it replaces.
            adapter.changeCursor(c);
            adapter.notifyDataSetChanged();
        }
    }
}
