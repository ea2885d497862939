/*
 * Produces lowercase hex MD5 signatures over sorted key=value pairs. sortMap and sortBundle copy
 * entries into key order. signMap and signBundle join the pairs whose values are not null as
 * k1=v1&k2=v2, append a secret key and hash the result. A verifier must sort and format the same
 * way to match.
 */
package com.dornero.android.weixin;

import android.os.Bundle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public final class WeixinSigner {

    private static final String SIGN_KEY = "YOUR_SIGN_KEY";
    private static final String SIGN_KEY2 = "YOUR_SIGN_KEY";

    /**
     * Null or empty input yields a new empty map, and a single entry is returned as is, since one
     * key needs no ordering. Larger maps are rebuilt in sorted key order, which the LinkedHashMap
     * keeps during iteration.
     */
    private static HashMap<String, Object> sortMap(HashMap<String, Object> data) {
        if (data == null || data.size() <= 0) {
            data = new HashMap<String, Object>();
        } else if (data.size() != 1) {
            LinkedHashMap<String, Object> sorted = new LinkedHashMap<String, Object>();
            List<String> fields = new ArrayList<String>(data.keySet());
            if (fields.size() > 1) {
                Collections.sort(fields, new MapKeyComparator());
            }
            for (String key: fields) {
                sorted.put(key, data.get(key));
            }
            data = sorted;
        }
        return data;
    }

    /**
     * Values come from Bundle.get, so ints and longs are later formatted with toString.
     */
    private static HashMap<String, Object> sortBundle(Bundle data) {
        HashMap<String, Object> sorted;
        if (data == null || data.isEmpty()) {
            sorted = new HashMap<String, Object>();
        } else {
            sorted = new LinkedHashMap<String, Object>();
            List<String> fields = new ArrayList<String>(data.keySet());
            if (fields.size() > 1) {
                Collections.sort(fields, new BundleKeyComparator());
            }
            for (String key: fields) {
                sorted.put(key, data.get(key));
            }
        }
        return sorted;
    }

    static String signMap(HashMap<String, Object> data) {
        data = sortMap(data);
        Set<String> set = data.keySet();
        StringBuilder sb = new StringBuilder();
        for (String key : set) {
            Object obj = data.get(key);
            // Null values, and values whose text is "null", are skipped and do not affect the
            // signature.
            String value = obj != null ? obj.toString() : null;
            if (value == null || "null".equals(value))
                continue;
            // Example: {gid=7, cid=abc} sorts to cid, gid and signs md5("cid=abc&gid=7" +
            // SIGN_KEY).
            sb.append(key).append("=").append(value).append("&");
        }
        // Drops the trailing &, if any pair was written.
        if (sb.length() > 0) {
            sb.delete(sb.length() - 1, sb.length());
        }
        return md5(sb.toString() + SIGN_KEY).toLowerCase();
    }

    /**
     * For the rewards broadcast, the keys sort as data, key, time, type, giving
     * data=N&key=K&time=T&type=1 before SIGN_KEY2 is appended.
     */
    public static String signBundle(Bundle bundle) {
        HashMap<String, Object> data = sortBundle(bundle);
        Set<String> set = data.keySet();
        StringBuilder sb = new StringBuilder();
        // An empty bundle, or one whose values are all null, signs the secret key alone.
        if (set != null && set.size() > 0) {
            for (String key : set) {
                Object obj = data.get(key);
                String value = obj != null ? obj.toString() : null;
                if (value == null || "null".equals(value))
                    continue;
                sb.append(key).append("=").append(value).append("&");
            }
            if (sb.length() > 0) {
                sb.delete(sb.length() - 1, sb.length());
            }
        }
        return md5(sb.toString() + SIGN_KEY2).toLowerCase();
    }

    private static String md5(String string) {
        byte[] hash;
        try {
            // getBytes uses the platform default charset, so non-ASCII text hashes according to
            // it.
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // Masking with 0xFF maps each byte to 0-255, and single digits get a leading zero, so
            // byte 0x0A becomes "0a" and the 16-byte digest gives 32 characters.
            String str = Integer.toHexString(hash[i] & 0xFF);
            if (str.length() == 1) {
                str = "0" + str;
            }
            hex.append(str);
        }
        return hex.toString();
    }

}
