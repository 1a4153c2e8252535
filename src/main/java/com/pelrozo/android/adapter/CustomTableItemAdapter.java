/*
 * Renders each CustomTableItem as a rounded, colored cell showing its table name and a busy icon,
 * and passes taps to a listener. getView inflates a cell only when it is given no view to reuse,
 * keeps the looked-up child views in a holder in the view's tag, and rebinds text, background,
 * icon and click handler on every call. The listener is set through SetClickListener; without one,
 * taps are ignored.
 */
package com.pelrozo.android.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrozo.android.R;
import com.pelrozo.android.interfaces.OnClickCustomTable;
import com.pelrozo.android.model.CustomTableItem;

import java.util.ArrayList;

public class CustomTableItemAdapter extends ArrayAdapter<CustomTableItem> {
    private AppCompatActivity activity;
    private int layoutResourceId;
    /**
     * The same list is handed to ArrayAdapter, so items the caller appends are shown after
     * notifyDataSetChanged.
     */
    private ArrayList<CustomTableItem> data = new ArrayList<>();

    private OnClickCustomTable clickListener;

    public CustomTableItemAdapter(AppCompatActivity activity, int layoutResourceId, ArrayList<CustomTableItem> data) {
        super(activity, layoutResourceId, data);

        this.activity = activity;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    public void SetClickListener(OnClickCustomTable listener){
        clickListener = listener;
    }

    /**
     * A new drawable is built on each bind. The eight radii are x and y pairs for the four
     * corners, and the outline is 1 pixel wide.
     */
    private void customView(View v,int fillColor,int strokeColor){
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadii(new float[] { 4, 4, 4, 4, 4, 4, 4, 4});
        shape.setColor(fillColor);
        shape.setStroke(1, strokeColor);
        v.setBackground(shape);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A holder is created only for a freshly inflated view; a reused view already carries one
        // in its tag.
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(layoutResourceId, null);

            ViewHolder holder = new ViewHolder();
            holder.tvName = (TextView) view.findViewById(R.id.tvName);
            holder.par = (LinearLayout) view.findViewById(R.id.itemParent);
            holder.ivBusy = (ImageView) view.findViewById(R.id.ivBusy);

            view.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        final CustomTableItem item = data.get(position);

        holder.tvName.setText(item.getTable());

        // An empty color gets the fixed default fill; any other value goes straight to
        // Color.parseColor, for example "#ff0000".
        if(item.getColor().equals(""))
            customView(holder.par, Color.parseColor("#d9893a"),Color.BLACK);
        else
            customView(holder.par, Color.parseColor(item.getColor()),Color.BLACK);

        // INVISIBLE keeps the icon's space, so busy and free cells keep the same layout.
        if(item.isBusy())
            holder.ivBusy.setVisibility(View.VISIBLE);
        else
            holder.ivBusy.setVisibility(View.INVISIBLE);

        // The handler is replaced on each bind, so a reused view reports the item it currently
        // shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener!=null){
                    clickListener.OnClick(item);
                }
            }
        });

        return view;
    }

    class ViewHolder {
        public TextView tvName;
        public LinearLayout par;
        public ImageView ivBusy;
    }
}
