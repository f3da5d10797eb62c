/*
 * Exposes the branch table through Android's ContentProvider interface, so callers work through a
 * ContentResolver and not the database directly. Every operation runs against the same single
 * table whatever uri is passed. The uri is used only for change notification and error text.
 * Writes notify observers of the passed uri, and query registers its cursor on that uri, so open
 * cursors are told of later changes.
 */
package com.queue.queuebee.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class DbProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Opened once here, writable, and used by every call.
        db = new DbHelper(getContext()).getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query(DbContract.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets cursors returned here be refreshed when insert, delete or update call notifyChange
        // on a matching uri.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri is reported as the directory type, since the provider serves one table.
        return DbContract.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long newRowId = db.insert(DbContract.TABLE_NAME, null, values);
        // insert returns -1 when the row can't be stored, for example on a duplicate tagid; this
        // check turns that into an SQLException for the caller.
        if (newRowId <= 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        Log.d("database", "inserted");
        // The returned uri is the table uri with the SQLite rowid appended, for example
        // .../branch/3, not the tagid key.
        return DbContract.getContentUri(newRowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = db.delete(DbContract.TABLE_NAME, selection, selectionArgs);
        // Observers are told only when at least one row changed.
        if (rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        Log.d("database", "deleted : " + rowsDeleted);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated = db.update(DbContract.TABLE_NAME, values, selection, selectionArgs);
        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        Log.d("database", "updated : " + rowsUpdated);
        return rowsUpdated;
    }
}
