/*
 * Binds bookmark rows from a cursor into a caller-chosen layout, showing each row's favicon and
 * title and wiring a delete button per row. Pressing delete removes that bookmark through the
 * bookmarks content provider by its _id, then re-runs the cursor query so the list redraws without
 * the row.
 */
package com.ralbetro.privatebrowser.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ralbetro.privatebrowser.R;
import com.ralbetro.privatebrowser.providers.BookmarksProviderAPI;

public class BookmarkCursorAdapter extends SimpleCursorAdapter {

    /**
     * Row layout resource passed to the constructor and reused by newView for every new row.
     */
    private int layout;

    public BookmarkCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.layout = layout;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The parent is not attached here because the list adds the returned view itself.
        return inflater.inflate(layout, parent, false);
    }

    @Override
    public void bindView(View v, final Context context, final Cursor c) {
        // The cursor must carry favicon, title and _id columns.
        int iconColumn = c.getColumnIndex("favicon");
        byte[] icon = c.getBlob(iconColumn);

        int titleColumn = c.getColumnIndex("title");
        String title = c.getString(titleColumn);

        ImageView iconView = (ImageView) v.findViewById(R.id.menu_item_icon);

        // Display default icon if cursor returns no icon
        if (icon == null || icon.length <= 0) {
            // A null or zero-length favicon blob shows the default image.
            iconView.setImageResource(R.drawable.ic_action_image);
        } else {
            Bitmap iconBmp = BitmapFactory.decodeByteArray(icon, 0, icon.length);
            // Bytes that BitmapFactory cannot decode give null and also fall back to the default
            // image.
            if (iconBmp == null) {
                iconView.setImageResource(R.drawable.ic_action_image);
            } else {
                iconView.setImageBitmap(iconBmp);
            }
        }

        TextView titleView = (TextView) v.findViewById(R.id.menu_item_title);
        titleView.setText(title);

        // The id is captured per bind, so a recycled row's listener always deletes the bookmark
        // currently shown in it.
        final String id = String.valueOf(c.getInt(c.getColumnIndex("_id")));
        ImageView deleteButton = (ImageView) v.findViewById(R.id.menu_item_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String where = "_id=?";
                String[] args = {id};
                Log.e("BookmarkCursorAdapter", "Clicked delete button for bookmark: " + id);
                context.getContentResolver().delete(BookmarksProviderAPI.BookmarksColumns.CONTENT_URI, where, args);
                // Requery reloads the deleted row's absence before notifyDataSetChanged asks the
                // list to rebind.
                c.requery();
                notifyDataSetChanged();
            }
        });
    }

}
