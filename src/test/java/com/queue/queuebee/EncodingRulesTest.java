package com.queue.queuebee;

import static org.junit.Assert.assertEquals;

import com.queue.queuebeelib.Utility;
import com.queue.queuebeelib.XTEA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The protocol's encodings every request and reply rests on (/tmp/qb/protocol.md). */
@RunWith(RobolectricTestRunner.class)
public class EncodingRulesTest {

    @Test
    public void encryptexWithEitherKeyDecodesToTheUtf8Text() {
        for (String text : new String[]{"", "ann@mail.example", "José", "Zoë Tan"}) {
            assertEquals(text, decrypt(new XTEA().encryptex(text), "REPLACE_WITH_KEY"));
            // only the first 16 bytes of the 20-byte key count
            assertEquals(text, decrypt(new XTEA("XTEA_KEY_PLACEHOLDER").encryptex(text), "XTEA_KEY_PLACEHO"));
        }
        assertEquals(48, new XTEA().encryptex("José").length()); // 5 UTF-8 bytes padded to 6: 16 chars a pair
    }

    @Test
    public void encryptDecryptsBackToTheUtf8Text() {
        XTEA xtea = new XTEA();
        assertEquals("José", xtea.decrypt(xtea.encrypt("José"))); // 4 characters, 5 UTF-8 bytes
    }

    @Test
    public void feedbackQuestionRowIsReadFieldByField() {
        String row = "&seq=2&obj=9002&qt=1&bt=1&q=_u_u0048006f0077&na=2&a0=_u_u004A006F007300E9&a1=_u_u004E006F";
        assertEquals("How", Utility.queryEncryptedString(row, "q")); // not the "&qt=" before it
        assertEquals(2, Utility.queryInt(row, "na"));
        assertEquals("José", Utility.queryEncryptedString(row, "a0"));
        assertEquals("No", Utility.queryEncryptedString(row, "a1")); // the last field runs to the end
        assertEquals("", Utility.queryEncryptedString(row, "a2"));
        assertEquals(-99, Utility.queryInt(row, "q"));
        assertEquals("", Utility.webDataToUnicode("José")); // plain text is not "_u_u" text
    }

    /** XTEA decipher, 16 rounds, as the protocol describes it; written apart from the app and the server stand-in. */
    private static String decrypt(String text, String key) {
        byte[] kb = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
        int[] k = new int[4];
        for (int i = 0; i < 16; i++) k[i / 4] |= (kb[i] & 0xff) << (8 * (i % 4));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int p = 0; p + 16 <= text.length(); p += 16) {
            int[] v = new int[2];
            for (int i = 0; i < 16; i++) v[i / 8] |= (text.charAt(p + i) & 0x0f) << (4 * (i % 8));
            int y = v[0], z = v[1], sum = 0x9e3779b9 * 16;
            for (int r = 0; r < 16; r++) {
                z -= ((y << 4 ^ y >>> 5) + y) ^ (sum + k[sum >>> 11 & 3]);
                sum -= 0x9e3779b9;
                y -= ((z << 4 ^ z >>> 5) + z) ^ (sum + k[sum & 3]);
            }
            out.write(y);
            out.write(z);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8).replaceAll("\u0000+$", "");
    }
}
