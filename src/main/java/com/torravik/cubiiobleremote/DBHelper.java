/*
 * Opens crud.db with one Sample table of text name, speed, power and image columns keyed by an
 * autoincrement id; onUpgrade drops and recreates it, so raising DATABASE_VERSION deletes every
 * stored row.
 */
package com.torravik.cubiiobleremote;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "crud.db";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }



    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE Sample(id INTEGER PRIMARY KEY AUTOINCREMENT ,name TEXT, speed TEXT, power TEXT, image TEXT )");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "Sample");
        onCreate(sqLiteDatabase);
    }

}
