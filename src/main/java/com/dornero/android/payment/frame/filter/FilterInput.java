package com.dornero.android.payment.frame.filter;

import com.dornero.android.payment.frame.bean.Item;
import com.dornero.android.payment.frame.bean.PaymentMethod;

/**
 * What a filter looks at: a method, and the product to be bought through it.
 */
public class FilterInput {

    public final PaymentMethod method;

    public final Item item;

    public FilterInput(PaymentMethod method, Item item) {
        this.method = method;
        this.item = item;
    }
}
