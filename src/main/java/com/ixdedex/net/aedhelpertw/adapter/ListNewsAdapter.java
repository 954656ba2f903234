/*
 * Binds a list of AEDNews objects to rows of a list widget. Each row, inflated from the
 * constructor's layout resource, shows the title, source and post date in three text views. The
 * views are found by id once, kept in a ViewHolder set as the row's tag, and reused when the list
 * recycles a row. It uses the same row ids as ListOtherPlaceadapter.
 */
package com.ixdedex.net.aedhelpertw.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdedex.net.aedhelpertw.R;
import com.ixdedex.net.aedhelpertw.model.AEDNews;

import java.util.ArrayList;
import java.util.List;

public class ListNewsAdapter extends BaseAdapter {
    LayoutInflater mInflater;
    List list = new ArrayList();
    Activity act = null;

    int nResID;

    public ListNewsAdapter(Activity context, int tResID, List objects) {
        mInflater = LayoutInflater.from(context);
        act = context;
        list = objects;
        nResID = tResID;

    }

    public int getCount() {
        return list == null ? 0 : list.size();
    }

    public Object getItem(int position) {
        return list == null ? null : list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = mInflater.inflate(nResID, parent, false);
            holder = new ViewHolder();
            holder.text1 = (TextView) convertView.findViewById(R.id.list_other_place_text1);
            holder.text2 = (TextView) convertView.findViewById(R.id.list_other_place_text2);
            holder.text3 = (TextView) convertView.findViewById(R.id.list_other_place_text3);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Items must be AEDNews; any other type throws ClassCastException here.
        AEDNews news = (AEDNews) list.get(position);
        {
            TextView tvText1 = holder.text1;
            if (tvText1 != null) {
                // Selecting the view lets a TextView set to marquee ellipsize scroll its text;
                // without that setting it has no visible effect.
                tvText1.setSelected(true);
                // Concatenating with an empty string shows a null title as the text null instead
                // of passing null to setText.
                tvText1.setText(""+news.title);
            }
        }
        {
            TextView tvText2 = holder.text2;
            if (tvText2 != null) {
                // Each of the three views is null-checked, so a layout that lacks one of the ids
                // simply leaves that field out.
                tvText2.setText(""+news.source);
            }
        }
        {
            TextView tvText3 = holder.text3;
            if (tvText3 != null) {
                tvText3.setText(""+news.postDate);
            }
        }

        return convertView;
    }
    static class ViewHolder {
        TextView text1;
        TextView text2;
        TextView text3;
    }
}
