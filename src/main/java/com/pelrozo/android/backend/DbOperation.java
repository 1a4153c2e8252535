/*
 * Stores the menu catalog and the open order lines of each table in a SQLite database, and reads
 * them back into model objects. The database comes from DataBaseHelper and is opened by open().
 * Every other method except forceCopy uses that handle, so open() must run first and close() last.
 * The groups and items tables hold the catalog. The tabel table holds order lines, found by
 * tablename together with artsifra, uniq or dbid. Writes build ContentValues or bound arguments
 * from the model getters. Reads walk a cursor and pass the columns to each model's constructor in
 * a fixed order.
 */
package com.pelrozo.android.backend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelrozo.android.model.Group;
import com.pelrozo.android.model.Item;
import com.pelrozo.android.model.OrderItem;

import java.util.ArrayList;

public class DbOperation {

	private Context context = null;
	/**
	 * Stays null until open() assigns it, so calling a query or write before that throws
	 * NullPointerException.
	 */
	private SQLiteDatabase db;
	private final DataBaseHelper dbHelper;

	public DbOperation(Context c, String dbName) {

		context = c;
		// The 0 version has no effect, because DataBaseHelper hands its own constant version to
		// SQLiteOpenHelper.
		dbHelper = new DataBaseHelper(context, dbName, null, 0);
	}

	/**
	 * Inserts one order line from the OrderItem's own fields, including its tablename, with color
	 * always empty. Unlike insertItemIntoTable, it never merges with an existing line for the same
	 * article.
	 */
	public void AddOrderItem(OrderItem o) {

		final ContentValues cv = new ContentValues();
		cv.put("grupa", o.getGrupa());
		cv.put("artsifra", o.getArtSifra());
		cv.put("prvi", o.getPrvi());
		cv.put("drugi", o.getDrugi());
		cv.put("naziv", o.getNaziv());
		cv.put("treci", o.getTreci());
		cv.put("cijena", o.getCijena());
		cv.put("color", "");
		cv.put("seq", o.getSeq());
		cv.put("tablename", o.getTablename());
		cv.put("uniq", o.getUnique());
		cv.put("dbid", o.getDbid());
		cv.put("kolicina", o.getKolicina());
		cv.put("status", o.getStatus());
		

		db.insert("tabel", null, cv);
		System.out.println("ORDER ITEM ADDED!!!");

	}
	
	/**
	 * Deletes every tabel row whose dbid matches, whatever table name it has.
	 */
	public void RemoveOrderItem(OrderItem o) {

		db.delete("tabel", "dbid=?",
				new String[] { "" + o.getDbid() });

	}

	public void addGroup(Group o) {

		final ContentValues cv = new ContentValues();
		cv.put("grupa", o.getGrupa());
		cv.put("prvi", o.getPrvi());
		cv.put("drugi", o.getDrugi());
		cv.put("treci", o.getTreci());
		cv.put("color", o.getColor());

		db.insert("groups", null, cv);

	}

	public void addItem(Item o) {

		final ContentValues cv = new ContentValues();
		cv.put("grupa", o.getGrupa());
		cv.put("artsifra", o.getArtSifra());
		cv.put("prvi", o.getPrvi());
		cv.put("drugi", o.getDrugi());
		cv.put("naziv", o.getNaziv());
		cv.put("treci", o.getTreci());
		cv.put("cijena", o.getCijena());
		cv.put("color", o.getColor());

		db.insert("items", null, cv);

	}

	/**
	 * Empties only the catalog tables; order lines in tabel are kept.
	 */
	public void clear() {

		
		db.execSQL("DELETE FROM groups");
		db.execSQL("DELETE FROM items");

	}

	/**
	 * Removes all order lines of one table name, the same rows that removeAllFromTable deletes.
	 */
	public void clearOrderItem(String tablename) {

		
		db.delete("tabel", "tablename=?",
				new String[] { tablename });

	}

	public void close() {
		db.close();
	}

	/**
	 * Strings of length 0 or 1 are skipped; a null argument throws NullPointerException on
	 * length().
	 */
	public void execSQL(String arg) {
		if (arg.length() > 1)
			db.execSQL(arg);
	}

	/**
	 * Overwrites the database file with the bundled copy through the helper, which swallows any
	 * copy error.
	 */
	public void forceCopy() {

		dbHelper.forceCopy();

	}

