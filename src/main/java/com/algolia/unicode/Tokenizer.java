/*
 * Splits text into alphanumeric and separator runs, using the StringNormalizer's isAlphaNum to
 * classify each char. normalizeSep collapses separator runs to single spaces, tokenize returns
 * alternating word and separator tokens, and tokenizeNoSep returns only the words. All three reuse
 * one StringBuilder field after clearing it, so calls on one instance must not overlap.
 */
package com.algolia.unicode;

import java.util.ArrayList;
import java.util.List;

public class Tokenizer {

  private StringNormalizer normalizer;
  private StringBuilder tokenBuilder = new StringBuilder();

  public Tokenizer() {
    normalizer = new StringNormalizer();
  }

  public Tokenizer(StringNormalizer normalizer) {
    this.normalizer = normalizer;
  }

  /// for each sequence of separator characters, output one ascii space character
  public final String normalizeSep(String str) {
    tokenBuilder.setLength(0);
    // Starting false drops leading separators: for ", a" the comma appends nothing.
    boolean previousAN = false;
    for (int p = 0; p < str.length(); p++) {
      char c = str.charAt(p);
      boolean currentAN = normalizer.isAlphaNum(c);
      if (currentAN)
        tokenBuilder.append(c);
      else if (previousAN)
        tokenBuilder.append(' ');
      previousAN = currentAN;
    }
    // A trailing separator run leaves one space at the end; cutting it turns "a," from "a " into
    // "a".
    if (tokenBuilder.length() > 0 && !previousAN)
      tokenBuilder.setLength(tokenBuilder.length() - 1);
    return tokenBuilder.toString();
  }

  public final List<Token> tokenize(String str) {
    List<Token> tokens = new ArrayList<Token>();
    tokenBuilder.setLength(0);
    // Starting true with an empty buffer keeps a leading separator from emitting an empty token;
    // "hi, yo" yields hi, ", " and yo.
    boolean previousAN = true;
    for (int p = 0; p < str.length(); p++) {
      char c = str.charAt(p);

      boolean currentAN = normalizer.isAlphaNum(c);
      if (currentAN != previousAN && tokenBuilder.length() > 0) {
        Token token = new Token();
        token.content = tokenBuilder.toString();
        // The flag describes the run that just ended, not the char that starts the new one.
        token.isSeparator = !previousAN;
        tokens.add(token);
        tokenBuilder.setLength(0);
      }
      tokenBuilder.append(c);
      previousAN = currentAN;
    }
    if (tokenBuilder.length() > 0) {
      Token token = new Token();
      token.content = tokenBuilder.toString();
      token.isSeparator = !previousAN;
      tokens.add(token);
    }
    return tokens;
  }

  public final List<String> tokenizeNoSep(String str) {
    List<String> tokens = new ArrayList<String>();
    tokenBuilder.setLength(0);
    boolean previousAN = true;
    for (int p = 0; p < str.length(); p++) {
      char c = str.charAt(p);
      boolean currentAN = normalizer.isAlphaNum(c);
      // Only the end of an alphanumeric run emits; separators never enter the buffer, so "hi, yo"
      // yields hi and yo.
      if (currentAN != previousAN && previousAN && tokenBuilder.length() > 0) {
        tokens.add(tokenBuilder.toString());
        tokenBuilder.setLength(0);
      }
      if (currentAN)
        tokenBuilder.append(c);
      previousAN = currentAN;
    }
    if (tokenBuilder.length() > 0 && previousAN) {
      tokens.add(tokenBuilder.toString());
    }
    return tokens;
  }

}
