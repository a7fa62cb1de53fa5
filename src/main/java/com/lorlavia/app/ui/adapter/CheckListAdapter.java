package com.lorlavia.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice list for ListDialogFragment: one row per item, the row at the checked index is
 * marked, and tapping a row moves the mark there. getCheckedIndex returns the checked index.
 */
public class CheckListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<String> items = new ArrayList<>();
    private int checked = -1;

    public CheckListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<String> newItems, int checkedIndex) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        checked = checkedIndex;
        notifyDataSetChanged();
    }

    public int getCheckedIndex() {
        return checked;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        view.setText(items.get(position));
        view.setChecked(position == checked);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = position;
                notifyDataSetChanged();
            }
        });
        return view;
    }
}
