package com.algolia.search;

/** A text with the words of a hit wrapped in the highlight prefix and suffix. */
public class HighlightResult {
    public enum Level {
        NO_MATCH, PARTIAL_MATCH, FULL_MATCH
    }

    public final String highlightedText;
    public final Level level;
    public final int nbQueryWordsMatched;

    public HighlightResult(String highlightedText, Level level, int nbQueryWordsMatched) {
        this.highlightedText = highlightedText;
        this.level = level;
        this.nbQueryWordsMatched = nbQueryWordsMatched;
    }
}
