package com.dornero.android.payment.frame.bean;

import com.s1.lib.internal.BaseBean;

/**
 * An order that the server created.
 */
public class Payment extends BaseBean {

    public String id;
}
