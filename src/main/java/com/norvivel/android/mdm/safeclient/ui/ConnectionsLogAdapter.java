package com.norvivel.android.mdm.safeclient.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the activity log (UserLog entries): the entry's type and message.
 */
public class ConnectionsLogAdapter extends BaseAdapter {

    private final Activity activity;
    private List<JSONCursor> items = new ArrayList<>();

    public ConnectionsLogAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItems(List<JSONCursor> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }

    public void refresh() {
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        row.setPadding(16, 16, 16, 16);
        JSONCursor item = items.get(position);
        row.setText(item.optString("type", "") + ": " + item.optString("message", ""));
        return row;
    }
}
