/*
 * Reads and writes the Sample table through DBHelper. Each method opens a database connection,
 * performs one operation, and closes the connection before returning, so no connection is held
 * between calls. Rows are mapped to and from Sample using the column constants. getSampleList
 * returns only the id and name of every row as strings, while getSampleById fills a complete
 * Sample.
 */
package com.torravik.cubiiobleremote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class SampleRepo {
    private DBHelper dbHelper;

    public SampleRepo(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * The sample_ID field is not written. The returned value is the new row id cast to int, and
     * SQLiteDatabase.insert returns -1 when the insert fails.
     */
    public int insert(Sample sample) {

        //Open connection to write data
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(Sample.KEY_speed, sample.sampleSpeed);
        values.put(Sample.KEY_power, sample.samplePower);
        values.put(Sample.KEY_name, sample.sampleName);
        values.put(Sample.KEY_image, sample.sampleImage);

        // Inserting Row
        long Sample_Id = db.insert(Sample.TABLE, null, values);
        db.close(); // Closing database connection
        return (int) Sample_Id;
    }

    /**
     * An id with no matching row deletes nothing and raises no error.
     */
    public void delete(int sampleID) {

        //Open connection to write data
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // It's a good practice to use parameter ?, instead of concatenate string
        db.delete(Sample.TABLE, Sample.KEY_ID + "= ?", new String[] { String.valueOf(sampleID) });
        db.close(); // Closing database connection
    }

    /**
     * Matches the row on sample_ID. All four columns are overwritten, and null fields are stored
     * as null.
     */
    public void update(Sample employee) {

        //Open connection to write data
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(Sample.KEY_speed, employee.sampleSpeed);
        values.put(Sample.KEY_power, employee.samplePower);
        values.put(Sample.KEY_name, employee.sampleName);
        values.put(Sample.KEY_image, employee.sampleImage);


        // It's a good practice to use parameter ?, instead of concatenate string
        db.update(Sample.TABLE, values, Sample.KEY_ID + "= ?", new String[] { String.valueOf(employee.sample_ID) });
        db.close(); // Closing database connection
    }

    public ArrayList<HashMap<String, String>> getSampleList() {
        //Open connection to read only
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // power, speed, and image are selected as well, but only id and name are copied into each
        // map below.
        String selectQuery = " SELECT " +  Sample.KEY_ID + "," + Sample.KEY_name + "," + Sample.KEY_power + "," + Sample.KEY_speed + "," + Sample.KEY_image  + " FROM " + Sample.TABLE;
        System.out.println("Select Query: " + selectQuery);

        ArrayList<HashMap<String, String>> sampleList = new ArrayList<HashMap<String, String>>();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> sample = new HashMap<String, String>();

                // getString on the integer id column returns its text form, for example "3".
                sample.put("id",cursor.getString(cursor.getColumnIndex(Sample.KEY_ID)));
                sample.put("name", cursor.getString(cursor.getColumnIndex(Sample.KEY_name)));


                sampleList.add(sample);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // return sample list
        return sampleList;
    }

    /**
     * If no row matches, this returns a Sample with default fields: sample_ID 0 and all strings
     * null. If more than one row matched, the loop would keep the values from the last row read.
     */
    public Sample getSampleById(int Id){

        //Open connection to read only
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String selectQuery =  " SELECT " +  Sample.KEY_ID + "," + Sample.KEY_name + "," + Sample.KEY_power + "," + Sample.KEY_speed + "," + Sample.KEY_image + " FROM " + Sample.TABLE
                + " WHERE " +
                Sample.KEY_ID + "=?";
        Sample sample = new Sample();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(Id)});

        if (cursor.moveToFirst()) {
            do {
                sample.sample_ID =cursor.getInt(cursor.getColumnIndex(Sample.KEY_ID));
                sample.sampleName =cursor.getString(cursor.getColumnIndex(Sample.KEY_name));
                sample.samplePower =cursor.getString(cursor.getColumnIndex(Sample.KEY_power));
                sample.sampleSpeed =cursor.getString(cursor.getColumnIndex(Sample.KEY_speed));
                sample.sampleImage =cursor.getString(cursor.getColumnIndex(Sample.KEY_image));

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return sample;
    }


}
