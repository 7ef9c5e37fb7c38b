package com.zenrirex.siddurlib.db;

import com.zenrirex.data.Table;

/**
 * The tables of the siddur library's database.
 */
public enum DbTables {
    rb_location(new LocationTable("rb_location"));

    private final Table<?> table;

    DbTables(Table<?> table) {
        this.table = table;
    }

    public Table<?> getTable() {
        return table;
    }
}
