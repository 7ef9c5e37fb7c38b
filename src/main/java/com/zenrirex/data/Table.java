package com.zenrirex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One database table: its name, the database it lives in and how its rows map to models.
 */
public abstract class Table<T> {

    public static final String COLUMN_ID = "_id";

    private final String name;

    protected Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract String getCreateSql();

    /**
     * A new helper for the database that holds this table; the caller closes it.
     */
    protected abstract SQLiteOpenHelper openHelper(Context context);

    protected abstract ContentValues toValues(T model);

    protected abstract T fromCursor(Cursor cursor);

    /**
     * The WHERE clause (with "?" placeholders) of the row that saving this model replaces.
     */
    protected abstract String getKeySelection();

    protected abstract String[] getKeyArgs(T model);
}
