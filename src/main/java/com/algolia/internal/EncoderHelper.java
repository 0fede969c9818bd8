package com.algolia.internal;

/**
 * Fixed-width little-endian forms of doubles, floats and positions. A position takes 7 bytes: 28
 * bits of latitude (-90..90) and 28 bits of longitude (-180..180), each scaled to its range.
 */
public class EncoderHelper {
    private static final long MAX28 = (1L << 28) - 1;

    private static void write(long v, byte[] out, int nbBytes) {
        for (int i = 0; i < nbBytes; i++) {
            out[i] = (byte) (v >>> (8 * i));
        }
    }

    private static long read(byte[] in, int pos, int nbBytes) {
        long v = 0;
        for (int i = 0; i < nbBytes; i++) {
            v |= (in[pos + i] & 0xFFL) << (8 * i);
        }
        return v;
    }

    public static void encodeDouble(double d, byte[] out) {
        write(Double.doubleToLongBits(d), out, 8);
    }

    public static void encodeFloat(float f, byte[] out) {
        write(Float.floatToIntBits(f) & 0xFFFFFFFFL, out, 4);
    }

    public static double readDouble(byte[] in, int pos) {
        return Double.longBitsToDouble(read(in, pos, 8));
    }

    public static float readFloat(byte[] in, int pos) {
        return Float.intBitsToFloat((int) read(in, pos, 4));
    }

    public static void encodeLatitudeLongitude(double latitude, double longitude, byte[] out) {
        long lat = Math.round((Math.max(-90, Math.min(90, latitude)) + 90) / 180 * MAX28);
        long lng = Math.round((Math.max(-180, Math.min(180, longitude)) + 180) / 360 * MAX28);
        write(lat | (lng << 28), out, 7);
    }

    public static InternalLatLng readLatitudeLongitude(byte[] in, int pos) {
        long v = read(in, pos, 7);
        double lat = (double) (v & MAX28) / MAX28 * 180 - 90;
        double lng = (double) ((v >>> 28) & MAX28) / MAX28 * 360 - 180;
        return new InternalLatLng(lat, lng);
    }
}
