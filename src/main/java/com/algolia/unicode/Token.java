package com.algolia.unicode;

/** A run of word characters, or of separators, from Tokenizer.tokenize. */
public class Token {
    public String content;
    public boolean isSeparator;
}
