/*
 * Wraps a search engine in the native algoliasearch library, which the static initializer loads
 * before any native method can run. Each constructor picks an index source and calls the matching
 * native init with INSTANT_NB_RESULT and the highlight markers. The source is a slice of a byte
 * array, a whole array, a window of an asset file descriptor, or a file path. Callers then read
 * entries by position or UID, adjust search settings through the setters, and run search, suggest
 * or highlight queries, all executed natively. finalize calls deinit when the object is collected.
 */
package com.algolia.internal;

import android.content.res.AssetFileDescriptor;

import com.algolia.search.Deserializer;

import java.io.FileDescriptor;
import java.io.IOException;

public class CompiledIndexInterpreter
{
    /**
     * Suggestion count passed to every native init call as suggestNbResults; no constructor lets a
     * caller choose another value.
     */
    public final static int INSTANT_NB_RESULT = 10;

    private static final String HIGHLIGHT_PREFIX = "<b>";
    private static final String HIGHLIGHT_SUFFIX = "</b>";
    private static final int MIN_CHARS_DIST1 = 3;
    private static final int MIN_CHARS_DIST2 = 7;

    /**
     * Package-private initializers, reached only through the constructors; each receives the
     * suggestion count and the highlight prefix and suffix exactly as the caller gave them.
     */
    native void init(byte [] buffer, int bufferOffset, int bufferLen,
                     int suggestNbResults, String hPrefix, String hSuffix) throws IOException;
    native void initWithFile(String filename,
                             int suggestNbResults, String hPrefix, String hSuffix) throws IOException;
    native void initWithFD(FileDescriptor fd, long startOffset, long length,
                           int suggestNbResults, String hPrefix, String hSuffix) throws IOException;
    public native String getIthEntryName(int entryId);
    public native int nbEntries();
    public native Deserializer getIthEntry(int entryId);
    public native String getEntryNameByUID(String UID);
    public native Deserializer getEntryByUID(String UID);
    public native int getClassVersion();
    public native void setRankingOrder(int[] rankingOrder);
    public native void setMinWordSizeForApprox(int size1, int size2);
    public native void setNbHits(int nbHits);
    public native void searchEnablePrefixOnLastWord(boolean enable);
    public native void searchEnablePrefixOnAllWords(boolean enable);
    public native void suggestEnablePrefixOnLastWord(boolean enable);
    public native void suggestEnablePrefixOnAllWords(boolean enable);
    public native void setLimitSearchQuery(boolean enabled);
    public native void stop();
    public native void setHighlightPrefixSuffix(String prefix, String suffix);
    /**
     * Raw native call behind getBinaryVersion, which caches its answer.
     */
    native int nativeGetBinaryVersion();

    public native InterpreterSearchResult search(String query, int page, int hitsPerPage,
                                                 String [] restrictSearchableAttributes, int [] restrictEntries, String [] restrictRefinements);
    public native InterpreterSearchResult searchAround(String query, float lat, float longitude, int radius,
                                                       int page, int hitsPerPage, String [] restrictSearchableAttributes,
                                                       int [] restrictEntries, String [] refinements);
    public native InterpreterSearchResult searchBoundingBox(String query, float lat1, float long1, float lat2, float long2,
                                                            int page, int hitsPerPage, String [] restrictSearchableAttributes,
                                                            int [] restrictEntries, String [] restrictRefinements);
    public native InterpreterSearchResult searchBoth(String query, float lat, float lng, int radius, int page, int hitsPerPage,
                                                     String [] restrictSearchableAttributes, int [] restrictEntries, String [] restrictRefinements,
                                                     float lat1, float lng1, float lat2, float lng2);

    public native InterpreterHit[] suggest(String query, String [] optionalWords, int [] restrictEntries, String [] restrictRefinements);
    public native InterpreterHit[] suggestAround(String query, float lat, float longitude, int radius,
                                                 String [] optionalWords, int [] restrictEntries, String [] refinements);
    public native InterpreterHit[] suggestBoundingBox(String query, float lat1, float long1, float lat2, float long2,
                                                      String [] optionalWords, int [] restrictEntries, String [] restrictRefinements);

    public native InterpreterHit[] suggestBoth(String query, float lat, float longitude, int radius,
                                               String [] optionalWords, int [] restrictEntries, String [] refinements, float lat1, float long1, float lat2, float long2);

    public native InterpreterHighlightResult computeHighlightedSnippet(String unprocessed, String[] optionalWords, String [] unsafeWords, int nbSnippetWords, int [] restrictEntries);
    public native InterpreterHighlightResult highlight(String unprocessed, String[] optionalWords, String [] unsafeWords, int [] restrictEntries);

    /**
     * Cache for nativeGetBinaryVersion, where -1 means not fetched yet.
     */
    private int binaryVersion = -1;
    public int getBinaryVersion()
    {
        // Fetched on the first call only; if the native call itself returns -1, the cache never
        // fills and every call goes to native code again.
        if (binaryVersion == -1)
            binaryVersion = nativeGetBinaryVersion();
        return binaryVersion;
    }
    /**
     * Holds the array given to the byte-array constructors, so it stays reachable as long as this
     * interpreter does; the descriptor and file constructors leave it null.
     */
    private byte[] ref;
    /**
     * Indexes only buffer[offset, offset + len): for example, offset 16 and len 100 covers bytes
     * 16 through 115.
     */
    public CompiledIndexInterpreter(byte[] buffer, int offset, int len, String hPref, String hSuffix) throws IOException
    {
        ref = buffer;
        init(buffer, offset, len, INSTANT_NB_RESULT, hPref, hSuffix);
    }

    public CompiledIndexInterpreter(byte[] buffer, String hPref, String hSuffix) throws IOException
    {
        ref = buffer;
        // Whole-array form, using offset 0 and the array's full length.
        init(buffer, 0, buffer.length, INSTANT_NB_RESULT, hPref, hSuffix);
    }

    public CompiledIndexInterpreter(AssetFileDescriptor afd, String hPrefix, String hSuffix) throws IOException
    {
        // Only the descriptor, start offset and length go to native code; this class does not keep
        // the AssetFileDescriptor object.
        initWithFD(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), INSTANT_NB_RESULT, hPrefix, hSuffix);
    }

    public CompiledIndexInterpreter(String filename, String hPrefix, String hSuffix) throws IOException
    {
        initWithFile(filename, INSTANT_NB_RESULT, hPrefix, hSuffix);
    }

    private int cPtr;
    native void deinit();

    /**
     * Runs when the garbage collector finalizes the object and releases native state through
     * deinit; no explicit close method exists here, so the timing of release follows garbage
     * collection.
     */
    public void finalize()
    {
        deinit();
    }

    /**
     * Runs once at class initialization, before any constructor or native call, so the library is
     * in place for every native method; if loading fails, initializing the class fails with an
     * error.
     */
    static
    {
        System.loadLibrary("algoliasearch");
    }
}
