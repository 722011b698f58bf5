/*
 * Fills each sliding-menu row from three parallel arrays indexed by position. The row count comes
 * from names, so infos and images need at least as many entries.
 */
package com.evdafen.kuaifit_android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of the sliding menu: icon, name and info, one row for each name.
 */
public class CustomAdapter extends ArrayAdapter<String> {

    private final String[] mNames;
    private final String[] mInfos;
    private final Integer[] mImages;

    public CustomAdapter(Context context, String[] names, String[] infos, Integer[] images) {
        super(context, R.layout.menu_list_item, names);
        mNames = names;
        mInfos = infos;
        mImages = images;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one and inflates a new one only otherwise.
        // All three fields are set each time, so nothing from the row's previous position remains.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.menu_list_item, parent, false);
        }
        ((ImageView) row.findViewById(R.id.menuItemIcon)).setImageResource(mImages[position]);
        ((TextView) row.findViewById(R.id.menuItemName)).setText(mNames[position]);
        ((TextView) row.findViewById(R.id.menuItemInfo)).setText(mInfos[position]);
        return row;
    }
}