	/**
	 * Reads the first row explicitly and then loops with moveToNext, so every row becomes one
	 * Group in query order; an empty table gives an empty list.
	 */
	public ArrayList<Group> getGroups() {

		final ArrayList<Group> list = new ArrayList<Group>();

		final Cursor cursor = db.rawQuery("SELECT * FROM groups", null);

		if (cursor.getCount() > 0) {

			cursor.moveToFirst();

			list.add(new Group(cursor.getInt(cursor
					.getColumnIndex("grupa")), cursor
					.getString(cursor.getColumnIndex("prvi")), cursor
					.getString(cursor.getColumnIndex("drugi")), cursor
					.getString(cursor.getColumnIndex("treci")), cursor
					.getString(cursor.getColumnIndex("color"))));

			while (cursor.moveToNext()) {

				list.add(new Group(cursor.getInt(cursor
						.getColumnIndex("grupa")), cursor.getString(cursor
						.getColumnIndex("prvi")), cursor.getString(cursor
						.getColumnIndex("drugi")), cursor.getString(cursor
						.getColumnIndex("treci")), cursor.getString(cursor
						.getColumnIndex("color"))));

			}
		}

		cursor.close();
		return list;
	}

	/**
	 * The integer groupID is joined into the SQL text, so 3 becomes WHERE grupa = 3. Rows are
	 * mapped to Item in the same column order as getItems.
	 */
	public ArrayList<Item> getItemByGroupID(int groupID) {

		final ArrayList<Item> list = new ArrayList<Item>();

		final Cursor cursor = db.rawQuery("SELECT * FROM `items` WHERE grupa = "
				+ groupID, null);

		if (cursor.getCount() > 0) {

			cursor.moveToFirst();

			list.add(new Item(cursor.getInt(cursor
					.getColumnIndex("grupa")), cursor.getInt(cursor
					.getColumnIndex("artsifra")), cursor.getString(cursor
					.getColumnIndex("prvi")), cursor.getString(cursor
					.getColumnIndex("drugi")), cursor.getString(cursor
					.getColumnIndex("treci")), cursor.getString(cursor
					.getColumnIndex("naziv")), cursor.getDouble(cursor
					.getColumnIndex("cijena")), cursor.getString(cursor
					.getColumnIndex("color"))));

			while (cursor.moveToNext()) {

				list.add(new Item(cursor.getInt(cursor
						.getColumnIndex("grupa")), cursor.getInt(cursor
						.getColumnIndex("artsifra")), cursor.getString(cursor
						.getColumnIndex("prvi")), cursor.getString(cursor
						.getColumnIndex("drugi")), cursor.getString(cursor
						.getColumnIndex("treci")), cursor.getString(cursor
						.getColumnIndex("naziv")), cursor.getDouble(cursor
						.getColumnIndex("cijena")), cursor.getString(cursor
						.getColumnIndex("color"))));

			}
		}

		cursor.close();
		return list;
	}

	/**
	 * Each line becomes an OrderItem with the constants false and 1 and the requested table name.
	 * The dbid and color columns are not read.
	 */
	public ArrayList<OrderItem> getItemFromTable(String tablename) {
		final ArrayList<OrderItem> list = new ArrayList<OrderItem>();

		final Cursor cursor = db
				.rawQuery(
						"SELECT * FROM `tabel` WHERE `tablename` = ?",
						new String[] { String.valueOf(tablename) });


		if (cursor.getCount() > 0) {

			cursor.moveToFirst();

			list.add(new OrderItem(cursor.getDouble(cursor
					.getColumnIndex("kolicina")), cursor.getInt(cursor
					.getColumnIndex("artsifra")), cursor.getString(cursor
					.getColumnIndex("prvi")), cursor.getString(cursor
					.getColumnIndex("drugi")), cursor.getString(cursor
					.getColumnIndex("treci")), cursor.getString(cursor
					.getColumnIndex("naziv")), cursor.getDouble(cursor
					.getColumnIndex("cijena")), cursor.getString(cursor
					.getColumnIndex("status")), cursor.getInt(cursor
					.getColumnIndex("grupa")), cursor.getInt(cursor
					.getColumnIndex("uniq")), false, cursor.getInt(cursor
					.getColumnIndex("seq")), 1, tablename));
			
			

			while (cursor.moveToNext()) {

				list.add(new OrderItem(cursor.getDouble(cursor
						.getColumnIndex("kolicina")), cursor.getInt(cursor
						.getColumnIndex("artsifra")), cursor.getString(cursor
						.getColumnIndex("prvi")), cursor.getString(cursor
						.getColumnIndex("drugi")), cursor.getString(cursor
						.getColumnIndex("treci")), cursor.getString(cursor
						.getColumnIndex("naziv")), cursor.getDouble(cursor
						.getColumnIndex("cijena")), cursor.getString(cursor
						.getColumnIndex("status")), cursor.getInt(cursor
						.getColumnIndex("grupa")), cursor.getInt(cursor
						.getColumnIndex("uniq")), false, cursor.getInt(cursor
						.getColumnIndex("seq")), 1,tablename));

			}
		}

		cursor.close();
		return list;
	}

