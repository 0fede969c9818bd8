package com.algolia.search;

import java.util.List;

/**
 * Indexable with no position, no tags, layout version 0 and no order of its own.
 */
public abstract class AbstractIndexable implements Indexable {
    @Override
    public int classVersion() {
        return 0;
    }

    @Override
    public int compare(Indexable other) {
        return 0;
    }

    @Override
    public float getLatitude() {
        return 0;
    }

    @Override
    public float getLongitude() {
        return 0;
    }

    @Override
    public List<String> getTags() {
        return null;
    }
}
