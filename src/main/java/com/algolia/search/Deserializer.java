/*
 * Reads values in sequence from a window of a byte array, keeping an absolute cursor that every
 * read advances, so reads must follow the order the data was written in. Variable-length integers
 * come from IntegerEncoderDecoder, and fixed-width floats, doubles and coordinates from
 * EncoderHelper. In a length-prefixed block, a prefix of 0 stands for null and n stands for n - 1
 * bytes. readBuff returns a child Deserializer over such a block of the same array, while
 * readBuffer copies it. The index binary version only changes how string lengths are read.
 */
package com.algolia.search;

import com.algolia.internal.EncoderHelper;
import com.algolia.internal.IntegerDecoderResult;
import com.algolia.internal.IntegerEncoderDecoder;
import com.algolia.internal.InternalLatLng;

import java.io.IOException;

public class Deserializer {
    /**
     * Plain mutable pair returned by readLatitudeLongitude.
     */
    public static class LatitudeLongitude {
        public double latitude;
        public double longitude;

        public LatitudeLongitude(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private byte[] buffer;
    /**
     * offset and length are absolute array indexes bounding the window [offset, length), so length
     * is an end index rather than a size.
     */
    private int offset;
    /**
     * Absolute cursor into buffer; getPosition reports it relative to offset.
     */
    private int position;
    private int length;
    /**
     * One result holder reused by every varint read; each call overwrites its fields, which are
     * read right away.
     */
    private IntegerDecoderResult decoderRes;
    private int indexBinaryVersion;

    /**
     * len counts bytes from offset: for example, offset 10 and len 5 set length to 15, covering
     * indexes 10 to 14.
     */
    Deserializer(byte[] buffer, int offset, int len, int explicitVersion) {
        this.buffer = buffer;
        this.offset = offset;
        position = offset;
        length = offset + len;
        decoderRes = new IntegerDecoderResult();
        indexBinaryVersion = explicitVersion;
    }

    Deserializer(byte[] buffer, int explicitVersion) {
        this.buffer = buffer;
        offset = 0;
        position = 0;
        length = buffer.length;
        decoderRes = new IntegerDecoderResult();
        indexBinaryVersion = explicitVersion;
    }

    final void reset() {
        position = offset;
    }

    /**
     * pos is relative to the window and valid from 0 to size() - 1, so seeking to exactly size()
     * throws even though that is the end of the data.
     */
    final void seek(int pos) throws IOException {
        int realPos = offset + pos;
        if (realPos < 0 || realPos >= length) {
            throw new IOException("Invalid position : " + realPos + " size=" + length);
        }
        position = realPos;
    }

    final int size() {
        return length - offset;
    }

    final byte[] getBuffer() {
        return buffer;
    }

    final int getPosition() {
        return position - offset;
    }

    final int getBufferPosition() {
        return position;
    }

    /**
     * Fixed-width little-endian read in which each byte is stored shifted by 128. Example:
     * numBytes 2 over [-128, -127] gives 0 * 1 + 1 * 256 = 256.
     */
    final int readUnsignedIntegerFull(int numBytes) throws IOException {
        int value = 0;
        int shift = 1;
        for (int i = 0; i < numBytes; ++i) {
            if (position >= length) {
                throw new IOException("End of buffer reached when decoding a " + numBytes + "-bytes integer");
            }
            // convert signed byte to unsigned value
            value += (buffer[position] + 128) * shift;
            shift *= 256;
            position++;
        }
        return value;
    }

    /**
     * New cursor at the window start over the same array and window, with its own independent
     * position.
     */
    final Deserializer duplicates() {
        return new Deserializer(buffer, offset, length - offset, indexBinaryVersion);
    }

    /**
     * Consumes the prefix even when it is 0 and null is returned. Example: prefix 4 followed by
     * three bytes gives a child over those three, and this cursor moves past them.
     */
    final Deserializer readBuff() throws IOException {
        IntegerEncoderDecoder.decode32(buffer, position, decoderRes); // decode length
        position += decoderRes.nbBytes;

        int len = decoderRes.ivalue;
        if (0 == len) {
            return null;
        }
        len--;

        if (position + len > length) {
            throw new IOException("unable to fetch buffer of size: " + len + " from buffer at position " + position);
        }
        // The child holds the same array as this reader, so no bytes are copied.
        Deserializer res = new Deserializer(buffer, position, len, indexBinaryVersion);
        position += len;

        return res;
    }

    public final byte readByte() throws IOException {
        if (position >= length) {
            throw new IOException("End of buffer reached when decoding a byte");
        }
        return buffer[position++];
    }

    /**
     * Same framing as readBuff, but the bytes are copied into a new array.
     */
    public final byte[] readBuffer() throws IOException {
        IntegerEncoderDecoder.decode32(buffer, position, decoderRes); // decode length
        position += decoderRes.nbBytes;

        int len = decoderRes.ivalue;
        if (0 == len) {
            return null;
        }
        len--;

        if (position + len > length) {
            throw new IOException("unable to fetch buffer of size: " + len + " from buffer at position " + position);
        }
        byte[] result = new byte[len];
        final int start = position;
        for (int i = 0; i < len; ++i) {
            result[i] = buffer[start + i];
        }

        position += len;
        return result;
    }

    public final char readChar() throws IOException {
        // The varint is cast to char, so a value above 65535 keeps only its low 16 bits.
        int c = readUnsignedInteger();
        return (char) c;
    }

    public final double readDouble() throws IOException {
        if (position + 8 > length) {
            throw new IOException("unable to fetch double from buffer at position " + position);
        }
        double res = EncoderHelper.readDouble(buffer, position);
        position += 8;
        return res;
    }

    public final float readFloat() throws IOException {
        if (position + 4 > length) {
            throw new IOException("unable to fetch float from buffer at position " + position);
        }
        float res = EncoderHelper.readFloat(buffer, position);
        position += 4;
        return res;
    }

    /**
     * A sign byte of 1 means negative and any other value reads as positive; the magnitude follows
     * as a varint.
     */
    public final int readInteger() throws IOException {
        byte sign = readByte();
        int val = readUnsignedInteger();
        if (sign == 1) {
            return -val;
        } else {
            return val;
        }
    }

    /**
     * Always consumes 7 bytes, leaving the decoding of those bytes to EncoderHelper.
     */
    public final LatitudeLongitude readLatitudeLongitude() {
        InternalLatLng val = EncoderHelper.readLatitudeLongitude(buffer, position);
        LatitudeLongitude res = new LatitudeLongitude(val.latitude, val.longitude);

        position += 7;
        return res;
    }

    public final long readLong() throws IOException {
        byte sign = readByte();
        long val = readUnsignedLong();
        if (sign == 1) {
            return -val;
        } else {
            return val;
        }
    }

    /**
     * Each character is a separate varint. From version 4, a prefix of 0 means null and n means n
     * - 1 characters. Before version 4 the prefix is the count itself, so 0 gives an empty string.
     * Example: with version 4, prefix 3 reads two characters.
     */
    public final String readString() throws IOException {
        String result = "";

        IntegerEncoderDecoder.decode32(buffer, position, decoderRes); // decode length
        position += decoderRes.nbBytes;
        int len = decoderRes.ivalue;
        if (indexBinaryVersion >= 4) {
            if (0 == len) {
                return null;
            } else {
                len--;
            }
        }
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len; ++i) {
            IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
            builder.append((char) (decoderRes.ivalue));
            position += decoderRes.nbBytes;
        }
        result = builder.toString();
        return result;
    }