	public ArrayList<Item> getItems() {

		final ArrayList<Item> list = new ArrayList<Item>();

		final Cursor cursor = db.rawQuery("SELECT * FROM `items`", null);

		if (cursor.getCount() > 0) {

			cursor.moveToFirst();

			list.add(new Item(cursor.getInt(cursor
					.getColumnIndex("grupa")), cursor.getInt(cursor
					.getColumnIndex("artsifra")), cursor.getString(cursor
					.getColumnIndex("prvi")), cursor.getString(cursor
					.getColumnIndex("drugi")), cursor.getString(cursor
					.getColumnIndex("treci")), cursor.getString(cursor
					.getColumnIndex("naziv")), cursor.getDouble(cursor
					.getColumnIndex("cijena")), cursor.getString(cursor
					.getColumnIndex("color"))));

			while (cursor.moveToNext()) {

				list.add(new Item(cursor.getInt(cursor
						.getColumnIndex("grupa")), cursor.getInt(cursor
						.getColumnIndex("artsifra")), cursor.getString(cursor
						.getColumnIndex("prvi")), cursor.getString(cursor
						.getColumnIndex("drugi")), cursor.getString(cursor
						.getColumnIndex("treci")), cursor.getString(cursor
						.getColumnIndex("naziv")), cursor.getDouble(cursor
						.getColumnIndex("cijena")), cursor.getString(cursor
						.getColumnIndex("color"))));

			}
		}

		cursor.close();
		return list;
	}

