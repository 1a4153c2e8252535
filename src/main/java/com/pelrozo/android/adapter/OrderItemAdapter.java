/*
 * Renders order items into recycled rows whose views are cached in a ViewHolder stored as the row
 * tag. Each bind reads display flags from the "pelrozo" preferences, marks locked items with a
 * leading asterisk, and styles the row by the item's group. Group 90 rows show only a name, in a
 * colour and style chosen by the flags. Other rows show name, quantity and price in dark grey
 * bold. Quantity and price are formatted with RCMLibs.formatss.
 */
package com.pelrozo.android.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrozo.android.R;
import com.pelrozo.android.backend.RCMLibs;
import com.pelrozo.android.model.OrderItem;

import java.util.ArrayList;

public class OrderItemAdapter extends ArrayAdapter<OrderItem> {


    private ArrayList<OrderItem> data = new ArrayList<OrderItem>();
    private int layoutResourceId;
    private SharedPreferences pref;
    private AppCompatActivity activity;


    public OrderItemAdapter(AppCompatActivity act, int layoutResId, ArrayList<OrderItem> data) {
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
        OrderItem item = data.get(position);

        // Preferences are read again on every getView call, so a changed display setting shows the
        // next time rows are bound.
        pref = activity.getSharedPreferences("pelrozo", Activity.MODE_PRIVATE);
        boolean porukaB = pref.getBoolean("porukaB", false);
        boolean porukaBI = pref.getBoolean("porukaBI", false);
        // porukaG is the only one of these flags that defaults to true, so with nothing saved,
        // group 90 names appear grey with a normal typeface.
        boolean porukaG = pref.getBoolean("porukaG", true);
        boolean porukaGI = pref.getBoolean("porukaGI", false);

        String statusPrefix="";

        // equalsIgnoreCase gives the prefix to any casing of "locked", and getStatus must return a
        // non-null value here.
        if (item.getStatus().equalsIgnoreCase("locked")) {
            statusPrefix="* ";
        }


        // Both fields start out bold, and the group branches below override this where needed.
        holder.tvName.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        holder.tvQty.setTypeface(Typeface.DEFAULT,Typeface.BOLD);

        // The four flags are checked in order, and each true one overwrites colour and typeface,
        // so the last true flag wins: with porukaG and porukaBI both true, the name ends up black
        // italic.
        if (item.getGrupa() == 90) {
            holder.tvName.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
            if (porukaGI) {
                holder.tvName.setTextColor(Color.parseColor("#888888"));
                holder.tvName.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            }
            if (porukaG) {
                holder.tvName.setTextColor(Color.parseColor("#888888"));
                holder.tvName.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }
            if (porukaB){
                holder.tvName.setTextColor(Color.parseColor("#000000"));
                holder.tvName.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }
            if (porukaBI){
                holder.tvName.setTextColor(Color.parseColor("#000000"));
                holder.tvName.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            }

            // They are hidden with GONE, and the other branch sets them VISIBLE again because a
            // recycled row may have shown a group 90 item.
            holder.tvQty.setVisibility(View.GONE);
            holder.tvPrice.setVisibility(View.GONE);

        } else {
            // Every field's colour is reset because a reused view may still carry the grey or
            // black set for a group 90 row.
            holder.tvName.setTextColor(Color.parseColor("#333333"));
            holder.tvQty.setTextColor(Color.parseColor("#333333"));
            holder.tvPrice.setTextColor(Color.parseColor("#333333"));
            holder.tvName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            holder.tvQty.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            holder.tvQty.setVisibility(View.VISIBLE);
            holder.tvPrice.setVisibility(View.VISIBLE);
        }

        holder.tvName.setText(statusPrefix + item.getNaziv());
        // Quantity and price are set even for group 90 rows, where they stay hidden.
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
