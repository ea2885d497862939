package com.s1.lib.plugin.interfaces;

/**
 * The China Mobile payment plug-in ("pay_cm").
 */
public interface CmccPaymentInterface extends PaymentInterface {

    String getCmccChannel();
}
