package com.dornero.android.payment.frame.bean;

import com.s1.lib.internal.BaseBean;

import java.util.ArrayList;

/**
 * The gift set: gifts given with the purchase of products, until the set expires.
 */
public class Givens extends BaseBean {

    public String id;

    /** When the set ends, in milliseconds since the epoch. */
    public long expired;

    /** 1: gifts only until any product of the set is bought. */
    public int one_hit;

    public ArrayList<Given> list;

    public static class Given {
        public String product_identifier;
        public boolean purchased;
        public ArrayList<GivenItem> gift;

        public static class GivenItem {
            public String name;
            public int count;
            public long expired;
        }
    }
}
