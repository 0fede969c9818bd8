package com.algolia.search;

/**
 * An Indexable that can also read entries of index files older than binary version 6, from the
 * entry's indexed text.
 */
public interface IndexableLegacy {
    void convertFromAlgoliaV1(String content);
}
