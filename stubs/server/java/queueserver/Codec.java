// Part of the stand-in for the queue system's servers (see README, "Stand-ins").
package queueserver;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the queue servers' side of the protocol encodings: decrypting the app's XTEA "encryptex" text
 * (com.queue.queuebeelib.XTEA), writing "_u_u" hex text (read by Utility.webDataToUnicode), and reading queries
 * and "&key=value" strings.
 */
final class Codec {

    private static final int DELTA = 0x9e3779b9;

    /** Key of new XTEA(): requests in general. */
    static final int[] KEY = key("REPLACE_WITH_KEY");
    /** Key of new XTEA("XTEA_KEY_PLACEHOLDER"): likes and recent visits; only its first 16 bytes count. */
    static final int[] KEY2 = key("XTEA_KEY_PLACEHOLDER");

    private Codec() {
    }

    private static int[] key(String text) {
        byte[] b = Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), 16);
        for (int j = 15; j >= 0 && b[j] == 0; j--) {
            b[j] = 32;
        }
        int[] k = new int[4];
        for (int i = 0; i < 4; i++) {
            k[i] = (b[4 * i] & 0xff) | (b[4 * i + 1] & 0xff) << 8 | (b[4 * i + 2] & 0xff) << 16 | (b[4 * i + 3] & 0xff) << 24;
        }
        return k;
    }

    /** 16 chars ('@'..'O', lowest nibble first) per enciphered pair of plaintext bytes; trailing 0 bytes dropped. */
    static String decrypt(String text, int[] k) {
        if (text == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int p = 0; p + 16 <= text.length(); p += 16) {
            int y = nibbles(text, p);
            int z = nibbles(text, p + 8);
            int sum = DELTA * 16;
            for (int i = 0; i < 16; i++) {
                z -= ((y << 4 ^ y >>> 5) + y) ^ (sum + k[sum >>> 11 & 3]);
                sum -= DELTA;
                y -= ((z << 4 ^ z >>> 5) + z) ^ (sum + k[sum & 3]);
            }
            out.write((byte) y);
            out.write((byte) z);
        }
        byte[] b = out.toByteArray();
        int n = b.length;
        while (n > 0 && b[n - 1] == 0) {
            n--;
        }
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }

    private static int nibbles(String text, int start) {
        int v = 0;
        for (int i = 7; i >= 0; i--) {
            v = (v << 4) | (text.charAt(start + i) & 0x0f);
        }
        return v;
    }

    /** "_u_u" then 4 hex digits per UTF-16 char. */
    static String u(String text) {
        StringBuilder sb = new StringBuilder("_u_u");
        for (char c : text.toCharArray()) {
            sb.append(String.format("%04X", (int) c));
        }
        return sb.toString();
    }

    static String decode(String s) {
        return s == null ? "" : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Query or form body into a map, each name and value URL-decoded once. */
    static Map<String, String> query(String raw, Map<String, String> into) {
        if (raw != null && !raw.isEmpty()) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq < 0) {
                    into.put(decode(part), "");
                } else {
                    into.put(decode(part.substring(0, eq)), decode(part.substring(eq + 1)));
                }
            }
        }
        return into;
    }

    static Map<String, String> query(String raw) {
        return query(raw, new HashMap<>());
    }

    /** Value of "&key=" in an "&key=value&..." string up to the next '&', or "" (as Utility.queryString). */
    static String field(String s, String key) {
        String search = "&" + key + "=";
        int at = s.indexOf(search);
        if (at < 0) {
            return "";
        }
        int start = at + search.length();
        int end = s.indexOf('&', start);
        return end < 0 ? s.substring(start) : s.substring(start, end);
    }
}
