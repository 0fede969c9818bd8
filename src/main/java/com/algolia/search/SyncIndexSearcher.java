/*
 * Wraps a compiled-index interpreter that is opened from a file name, an asset file descriptor or
 * an input stream read fully into memory, and turns its raw hits into typed results. search turns
 * a SearchQuery into tag arrays and interpreter settings, picks suggest mode or paged search plus
 * a geo variant, and builds a fresh instance of the configured class from each hit's user data.
 * Results are cached in a list indexed by the length of the query's string form, so each slot
 * holds only the last result for that length; setters that change interpreter settings clear it.
 * stop raises a volatile flag that makes a running search discard its result and return null, and
 * the highlight methods map a hit's matched words to a match level.
 */
package com.algolia.search;

import android.content.res.AssetFileDescriptor;

import com.algolia.internal.CompiledIndexInterpreter;
import com.algolia.internal.InterpreterHighlightResult;
import com.algolia.internal.InterpreterHit;
import com.algolia.internal.InterpreterSearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Perform queries on a compiled index, blocking operations
 */
class SyncIndexSearcher<T extends Indexable> {
    /**
     * One cache slot. The slot's index only encodes the query length, so query keeps the full
     * string form to confirm a match; both fields are mutable because slots are overwritten in
     * place rather than replaced.
     */
    private static class CacheEntry<T extends Indexable> {
        public String query;
        public SearchResult<T> result;

        public CacheEntry(String query, SearchResult<T> result) {
            this.query = query;
            this.result = result;
        }
    }

    /**
     * Every call delegates here; settings pushed into it (hit count, prefix modes, ranking)
     * persist across searches, which is why search sets the ones it needs before each query.
     */
    private CompiledIndexInterpreter searcher;
    /**
     * Non-null only for a stream-built searcher or a copy of one; bufferOffset and bufferLength
     * describe the region the copy constructor hands to its own interpreter.
     */
    private byte[] buffer;
    private int bufferOffset;
    private int bufferLength;
    /**
     * filename and afd stay null for a stream-built searcher; the copy constructor tests buffer,
     * then afd, then falls back to filename.
     */
    private String filename;
    private AssetFileDescriptor afd;
    private Class<T> clazz;
    /**
     * Slot i holds the last result for a query whose toString() has length i.
     */
    private List<CacheEntry<T>> cache;
    /**
     * Volatile because stop() writes it from another thread while search holds this object's
     * monitor.
     */
    private volatile boolean stop;

