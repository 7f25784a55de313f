/*
 * Backs a list with one row per entry of titles, pairing titles[i] with the drawable resource at
 * index i of icons. A row is inflated from item_menu only when the list offers no view to recycle,
 * so the icon and title are set again on every getView call.
 */
package com.ralbetro.privatebrowser.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbetro.privatebrowser.R;

/**
 * Rows of a fixed menu: the icon and the title at each position.
 */
public class MenuListAdapter extends BaseAdapter {
    private String[] titles;
    private TypedArray icons;
    private Context context;

    public MenuListAdapter(String[] titles, TypedArray icons, Context context) {
        this.titles = titles;
        this.icons = icons;
        this.context = context;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id; nothing here replaces the titles array, so ids stay
        // stable.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.menu_item_icon)).setImageResource(icons.getResourceId(position, -1));
        ((TextView) convertView.findViewById(R.id.menu_item_title)).setText(titles[position]);
        return convertView;
    }
}
