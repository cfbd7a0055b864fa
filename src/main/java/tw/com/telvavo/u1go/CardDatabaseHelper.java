/*
 * Opens the TelvaVo SQLite database at schema version 2 and, when the file is first created,
 * creates its mobilecard table: an autoincrement _id plus ten varchar columns.
 */
package tw.com.telvavo.u1go;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CardDatabaseHelper extends SQLiteOpenHelper{
	private static final int DATABASE_VERSION = 2;
	private static final String DB_NAME = "TelvaVo";
	private static final String TB_NAME = "mobilecard";
	/**
	 * SQLite does not enforce varchar lengths, so they limit nothing, and "if not exists" makes
	 * the statement harmless when the table is already there.
	 */
	private static final String DATABASE_CREATE = "create table if not exists mobilecard "
			+"(_id integer primary key autoincrement, "
			+"cardName varchar(30), "
			+"cardIcon varchar(30), "
			+"cardPhone varchar(25), "
			+"cardAddress varchar(100), "
			+"cardEmail varchar(50), "
			+"cardRemark varchar(400), "
			+"cardPicFront varchar(25), "
			+"cardPicBack varchar(25), "
			+"cardBarcodeText varchar(25), "
			+"cardBarcodePic varchar(25));";
	
	public CardDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);

	}

	/**
	 * Left empty, so opening a database stored at an older version only updates its version number
	 * and keeps the existing schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