    /**
     * IOException from opening the index is rethrown unchecked, so callers need not declare it;
     * buffer stays null and afd keeps its default null, so a copy reopens by file name.
     */
    public SyncIndexSearcher(String filename, Class<T> clazz, String applicationName, String userAgent) {
        try {
            this.buffer = null;
            this.bufferOffset = 0;
            this.bufferLength = 0;
            this.filename = filename;
            this.searcher = new CompiledIndexInterpreter(filename, applicationName, userAgent);
            this.clazz = clazz;
            this.cache = new ArrayList<SyncIndexSearcher.CacheEntry<T>>();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * filename is set to null so a copy made from this searcher reopens through afd.
     */
    public SyncIndexSearcher(AssetFileDescriptor afd, Class<T> clazz, String applicationName, String userAgent) {
        try {
            this.buffer = null;
            this.bufferOffset = 0;
            this.bufferLength = 0;
            this.filename = null;
            this.afd = afd;
            this.searcher = new CompiledIndexInterpreter(afd, applicationName, userAgent);
            this.clazz = clazz;
            this.cache = new ArrayList<SyncIndexSearcher.CacheEntry<T>>();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public SyncIndexSearcher(InputStream is, Class<T> clazz, String applicationName, String userAgent) {
        try {
            // Example trace when available() reports 0: data starts empty, the first 1024-byte
            // read grows it to max(0, 1024) = 1024, a second grows it to max(2048, 2048) = 2048, a
            // final 500-byte read grows it to max(4096, 2548) = 4096, and the trim leaves 2548
            // bytes.
            byte[] temp = new byte[1024];
            // The array is first sized from available(), and reads are copied into it 1024 bytes at
            // a time. It grows as needed and is trimmed to the bytes actually read.
            byte[] data = new byte[is.available()];
            int offset = 0;
            int loaded = is.read(temp);
            // The loop ends when read returns -1 at end of stream, and also on a 0-byte read.
            while (loaded > 0) {
                if (offset + loaded > data.length) {
                    data = Arrays.copyOf(data, Math.max(data.length * 2, offset + loaded));
                }
                for (int i = 0; i < loaded; ++i) {
                    data[offset + i] = temp[i];
                }
                offset += loaded;
                loaded = is.read(temp);
            }
            // Trimming makes bufferLength equal the number of bytes actually read, since the copy
            // constructor passes that length explicitly.
            if (offset < data.length) {
                data = Arrays.copyOf(data, offset);
            }
            this.buffer = data;
            this.bufferOffset = 0;
            this.bufferLength = buffer.length;
            this.searcher = new CompiledIndexInterpreter(buffer, applicationName, userAgent);
            this.clazz = clazz;
            this.cache = new ArrayList<SyncIndexSearcher.CacheEntry<T>>();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This builds a separate interpreter with its own empty cache over the same source. The byte
     * buffer is shared when there is one; otherwise the asset file descriptor or the file name is
     * reused.
     */
    public SyncIndexSearcher(SyncIndexSearcher<T> iSearcher, String applicationName, String userAgent) {
        try {
            this.buffer = iSearcher.buffer;
            this.bufferOffset = iSearcher.bufferOffset;
            this.bufferLength = iSearcher.bufferLength;
            this.filename = iSearcher.filename;
            this.afd = iSearcher.afd;
            // The buffer takes priority, so a copy of a stream-built searcher reuses the same
            // bytes instead of needing the original stream again.
            if (iSearcher.buffer != null) {
                this.searcher = new CompiledIndexInterpreter(buffer, bufferOffset, bufferLength, applicationName,
                        userAgent);
            } else if (afd != null) {
                this.searcher = new CompiledIndexInterpreter(afd, applicationName, userAgent);
            } else {
                this.searcher = new CompiledIndexInterpreter(filename, applicationName, userAgent);
            }
            this.clazz = iSearcher.clazz;
            // A fresh cache is needed because the source's cached results came from a different
            // interpreter whose settings this one does not share.
            this.cache = new ArrayList<SyncIndexSearcher.CacheEntry<T>>();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get an entry's content (null if outside of the range or if no deserializer is set)
     */
    public T getEntry(int entry) throws IOException, IllegalAccessException, InstantiationException {
        // d is null when the position is out of range; with a null clazz no object is built and
        // null is returned as well.
        Deserializer d = searcher.getIthEntry(entry);
        if (d != null && clazz != null) {
            // clazz.newInstance() needs an accessible no-argument constructor; its reflection
            // exceptions propagate to the caller.
            T instance = clazz.newInstance();
            instance.deserialize(d, searcher.getClassVersion());
            // Indexes with a binary version below 6 also pass the entry's name to the legacy
            // conversion after deserializing.
            if (instance instanceof IndexableLegacy && searcher.getBinaryVersion() < 6) {
                ((IndexableLegacy) instance).convertFromAlgoliaV1(searcher.getIthEntryName(entry));
            }
            return instance;
        }
        return null;
    }

    /**
     * Get an entry's content (null if outside of the range or if no deserializer is set)
     */
    public T getEntryByUID(String uid) throws IOException, IllegalAccessException, InstantiationException {
        // Same construction as getEntry, but the entry and its name are looked up by UID instead
        // of position.
        Deserializer d = searcher.getEntryByUID(uid);
        if (d != null && clazz != null) {
            T instance = clazz.newInstance();
            instance.deserialize(d, searcher.getClassVersion());
            if (instance instanceof IndexableLegacy && searcher.getBinaryVersion() < 6) {
                ((IndexableLegacy) instance).convertFromAlgoliaV1(searcher.getEntryNameByUID(uid));
            }
            return instance;
        }
        return null;
    }

    /**
     * Get an entry's name (null if outside of the range)
     */
    public String getEntryName(int entry) {
        return searcher.getIthEntryName(entry);
    }

    /**
     * Get an entry's name (null if outside of the range)
     */
    public String getEntryNameByUID(String uid) {
        return searcher.getEntryNameByUID(uid);
    }

    /**
     * Get the number of entries
     */
    public int nbEntries() {
        return searcher.nbEntries();
    }

    /**
     * Perform the query
     */
    public SearchResult<T> search(SearchQuery query) throws IllegalAccessException, InstantiationException {
        // Searches are serialized because they share the interpreter's settings and the cache.
        synchronized (this) {
            try {
                // Clearing the flag here means a stop() made before this search does not abort it;
                // only one arriving after this line does.
                this.stop = false;
                String queryString = query.toString();
                // Example: a query whose string form is "abc" reads and writes slot 3; a later
                // "abd" misses, because the stored query differs, and then overwrites that slot.
                if (cache.size() > queryString.length() && cache.get(queryString.length()).query.equals(queryString)) {
                    return cache.get(queryString.length()).result;
                }
                int tagStart[] = null;
                String tagValues[] = null;
                // OR tags are flattened in two passes, one counting non-null values and one
                // filling; tagStart records the group index of each value. For groups [["a", null,
                // "b"], null, ["c"]], tagValues is ["a", "b", "c"] and tagStart is [0, 0, 2]. Both
                // arrays stay null when there are no OR tags.
                if (query.getORTags() != null) {
                    int tagNumber = 0;
                    for (int i = 0; i < query.getORTags().size(); ++i) {
                        List<String> tags = query.getORTags().get(i);
                        if (tags == null) {
                            continue;
                        }
                        for (int j = 0; j < tags.size(); ++j) {
                            if (tags.get(j) != null) {
                                ++tagNumber;
                            }
                        }
                    }
                    tagStart = new int[tagNumber];
                    tagValues = new String[tagNumber];
                    int id = 0;
                    for (int i = 0; i < query.getORTags().size(); ++i) {
                        List<String> tags = query.getORTags().get(i);
                        if (tags == null) {
                            continue;
                        }
                        for (int j = 0; j < tags.size(); ++j) {
                            if (tags.get(j) != null) {
                                tagStart[id] = i;
                                tagValues[id] = tags.get(j);
                                ++id;
                            }
                        }
                    }
                }

                // Plain tags are packed the same way, dropping nulls: ["x", null, "y"] becomes
                // ["x", "y"].
                String tags[] = null;
                if (query.getTags() != null) {
                    List<String> tagList = query.getTags();
                    int tagNumber = 0;
                    for (int i = 0; i < tagList.size(); ++i) {
                        if (tagList.get(i) != null) {
                            ++tagNumber;
                        }
                    }
                    tags = new String[tagNumber];
                    int id = 0;
                    for (int i = 0; i < tagList.size(); ++i) {
                        if (tagList.get(i) != null) {
                            tags[id] = tagList.get(i);
                            ++id;
                        }
                    }
                }

                // Suggest mode runs only when hits per page is 0 and a positive hit cap is given;
                // when both are 0 the paged branch runs with no limit.
                if (query.getNbHitsPerPage() == 0 && query.getMaxHitsToRetrieve() > 0) {
                    searcher.setNbHits(query.getMaxHitsToRetrieve());
                    // For any other query string type no prefix setting is sent, so whatever an
                    // earlier query set stays in effect.
                    if (query.getQueryStringType() == SearchQuery.StringQueryType.PREFIX_ON_ALL_WORDS) {
                        searcher.suggestEnablePrefixOnAllWords(true);
                    } else if (query.getQueryStringType() == SearchQuery.StringQueryType.NO_PREFIX) {
                        searcher.suggestEnablePrefixOnAllWords(false);
                        searcher.suggestEnablePrefixOnLastWord(false);
                    } else if (query.getQueryStringType() == SearchQuery.StringQueryType.PREFIX_ON_LAST_WORD) {
                        searcher.suggestEnablePrefixOnAllWords(false);
                        searcher.suggestEnablePrefixOnLastWord(true);
                    }
                    InterpreterHit[] interpreterHits = null;
                    {
                        String queryString2 = query.getQueryString();
                        // A null query string is sent as an empty string.
                        if (queryString2 == null) {
                            queryString2 = "";
                        }
                        // BOTH sends the around-point radius and the bounding box together; any
                        // geo type other than the three tested uses the plain suggest call.
                        if (query.getGeolocQueryType() == SearchQuery.GeolocQueryType.BOTH) {
                            interpreterHits = searcher.suggestBoth(queryString2, query.getAroundLatitude(),
                                    query.getAroundLongitude(), query.getAroundRadius(), tags, tagStart,
                                    tagValues, query.getP1Latitude(), query.getP1Longitude(), query.getP2Latitude(),
                                    query.getP2Longitude());
                        } else if (query.getGeolocQueryType() == SearchQuery.GeolocQueryType.AROUND_LOC) {
                            interpreterHits = searcher.suggestAround(queryString2, query.getAroundLatitude(),
                                    query.getAroundLongitude(), query.getAroundRadius(), tags, tagStart,
                                    tagValues);
                        } else if (query.getGeolocQueryType() == SearchQuery.GeolocQueryType.INSIDE_BOUNDING_BOX) {
                            interpreterHits = searcher.suggestBoundingBox(queryString2, query.getP1Latitude(),
                                    query.getP1Longitude(), query.getP2Latitude(), query.getP2Longitude(), tags,
                                    tagStart, tagValues);
                        } else {
                            interpreterHits = searcher.suggest(queryString2, tags, tagStart, tagValues);
                        }
                    }
                    // If stop() was called while the interpreter ran, the result is dropped and
                    // nothing is cached.
                    if (stop) {
                        return null;
                    }
                    SearchResult<T> result = new SearchResult<T>(interpreterHits.length);
                    int classVersion = searcher.getClassVersion();
                    // Each hit with user data gets its own newly deserialized object; hits without
                    // data, or with no class set, keep their scores and match details but carry a
                    // null object.
                    for (InterpreterHit hit : interpreterHits) {
                        if (hit.userData != null && clazz != null) {
                            T instance = clazz.newInstance();
                            instance.deserialize(hit.userData, classVersion);
                            if (instance instanceof IndexableLegacy && searcher.getBinaryVersion() < 6) {
                                ((IndexableLegacy) instance).convertFromAlgoliaV1(hit.content);
                            }
                            result.hits.add(new Hit<T>(hit.score, hit.distance, hit.geoDistance,
                                    hit.firstApproxPosition, instance, hit.matchedWords, hit.matchedPrefixes,
                                    hit.proximityDistance, hit.firstMatchedWord, hit.matchedWordSequence,
                                    hit.nbExactWords));
                        } else {
                            result.hits.add(new Hit<T>(hit.score, hit.distance, hit.geoDistance,
                                    hit.firstApproxPosition, null, hit.matchedWords, hit.matchedPrefixes,
                                    hit.proximityDistance, hit.firstMatchedWord, hit.matchedWordSequence,
                                    hit.nbExactWords));
                        }
                    }
                    // The cache is padded with placeholder slots so that the index equal to the
                    // query length exists before it is written.
                    while (cache.size() < queryString.length() + 1) {
                        cache.add(new CacheEntry<T>("", null));
                    }
                    // The existing slot is reused, replacing the previous result for this query
                    // length.
                    CacheEntry<T> cacheEntry = cache.get(queryString.length());
                    cacheEntry.query = queryString;
                    cacheEntry.result = result;
                    return result;
                } else {
                    // A hit cap of 0 turns limiting off; any other value turns it on and becomes
                    // the interpreter's hit count.
                    if (query.getMaxHitsToRetrieve() == 0) {
                        searcher.setLimitSearchQuery(false);
                    } else {
                        searcher.setLimitSearchQuery(true);
                        searcher.setNbHits(query.getMaxHitsToRetrieve());
                    }
                    // These are the search-side prefix settings, which are set separately from the
                    // suggest-side ones above.
                    if (query.getQueryStringType() == SearchQuery.StringQueryType.PREFIX_ON_ALL_WORDS) {
                        searcher.searchEnablePrefixOnAllWords(true);
                    } else if (query.getQueryStringType() == SearchQuery.StringQueryType.NO_PREFIX) {
                        searcher.searchEnablePrefixOnAllWords(false);
                        searcher.searchEnablePrefixOnLastWord(false);
                    } else if (query.getQueryStringType() == SearchQuery.StringQueryType.PREFIX_ON_LAST_WORD) {
                        searcher.searchEnablePrefixOnAllWords(false);
                        searcher.searchEnablePrefixOnLastWord(true);
                    }
                    InterpreterSearchResult result = null;
                    {
                        String queryString2 = query.getQueryString();
                        if (queryString2 == null) {
                            queryString2 = "";
                        }
                        // Unlike suggest mode, every variant here also passes the page size and
                        // the page index to retrieve.
                        if (query.getGeolocQueryType() == SearchQuery.GeolocQueryType.BOTH) {
                            result = searcher.searchBoth(queryString2, query.getAroundLatitude(),
                                    query.getAroundLongitude(), query.getAroundRadius(), query.getNbHitsPerPage(),
                                    query.getPageToRetrieve(), tags, tagStart, tagValues, query.getP1Latitude(),
                                    query.getP1Longitude(), query.getP2Latitude(), query.getP2Longitude());
                        } else if (query.getGeolocQueryType() == SearchQuery.GeolocQueryType.AROUND_LOC) {
                            result = searcher.searchAround(queryString2, query.getAroundLatitude(),
                                    query.getAroundLongitude(), query.getAroundRadius(), query.getNbHitsPerPage(),
                                    query.getPageToRetrieve(), tags, tagStart, tagValues);
                        } else if (query.getGeolocQueryType() == SearchQuery.GeolocQueryType.INSIDE_BOUNDING_BOX) {
                            result = searcher.searchBoundingBox(queryString2, query.getP1Latitude(),
                                    query.getP1Longitude(), query.getP2Latitude(), query.getP2Longitude(),
                                    query.getNbHitsPerPage(), query.getPageToRetrieve(), tags, tagStart,
                                    tagValues);
                        } else {
                            result = searcher.search(queryString2, query.getNbHitsPerPage(), query.getPageToRetrieve(),
                                    tags, tagStart, tagValues);
                        }
                    }
                    // Same cancellation check as in suggest mode: a stopped search returns null
                    // and leaves the cache untouched.
                    if (stop) {
                        return null;
                    }
                    // Hits are converted exactly as in suggest mode, but they are read from the
                    // interpreter result's hits array.
                    SearchResult<T> sResult = new SearchResult<T>(result.hits.length);
                    int classVersion = searcher.getClassVersion();
                    for (InterpreterHit hit : result.hits) {
                        if (hit.userData != null && clazz != null) {
                            T instance = clazz.newInstance();
                            instance.deserialize(hit.userData, classVersion);
                            if (instance instanceof IndexableLegacy && searcher.getBinaryVersion() < 6) {
                                ((IndexableLegacy) instance).convertFromAlgoliaV1(hit.content);
                            }
                            sResult.hits.add(new Hit<T>(hit.score, hit.distance, hit.geoDistance,
                                    hit.firstApproxPosition, instance, hit.matchedWords, hit.matchedPrefixes,
                                    hit.proximityDistance, hit.firstMatchedWord, hit.matchedWordSequence,
                                    hit.nbExactWords));
                        } else {
                            sResult.hits.add(new Hit<T>(hit.score, hit.distance, hit.geoDistance,
                                    hit.firstApproxPosition, null, hit.matchedWords, hit.matchedPrefixes,
                                    hit.proximityDistance, hit.firstMatchedWord, hit.matchedWordSequence,
                                    hit.nbExactWords));
                        }
                    }
                    // Cached the same way as suggest results, under the length of the query's
                    // string form.
                    while (cache.size() < queryString.length() + 1) {
                        cache.add(new CacheEntry<T>("", null));
                    }
                    CacheEntry<T> cacheEntry = cache.get(queryString.length());
                    cacheEntry.query = queryString;
                    cacheEntry.result = sResult;
                    return sResult;
                }
            } catch (IOException e) {
                // IOException from the interpreter is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Compute a highlighted snippet of the text for the words matched by the hit
     */
    public HighlightResult computeHighlightedSnippet(String text, Hit<T> hit, int nbSnippetWords) {
        // The hit's matched prefixes and words are copied into arrays for the interpreter call,
        // together with the hit's matched word sequence.
        String matchedPrefixes[] = new String[hit.matchedPrefixes.size()];
        for (int i = 0; i < hit.matchedPrefixes.size(); ++i) {
            matchedPrefixes[i] = hit.matchedPrefixes.get(i);
        }
        String matchedWords[] = new String[hit.matchedWords.size()];
        for (int i = 0; i < hit.matchedWords.size(); ++i) {
            matchedWords[i] = hit.matchedWords.get(i);
        }
        InterpreterHighlightResult result = searcher.computeHighlightedSnippet(text, matchedPrefixes, matchedWords,
                nbSnippetWords, hit._matchedWordSequence);
        // The level starts at NO_MATCH, becomes PARTIAL_MATCH when any query word matched, and
        // becomes FULL_MATCH when the count equals words plus prefixes. Example: with 2 words and
        // 1 prefix, 3 gives FULL_MATCH and 1 gives PARTIAL_MATCH. With both lists empty, 0 also
        // meets the second test and gives FULL_MATCH.
        HighlightResult.Level level = HighlightResult.Level.NO_MATCH;
        if (result.queryWordsMatched > 0) {
            level = HighlightResult.Level.PARTIAL_MATCH;
        }
        if (result.queryWordsMatched == matchedWords.length + matchedPrefixes.length) {
            level = HighlightResult.Level.FULL_MATCH;
        }
        return new HighlightResult(result.highlightedText, level, result.queryWordsMatched);
    }

    /**
     * Highlight the words matched by the hit in the text
     */
    public HighlightResult highlight(String text, Hit<T> hit) {
        // Same preparation as computeHighlightedSnippet, but no snippet word count is passed to
        // the interpreter.
        String matchedPrefixes[] = new String[hit.matchedPrefixes.size()];
        for (int i = 0; i < hit.matchedPrefixes.size(); ++i) {
            matchedPrefixes[i] = hit.matchedPrefixes.get(i);
        }
        String matchedWords[] = new String[hit.matchedWords.size()];
        for (int i = 0; i < hit.matchedWords.size(); ++i) {
            matchedWords[i] = hit.matchedWords.get(i);
        }
        InterpreterHighlightResult result = searcher.highlight(text, matchedPrefixes, matchedWords,
                hit._matchedWordSequence);
        // Levels are derived with the same two tests as in computeHighlightedSnippet.
        HighlightResult.Level level = HighlightResult.Level.NO_MATCH;
        if (result.queryWordsMatched > 0) {
            level = HighlightResult.Level.PARTIAL_MATCH;
        }
        if (result.queryWordsMatched == matchedWords.length + matchedPrefixes.length) {
            level = HighlightResult.Level.FULL_MATCH;
        }
        return new HighlightResult(result.highlightedText, level, result.queryWordsMatched);
    }

    /**
     * The cache is cleared so that later searches run again under the new setting instead of
     * returning results computed before it.
     */
    public void setHighlightPrefixSuffix(String prefix, String suffix) {
        searcher.setHighlightPrefixSuffix(prefix, suffix);
        cache.clear();
    }

    /**
     * Clears the cache for the same reason as setHighlightPrefixSuffix.
     */
    public void setMinWordSizeForApprox(int approximationSize, int approximationSize2) {
        searcher.setMinWordSizeForApprox(approximationSize, approximationSize2);
        cache.clear();
    }

    /**
     * The first pass sizes the code array: POSITION_OF_FIRST_MATCHED_WORD takes two slots and
     * every other criterion takes one.
     */
    public void setRankingOrder(List<RankingCriteria> criterias) {
        int size = 0;
        for (int i = 0; i < criterias.size(); ++i) {
            if (criterias.get(i) == RankingCriteria.POSITION_OF_FIRST_MATCHED_WORD) {
                size += 2;
            } else {
                ++size;
            }
        }
        int values[] = new int[size];
        int count = 0;
        // Example: [PROXIMITY, POSITION_OF_FIRST_MATCHED_WORD, NUMBER_OF_TYPOS] gives size 4 and
        // codes [3, 2, 6, 0].
        for (int i = 0; i < criterias.size(); ++i) {
            switch (criterias.get(i)) {
            case NUMBER_OF_TYPOS:
                values[count] = 0;
                ++count;
                break;
            case POSITION_OF_FIRST_TYPO:
                values[count] = 1;
                ++count;
                break;
            case POSITION_OF_FIRST_MATCHED_WORD:
                values[count] = 2;
                ++count;
                values[count] = 6;
                ++count;
                break;
            case PROXIMITY:
                values[count] = 3;
                ++count;
                break;
            case SCORE_INDEXING_TIME:
                values[count] = 4;
                ++count;
                break;
            case SCORE_GEO_DISTANCE:
                values[count] = 5;
                ++count;
                break;
            default:
                // A criterion with no case throws before the interpreter is called, so neither the
                // ranking nor the cache changes.
                throw new UnsupportedOperationException();
            }
        }
        searcher.setRankingOrder(values);
        cache.clear();
    }

    /**
     * Not synchronized, so it can run while search holds the monitor. The flag is set before
     * stopping the interpreter, so search sees it as soon as the interpreter call returns.
     */
    public void stop() {
        stop = true;
        searcher.stop();
    }

    /**
     * The same version is passed to every deserialize call made in getEntry, getEntryByUID and
     * search.
     */
    public int getObjectsClassVersion() {
        return searcher.getClassVersion();
    }
}
