/*
 * Maps saved locations between LocationSavedModel fields and rows of one SQLite table for the
 * Table base class. getCreateSql gives the schema that SiddurDatabase runs when the file is first
 * created. toValues writes a model's fields and fromCursor reads them back through the same column
 * constants, so a new column must be added in all three. getKeySelection and getKeyArgs together
 * form the where clause that finds a row by its type and source.
 */
package com.zenrirex.siddurlib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrirex.data.Table;
import com.zenrirex.location.LocationSavedModel;

/**
 * The saved locations. A location's type and source are its key: saving another of the same
 * type and source replaces it.
 */
class LocationTable extends Table<LocationSavedModel> {

    /**
     * Column names shared by the schema, the writes and the reads.
     */
    private static final String TYPE = "type";
    private static final String SOURCE = "source";
    private static final String IS_AUTOMATIC = "is_automatic";
    private static final String IS_CURRENT = "is_current";
    private static final String IS_HIDDEN = "is_hidden";
    private static final String NAME = "name";
    private static final String CITY = "city";
    private static final String STATE = "state";
    private static final String ZIP = "zip";
    private static final String COUNTRY = "country";
    private static final String TIME_ZONE = "time_zone";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ELEVATION = "elevation";
    private static final String IN_ISRAEL = "in_israel";
    private static final String CANDLE_LIGHTING_OFFSET = "candle_lighting_offset";

    LocationTable(String name) {
        super(name);
    }

    @Override
    public String getCreateSql() {
        // Only the autoincrement id is declared as a key; the type-and-source key exists only
        // through getKeySelection. Booleans are kept in INTEGER columns.
        return "CREATE TABLE " + getName() + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TYPE + " INTEGER, " + SOURCE + " INTEGER, " + IS_AUTOMATIC + " INTEGER, " + IS_CURRENT + " INTEGER, "
                + IS_HIDDEN + " INTEGER, " + NAME + " TEXT, " + CITY + " TEXT, " + STATE + " TEXT, " + ZIP + " TEXT, "
                + COUNTRY + " TEXT, " + TIME_ZONE + " TEXT, " + LATITUDE + " REAL, " + LONGITUDE + " REAL, "
                + ELEVATION + " REAL, " + IN_ISRAEL + " INTEGER, " + CANDLE_LIGHTING_OFFSET + " INTEGER)";
    }

    @Override
    protected SQLiteOpenHelper openHelper(Context context) {
        // Builds a new helper over the application context; it opens the same siddurlib.db file
        // that every other table uses.
        return new SiddurDatabase(context);
    }

    @Override
    protected ContentValues toValues(LocationSavedModel model) {
        // The id is not written, so the database assigns it on insert; boolean fields are stored
        // as 1 or 0.
        ContentValues values = new ContentValues();
        values.put(TYPE, model.type);
        values.put(SOURCE, model.source);
        values.put(IS_AUTOMATIC, model.isAutomatic);
        values.put(IS_CURRENT, model.isCurrent);
        values.put(IS_HIDDEN, model.isHidden);
        values.put(NAME, model.name);
        values.put(CITY, model.city);
        values.put(STATE, model.state);
        values.put(ZIP, model.zip);
        values.put(COUNTRY, model.country);
        values.put(TIME_ZONE, model.timeZone);
        values.put(LATITUDE, model.latitude);
        values.put(LONGITUDE, model.longitude);
        values.put(ELEVATION, model.elevation);
        values.put(IN_ISRAEL, model.inIsrael);
        values.put(CANDLE_LIGHTING_OFFSET, model.candleLightingOffset);
        return values;
    }

    @Override
    protected LocationSavedModel fromCursor(Cursor cursor) {
        LocationSavedModel model = new LocationSavedModel();
        // getColumnIndexOrThrow fails with IllegalArgumentException if the cursor lacks a column,
        // so the query must select every column.
        model.id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID));
        model.type = cursor.getInt(cursor.getColumnIndexOrThrow(TYPE));
        model.source = cursor.getInt(cursor.getColumnIndexOrThrow(SOURCE));
        // Any nonzero value reads as true, matching the 1 or 0 that toValues writes.
        model.isAutomatic = cursor.getInt(cursor.getColumnIndexOrThrow(IS_AUTOMATIC)) != 0;
        model.isCurrent = cursor.getInt(cursor.getColumnIndexOrThrow(IS_CURRENT)) != 0;
        model.isHidden = cursor.getInt(cursor.getColumnIndexOrThrow(IS_HIDDEN)) != 0;
        model.name = cursor.getString(cursor.getColumnIndexOrThrow(NAME));
        model.city = cursor.getString(cursor.getColumnIndexOrThrow(CITY));
        model.state = cursor.getString(cursor.getColumnIndexOrThrow(STATE));
        model.zip = cursor.getString(cursor.getColumnIndexOrThrow(ZIP));
        model.country = cursor.getString(cursor.getColumnIndexOrThrow(COUNTRY));
        model.timeZone = cursor.getString(cursor.getColumnIndexOrThrow(TIME_ZONE));
        model.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(LATITUDE));
        model.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(LONGITUDE));
        model.elevation = cursor.getDouble(cursor.getColumnIndexOrThrow(ELEVATION));
        model.inIsrael = cursor.getInt(cursor.getColumnIndexOrThrow(IN_ISRAEL)) != 0;
        model.candleLightingOffset = cursor.getInt(cursor.getColumnIndexOrThrow(CANDLE_LIGHTING_OFFSET));
        return model;
    }

    @Override
    protected String getKeySelection() {
        // The placeholders are filled in order from getKeyArgs: type first, then source.
        return TYPE + " = ? AND " + SOURCE + " = ?";
    }

    @Override
    protected String[] getKeyArgs(LocationSavedModel model) {
        // Example: type 2 and source 1 give the arguments "2" and "1".
        return new String[]{Integer.toString(model.type), Integer.toString(model.source)};
    }
}
