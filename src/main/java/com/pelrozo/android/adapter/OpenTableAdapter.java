/*
 * Binds each OpenTable to a recycled row that shows its table number, its formatted amount and a
 * delete button. getView inflates a row once, caches its views in a ViewHolder stored as the row's
 * tag, and then rebinds the text and click handlers on every call. Clicks go to the
 * OnClickOpenTable set through SetClickListener: the button reports a delete, and a tap on the row
 * reports a detail request.
 */
package com.pelrozo.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pelrozo.android.R;
import com.pelrozo.android.backend.RCMLibs;
import com.pelrozo.android.interfaces.OnClickOpenTable;
import com.pelrozo.android.model.OpenTable;

import java.util.ArrayList;

public class OpenTableAdapter extends ArrayAdapter<OpenTable> {


    /**
     * This is the same list object handed to the superclass, so the positions getView receives
     * index straight into it.
     */
    private ArrayList<OpenTable> data = new ArrayList<OpenTable>();
    private int layoutResourceId;
    private Activity activity;
    private OnClickOpenTable onclickListener;


    public OpenTableAdapter(Activity act, int layoutResId, ArrayList<OpenTable> data) {
        super(act, layoutResId, data);
        activity = act;
        this.layoutResourceId = layoutResId;
        this.data = data;

    }

    /**
     * Each handler reads this field when it is clicked, so a listener set later also takes effect
     * for rows already on screen.
     */
    public void SetClickListener(OnClickOpenTable listener) {
        this.onclickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        OpenTableAdapter.ViewHolder
                holder = null;

        if (row == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.item_open_table2, null);
            holder = new OpenTableAdapter.ViewHolder();
            holder.tvTableNum = (TextView) row.findViewById(R.id.tvStolNum);
            holder.tvIznos = (TextView) row.findViewById(R.id.tvIznos);
            holder.btnDelete = (Button) row.findViewById(R.id.btnDel);
            row.setTag(holder);
        } else {
            holder = (OpenTableAdapter.ViewHolder) row.getTag();
        }
        OpenTable table = data.get(position);
        holder.tvTableNum.setText(table.getTableNumber());
        // The amount is held as text and parsed here, so a value that is not a valid number makes
        // Double.parseDouble throw NumberFormatException.
        holder.tvIznos.setText(RCMLibs.formatss(Double.parseDouble(table.getIznos())));
        // Listeners are replaced on every bind, so a recycled row reports the table at its current
        // position and not the one it showed before.
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onclickListener != null) {
                    onclickListener.OnClickDelete(table);
                }
            }
        });
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onclickListener.OnClickDetail(table);
            }
        });
        return row;
    }

    class ViewHolder {
        private TextView tvTableNum;
        private TextView tvIznos;
        private Button btnDelete;
    }
}
