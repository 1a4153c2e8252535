/*
 * Renders order items into recycled rows with fixed styling and reads no preferences. Group 90
 * rows show only a bold black name indented by 60 pixels of left padding. Other rows show name,
 * quantity and price in dark grey bold. Views are cached in a ViewHolder on the row tag, and a
 * leading asterisk marks items whose status is locked.
 */
package com.pelrozo.android.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelrozo.android.R;
import com.pelrozo.android.backend.RCMLibs;
import com.pelrozo.android.model.OrderItem;

import java.util.ArrayList;

public class OrderItemAdapter2 extends ArrayAdapter<OrderItem> {


    private ArrayList<OrderItem> data = new ArrayList<OrderItem>();
    private int layoutResourceId;
    private Activity activity;


    public OrderItemAdapter2(Activity act, int layoutResId, ArrayList<OrderItem> data) {
        super(act, layoutResId, data);
        activity = act;
        this.layoutResourceId = layoutResId;
        this.data = data;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder
                holder = null;

        if (row == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.item_order, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) row.findViewById(R.id.tvItemName);
            holder.tvQty = (TextView) row.findViewById(R.id.tvQty);
            holder.tvPrice = (TextView) row.findViewById(R.id.tvPrice);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        OrderItem item=data.get(position);

        String statusPrefix="";

        // The check ignores case, so "LOCKED" also gets the "* " prefix, and the status must not
        // be null here.
        if (item.getStatus().equalsIgnoreCase("locked")) {
            statusPrefix="* ";
        }

        holder.tvName.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        holder.tvQty.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        // Padding is reset before the branch because a recycled row may still carry the 60-pixel
        // indent from a group 90 item.
        holder.tvName.setPadding(0,0,0,0);


        // Group 90 items are shown as name-only lines: quantity and price are hidden and the name
        // is indented.
        if (item.getGrupa() == 90) {
            holder.tvName.setTextColor(Color.parseColor("#000000"));
            holder.tvName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            holder.tvName.setPadding(60,0,0,0);

            holder.tvQty.setVisibility(View.GONE);
            holder.tvPrice.setVisibility(View.GONE);

        } else {
            // Each style that the group 90 branch changes is restored here, since the same view
            // can show either kind of item.
            holder.tvName.setTextColor(Color.parseColor("#333333"));
            holder.tvQty.setTextColor(Color.parseColor("#333333"));
            holder.tvPrice.setTextColor(Color.parseColor("#333333"));
            holder.tvName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            holder.tvQty.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            holder.tvQty.setVisibility(View.VISIBLE);
            holder.tvPrice.setVisibility(View.VISIBLE);
        }

        holder.tvName.setText(statusPrefix + item.getNaziv());
        holder.tvQty.setText(RCMLibs.formatss(item.getKolicina()));
        holder.tvPrice.setText(RCMLibs.formatss(item.getCijena()));
        return row;
    }

    class ViewHolder {
        public TextView tvName;
        public TextView tvQty;
        public TextView tvPrice;
    }
}
