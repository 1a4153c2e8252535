/*
 * Renders each Item as a rounded, colored cell showing only its naziv, in the same way as
 * ItemAdapter, but it takes any Activity, not only an AppCompatActivity. The cell layout comes
 * from the size string set through setSize, and views are reused through a holder kept in the
 * view's tag. The background is the item's color, or the fixed default #1976d2 when the color is
 * empty or cannot be parsed. setSize must be called before the first getView, since a switch on a
 * null String throws.
 */
package com.pelrozo.android.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrozo.android.R;
import com.pelrozo.android.model.Item;

import java.util.ArrayList;

public class ItemAdapter2 extends ArrayAdapter<Item> {
    private Activity activity;
    private int layoutResourceId;
    private ArrayList<Item> data = new ArrayList<>();

    private String size;

    public ItemAdapter2(Activity activity, int layoutResourceId, ArrayList<Item> data) {
        super(activity, layoutResourceId, data);

        this.activity = activity;
        this.layoutResourceId = layoutResourceId;
        // The same list is given to ArrayAdapter, so changes the caller makes to it are shown
        // after notifyDataSetChanged.
        this.data = data;
    }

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
        int resource = R.layout.item_item;

        // "bigger" selects item_item2, "biggest" selects item_item3, and any other value selects
        // item_item. The choice affects only newly inflated views.
        switch (size){
            case "bigger":
                resource = R.layout.item_item2;
                break;
            case "biggest":
                resource = R.layout.item_item3;
                break;
            default:
                resource = R.layout.item_item;
                break;
        }

        // The holder is created and stored only when a view is inflated; a reused view keeps its
        // own holder.
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(resource, null);

            ViewHolder holder = new ViewHolder();
            holder.tvName = (TextView) view.findViewById(R.id.tvName);
            holder.par = (LinearLayout) view.findViewById(R.id.itemParent);
            view.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        final Item item = data.get(position);

        String drugi = "";
        String treci = "";

        if (item.getDrugi().length() > 0)
            drugi = "\n" + item.getDrugi();

        if (item.getTreci().length() > 0)
            treci = "\n" + item.getTreci();

        // The cell text is naziv alone; drugi and treci are not placed in it.
        holder.tvName.setText(item.getNaziv());

        // An unparsable color gets the same default background as an empty one.
        try {
            // A null color also reaches the catch below, because the equals call that throws sits
            // inside the try.
            if(item.getColor().equals(""))
                customView(holder.par, Color.parseColor("#1976d2"),Color.BLACK);
            else
                customView(holder.par, Color.parseColor(item.getColor()),Color.BLACK);
        } catch (Exception e) {
            customView(holder.par, Color.parseColor("#1976d2"),Color.BLACK);
        }

        return view;
    }

    public void setSize(String size){
        this.size=size;
    }

    class ViewHolder {
        public TextView tvName;
        public LinearLayout par;
    }
}
