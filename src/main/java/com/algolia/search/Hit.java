package com.algolia.search;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** One search hit: the stored object and how the query matched it. */
public class Hit<T extends Indexable> {
    public final int score;
    public final int distance;
    public final int geoDistance;
    public final int firstApproxPosition;
    public final T userData;
    public final List<String> matchedWords;
    public final List<String> matchedPrefixes;
    public final int proximityDistance;
    public final int firstMatchedWord;
    /** Which indexed texts matched; handed back to the interpreter to highlight them. */
    final int[] _matchedWordSequence;
    public final int nbExactWords;

    public Hit(int score, int distance, int geoDistance, int firstApproxPosition, T userData, String[] matchedWords,
            String[] matchedPrefixes, int proximityDistance, int firstMatchedWord, int[] matchedWordSequence,
            int nbExactWords) {
        this.score = score;
        this.distance = distance;
        this.geoDistance = geoDistance;
        this.firstApproxPosition = firstApproxPosition;
        this.userData = userData;
        this.matchedWords = matchedWords == null ? Collections.<String>emptyList() : Arrays.asList(matchedWords);
        this.matchedPrefixes = matchedPrefixes == null ? Collections.<String>emptyList() : Arrays.asList(matchedPrefixes);
        this.proximityDistance = proximityDistance;
        this.firstMatchedWord = firstMatchedWord;
        this._matchedWordSequence = matchedWordSequence;
        this.nbExactWords = nbExactWords;
    }
}
