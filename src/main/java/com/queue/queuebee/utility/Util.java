/*
 * Small helpers for turning dp into pixels and for pulling named values out of an
 * ampersand-separated parameter string, with an option to decode hex-packed text.
 */
package com.queue.queuebee.utility;

import android.content.Context;
import android.util.DisplayMetrics;

public class Util {

    public static int dpToPx(Context ctx, int dp) {
        DisplayMetrics scale = ctx.getResources().getDisplayMetrics();
        // Uses the horizontal physical dpi rather than the density bucket; for example, xdpi 320
        // gives 320/160 = 2, so 20 dp becomes 40 px.
        return Math.round(dp * (scale.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static String queryString(String querystring, String param) {
        if (querystring.isEmpty() && param.isEmpty()) return "";

        // A key matches only when preceded by '&', so the string must start with '&' for its first
        // parameter to be found. For example, '&a=1&b=2' with 'b' finds start 4, reads from 7,
        // finds no later '&', and returns '2'.
        String searchStart = "&" + param + "=";
        String searchEnd = "&";
        int start = querystring.indexOf(searchStart);
        if (start == -1) return "";

        int end = querystring.indexOf(searchEnd, start + searchStart.length());

        if (end != -1) return querystring.substring(start + searchStart.length(), end);
        else return querystring.substring(start + searchStart.length());
    }

    public static int queryInt(String querystring, String param) {
        int val;

        try {
            val = Integer.parseInt( queryString(querystring, param) );
        } catch(Exception e) {
            // -99 marks both a missing key and a non-numeric value.
            val = -99;
        }

        return val;
    }

    public static String queryEncryptedString(String querystring, String param) {
        return webDataToUnicode(queryString(querystring, param));
    }

    // decodes "_u_u"-prefixed hex text, four hex digits per character
    public static String webDataToUnicode(String hex) {
        if (hex.startsWith("_u_u")) hex = hex.substring(4);
        else return "";

        StringBuilder sb = new StringBuilder();

        int n = 0;
        // Reads four hex digits at a time as the high and low byte of one char, so '0041' gives
        // 'A'; leftover digits short of four are dropped.
        while (n < hex.length() - 3) {
            sb.append( (char) (Integer.parseInt(hex.substring(n, n + 2), 16) * 0x100 + Integer.parseInt(hex.substring(n + 2, n + 4), 16)) );
            n += 4;
        }
        return sb.toString();
    }
}
