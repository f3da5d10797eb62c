/*
 * Creates and versions the local SQLite file that stores one row per branch, using the table and
 * column names from DbContract. SQLiteOpenHelper calls onCreate the first time the file is opened
 * and onUpgrade when DB_VERSION is higher than the version stored in the file.
 */
package com.queue.queuebee.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME         = "queuebee.db";
    private static final int    DB_VERSION      = 1;

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // tagid is the primary key, so a second row with the same tagid is rejected instead of
        // added; every other column, including coordinates and the favourite flag, is stored as
        // TEXT.
        String query = "CREATE TABLE " + DbContract.TABLE_NAME +" ( "
                + DbContract.COLUMN_TAGID        + " TEXT PRIMARY KEY, "
                + DbContract.COLUMN_MACHINEID    + " TEXT, "
                + DbContract.COLUMN_ADDRESS      + " TEXT, "
                + DbContract.COLUMN_NAME         + " TEXT, "
                + DbContract.COLUMN_DEPT         + " TEXT, "
                + DbContract.COLUMN_LAT          + " TEXT, "
                + DbContract.COLUMN_LNG          + " TEXT, "
                + DbContract.COLUMN_WEB          + " TEXT, "
                + DbContract.COLUMN_VISIT        + " TEXT, "
                + DbContract.COLUMN_FAV          + " TEXT, "
                + DbContract.COLUMN_TICKET       + " TEXT, "
                + DbContract.COLUMN_XTRA         + " TEXT );";

        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops the table and builds it again, so every stored row is lost on a version
        // bump.
        db.execSQL("DROP TABLE IF EXISTS " + DbContract.TABLE_NAME);
        onCreate(db);
    }
}
