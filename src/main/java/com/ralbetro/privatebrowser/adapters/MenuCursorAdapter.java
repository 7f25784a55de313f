/*
 * Binds history-style menu rows from a cursor into a caller-chosen layout, showing each entry's
 * favicon and title. A blob that is empty or cannot be decoded is replaced by the default image.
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

public class MenuCursorAdapter extends SimpleCursorAdapter {

    /**
     * Layout resource given to the constructor and inflated for each new row.
     */
    private int layout;

    public MenuCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.layout = layout;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(layout, parent, false);
    }

    @Override
    public void bindView(View v, Context context, Cursor c) {
        int iconColumn = c.getColumnIndex("favicon");
        byte[] icon = c.getBlob(iconColumn);

        int titleColumn = c.getColumnIndex("title");
        String title = c.getString(titleColumn);

        ImageView iconView = (ImageView) v.findViewById(R.id.menu_item_icon);

        Log.e("HISTORY", c.getLong(c.getColumnIndex("timestamp")) + "");



        // Display default icon if cursor returns no icon
        if (icon == null || icon.length <= 0) {
            // A null or zero-length blob skips decoding and shows the default image.
            iconView.setImageResource(R.drawable.ic_action_image);
        } else {
            Bitmap iconBmp = BitmapFactory.decodeByteArray(icon, 0, icon.length);
            // decodeByteArray returns null for unsupported formats, so fall back to the default icon
            if (iconBmp == null) {
                iconView.setImageResource(R.drawable.ic_action_image);
            } else {
                iconView.setImageBitmap(iconBmp);
            }
        }

        TextView titleView = (TextView) v.findViewById(R.id.menu_item_title);
        titleView.setText(title);
    }

}
