package com.algolia.search;

import java.util.ArrayList;
import java.util.List;

/** Hits of one query, best first. */
public class SearchResult<T extends Indexable> {
    public final List<Hit<T>> hits;

    public SearchResult(int capacity) {
        hits = new ArrayList<Hit<T>>(capacity);
    }
}
