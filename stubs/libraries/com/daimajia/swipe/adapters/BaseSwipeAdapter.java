/*
 * Stand-in for AndroidSwipeLayout (not served by any registry here): only the members this app
 * calls.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * Rows are made by generateView when no view can be reused, then filled by fillValues.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {
    private final Set<SwipeLayout> mSwipeLayouts = new HashSet<>();

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = generateView(position, parent);
            SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));
            if (swipeLayout != null) mSwipeLayouts.add(swipeLayout);
        }
        fillValues(position, view);
        return view;
    }

    public void closeAllItems() {
        for (SwipeLayout swipeLayout : mSwipeLayouts) {
            swipeLayout.close();
        }
    }
}
