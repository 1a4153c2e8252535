/*
 * Renders each Group as a rounded, colored cell whose text is the prvi value followed by the drugi
 * and treci values, each on its own line when present. The cell layout comes from the size string
 * set through setSize, and views are reused through a holder kept in the view's tag. setSize must
 * be called before the first getView, since a switch on a null String throws NullPointerException.
 */
package com.pelrozo.android.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrozo.android.R;
import com.pelrozo.android.model.Group;

import java.util.ArrayList;

public class GroupAdapter extends ArrayAdapter<Group> {
    private AppCompatActivity activity;
    private int layoutResourceId;
    private ArrayList<Group> data = new ArrayList<>();

    private String size;

    public GroupAdapter(AppCompatActivity activity, int layoutResourceId, ArrayList<Group> data) {
        super(activity, layoutResourceId, data);

        this.activity = activity;
        this.layoutResourceId = layoutResourceId;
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
        int resource = R.layout.item_group;

        // "bigger" selects item_group2, "biggest" selects item_group3, and any other value selects
        // item_group. The choice affects only newly inflated views; a reused view keeps the layout
        // it was first inflated with.
        switch (size) {
            case "bigger":
                resource = R.layout.item_group2;
                break;
            case "biggest":
                resource = R.layout.item_group3;
                break;
            default:
                resource = R.layout.item_group;
                break;
        }

        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(resource, null);

            ViewHolder holder = new ViewHolder();
            holder.tvName = (TextView) view.findViewById(R.id.tvName);
            holder.par = (LinearLayout) view.findViewById(R.id.itemParent);
            view.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        final Group item = data.get(position);

        String drugi = "";
        String treci = "";

        // A line is added only for non-empty parts. For example, prvi "A", drugi "" and treci "C"
        // give "A\nC".
        if (item.getDrugi().length() > 0)
            drugi = "\n" + item.getDrugi();

        if (item.getTreci().length() > 0)
            treci = "\n" + item.getTreci();

        holder.tvName.setText(item.getPrvi() + drugi + treci);

        // An empty color gets the fixed default fill; other values are parsed with
        // Color.parseColor.
        if(item.getColor().equals(""))
            customView(holder.par, Color.parseColor("#d9893a"),Color.BLACK);
        else
            customView(holder.par, Color.parseColor(item.getColor()),Color.BLACK);

        return view;
    }

    public void setSize(String size) {
        this.size = size;
    }

    class ViewHolder {
        public TextView tvName;
        public LinearLayout par;
    }
}
