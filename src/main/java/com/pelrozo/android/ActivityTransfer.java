package com.pelrozo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrozo.android.adapter.OrderItemAdapter;
import com.pelrozo.android.backend.DbOperation;
import com.pelrozo.android.backend.Globals;
import com.pelrozo.android.model.OrderItem;

import java.util.ArrayList;

/**
 * Splits one table's order between that table and a second table. Every move is written to the
 * database at once, and the two lists mirror those rows for display.
 */
public class ActivityTransfer extends AppCompatActivity {
    private ListView lvSource, lvTarget;
    private TextView lbSplit1, lbSplit2, tvTotalSplit1, tvTotalSplit2;
    private Button btnMoveTable;
    private OrderItemAdapter adapterTable1, adapterTable2;
    public ArrayList<OrderItem> itemsTable1;
    public ArrayList<OrderItem> itemsTable2;
    private DbOperation DB;
    private String table1;
    private String table2;
    Globals sharedData = Globals.getInstance();
    private String userInputResult = "";
    private ArrayList<OrderItem> originalTable1Items;
    private ArrayList<OrderItem> originalTable2Items = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_split);

        this.setTitle("SPLIT STOLA");

        // Povezivanje UI komponenti
        lvSource = findViewById(R.id.lvSource);
        lvTarget = findViewById(R.id.lvTarget);
        lbSplit1 = findViewById(R.id.lbSplit1);
        lbSplit2 = findViewById(R.id.lbSplit2);
        tvTotalSplit1 = findViewById(R.id.tvTotalSplit1);
        tvTotalSplit2 = findViewById(R.id.tvTotalSplit2);
        btnMoveTable = findViewById(R.id.btnMoveTable);
        Button btnChangeTable = findViewById(R.id.btnChangeTable);
        btnChangeTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialog();
            }
        });
        DB = new DbOperation(this, "pelrozo.db");
        DB.open();

        Button btnOdustani = findViewById(R.id.btnOdustani);
        btnOdustani.setOnClickListener(v -> restoreTable1());

        table1 = sharedData.getValue();
        // The target name is derived from the source, so table "5" gives "5-S".
        table2 = table1+"-S";  // Stol u kojem ćemo prebaciti artikle
        Log.d("SPLITITEMS-TABLES",table1+"-"+table2);
        // The target starts empty, so its list and total show only items moved during this screen.
        DB.removeAllFromTable(table2);
        // This snapshot is taken before any transfer; restoreTable1 rewrites table1 from it on
        // cancel.
        originalTable1Items = DB.getItemFromTable(table1);
        Log.d("SPLITITEMS", originalTable1Items.toString());
        lbSplit1.setText("Stol: " + table1);
        lbSplit2.setText("Stol: " + table2);

        // Učitavanje artikala za oba stola
        itemsTable1 = DB.getItemFromTable(table1);
        itemsTable2 = DB.getItemFromTable(table2);

        adapterTable1 = new OrderItemAdapter(this, R.layout.item_order, itemsTable1);
        adapterTable2 = new OrderItemAdapter(this, R.layout.item_order, itemsTable2);

        lvSource.setAdapter(adapterTable1);
        lvTarget.setAdapter(adapterTable2);

        // Prikaz početnog stanja sa ukupnim iznosima
        updateTotalAmounts();

        // Tapping a row moves one unit of that item to the other table, and the boolean picks the
        // direction.
        lvSource.setOnItemClickListener((parent, view, position, id) -> transferItem(position, true));
        lvTarget.setOnItemClickListener((parent, view, position, id) -> transferItem(position, false));

        Button btnSpremi = findViewById(R.id.btnSpremi);
        // The caller learns which table received the items; table2 may have been renamed through
        // showInputDialog.
        btnSpremi.setOnClickListener(v -> {
            // Prosleđivanje rezultata pozivaocu
            Intent resultIntent = new Intent();
            resultIntent.putExtra("SPREMI_PRESSED", true);
            resultIntent.putExtra("TABLE_2", table2);
            setResult(RESULT_OK, resultIntent);
            finish();
        });

        btnMoveTable.setOnClickListener(v->{
            moveAllItems();
        });
    }
    /**
     * Totals are read back from the database rather than summed from the lists, so they show what
     * is stored.
     */
    private void updateTotalAmounts() {
        // Izračunaj ukupne iznose za oba stola
        double totalSplit1 = calculateTotalAmount(table1); // Ukupan iznos za stol 1
        double totalSplit2 = calculateTotalAmount(table2); // Ukupan iznos za stol 2

        // Ažuriraj tekstualna polja sa ukupnim iznosima
        tvTotalSplit1.setText("€ " + String.format("%.2f", totalSplit1)); // Ukupan iznos za stol 1
        tvTotalSplit2.setText("€ " + String.format("%.2f", totalSplit2)); // Ukupan iznos za stol 2
    }

    /**
     * Sums quantity times price over the table's rows, and an empty table gives 0.0. Example: 2 ×
     * 3.50 + 0.5 × 4.00 = 9.00.
     */
    private double calculateTotalAmount(String tableName) {
        // Učitavanje stavki za odabrani stol
        ArrayList<OrderItem> items = DB.getItemFromTable(tableName); // Dohvat artikala za dati stol

        // Sumiranje ukupne cijene svih artikala
        double totalAmount = 0.0;

        for (OrderItem item : items) {
            totalAmount += item.getKolicina() * item.getCijena(); // Ukupna cijena artikla
        }

        return totalAmount; // Vratiti ukupan iznos
    }

    private void transferItem(int position, boolean fromTable1) {
        String sourceTable = fromTable1 ? table1 : table2;  // Identifikacija izvornog stola
        String targetTable = fromTable1 ? table2 : table1;  // Identifikacija ciljnog stola

        ArrayList<OrderItem> sourceList = fromTable1 ? itemsTable1 : itemsTable2;  // Lista izvora
        ArrayList<OrderItem> targetList = fromTable1 ? itemsTable2 : itemsTable1;  // Lista u koju prenosimo artikle

        OrderItem item = sourceList.get(position);  // Dohvatimo artikl iz izvornog stola

        // Moves one unit, or the whole remainder when less than one: 2.5 moves 1 and leaves 1.5,
        // while 0.5 moves 0.5 and leaves 0.
        double transferQty = item.getKolicina() < 1 ? item.getKolicina() : 1;  // Prenosimo 1 komad ili sve ako manje od 1
        double remainingQty = item.getKolicina() - transferQty;

        // Ažuriraj količinu u bazi sa uzetom pozicijom
        DB.updateItemQuantityById(sourceTable, item.getUnique(),remainingQty);

        // Uklonite iz izvora ako više nema dovoljno za prenos
        if (remainingQty <= 0) {
            sourceList.remove(position);
        } else {
            item.setKolicina(remainingQty);
        }

        // Dodajte u ciljni stol ako već postoji ili kreirajte novi
        boolean found = false;
        // A target row with the same article code receives the quantity, so no second row is
        // created for it.
        for (OrderItem targetItem : targetList) {
            if (targetItem.getArtSifra() == item.getArtSifra()) {
                // Ako artikal već postoji, uvećaj količinu
                double newQty = targetItem.getKolicina() + transferQty;
                DB.updateItemQuantity(targetTable, targetItem.getArtSifra(), newQty);
                targetItem.setKolicina(newQty);
                found = true;
                break;
            }
        }

        // Otherwise a new row is copied from the source item, with only the quantity and table
        // changed.
        if (!found) {
            // Kreiramo novi objekat za transfer
            OrderItem newItem = new OrderItem(transferQty, item.getArtSifra(), item.getPrvi(), item.getDrugi(),
                    item.getTreci(), item.getNaziv(), item.getCijena(), item.getStatus(),
                    item.getGrupa(), item.getUnique(), false, item.getSeq(), item.getDbid(), targetTable);

            // Dodajte novi artikl u bazu
            DB.insertItemIntoTable(targetTable, newItem);

            // Dodajte u ciljnu listu
            targetList.add(newItem);
        }

        // Osvježite prikaz
        adapterTable1.notifyDataSetChanged();
        adapterTable2.notifyDataSetChanged();

        // Osvježi ukupne iznose
        updateTotalAmounts();
    }

    /**
     * Moves every table1 line to table2: each source row is zeroed by id and then inserted into
     * table2.
     */
    private void moveAllItems() {
        // Provera da li ima artikala za premestanje
        if (itemsTable1.isEmpty()) {
            Toast.makeText(this, "Nema stavki za premještanje!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Iteriramo kroz sve stavke u itemsTable1 i premestimo ih u itemsTable2
        ArrayList<OrderItem> itemsCopy = new ArrayList<>(itemsTable1); // Kopija liste
        for (OrderItem item : itemsCopy) {

            DB.updateItemQuantityById(table1, item.getUnique(),0);
            // Dodajemo stavku u drugi sto (u bazi)
            DB.insertItemIntoTable(table2, item);
        }

        // Prebacujemo sve stavke iz itemsTable1 u itemsTable2
        itemsTable2.addAll(itemsTable1);

        itemsTable1.clear(); // Brišemo sve stavke iz itemsTable1

        // Osvježavamo prikaz u adapterima
        adapterTable1.notifyDataSetChanged();
        adapterTable2.notifyDataSetChanged();

        updateTotalAmounts();

        Toast.makeText(this, "Stol je premješten", Toast.LENGTH_SHORT).show();
    }

    /**
     * This is the cancel path. Table1 is rewritten from the onCreate snapshot and table2 gets back
     * the rows it held before (none for the "-S" target). Then the activity closes without setting
     * a result, so the caller gets RESULT_CANCELED.
     */
    private void restoreTable1() {
        if (originalTable1Items != null) {
            // Ukloni sve trenutne stavke sa table1
            DB.removeAllFromTable(table1);

            // Vrati sve stavke koje su bile na table1 pre izmena
            for (OrderItem item : originalTable1Items) {
                DB.insertItemIntoTable(table1, item);
            }

            // Ukloni sve stavke sa table2
            DB.removeAllFromTable(table2);
            for (OrderItem item : originalTable2Items) {
                DB.insertItemIntoTable(table2, item);
            }

            Toast.makeText(this, "Izmjene su vraćene na početno stanje", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Izmjene nisu spreljene!", Toast.LENGTH_SHORT).show();
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy(); // Poziv osnovne metode
        // DB is still null if the activity is destroyed before onCreate created it.
        if (DB != null) {
            DB.close(); // Zatvaranje baze podataka
        }
    }
    /**
     * Back does nothing, so the screen can only be left through Spremi or Odustani, which both
     * settle the stored state.
     */
    @Override
    public void onBackPressed() {
        // Onemogući pritisak dugmeta back
        // Ne radi ništa da spreči povratak na prethodni screen
    }

    private void showInputDialog() {
        // The target may only be renamed while it holds no items, because rows already moved are
        // stored under the old name.
        if (itemsTable2 != null && !itemsTable2.isEmpty()) {
            // Ako postoje artikli u table2, ne dozvoli promenu stola
            Toast.makeText(this, "Postoje artikli na stolu, ne možete mijenjati stol", Toast.LENGTH_SHORT).show();
            return; // Ne idi dalje jer se promeni stola ne može izvršiti
        }

        // Ako nema artikala, omogući promenu stola
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Unesite novi broj stola");

        // Kreiranje EditText polja
        final EditText input = new EditText(this);
        input.setHint("Novi broj stola...");

        // Postavljanje filtera za unos teksta (velika slova)
        InputFilter filter = new InputFilter() {
            // Every inserted chunk is replaced with its uppercase form, so table names are always
            // stored in capitals.
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return source.toString().toUpperCase(); // Automatska konverzija u velika slova
            }
        };
        input.setFilters(new InputFilter[]{filter});

        // Postavljanje fokusa na EditText polje prilikom otvaranja dijaloga
        input.requestFocus();

        builder.setView(input);

        // Postavljanje dugmadi
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                userInputResult = input.getText().toString().trim(); // Spremanje unosa

                if (userInputResult.isEmpty()) {
                    input.setError("Molimo unesite broj stola!"); // Obavijest ako je unos prazan
                } else {
                    // The rename happens only in memory; later transfers and the returned TABLE_2
                    // use the new name. Rows that table already holds are shown and kept for cancel.
                    lbSplit2.setText("Stol: " + userInputResult);
                    table2 = userInputResult;
                    originalTable2Items = DB.getItemFromTable(table2);
                    itemsTable2.addAll(originalTable2Items);
                    adapterTable2.notifyDataSetChanged();
                    updateTotalAmounts();
                    dialog.dismiss();
                }
            }
        });

        builder.setNegativeButton("Odustani", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel(); // Zatvaranje dijaloga
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        // Nakon što je dijalog prikazan, otvori tastaturu
        input.postDelayed(new Runnable() {
            @Override
            public void run() {
                input.requestFocus(); // Ponovno fokusiraj EditText
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT); // Otvori tastaturu
                }
            }
        }, 200); // Odgoda od 200 ms
    }


}
