package com.s1.lib.plugin.interfaces;

/**
 * A payment method plug-in, or another payment plug-in reached by name.
 */
public interface PaymentInterface {

    boolean isEnabled();

    Object invoke(String methodName, Class<?>[] types, Object[] args);
}
