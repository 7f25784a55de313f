/*
 * Feeds a grid of keypad keys from two parallel arrays, one holding the key label and one its
 * letters line. Labels that parse as numbers are drawn blue and others gray, the letters line is
 * hidden when empty, and each cell is sized to a quarter of the grid's height. Positions 9 and 11
 * are not clickable.
 */
package com.ralbetro.privatebrowser.adapters;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbetro.privatebrowser.R;

public class NumpadGridAdapter extends BaseAdapter {

    private Context context;

    @Nullable
    private String[] numbers;

    @Nullable
    private String[] letters;

    /**
     * Both arrays must be index-aligned and letters at least as long as numbers, because getView
     * reads letters at the same position.
     */
    public NumpadGridAdapter(String[] numbers, String[] letters, Context context) {
        this.numbers = numbers;
        this.letters = letters;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The key count comes only from the numbers array.
        return numbers.length;
    }

    @Override
    public Object getItem(int position) {
        return numbers[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * For a 12-key grid, position 9 is the first and 11 the last cell of the bottom row.
     */
    @Override
    public boolean isEnabled(int position){
        // disable clicking the * and #
        return !(position == 9 || position == 11);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NumpadHolder holder;

        // A new cell caches its two text views in a holder stored as the view's tag; recycled
        // cells reuse that holder.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_numpad, parent, false);
            holder = new NumpadHolder();
            holder.number = (TextView) convertView.findViewById(R.id.numpad_number);
            holder.letters = (TextView) convertView.findViewById(R.id.numpad_letters);
            convertView.setTag(holder);
        } else {
            holder = (NumpadHolder) convertView.getTag();
        }

        holder.number.setText(numbers[position]);

        try {
            // For example "5" parses and turns blue, while "*" throws NumberFormatException and
            // turns gray.
            Double.parseDouble(numbers[position]);
            holder.number.setTextColor(context.getResources().getColor(R.color.blue));
        } catch (NumberFormatException e) {
            // number isn't a number, so it's a symbol
            holder.number.setTextColor(context.getResources().getColor(R.color.primary_gray));
        }

        holder.letters.setText(letters[position]);
        // An empty letters string collapses the line; the visible branch restores it on recycled
        // cells.
        if (letters[position].isEmpty()) {
            holder.letters.setVisibility(View.GONE);
        } else {
            holder.letters.setVisibility(View.VISIBLE);
        }

        // each of the four rows takes a quarter of the parent's height
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, parent.getHeight() / 4);
        // With a 800-pixel-high grid each cell gets 800 / 4 = 200 pixels.
        convertView.setLayoutParams(params);

        return convertView;
    }

    class NumpadHolder {
        TextView number;
        TextView letters;
    }
}
