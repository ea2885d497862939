package com.weltatro.ttppt;

import com.s1.lib.internal.ConfigManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads today's date from the Date of a server's answer (the nettime_url setting) and hands it to
 * the native game as "yyyy-M-d", like "1900-1-1". Without an answer the game hears nothing.
 */
public class GetNettimeThread implements Runnable {

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    ConfigManager.getInstance().getString("nettime_url")).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            long date = connection.getDate();
            connection.disconnect();
            if (date != 0) {
                JniBnBHelper.ReturnNettime(new SimpleDateFormat("yyyy-M-d", Locale.US).format(new Date(date)));
            }
        } catch (Exception e) {
            System.out.println("getNetTime failed: " + e);
        }
    }
}
