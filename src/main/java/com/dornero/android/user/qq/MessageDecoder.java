package com.dornero.android.user.qq;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the backslash-u escapes of a server message (a backslash, "u", four hex digits) into the
 * characters they stand for.
 */
final class MessageDecoder {

    private static final Pattern ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    static String decode(String message) {
        Matcher matcher = ESCAPE.matcher(message);
        StringBuffer text = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(text, String.valueOf((char) Integer.parseInt(matcher.group(1), 16)));
        }
        matcher.appendTail(text);
        return text.toString();
    }
}
