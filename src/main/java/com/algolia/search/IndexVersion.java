package com.algolia.search;

/** Binary format that Index.publishChanges writes. */
public enum IndexVersion {
    ALGOLIA_SEARCH_1_0, ALGOLIA_SEARCH_1_1, ALGOLIA_SEARCH_2_0, ALGOLIA_SEARCH_2_1, ALGOLIA_SEARCH_2_2
}
