/*
 * A list adapter whose contents are appended in call order, each entry marked as a header or an
 * item. getView counts how many earlier entries have the same kind and passes that count to the
 * subclass's header builder or item builder. Header rows are reported as disabled. Each add
 * notifies the attached list so it redraws.
 */
package com.zenrirex.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list of section headers and items, shown as two view types. Headers can't be tapped.
 */
public abstract class SectionAdapter extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    /**
     * The two lists always have the same length and are indexed together; both add methods append
     * to both lists, so entry n's kind is headers.get(n).
     */
    private final ArrayList<Object> entries = new ArrayList<>();
    private final ArrayList<Boolean> headers = new ArrayList<>();

    /**
     * i is the entry's index among the entries of its own type, position its place in the list.
     */
    public abstract View getItemView(int i, View convertView, ViewGroup parent, int position, Object item);

    public abstract View getHeaderView(int i, View convertView, ViewGroup parent, int position, Object item);

    public void addItem(Object item) {
        entries.add(item);
        headers.add(false);
        notifyDataSetChanged();
    }

    public void addHeader(Object header) {
        entries.add(header);
        headers.add(true);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the list recycle a header row only into another header and an item
        // row only into another item.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The returned values must lie in 0..getViewTypeCount()-1, which both constants do.
        return headers.get(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        return !headers.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean header = headers.get(position);
        int i = 0;
        // This is a linear scan on every call. For the entries H, A, B, H, C, position 4 (C) gets
        // i = 2 and position 3 (the second H) gets i = 1.
        for (int p = 0; p < position; p++) {
            if (headers.get(p) == header) {
                i++;
            }
        }
        return header ? getHeaderView(i, convertView, parent, position, entries.get(position))
                : getItemView(i, convertView, parent, position, entries.get(position));
    }
}
