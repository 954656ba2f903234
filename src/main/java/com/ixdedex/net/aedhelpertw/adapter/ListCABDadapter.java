/*
 * Feeds a list widget from a caller-supplied list whose items are String arrays. Each row is
 * inflated from the layout resource given to the constructor, shows the array's first element as
 * its label, and gets one of seven background drawables picked by row position. Views are reused
 * through a ViewHolder stored as the row's tag, so the lookups by id run only when a row is first
 * inflated.
 */
package com.ixdedex.net.aedhelpertw.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdedex.net.aedhelpertw.R;

import java.util.ArrayList;
import java.util.List;

public class ListCABDadapter extends BaseAdapter {
    LayoutInflater mInflater;
    /**
     * Replaced by the constructor's argument, which may be null; the null checks in getCount and
     * getItem cover that case.
     */
    List list = new ArrayList();
    Activity act = null;

    /**
     * Layout inflated for every new row; it must hold grid_text as an ImageView and imageText as a
     * TextView, or the casts in getView throw ClassCastException.
     */
    int nResID;

    public ListCABDadapter(Activity context, int tResID, List objects) {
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
        // The id is just the position, so it follows the row's place and not the item.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            // attachToRoot is false because the list attaches the row itself; passing parent still
            // lets the layout's own params apply.
            convertView = mInflater.inflate(nResID, parent, false);
            holder = new ViewHolder();
            holder.text = (ImageView) convertView.findViewById(R.id.grid_text);
            holder.name = (TextView) convertView.findViewById(R.id.imageText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only element 0 is read, so each array needs at least one entry.
        String[] arr = (String[]) list.get(position);
        holder.name.setText(arr[0]);
        {
            ImageView tvState = holder.text;
            if (tvState != null) {
                // The background depends on position alone, not on the item; positions from 7 on
                // set no background in this switch.
                switch (position) {
                    case 0:
                        tvState.setBackgroundResource(R.drawable.other1_state);
                        break;
                    case 1:
                        tvState.setBackgroundResource(R.drawable.other2_state);
                        break;
                    case 2:
                        tvState.setBackgroundResource(R.drawable.other3_state);
                        break;
                    case 3:
                        tvState.setBackgroundResource(R.drawable.other4_state);
                        break;
                    case 4:
                        tvState.setBackgroundResource(R.drawable.other5_state);
                        break;
                    case 5:
                        tvState.setBackgroundResource(R.drawable.other6_state);
                        break;
                    case 6:
                        tvState.setBackgroundResource(R.drawable.other7_state);
                        break;
                }
            }
        }

        return convertView;
    }
    static class ViewHolder {
        ImageView text;
        TextView name;
    }
}
