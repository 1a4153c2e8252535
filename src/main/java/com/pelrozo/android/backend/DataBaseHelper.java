package com.pelrozo.android.backend;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataBaseHelper extends SQLiteOpenHelper {

	// Name of the application database file.
	private String DB_NAME = "";
	private SQLiteDatabase db;
	private final Context context;

	private static final int ver = 1;

	public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		// The version argument is ignored. The helper always registers version ver, which is 1.
		super(context, name, factory, ver);
		this.context = context;
		this.DB_NAME = name;
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {
			String myPath = context.getDatabasePath(DB_NAME).getAbsolutePath();
			// Opening succeeds only when the file exists. Any failure leaves checkDB null, and the
			// database counts as absent.
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READWRITE);

		} catch (Exception e) {

			// database doesn't exist yet.

		}

		if (checkDB != null) {

			checkDB.close();

		}

		return checkDB != null ? true : false;

	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transferring bytestream.
	 * */
	private void copyDataBase() throws IOException {

		// Open your local db as the input stream
		InputStream myInput = context.getAssets().open("database.db");
		// Path to the just created empty db
		String outFileName = context.getDatabasePath(DB_NAME).getAbsolutePath();
		// On a fresh install the databases folder does not exist yet.
		new java.io.File(outFileName).getParentFile().mkdirs();

		// Open the empty db as the output stream. Both streams are closed when the try ends, also
		// when opening, reading or writing throws.
		try (myInput; OutputStream myOutput = new FileOutputStream(outFileName)) {

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop. The copy runs in chunks of up to
			// 1024 bytes.
			while ((length = myInput.read(buffer)) > 0) {

				myOutput.write(buffer, 0, length);

			}

			myOutput.flush();
		}

	}

	public void createDataBase() {

		boolean dbExist = checkDataBase();

		if (dbExist) {

			// do nothing - database already exist
		} else {

			// By calling this method and empty database will be created into
			// the default system path of your application so we are going to be
			// able to overwrite that database with our database.
			this.getReadableDatabase();

			try {

				// A failed copy is not reported, so the caller cannot tell it from a successful
				// one.
				copyDataBase();

			} catch (Exception e) {

				// Error copying database
			}

		}

	}

	/**
	 * Overwrites the database file with the asset copy even if the file already exists. Copy
	 * errors are swallowed.
	 */
	public void forceCopy() {

		try {

			copyDataBase();

		} catch (Exception e) {

			// Error copying database
		}

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public void openDataBase() {

		// Open the database
		String myPath = context.getDatabasePath(DB_NAME).getAbsolutePath();
		// Opens the file path directly rather than through the helper, so SQLiteOpenHelper's
		// version handling is not involved.
		db = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READWRITE);

	}

	/**
	 * Same as forceCopy, but only IOException is caught.
	 */
	public void resetDB() {

		try {

			copyDataBase();

		} catch (IOException e) {

		}

	}

}
