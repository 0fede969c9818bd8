package com.algolia.internal;

/** Out value of IntegerEncoderDecoder: the number read and how many bytes it took. */
public class IntegerDecoderResult {
    public int nbBytes;
    public int ivalue;
    public long lvalue;
}
