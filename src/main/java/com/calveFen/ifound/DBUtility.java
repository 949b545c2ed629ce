/*
 * Stores remembered devices in one SQLite table and converts each row to and from an Ifound
 * object. The constructor opens a writable database at once, so onCreate runs on first use and the
 * shared db field serves every later query. UpdateDevice inserts or updates a row keyed by MAC
 * address, getDevices reads all rows back, and DelDevice or DelAllDevice remove them. A schema
 * version change drops the table along with all saved devices.
 */
package com.calveFen.ifound;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class DBUtility extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "MyTopics.db";
    /**
     * Raising this value makes onUpgrade drop and rebuild the table, which discards stored
     * devices.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String TABLE_NAME = "topics";

    /**
     * Opened once in the constructor and used by every read and write; the db parameters of the
     * callbacks shadow it.
     */
    private  SQLiteDatabase db;

    public DBUtility(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CreateTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DelTable(db);
        CreateTable(db);
    }

    private  void CreateTable(SQLiteDatabase db)
    {
        // getDevices reads columns by position, so this column order must stay in step with its
        // indexes 1 to 10.
        db.execSQL("CREATE TABLE "+TABLE_NAME+" (_id TEXT PRIMARY KEY,  name TEXT, mac TEXT, pic BLOB, autoconnect INTEGER, move INTEGER, range INTEGER, latitude Dobule, longitude Double, battery1 INTEGER, battery2 INTEGER);");
    }

    private void DelTable(SQLiteDatabase db)
    {

        db.execSQL("DROP TABLE IF EXISTS " +TABLE_NAME);
    }

    public ArrayList<Ifound> getDevices() {
        ArrayList<Ifound> f = new ArrayList<Ifound>();

        try {
            // A null column list returns every column in table order, which the positional getters
            // below rely on.
            Cursor cursor = db.query(TABLE_NAME, null, null, null, null,
                    null, null);

            if (cursor.moveToFirst()) {

                boolean MoveNext=true;
               while(MoveNext){
                   Ifound tmpObject = new Ifound();
                   tmpObject.Name = cursor.getString(1);
                   tmpObject.Mac = cursor.getString(2);
                   // Rows saved without a picture give a null blob, which leaves Icon null.
                   byte[] b = cursor.getBlob(3);
                   if (b != null)
                       tmpObject.Icon = BitmapFactory.decodeByteArray(b, 0, b.length);



                   // Flags are stored as 1 or 0, and any other value reads as false.
                   tmpObject.AutoConnect = cursor.getInt(4) == 1;
                   tmpObject.MovingWarning = cursor.getInt(5) == 1;

                   tmpObject.Range = cursor.getInt(6);
                   tmpObject.Latitude = cursor.getDouble(7);
                   tmpObject.Longitude = cursor.getDouble(8);

                   tmpObject.Battery1Level = cursor.getInt(9);
                   tmpObject.Battery2Level = cursor.getInt(10);

                   // Connection state is not stored, so every loaded device starts closed.
                   tmpObject.ConnectStatus = Ifound.ConnectStatus_Close;

                   f.add(tmpObject);

                   MoveNext =cursor.moveToNext();
               }
            }

            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return f;
    }

    public void UpdateDevice(Ifound ifound)
    {
        ContentValues cv = new ContentValues();


        cv.put("name", ifound.Name);
        cv.put("mac", ifound.Mac);

        // With no icon the pic column is left out, so an update keeps the stored picture.
        if (ifound.Icon != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ifound.Icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] b = baos.toByteArray();
            cv.put("pic", b);
        }

        cv.put("autoconnect", ifound.AutoConnect ? 1 : 0);

        cv.put("move", ifound.MovingWarning ? 1 : 0);

        cv.put("range", ifound.Range);
        cv.put("latitude", ifound.Latitude);
        cv.put("longitude", ifound.Longitude);
        cv.put("battery1", ifound.Battery1Level);
        cv.put("battery2", ifound.Battery2Level);
        // insert when no row with this mac exists yet
        if (db.update(TABLE_NAME, cv, "mac = ?", new String[]{String.valueOf(ifound.Mac)}) < 1)
            db.insert(TABLE_NAME, null, cv);

        cv.clear();

    }

    public void DelDevice(Ifound ifound)
    {
        db.delete(TABLE_NAME, "mac = ?", new String[]{String.valueOf(ifound.Mac)});
    }

    public void DelAllDevice()
    {
        // Dropping and recreating the table clears all rows.
        DelTable(db);
        CreateTable(db);
    }
}
