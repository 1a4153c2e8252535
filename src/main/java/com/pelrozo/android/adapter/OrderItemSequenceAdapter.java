/*
 * Renders order items, with an optional sequence tag beside each regular row. Every bind reads the
 * "pelrozo" preferences for five sequence labels, four display flags for group 90 rows and the
 * sequenceText switch, then maps the item's sequence number to a label in brackets. Group 90 rows
 * show an indented name styled by the flags, with quantity and price hidden and the tag emptied.
 * Other rows show name, quantity and price in dark grey bold, and show the tag only when
 * sequenceText is on. Views are cached in a ViewHolder stored as the row tag.
 */
package com.pelrozo.android.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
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

public class OrderItemSequenceAdapter extends ArrayAdapter<OrderItem> {


    private ArrayList<OrderItem> data = new ArrayList<OrderItem>();
    private int layoutResourceId;
    private AppCompatActivity activity;
    private SharedPreferences pref;

    public OrderItemSequenceAdapter(AppCompatActivity act, int layoutResId, ArrayList<OrderItem> data) {
        super(act, layoutResId, data);
        activity = act;
        this.layoutResourceId = layoutResId;
        this.data = data;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.item_order_seq, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) row.findViewById(R.id.tvItemName);
            holder.tvQty = (TextView) row.findViewById(R.id.tvQty);
            holder.tvPrice = (TextView) row.findViewById(R.id.tvPrice);
            holder.tvSeq = (TextView) row.findViewById(R.id.tvSeq);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        OrderItem item = data.get(position);

        pref = activity.getSharedPreferences("pelrozo", Activity.MODE_PRIVATE);
        // These are the labels for sequence numbers 1 to 4 and for every other number; the
        // defaults apply until other values are saved.
        String s1 = pref.getString("s1", "PH");
        String s2 = pref.getString("s2", "PT");
        String s3 = pref.getString("s3", "G");
        String s4 = pref.getString("s4", "D");
        String s5 = pref.getString("s5", "5");
        boolean porukaB = pref.getBoolean("porukaB", false);
        boolean porukaBI = pref.getBoolean("porukaBI", false);
        boolean porukaG = pref.getBoolean("porukaG", true);
        boolean porukaGI = pref.getBoolean("porukaGI", false);

        String sq = "";
        // Any value outside 1 to 4, including 0 or a negative number, falls through to s5. For
        // example, seq 2 with no saved s2 gives "(PT)", and seq 7 gives "(5)".
        if (item.getSeq() == 1) {
            sq = "(" + s1 + ")";
        } else if (item.getSeq() == 2) {
            sq = "(" + s2 + ")";
        } else if (item.getSeq() == 3) {
            sq = "(" + s3 + ")";
        } else if (item.getSeq() == 4) {
            sq = "(" + s4 + ")";
        } else {
            sq = "(" + s5 + ")";
        }


        String statusPrefix = "";

        if (item.getStatus().equalsIgnoreCase("locked")) {
            statusPrefix = "* ";
        }

        holder.tvName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        holder.tvQty.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Padding is cleared here because a recycled row may keep the 40-pixel indent that is set
        // for group 90 further down.
        holder.tvName.setPadding(0,0,0,0);


        if (item.getGrupa() == 90) {

            // Later flags overwrite earlier ones, so the last true flag wins; with the defaults
            // only porukaG is true, and the name becomes grey with a normal typeface. If no flag
            // is true, the name keeps the bold typeface set above and whatever colour the view
            // already had.
            if (porukaGI) {
                holder.tvName.setTextColor(Color.parseColor("#888888"));
                holder.tvName.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            }
            if (porukaG) {
                holder.tvName.setTextColor(Color.parseColor("#888888"));
                holder.tvName.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }
            if (porukaB) {
                holder.tvName.setTextColor(Color.parseColor("#000000"));
                holder.tvName.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }
            if (porukaBI) {
                holder.tvName.setTextColor(Color.parseColor("#000000"));
                holder.tvName.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            }

            holder.tvSeq.setText("");
            holder.tvQty.setVisibility(View.GONE);
            holder.tvPrice.setVisibility(View.GONE);
        } else {
            holder.tvName.setTextColor(Color.parseColor("#333333"));
            holder.tvQty.setTextColor(Color.parseColor("#333333"));
            holder.tvPrice.setTextColor(Color.parseColor("#333333"));
            holder.tvName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            holder.tvQty.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            holder.tvSeq.setGravity(Gravity.CENTER);
            pref = activity.getSharedPreferences("pelrozo", Activity.MODE_PRIVATE);
            // sequenceText defaults to false, so the tag stays hidden until that setting is saved
            // as true.
            boolean seqTekst = pref.getBoolean("sequenceText", false);
            if (seqTekst) {
                holder.tvSeq.setText(sq);
                holder.tvSeq.setVisibility(View.VISIBLE);
            } else {
                holder.tvSeq.setText("");
                // GONE is used rather than empty text alone, so a hidden tag takes no space in the
                // row layout.
                holder.tvSeq.setVisibility(View.GONE);
            }


            holder.tvQty.setVisibility(View.VISIBLE);
            holder.tvPrice.setVisibility(View.VISIBLE);
        }

        // Group 90 names are indented twice: by 40 pixels of left padding and by two leading tab
        // characters placed before the locked prefix.
        if (item.getGrupa() == 90) {
            holder.tvName.setPadding(40,0,0,0);
            holder.tvName.setText("\t\t" + statusPrefix + item.getNaziv());
        } else {
            holder.tvName.setText(statusPrefix + item.getNaziv());
        }
        // Quantity and price are filled for every row, including group 90 rows where they are
        // hidden.
        holder.tvQty.setText(RCMLibs.formatss(item.getKolicina()));
        holder.tvPrice.setText(RCMLibs.formatss(item.getCijena()));
        return row;
    }

    class ViewHolder {
        public TextView tvName;
        public TextView tvQty;
        public TextView tvPrice;
        public TextView tvSeq;
    }
}