	/**
	 * Takes the maximum uniq over all tables together. When tabel is empty, MAX still returns one
	 * row holding NULL, getInt reads that NULL as 0, and the result is 0.
	 */
	public int getMaxUniq(String tablename) {

		final String sql = "SELECT MAX(uniq) AS max FROM tabel";

		final Cursor cursor = db.rawQuery(sql, null);

		int max = 0;

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			max = cursor.getInt(0);

		}
		cursor.close();
		return max;

	}

	/**
	 * Both table and id are placed into the SQL text as written, so they must be valid column and
	 * table names. For example, ("items", "artsifra") runs SELECT MAX(artsifra) AS max FROM items.
	 */
	public int getMaxid(String table, String id) {

		final String sql = "SELECT MAX(" + id + ") AS max FROM " + table;

		final Cursor cursor = db.rawQuery(sql, null);

		int max = 0;

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			max = cursor.getInt(0);

			
		}

		cursor.close();
		return  max;

	}

	/**
	 * Returns question, key and num_answer from the first matching row, with num_answer turned
	 * into a String. It returns null when no row matches.
	 */
	public String[] getQuestionByID(int aqid) {

		final String sql = "SELECT question, key, num_answer FROM question WHERE aqid = "
				+ aqid;

		final Cursor cursor = db.rawQuery(sql, null);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			final String[] question = new String[] { cursor.getString(0), cursor.getString(1),
					String.valueOf(cursor.getInt(2)) };
			cursor.close();
			return question;
		}

		cursor.close();
		return null;
	}

	/**
	 * Gives the highest seq among the lines of one table. Lines with seq 1, 2 and 5 give 5, and a
	 * table with no lines gives 0 because MAX yields NULL.
	 */
	public int getSeq(String tablename) {

		final String[] arg = new String[] { String.valueOf(tablename) };
		final String sql = "SELECT MAX(seq) AS max FROM tabel WHERE tablename = ?";

		final Cursor cursor = db.rawQuery(sql, arg);

		int max = 0;

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			max = cursor.getInt(0);

			
		}
		cursor.close();
		return max;

	}

	/**
	 * Merges by article per table. If "T1" already holds artsifra 12 with quantity 2 and o brings
	 * 1.5, the row is updated to 3.5 instead of a second row being added. The tablename argument,
	 * not o's own, is stored.
	 */
	public void insertItemIntoTable(String tablename, OrderItem o) {

		// add to the existing quantity if the item is already on this table
		final Cursor cursor = db.rawQuery("SELECT kolicina FROM tabel WHERE tablename=? AND artsifra=?", new String[]{tablename, String.valueOf(o.getArtSifra())});
		
		// moveToFirst is false when no line matches, which leads to the insert branch. Only the
		// first match's quantity is summed, but the update reaches every matching row.
		if(cursor.moveToFirst()){
			
			double kol = cursor.getDouble(0);
			// A sum of zero or less makes updateItemQuantity delete the line.
			updateItemQuantity(tablename, o.getArtSifra(), kol + o.getKolicina());
			
		}
		
		else {
			final ContentValues cv = new ContentValues();
			cv.put("grupa", o.getGrupa());
			cv.put("artsifra", o.getArtSifra());
			cv.put("prvi", o.getPrvi());
			cv.put("drugi", o.getDrugi());
			cv.put("naziv", o.getNaziv());
			cv.put("treci", o.getTreci());
			cv.put("cijena", o.getCijena());
			cv.put("color", "");
			cv.put("seq", o.getSeq());
			cv.put("tablename", tablename);
			cv.put("uniq", o.getUnique());
			cv.put("dbid", o.getDbid());
			cv.put("kolicina", o.getKolicina());
			cv.put("status", o.getStatus());

			db.insert("tabel", null, cv);
		}
		cursor.close();
	}

	public void open() {

		

		// The write methods of this class rely on the database returned here accepting writes.
		db = dbHelper.getReadableDatabase();

	}
	
	
	public void removeAllFromTable(String tablename) {

		
		db.execSQL("DELETE FROM `tabel` WHERE `tablename` = ?",
				new Object[] { String.valueOf(tablename) });

	}

	/**
	 * A positive quantity overwrites kolicina on every line of that table with that article. Zero
	 * or a negative value, for example 0.0 after removing the last unit, deletes those lines
	 * instead.
	 */
	public void updateItemQuantity(String table, int artsifra, double quantity) {

		if (quantity > 0) {

			ContentValues cv = new ContentValues();
			cv.put("kolicina", quantity);

			db.update("tabel", cv, "tablename=? AND artsifra=?",
					new String[] { table, String.valueOf(artsifra) });

		} else {
			db.delete("tabel", "tablename=? AND artsifra=?",
					new String[] { table, String.valueOf(artsifra) });
		}

	}

	/**
	 * Works like updateItemQuantity but selects lines by uniq, so lines for the same article with
	 * different uniq values are changed separately.
	 */
	public void updateItemQuantityById(String table, int id, double quantity) {

		if (quantity > 0) {

			ContentValues cv = new ContentValues();
			cv.put("kolicina", quantity);

			db.update("tabel", cv, "tablename=? AND uniq=?",
					new String[] { table, String.valueOf(id) });

		} else {
			db.delete("tabel", "tablename=? AND uniq=?",
					new String[] { table, String.valueOf(id) });
		}

	}
	
	/**
	 * When no row has this table name and uniq, the update changes nothing and no row is inserted.
	 */
	public void updateOrderItem(OrderItem o) {

		final ContentValues cv = new ContentValues();
		cv.put("grupa", o.getGrupa());
		cv.put("artsifra", o.getArtSifra());
		cv.put("prvi", o.getPrvi());
		cv.put("drugi", o.getDrugi());
		cv.put("naziv", o.getNaziv());
		cv.put("treci", o.getTreci());
		cv.put("cijena", o.getCijena());
		cv.put("color", "");
		cv.put("seq", o.getSeq());
		cv.put("tablename", o.getTablename());
		cv.put("uniq", o.getUnique());
		cv.put("dbid", o.getDbid());
		cv.put("kolicina", o.getKolicina());
		cv.put("status", o.getStatus());
		
		

		// The row is found by table name and getUnique(). Every stored column is then overwritten,
		// uniq with the same value, and color is reset to empty.
		db.update("tabel", cv, "tablename=? AND uniq=?",
					new String[] { o.getTablename(), String.valueOf(o.getUnique()) });
	}

}
