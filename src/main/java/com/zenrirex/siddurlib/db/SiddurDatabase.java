/*
 * Opens the library's SQLite file and, when the file is first created, runs the create statement
 * of each DbTables entry in declaration order.
 */
package com.zenrirex.siddurlib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The siddur library's database; it holds every table of DbTables.
 */
class SiddurDatabase extends SQLiteOpenHelper {

    private static final String NAME = "siddurlib.db";
    /**
     * Raising this makes the platform call onUpgrade, which here leaves existing tables unchanged.
     */
    private static final int VERSION = 1;

    SiddurDatabase(Context context) {
        // Using the application context keeps the helper from holding on to an activity.
        super(context.getApplicationContext(), NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (DbTables table : DbTables.values()) {
            db.execSQL(table.getTable().getCreateSql());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
