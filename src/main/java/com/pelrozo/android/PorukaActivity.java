package com.pelrozo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrozo.android.adapter.ItemAdapter2;
import com.pelrozo.android.adapter.OrderItemAdapter2;
import com.pelrozo.android.backend.DbOperation;
import com.pelrozo.android.backend.Statis;
import com.pelrozo.android.model.Item;
import com.pelrozo.android.model.OrderItem;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Picks messages (the articles of group 90) for the item named in the "itemName" extra. OK
 * returns the chosen rows as the "orderData" extra, a JSON array of OrderItem.toJSON() objects,
 * with "isSpecial" echoed from the launching intent.
 */
public class PorukaActivity extends Activity {
    /**
     * Message articles live in this group of the local items table.
     */
    private static final int GRUPA_PORUKA = 90;

    private ArrayList<Item> poruke = new ArrayList<>();
    private ArrayList<OrderItem> chosen = new ArrayList<>();
    private OrderItemAdapter2 chosenAdapter;

    /**
     * Every chosen row carries it as tablename, so the caller can drop the messages together with
     * the row they belong to. OrderActivity does not pass it; the rows then get "".
     */
    private String itemUID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poruka);

        Intent intent = getIntent();
        itemUID = intent.getStringExtra("itemUID");
        if (itemUID == null) {
            itemUID = "";
        }

        TextView tvItemName = findViewById(R.id.tvItemName);
        tvItemName.setText(intent.getStringExtra("itemName"));

        DbOperation DB = new DbOperation(this, "pelrozo.db");
        DB.open();
        poruke = DB.getItemByGroupID(GRUPA_PORUKA);
        DB.close();

        GridView gvPoruka = findViewById(R.id.gvPoruka);
        ItemAdapter2 porukaAdapter = new ItemAdapter2(this, R.layout.item_item, poruke);
        porukaAdapter.setSize(getSharedPreferences("pelrozo", MODE_PRIVATE).getString("buttonSize", "normal"));
        gvPoruka.setAdapter(porukaAdapter);

        ListView lvChosen = findViewById(R.id.lvPoruka);
        chosenAdapter = new OrderItemAdapter2(this, R.layout.item_order, chosen);
        lvChosen.setAdapter(chosenAdapter);

        // A tap on a tile adds that message once more.
        gvPoruka.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Item item = poruke.get(position);
                int uniq = Statis.getRandomSixDigitNumber();
                chosen.add(new OrderItem(1.0,
                        item.getArtSifra(),
                        item.getPrvi(),
                        item.getDrugi(),
                        item.getTreci(),
                        item.getNaziv(),
                        item.getCijena(),
                        "New",
                        GRUPA_PORUKA,
                        uniq,
                        false,
                        1,
                        uniq,
                        itemUID));
                chosenAdapter.notifyDataSetChanged();
            }
        });

        // A tap on a chosen row removes it.
        lvChosen.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chosen.remove(position);
                chosenAdapter.notifyDataSetChanged();
            }
        });

        Button btnOk = findViewById(R.id.btnOk);
        Button btnCancel = findViewById(R.id.btnCancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONArray array = new JSONArray();
                try {
                    for (OrderItem item : chosen) {
                        array.put(item.toJSON());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent result = new Intent();
                result.putExtra("orderData", array.toString());
                result.putExtra("isSpecial", getIntent().getBooleanExtra("isSpecial", false));
                setResult(RESULT_OK, result);
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
