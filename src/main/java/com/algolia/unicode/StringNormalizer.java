package com.algolia.unicode;

/** Tells word characters (letters and digits) from separators. */
public class StringNormalizer {
    public boolean isAlphaNum(char c) {
        return Character.isLetterOrDigit(c);
    }
}
