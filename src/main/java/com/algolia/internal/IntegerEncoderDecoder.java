/*
 * Encodes and decodes non-negative integers as variable-length base-128 bytes, least-significant
 * group first. Every byte but the last holds -(digit) - 1, so it is negative. The last byte holds
 * its digit as 0 to 127, so the first non-negative byte ends the number.
 */
package com.algolia.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class IntegerEncoderDecoder {

    /**
     * Stores the value in res.ivalue and the bytes consumed in res.nbBytes, and throws if the
     * array ends before a non-negative byte. Example: for [-45, 2], -45 becomes b = -44, giving
     * digit 44; then 44 + 128 * 2 = 300, with nbBytes 2.
     */
    public static void decode32(byte[] buffer, int offset, IntegerDecoderResult res) throws IOException {
        int value = 0;
        res.nbBytes = 0;
        int shift = 1;
        for (int i = offset; i < buffer.length; ++i) {
            res.nbBytes++;
            int b = buffer[i];
            if (b >= 0) { // stop bit found
                res.ivalue = value + shift * b;
                return;
            }
            b++;
            value = value + shift * (-(byte) b);
            shift *= 128;
        }

        throw new IOException("End of stream reached while decoding a buffer");
    }

    /**
     * Same scheme as decode32 using long arithmetic, storing the result into res.lvalue.
     */
    public static void decode64(byte[] buffer, int offset, IntegerDecoderResult res) throws IOException {
        long value = 0L;
        res.nbBytes = 0;
        long shift = 1;
        for (int i = offset; i < buffer.length; ++i) {
            res.nbBytes++;
            int b = buffer[i];
            if (b >= 0) { // stop bit found
                res.lvalue = value + shift * (long) b;
                return;
            }
            b++;
            value = value + shift * (long) (-(byte) b);
            shift *= 128;
        }
        throw new IOException("End of stream reached while decoding a buffer");
    }

    /**
     * Writes i and returns the number of bytes written; 0 writes a single byte 0. Example: 300
     * gives digit 44 with 2 left, written as -45, then 2 is written as it is, returning 2.
     */
    public static int encode32(ByteArrayOutputStream buffer, int i) throws IOException {
        int nbBytes = 0;
        while (true) {
            // Only the first pass can see a negative value, since dividing by 128 keeps it
            // non-negative.
            if (i < 0) {
                throw new IOException("Could not encode negative integer: " + i);
            }
            long b = (i % 128);
            i /= 128;
            if (i > 0) {
                b = (-b - 1);
            }

            buffer.write((byte) b);
            nbBytes++;
            if (i == 0) {
                return nbBytes;
            }
        }
    }

    /**
     * Long version of encode32 with the same byte layout.
     */
    public static int encode64(ByteArrayOutputStream buffer, long i) throws IOException {
        int nbBytes = 0;
        while (true) {
            if (i < 0) {
                throw new IOException("Could not encode negative integer: " + i);
            }
            long b = (i % 128);
            i /= 128;
            if (i > 0) {
                b = (-b - 1);
            }
            buffer.write((byte) b);

            nbBytes++;
            if (i == 0) {
                return nbBytes;
            }
        }
    }
}
