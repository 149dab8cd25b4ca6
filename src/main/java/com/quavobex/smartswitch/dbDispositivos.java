/*
 * SQLite helper for database dp at schema version 1, holding one contacts table of id, name,
 * phone, email, street and place. Its methods insert, update and delete single rows by id, return
 * a cursor for one id, count rows, and list every name.
 */
package com.quavobex.smartswitch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class dbDispositivos extends SQLiteOpenHelper {
	public static String DATABASE_NAME = "dp";
	public static final String CONTACTS_TABLE_NAME = "dispositivos";
	public static final String CONTACTS_COLUMN_ID = "id";
	public static final String CONTACTS_COLUMN_NAME = "name";
	public static final String CONTACTS_COLUMN_EMAIL = "email";
	public static final String CONTACTS_COLUMN_STREET = "street";
	public static final String CONTACTS_COLUMN_PLACE = "place";
	public static final String CONTACTS_COLUMN_PHONE = "phone";

	public dbDispositivos(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(
				"create table contacts " +
						"(id integer primary key, name text,phone text,email text, street text,place text)"
		);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it empty, so stored rows are lost.
		db.execSQL("DROP TABLE IF EXISTS contacts");
		onCreate(db);
	}

	public boolean insertContact  (String name, String phone, String email, String street,String place)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", name);
		contentValues.put("phone", phone);
		contentValues.put("email", email);
		contentValues.put("street", street);
		contentValues.put("place", place);
		// The value returned by insert is discarded, and the method returns true in every case.
		db.insert("contacts", null, contentValues);
		return true;
	}

	public Cursor getData(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The caller owns the returned cursor and must close it; an unknown id gives an empty
		// cursor.
		return db.rawQuery( "select * from contacts where id=" + id, null );
	}

	public int numberOfRows(){
		SQLiteDatabase db = this.getReadableDatabase();
		// rows live in the table created by onCreate
		return (int) DatabaseUtils.queryNumEntries(db, "contacts");
	}

	public boolean updateContact (Integer id, String name, String phone, String email, String street,String place)
	{

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", name);
		contentValues.put("phone", phone);
		contentValues.put("email", email);
		contentValues.put("street", street);
		contentValues.put("place", place);
		// The id is bound as a parameter; the method returns true even when no row matched.
		db.update("contacts", contentValues, "id = ? ", new String[] { Integer.toString(id) } );
		return true;
	}

	public Integer deleteContact (Integer id)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// Returns how many rows were removed, 0 when the id does not exist.
		return db.delete("contacts",
				"id = ? ",
				new String[] { Integer.toString(id) });
	}

	public ArrayList<String> getAllCotacts()
	{
		ArrayList<String> array_list = new ArrayList<String>();

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res =  db.rawQuery( "select * from contacts", null );
		// On an empty table moveToFirst fails and isAfterLast is true at once, so an empty list is
		// returned.
		res.moveToFirst();

		while(!res.isAfterLast()){
			// Only the name column is collected, in the order the query returns rows.
			array_list.add(res.getString(res.getColumnIndex(CONTACTS_COLUMN_NAME)));
			res.moveToNext();
		}
		res.close();
		return array_list;
	}
}
