package com.algolia.search;

import java.util.List;

/**
 * Receives the results of an Index's background work. An Activity listener is called on its UI
 * thread, any other on the search thread.
 */
public interface IndexListener<T extends Indexable> {
    void searchResult(Index<T> index, SearchResult<T> result, SearchQuery query);

    void batchSearchResults(Index<T> index, List<SearchResult<T>> results, List<SearchQuery> queries);

    void publishChangesResult(Index<T> index, String indexFilename, boolean status);
}
