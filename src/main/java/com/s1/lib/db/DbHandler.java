package com.s1.lib.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A plug-in's database, for statements that take their values as parameters.
 */
public class DbHandler {

    private final SQLiteDatabase database;

    public DbHandler(SQLiteDatabase database) {
        this.database = database;
    }

    public void execSQL(String sql, Object[] args) {
        database.execSQL(sql, args);
    }

    public Cursor rawQuery(String sql, String[] args) {
        return database.rawQuery(sql, args);
    }
}
