/*
 * Sums what a method has taken since the start of today and since the start of this month, from
 * the paid-records table. It compares each sum plus the product's price with the matching limit,
 * and a method over either limit is filtered.
 */
package com.dornero.android.payment.frame.filter;

import android.database.Cursor;

import com.dornero.android.payment.frame.PaymentPlugin;
import com.dornero.android.payment.frame.bean.PaymentMethod;
import com.s1.lib.config.ServerConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Filters a method when the product's price would take what was paid through it today, or this
 * month, over its limit. A limit of 0 is none; the test servers use the test limits.
 */
public class LimitFilter {

    private final FilterInput input;

    public LimitFilter(FilterInput input) {
        this.input = input;
    }

    public boolean isFiltered() {
        PaymentMethod method = input.method;
        // Only the default platform counts as release; any other platform reads the test limits.
        boolean release = ServerConfig.platform == ServerConfig.PF_DEFAULT;
        float dayLimit = release ? method.limitDay : method.testLimitDay;
        float monthLimit = release ? method.limitMonth : method.testLimitMonth;
        Date now = new Date();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now);
        String month = new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(now);
        float price = input.item.product.price;
        return over(dayLimit, paidSince(method.methodId, today), price)
                || over(monthLimit, paidSince(method.methodId, month), price);
    }

    /**
     * A limit of 0 or less never filters. Example: limit 30, paid 25 and price 10 give 35 > 30, so
     * the method is filtered; price 5 gives exactly 30, which passes.
     */
    private static boolean over(float limit, float paid, float price) {
        return limit > 0 && paid + price > limit;
    }

    /**
     * Matches records whose _date sorts at or after the prefix as a string, and the month prefix
     * sorts before every day of that month. methodId arrives as an Integer and is unboxed, so it
     * must not be null.
     */
    private static float paidSince(int methodId, String datePrefix) {
        Cursor c = PaymentPlugin.getInstance().getHandler().rawQuery(
                "SELECT SUM(_amount_paid) FROM p_paid_records WHERE _method = ? AND _date >= ?",
                new String[] {String.valueOf(methodId), datePrefix});
        try {
            return c.moveToNext() ? c.getFloat(0) : 0;
        } finally {
            // Closed in finally, so the cursor is released even when reading it throws.
            c.close();
        }
    }
}
