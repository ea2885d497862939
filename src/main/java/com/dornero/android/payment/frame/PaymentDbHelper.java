/*
 * Opens or creates skynet_payment.db at schema version 1 and hands out DbHandler wrappers around
 * its writable database. onCreate makes both tables only when the file is first created.
 */
package com.dornero.android.payment.frame;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.s1.lib.db.DbHandler;

/**
 * The payment database: what was paid (p_paid_records) and the orders waiting to be reported
 * (p_order_records).
 */
final class PaymentDbHelper extends SQLiteOpenHelper {

    PaymentDbHelper(Context context) {
        super(context, "skynet_payment.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE p_paid_records(_id INTEGER PRIMARY KEY AUTOINCREMENT, _date TEXT, _method INTEGER, _amount_paid REAL)");
        db.execSQL("CREATE TABLE p_order_records(_id INTEGER PRIMARY KEY AUTOINCREMENT, _json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Each call wraps a new handler around getWritableDatabase, which opens the database file on
     * first use.
     */
    DbHandler getDbHandler() {
        return new DbHandler(getWritableDatabase());
    }
}
