package com.algolia.internal;

/** Highlighted text as the native interpreter fills it in. */
public class InterpreterHighlightResult {
    public String highlightedText;
    public int queryWordsMatched;
}
