/*
 * Encrypts and decrypts short strings with a 64-bit block cipher whose round count comes from an
 * IterationSpec and whose 128-bit key is built from a string at construction. encrypt turns each
 * pair of text bytes into a two-int block, enciphers it and writes eight characters, one per byte;
 * decrypt reads eight characters per block, deciphers them and keeps each int's low byte.
 * encryptex writes the same blocks as sixteen letters instead.
 */
package com.queue.queuebeelib;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class XTEA {

    private static final int DELTA = 0x9e3779b9;
    private static final String LOG_CLASS = "XTEA" ;

    private int[] _thekey = new int[4];
    private int[] _key;
    /**
     * The public constructors always pick ITERATIONS16, so text must be decrypted by an instance
     * with the same key and round count.
     */
    private final IterationSpec _iterationSpec;
    // initial decipher sum is DELTA * iterations
    public static final IterationSpec
            ITERATIONS8 = new IterationSpec(8,DELTA<<3),
            ITERATIONS16 = new IterationSpec(16,DELTA<<4),
            ITERATIONS32 = new IterationSpec(32,DELTA<<5),
            ITERATIONS64 = new IterationSpec(64,DELTA<<6);

    public final static class IterationSpec {
        int _iterations;
        int _deltaSumInitial;
        IterationSpec(int iterations, int deltaSumInitial) {
            _iterations = iterations;
            _deltaSumInitial = deltaSumInitial;
        }
    }

    /**
     * Rejects keys that are not exactly four ints with IllegalArgumentException.
     */
    private XTEA(int[] key,IterationSpec iterationSpec) throws IllegalArgumentException {
        if (key.length != 4) {
            throw new IllegalArgumentException();
        }
        _key = key;
        _iterationSpec = iterationSpec;
    }

    public XTEA() {
        this(new int[4],ITERATIONS16);
        String sKey = "REPLACE_WITH_KEY";
        _key = FormatKey(sKey.getBytes());
    }

    public XTEA(String sKey) {
        // The array passed to this() only satisfies the length check; FormatKey's result replaces
        // it.
        this(new int[4], ITERATIONS16);
        _key = FormatKey(sKey.getBytes());
    }

    /**
     * Uses only the first sixteen bytes, as four little-endian ints; empty input gives null.
     * Example: the bytes 'A','B','C','D' give 0x44434241.
     */
    private int[] FormatKey(byte[] original) {

        int i, j, temp;
        int[] buffer_int = new int[4];
        temp = 0;

        if (original.length == 0) {
            return null;
        }

        // trailing zero bytes of the 16-byte key become spaces
        for (j = 15; j >= 0; j--) {
            if (original[j] == 0) {
                original[j] = 32;
            } else break;
        }

        i = 0;

        while (i < original.length && temp < 4) {
            buffer_int[temp] = ConvertByteArrayToUInt(Arrays.copyOfRange(original, i, i + 4));
            i = i + 4;
            temp++;
        }

        return buffer_int;

    }

    /**
     * Byte 0 is the lowest; adding acts as OR because the shifted bytes never overlap.
     */
    private int ConvertByteArrayToUInt(byte[] original) {

        int output = 0x0, temp;

        temp = original[0] & 0xff;
        output = temp;

        temp = original[1] & 0xff;
        temp = temp << 8;
        output = output + temp;

        temp = original[2] & 0xff;
        temp = temp << 16;
        output = output + temp;

        temp = original[3] & 0xff;
        temp = temp << 24;
        output = output + temp;

        return output;

    }

    /**
     * Writes the two ints as eight chars in the range 0-255, lowest byte first, so 0x44434241
     * gives "ABCD"; char2int reads them back in this order.
     */
    private String ConvertUIntToString(int[] original) {

        String output = "";
        //-- part1
        output += String.valueOf(Character.toChars(original[0] & 0xff));
        output += String.valueOf(Character.toChars((original[0] >> 8) & 0xff));
        output += String.valueOf(Character.toChars((original[0] >> 16) & 0xff));
        output += String.valueOf(Character.toChars((original[0] >> 24) & 0xff));
        //-- part2
        output += String.valueOf(Character.toChars(original[1] & 0xff));
        output += String.valueOf(Character.toChars((original[1] >> 8) & 0xff));
        output += String.valueOf(Character.toChars((original[1] >> 16) & 0xff));
        output += String.valueOf(Character.toChars((original[1] >> 24) & 0xff));

        return output;
    }

    /**
     * One char per 4-bit nibble, lowest first, each ORed with 0x40 into '@' to 'O'; 0x12 gives
     * "BA@@@@@@".
     */
    private String ConvertUIntToStringEx(int original) {

        String output = "";

        //-- part1
        output += String.valueOf(Character.toChars((original & 0x0f) | 0x40));
        output += String.valueOf(Character.toChars(((original >> 4) & 0x0f) | 0x40));
        output += String.valueOf(Character.toChars(((original >> 8) & 0x0f) | 0x40));
        output += String.valueOf(Character.toChars(((original >> 12) & 0x0f) | 0x40));

        output += String.valueOf(Character.toChars(((original >> 16) & 0x0f) | 0x40));
        output += String.valueOf(Character.toChars(((original >> 20) & 0x0f) | 0x40));
        output += String.valueOf(Character.toChars(((original >> 24) & 0x0f) | 0x40));
        output += String.valueOf(Character.toChars(((original >> 28) & 0x0f) | 0x40));

        return output;

    }

    /**
     * Reverses ConvertUIntToString and keeps only each char's low byte; fewer than eight chars
     * from i throw ArrayIndexOutOfBoundsException.
     */
    private void char2int(char[] original, int i, int[] buffer) {
        buffer[0] = ((original[i] & 0xff) | (original[i + 1] & 0xff) << 8
                | (original[i + 2] & 0xff) << 16 | (original[i + 3] & 0xff) << 24);
        buffer[1] = ((original[i + 4] & 0xff) | (original[i + 5] & 0xff) << 8
                | (original[i + 6] & 0xff) << 16 | (original[i + 7] & 0xff) << 24);
    }

    private void int2byte(int[] original, int start, byte[] buffer) {
        buffer[start] = (byte) ((original[0] & 0xff000000) >>> 24);
        buffer[start + 1] = (byte) ((original[0] & 0x00ff0000) >>> 16);
        buffer[start + 2] = (byte) ((original[0] & 0x0000ff00) >>> 8);
        buffer[start + 3] = (byte) (original[0] & 0x000000ff);

        buffer[start + 4] = (byte) ((original[1] & 0xff000000) >>> 24);
        buffer[start + 5] = (byte) ((original[1] & 0x00ff0000) >>> 16);
        buffer[start + 6] = (byte) ((original[1] & 0x0000ff00) >>> 8);
        buffer[start + 7] = (byte) (original[1] & 0x000000ff);
    }

    /**
     * Each round mixes z into y using the key word chosen by sum's low two bits, adds DELTA, then
     * mixes y into z using the word chosen by bits 11-12 of sum; all sums wrap at 32 bits.
     */
    private void encipher(int[] v) {
        int y = v[0], z = v[1], sum = 0, i;
        for (i = _iterationSpec._iterations; i-- > 0; ) {
            y = y + ((z << 4 ^ z >>> 5) + z ^ sum + _key[sum & 3]);
            sum = sum + DELTA;
            z = z + ((y << 4 ^ y >>> 5) + y ^ sum + _key[sum >>> 11 & 3]);
        }
        v[0] = y;
        v[1] = z;
    }

    /**
     * Runs the rounds backwards from the start sum, so it undoes encipher only with the same key
     * and IterationSpec.
     */
    private void decipher(int[] v) {
        int y = v[0], z = v[1], sum = this._iterationSpec._deltaSumInitial, i;
        for (i = this._iterationSpec._iterations; i-- > 0; ) {
            z = z - ((y << 4 ^ y >>> 5) + y ^ sum + this._key[sum >>> 11 & 3]);
            sum = sum - DELTA;
            y = y - ((z << 4 ^ z >>> 5) + z ^ sum + this._key[sum & 3]);
        }
        v[1] = z;
        v[0] = y;
    }

    /**
     * getBytes uses the platform default charset; bytes above 127 become negative ints by sign
     * extension, and decrypt's low-byte write restores them. Example: 5 bytes pad to 6, giving 3
     * blocks and 24 chars.
     */
    public String encrypt(String ClearText) {
        String enc = "";
        byte[] buffer1;
        int j;

        buffer1 = ClearText.getBytes();
        // padded to whole byte pairs: a character may take more than one byte
        buffer1 = Arrays.copyOf(buffer1, buffer1.length + buffer1.length % 2);

        for (j = 0; j < buffer1.length; j = j + 2) {
            int[] buffer2 = {buffer1[j], buffer1[j + 1]};
            encipher(buffer2);
            enc += ConvertUIntToString(buffer2);
        }

        return enc;

    }

    /**
     * Uses the same blocks as encrypt, but each int is spelled by ConvertUIntToStringEx, so each
     * byte pair becomes 16 letters.
     */
    public String encryptex(String ClearText) {
        String enc = "";
        byte[] buffer1;
        int j;

        buffer1 = ClearText.getBytes();
        // padded to whole byte pairs: a character may take more than one byte
        buffer1 = Arrays.copyOf(buffer1, buffer1.length + buffer1.length % 2);

        for (j = 0; j < buffer1.length; j = j + 2) {
            int[] buffer2 = {buffer1[j], buffer1[j + 1]};
            encipher(buffer2);
            enc += ConvertUIntToStringEx(buffer2[0]) ;
            enc += ConvertUIntToStringEx(buffer2[1]);
        }

        return enc;

    }

    /**
     * The text encrypt was given, or null when the cipher text is not whole 8-character blocks.
     */
    public String decrypt(String CipherText) {
        String dec = "";
        int j;
        char[] BufferChar;
        // the text's bytes, as encrypt took them
        ByteArrayOutputStream plain = new ByteArrayOutputStream();

        try {
            BufferChar = CipherText.toCharArray();

            // A trailing partial block throws inside char2int and reaches the catch below.
            for (j = 0; j < BufferChar.length; j = j + 8) {
                int[] buffer2 = new int[2];
                char2int(BufferChar, j, buffer2);
                decipher(buffer2);
                // write keeps only the low eight bits, which is the byte encrypt read.
                plain.write(buffer2[0]);
                plain.write(buffer2[1]);
            }
            dec = plain.toString();
        } catch (Exception ex) {
            Log.d(LOG_CLASS, ex.toString());
            return null;
        }
        // trim removes the zero byte padded on for odd lengths, and also any whitespace at the
        // ends of the original text.
        return dec.trim();

    }
}
