package com.algolia.internal;

import com.algolia.search.Deserializer;

/** A hit as the native interpreter fills it in. */
public class InterpreterHit {
    public String content;
    public Deserializer userData;
    public int score;
    public int distance;
    public int geoDistance;
    public int firstApproxPosition;
    public String[] matchedWords;
    public String[] matchedPrefixes;
    public int proximityDistance;
    public int firstMatchedWord;
    public int[] matchedWordSequence;
    public int nbExactWords;
}
