/*
 * Saves and loads one Table's models by calling the table's own mapping methods. Each call opens a
 * new helper from table.openHelper and closes it in a finally block, so no database connection
 * outlives a call.
 */
package com.zenrirex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Saves and loads the models of one table.
 */
public class TableHelper<T> {

    private final Table<T> table;

    public TableHelper(Table<T> table) {
        this.table = table;
    }

    /**
     * Updates the row with the model's key, or adds one when there is none; returns the row's id.
     */
    public long save(Context context, T model) {
        SQLiteOpenHelper helper = table.openHelper(context);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = table.toValues(model);
            String[] keyArgs = table.getKeyArgs(model);
            // The limit "1" fetches a single matching _id. If several rows share the key, only
            // that one is updated.
            Cursor cursor = db.query(table.getName(), new String[]{Table.COLUMN_ID}, table.getKeySelection(), keyArgs, null, null, null, "1");
            try {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(0);
                    db.update(table.getName(), values, Table.COLUMN_ID + " = ?", new String[]{Long.toString(id)});
                    return id;
                }
            } finally {
                // The cursor is closed both before the insert below and on the update path's early
                // return.
                cursor.close();
            }
            // insertOrThrow throws on a failed insert, such as a constraint violation, instead of
            // returning -1.
            return db.insertOrThrow(table.getName(), null, values);
        } finally {
            helper.close();
        }
    }

    /**
     * The row with this id, or null when there is none.
     */
    public T load(Context context, long id) {
        SQLiteOpenHelper helper = table.openHelper(context);
        try {
            Cursor cursor = helper.getReadableDatabase().query(table.getName(), null, Table.COLUMN_ID + " = ?",
                    new String[]{Long.toString(id)}, null, null, null);
            try {
                // Only the first row is mapped. An id with no row gives null rather than an
                // exception.
                return cursor.moveToFirst() ? table.fromCursor(cursor) : null;
            } finally {
                cursor.close();
            }
        } finally {
            helper.close();
        }
    }
}