    public final int readUnsignedInteger() throws IOException {
        IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
        position += decoderRes.nbBytes;
        return decoderRes.ivalue;
    }

    public final long readUnsignedLong() throws IOException {
        IntegerEncoderDecoder.decode64(buffer, position, decoderRes);
        position += decoderRes.nbBytes;
        return decoderRes.lvalue;
    }

    /**
     * Returns false when the prefix marks a null block, and true after moving past a present one.
     */
    final boolean skipBuff() throws IOException {
        IntegerEncoderDecoder.decode32(buffer, position, decoderRes); // decode length
        position += decoderRes.nbBytes;

        int len = decoderRes.ivalue;
        if (0 == len) {
            return false;
        }
        len--;

        if (position + len > length) {
            throw new IOException("unable to fetch buffer of size: " + len + " from buffer at position " + position);
        }
        position += len;
        return true;
    }

    /**
     * Reads the count with the same version-4 adjustment as readString.
     */
    final void skipString() throws IOException {
        IntegerEncoderDecoder.decode32(buffer, position, decoderRes); // decode length
        position += decoderRes.nbBytes;

        int len = decoderRes.ivalue;
        // From version 4, a prefix of 0 skips nothing, matching the null case of readString.
        if (indexBinaryVersion >= 4 && len > 0) {
            len--;
        }
        // Characters vary in length, so each one must be decoded to find where the next one
        // starts.
        for (int i = 0; i < len; ++i) {
            IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
            position += decoderRes.nbBytes;
        }
    }
}
