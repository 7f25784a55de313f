/*
 * Serves query, insert and delete on one table whose name and CREATE statement come from the
 * subclass, in a database file named after the table. The helper built in onCreate opens the
 * database lazily, running the CREATE statement the first time a file is made. The uri never
 * selects a table or row: selections apply to the whole table, and insert only appends the new id
 * to it. Updates always throw.
 */
package com.ralbetro.privatebrowser.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A ContentProvider over one SQLite table in a database of its own; what BookmarksProvider and
 * WebHistoryProvider share.
 */
public abstract class TableProvider extends ContentProvider {
    private final String table;
    private final String createTable;
    private SQLiteOpenHelper helper;

    protected TableProvider(String table, String createTable) {
        this.table = table;
        this.createTable = createTable;
    }

    @Override
    public boolean onCreate() {
        // The version stays 1 and onUpgrade is empty, so a changed schema never reaches an
        // existing file.
        helper = new SQLiteOpenHelper(getContext(), table + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(createTable);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow throws SQLException instead of returning -1; e.g. uri U and new id 7
        // return U/7.
        long id = helper.getWritableDatabase().insertOrThrow(table, null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Rows are only added and deleted");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
