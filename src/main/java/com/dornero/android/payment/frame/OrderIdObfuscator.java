package com.dornero.android.payment.frame;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Turns the order id made of the player, game, user, product and time into 32 hex characters
 * that show none of them.
 */
public final class OrderIdObfuscator {

    public static String obfuscate(String orderId) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(orderId.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
