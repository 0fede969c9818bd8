package com.algolia.search;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The <code>Index</code> class represent an index file.
 * It allows to:
 * <ul>
 * <li>search in the index file</li>
 * <li>alter (add / delete / update) an index file</li>
 * </ul>
 * <p>
 *Many Index methods requires a license key.
 *The license key must be the String you pass to the <code>initLibrary</code> method.
 *This String key is used together with the application id (package).
 */
public class Index<T extends Indexable> {
    /**
     * Listener object to interact with the UI
     */
    private IndexListener<T> listener;
    
    // Installed index file used to search
    private IndexSearcher<T> searcher;
    // User data parser
    private Class<T> userDataClass;
    private String packageName;

    // When an edition is done (ie: setEntry or removeEntryByUID is called) a copy of the searcher
    // index is then used to alter the data
    private HashMap<String, T> entries;
    private boolean entriesChanged;

    // The file where to store index to be published
    private String fileName;

    private int nbEntriesSuggestCache;

    private boolean enableCompactIV;
    private int nbCharsDist1;
    private int nbCharsDist2;
    private String prefix;
    private String suffix;

    private List<RankingCriteria> rankingOrder;

    // debug flag forwarded to the searcher
    private boolean verbose;
    private IndexVersion version;
    private Object indexLock;
    // license key
    private static String staticLicenseKey;

    /**
     * Write the pending entries to the index file and reload the searcher from it.
     *
     * @return <code>false</code> if the index file could not be written.
     */
    private boolean _index() {
        // Built outside the lock; the compact flag, license key, package name and format version
        // are read as they are at this moment.
        IndexWriter<T> writer = new IndexWriter<>(this.enableCompactIV, this.userDataClass, Index.staticLicenseKey, this.packageName, this.version);
        // A value of -1 means the hits cache size was never set, so the writer keeps its own
        // default.
        if (this.nbEntriesSuggestCache != -1) {
            writer.setSuggestNbResults(this.nbEntriesSuggestCache);
        }
        // The entry snapshot and flag reset happen under the same lock as setEntry and
        // removeEntryByUID, so an edit made while the file is being compiled lands in a fresh map
        // and stays marked as changed.
        synchronized (this) {
            // Another publish may have already written these changes while this one waited on
            // indexLock; there is nothing left to write.
            if (!this.entriesChanged) {
                return true;
            }
            Iterator<T> iterator = this.entries.values().iterator();
            while (iterator.hasNext()) {
                T next = iterator.next();
                writer.addEntry(next);
            }
            // Dropping the working copy makes the next edit rebuild it from the newly published
            // file, so entries always start from what is on disk.
            this.entries = null;
            this.entriesChanged = false;
        }
        // On failure the old searcher stays in place and the pending changes are not restored,
        // because entries was cleared above.
        if (!writer.compileToFile(this.fileName)) {
            return false;
        }
        // The previous searcher keeps answering queries until the new one is loaded and
        // configured, and is stopped only after that.
        IndexSearcher<T> oldIndexSearcher = this.searcher;
        try {
            FileInputStream rin = new FileInputStream(this.fileName);
            this.searcher = new IndexSearcher<T>(this, this.listener, rin, this.userDataClass, Index.staticLicenseKey, this.packageName);
            this.searcher.start();
            rin.close();
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }
        if (this.searcher == null) {
            throw new RuntimeException ("Could not load index in " + this.fileName);
        } else {
            // A new searcher starts with its own defaults, so every setting stored on this Index
            // is applied to it again.
            this.searcher.setDebug(this.verbose);
            // -1 for either distance, or null for prefix or suffix, means the setting was not
            // given and the searcher default is kept.
            if (this.prefix != null && this.suffix != null) {
                this.searcher.setHighlightPrefixSuffix(this.prefix, this.suffix);
            }
            if (this.nbCharsDist1 != -1 && this.nbCharsDist2 != -1) {
                this.searcher.setMinWordSizeForApprox(this.nbCharsDist1, this.nbCharsDist2);
            }
            if (this.rankingOrder != null) {
                this.searcher.setRankingOrder(this.rankingOrder);
            }
            if (oldIndexSearcher != null) {
                oldIndexSearcher.stopProcessing();
            }
            return true;
        }
    }

    /**
     * Loads every published entry into a map keyed by UID, so edits can be applied to a full copy
     * of the index. With no searcher the map starts empty, which is how a new file index is built.
     */
    private void _initEntries() {
        HashMap<String, T> newEntries;
        try { 
            SyncIndexSearcher<T> jsearcher = null;
            int nbEntries = 0;
            if (this.searcher != null) {
                if (Index.staticLicenseKey == null) {
                    throw new RuntimeException("error: you should call initLibrary() method before instanciate Index class");
                }
                // sync search
                jsearcher = new SyncIndexSearcher<T>(this.searcher.searcher(), Index.staticLicenseKey, this.packageName);
                nbEntries = jsearcher.nbEntries();
            }
            // Entries sharing a UID collapse into one; the later position wins.
            newEntries = new HashMap<String, T>(nbEntries);
            for (int i = 0; i < nbEntries; i++) {
                T u = jsearcher.getEntry(i);
                newEntries.put(u.getUID(), u);
            }
            // Keeps a map that is already there, so pending edits in it are never replaced by the
            // published data.
            if (this.entries != null) {
                // someone initialized this.entries in the meantime
                return;
            }
        } catch(Exception exc) {
            throw new RuntimeException(exc);
        }
        this.entries = newEntries;
    }

    /**
     * Copies the stream to path and closes both. read returns -1 at end of stream; a 0-byte read
     * is written as nothing and the loop goes on.
     */
    public static void copyResourceToFile(InputStream inputStream, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        int read;
        byte[] buffer = new byte[1024];
        while ((read = inputStream.read(buffer, 0, buffer.length)) >= 0) {
            out.write(buffer, 0, read);
        }
        inputStream.close();
        out.close();
    }

    /**
     * Init library needs to be called before anything.
     * The license key is passed to the searchers and writers together with the application package.
     */
    public static void initLibrary(String licenseKey) {
        Index.staticLicenseKey = licenseKey;
    }

    /**
     * Init an index.
     * The index is not editable.
     * @param aListener Called when the new search results are loaded; Should not be null.
     * @param anInputStream An inputstream on an index file.
     * @param aUserDataClass Class implementing Indexable, i.e. the data of an element returned by search.
     */
    public Index(IndexListener<T> aListener, InputStream anInputStream, Class<T> aUserDataClass) {
        this.listener = aListener;
        this.userDataClass = aUserDataClass;
        this.entries = null;
        this.entriesChanged = false;
        this.fileName = null;
        this.nbEntriesSuggestCache = -1;
        if (this.userDataClass == null) {
            throw new RuntimeException("error: UserDataClass cannot be null");
        }
        if (this.listener == null) {
            throw new RuntimeException("error: IndexListener cannot be null");
        }
        // The package name is sent with the license key; when the listener is not a Context an
        // empty name is used.
        if (this.listener instanceof android.content.Context) {
            try {
                this.packageName = ((android.content.Context)this.listener).getPackageName();
            } catch(Exception exc) {
                this.packageName = "";
            }
        } else {
            this.packageName = "";
        }
        this.enableCompactIV = false;
        if (Index.staticLicenseKey == null) {
            throw new RuntimeException("error: you should call initLibrary() method before instanciate Index class");
        }
        // A null stream gives an index with no searcher: searches return empty results and counts
        // are 0.
        if (anInputStream != null) {
            this.searcher = new IndexSearcher<T>(this, this.listener, anInputStream, this.userDataClass, Index.staticLicenseKey, this.packageName);
            this.searcher.start();
            this.searcher.setHighlightPrefixSuffix("<em>", "</em>");
        } else {
            this.searcher = null;
        }
        this.nbCharsDist1 = -1;
        this.nbCharsDist2 = -1;
        this.prefix = "<em>";
        this.suffix = "</em>";
        this.rankingOrder = null;
        this.verbose = false;
        // Files written by publishChanges use this format unless setPublishFormat is called.
        this.version = IndexVersion.ALGOLIA_SEARCH_2_2;
        this.indexLock = new Object();
    }

    /**
     * Init an index stored in a file.
     * The index is editable; if the file does not exist yet, it is created when changes are published.
     * @param aListener Called when the new search results are loaded; Should not be null.
     * @param aFileName A file (path) on an index file.
     * @param aUserDataClass Class implementing Indexable, i.e. the data of an element returned by search.
     */
    public Index(IndexListener<T> aListener, String aFileName, Class<T> aUserDataClass) {
        this.listener = aListener;
        this.userDataClass = aUserDataClass;
        this.entries = null;
        this.entriesChanged = false;
        this.fileName = aFileName;
        this.nbEntriesSuggestCache = -1;
        if (this.userDataClass == null) {
            throw new RuntimeException("error: UserDataClass cannot be null");
        }
        if (this.listener == null) {
            throw new RuntimeException("error: IndexListener cannot be null");
        }        
        if (this.listener instanceof android.content.Context) {
            try {
                this.packageName = ((android.content.Context)this.listener).getPackageName();
            } catch(Exception exc) {
                this.packageName = "";
            }
        } else {
            this.packageName = "";
        }
        File aFile = new File(aFileName);
        if (Index.staticLicenseKey == null) {
            throw new RuntimeException("error: you should call initLibrary() method before instanciate Index class");
        }
        // A missing path, or one that is a directory, is not an error: the index starts empty and
        // the file is created on the first publish.
        if (aFile.exists() && aFile.isFile()) {
            this.searcher = new IndexSearcher<T>(this, this.listener, aFileName, this.userDataClass, Index.staticLicenseKey, this.packageName);
            this.searcher.start();
            this.searcher.setHighlightPrefixSuffix("<em>", "</em>");
        } else {
            this.searcher = null;
            // in that case, we consider we're making an index
        }
        this.enableCompactIV = false;
        this.nbCharsDist1 = -1;
        this.nbCharsDist2 = -1;
        this.prefix = "<em>";
        this.suffix = "</em>";
        this.rankingOrder = null;
        this.verbose = false;
        this.version = IndexVersion.ALGOLIA_SEARCH_2_2;
        this.indexLock = new Object();
    }

    /**
     * Init an index.
     * The index is not editable.
     * @param aListener Called when the new search results are loaded; Should not be null.
     * @param aFileDescriptor An asset file descriptor on an index file.
     * @param aUserDataClass Class implementing Indexable, i.e. the data of an element returned by search.
     */
    public Index(IndexListener<T> aListener, AssetFileDescriptor aFileDescriptor, Class<T> aUserDataClass) {
        this.listener = aListener;
        this.userDataClass = aUserDataClass;
        this.entries = null;
        this.entriesChanged = false;
        this.fileName = null;
        this.nbEntriesSuggestCache = -1;
        if (this.userDataClass == null) {
            throw new RuntimeException("error: UserDataClass cannot be null");
        }
        if (this.listener == null) {
            throw new RuntimeException("error: IndexListener cannot be null");
        }
        if (this.listener instanceof android.content.Context) {
            try {
                this.packageName = ((android.content.Context)this.listener).getPackageName();
            } catch(Exception exc) {
                this.packageName = "";
            }
        } else {
            this.packageName = "";
        }
        this.enableCompactIV = false;
        if (Index.staticLicenseKey == null) {
            throw new RuntimeException("error: you should call initLibrary() method before instanciate Index class");
        }
        // Unlike the other constructors, highlight tags are set before the searcher starts.
        this.searcher = new IndexSearcher<T>(this, this.listener, aFileDescriptor, this.userDataClass, Index.staticLicenseKey, this.packageName);
        this.searcher.setHighlightPrefixSuffix("<em>", "</em>");
        this.searcher.start();
        this.nbCharsDist1 = -1;
        this.nbCharsDist2 = -1;
        this.prefix = "<em>";
        this.suffix = "</em>";
        this.rankingOrder = null;
        this.verbose = false;
        this.version = IndexVersion.ALGOLIA_SEARCH_2_2;
        this.indexLock = new Object();
    }

    /**
     * Perform a search query in the index file.
     * @param query The search query to execute.
     */
    public void asyncSearch(SearchQuery query) {
        synchronized (this) {
            // With no searcher the listener is called right away on the calling thread with an
            // empty result, rather than later from the searcher.
            if ((this.searcher == null) && (this.listener != null)) {
                this.listener.searchResult(this, new SearchResult<T>(0), query);
            }
            if (this.searcher != null) {
                this.searcher.search(query);
            }
        }
    }

    /**
     * Perform a search query in the index file.
     * @param query The search query to execute.
     * @param listener the listener to dispatch the result of the search
     */
    public void asyncSearch(SearchQuery query, IndexListener<T> listener) {
        synchronized (this) {
            if ((this.searcher == null) && (listener != null)) {
                listener.searchResult(this, new SearchResult<T>(0), query);
            }
            if (this.searcher != null) {
                this.searcher.search(query, listener);
            }
        }
    }

    /**
     * Perform several search queries in the index file.
     * The results will be provided by a call to <code>batchSearchResults</code>
     * @param queries The search queries to execute.
     */
    public void batchSearch(List<SearchQuery> queries) {
        synchronized(this) {
            if ((this.searcher == null) && (this.listener != null)) {
                this.listener.batchSearchResults(this, new ArrayList<SearchResult<T>>(), queries);
            }
            if (this.searcher != null) {
                this.searcher.batchSearch(queries);
            }
        }
    }

    /**
     * Perform several search queries in the index file.
     * The results will be provided by a call to <code>batchSearchResults</code>
     * @param queries The search queries to execute.
     * @param aListener the listener to dispatch the results
     */
    public void batchSuggest(List<SearchQuery> queries, IndexListener<T> aListener) {
        synchronized(this) {
            // The empty result for a missing searcher goes to the listener given to the
            // constructor, while real results go to aListener.
            if ((this.searcher == null) && (this.listener != null)) {
                this.listener.batchSearchResults(this, new ArrayList<SearchResult<T>>(), queries);
            }
            if (this.searcher != null) {
                this.searcher.batchSearch(queries, aListener);
            }
        }
    }

    public HighlightResult computeHighlightedSnippet(final String field, final Hit<T> hit
            , final int maxLength) {
        if (field == null) {
            throw new RuntimeException("Cannot compute snippet on an empty String");
        }
        if (hit == null) {
            throw new RuntimeException("Null hit passed to computeHighlightedSnippet method");
        }
        synchronized(this) {
            if (this.searcher == null) return null;
            else return this.searcher.computeHighlightedSnippet(field, hit, maxLength);
        }
    }

    @Override
    public void finalize() {
        if (this.searcher != null) {
            this.searcher.stopProcessing();
            this.searcher = null;
        }
    }

    /**
     * When a working copy exists and has no edits, that same map is returned, not a copy.
     * Otherwise a new map is read from the published index, without locking during the reads.
     */
    public Map<String, T> getAllPublishedEntriesByUID() {
        try {
            synchronized(this) {
                if (this.entries != null && !this.entriesChanged) {
                    return this.entries;
                }
            }
            SyncIndexSearcher<T> jsearcher = null;
            int nbEntries = 0;
            synchronized(this) {
                if (this.searcher != null) {
                    if (Index.staticLicenseKey == null) {
                        throw new RuntimeException("error: you should call initLibrary() method before instanciate Index class");
                    }
                    jsearcher = new SyncIndexSearcher<T>(this.searcher.searcher(), Index.staticLicenseKey, this.packageName);
                    nbEntries = jsearcher.nbEntries();
                }
            }
            // nbEntries stays 0 with no searcher, so an empty map is returned and jsearcher is
            // never used.
            HashMap<String, T> newEntries = new HashMap<String, T>(nbEntries);
            for (int i = 0; i < nbEntries; i++) {
                T u = jsearcher.getEntry(i);
                newEntries.put(u.getUID(), u);
            }
            return newEntries;
        } catch(Exception exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Returns an entry (indexed data) by user id.
     * The  returned data is fetched from the published index, and not from unpublished change.
     * @param uid The id of the object to fetch.
     */
    public T getEntryByUID(String uid) {
        synchronized (this) {
            try {
                if (this.searcher != null) return this.searcher.getEntryByUID(uid);
                else return null;
            } catch(Exception exc) {
                throw new RuntimeException(exc);
            }
        }
    }


    public int getNbPublishedEntries() {
        synchronized (this) {
            if (this.searcher == null) {
                return 0;
            } else {
                return this.searcher.nbEntries();
            }
        }
    }

    int getObjectsClassVersion() {
        synchronized (this) {
            if (this.searcher == null) {
                return 0;
            } else {
                return this.searcher.getObjectsClassVersion();
            }
        }
    }

    /**
     * Returns an entry (indexed data) by user id.
     * The returned data is fetched from the unpublished changes or, if not found there, from the published changes
     * @param uid The id of the object to fetch.
     */
    public T getUnpublishedEntryByUID(String uid) {
        // Only an index opened from a file path can be edited; those opened from a stream or asset
        // have no fileName.
        if (this.fileName == null) {
            throw new RuntimeException("Read-only index: modifications forbidden");
        }
        synchronized (this) {
            // The working copy is built lazily on the first read or edit, which costs one full
            // read of the published index.
            if (this.entries == null) {
                this._initEntries();
            }
            return this.entries.get(uid);
        }
    }

    /**
     * @return <code>true</code> if there are modifications (ie: setEntry or removeEntryByUID) that are not applied
     * to the index file.
     * In other words, will return <code>true</code> if modifications needs to be
     * published.
     */
    public boolean hasChanges() {
        // Read without the lock, so it can lag an edit made on another thread.
        return this.entriesChanged;
    }

    public HighlightResult highlight(final String field, final Hit<T> hit) {
        if (field == null) {
            throw new RuntimeException("Cannot highlight an empty String");
        }
        if (hit == null) {
            throw new RuntimeException("Null hit passed to highlight method");
        }
        synchronized(this) {
            if (this.searcher == null) return null;
            else return this.searcher.highlight(field, hit);
        }
    }

    /**
     * Takes effect at the next publish, when the writer is built.
     */
    void increaseCompression(boolean flag) { 
        this.enableCompactIV = flag;
    }

    /**
     * Save the changes (ie: setEntry or removeEntryByUID) in the file index.
     *
     * @return <code>true</code> if the changes have been published, false if the process failed
     */
    public boolean publishChanges() {
        if (this.fileName == null) {
            throw new RuntimeException("Read-only index: modifications forbidden");
        }
        // Checked before taking indexLock, and again inside _index under the index lock, because
        // changes may be published meanwhile.
        if (!this.entriesChanged) return true;
        // indexLock keeps publishes one at a time, while the lock on this still guards edits and
        // searches, so searching continues during a long compile.
        synchronized (this.indexLock) {
            return this._index();
        }
    }

    /**
     * Save the changes (ie: setEntry or removeEntryByUID) in the file index.
     * The <code>publishChangesResult</code> method from the IndexListener you passed in the Index constructor will be called when the operation is done.
     */
    public void publishChangesInBackground() {
        if (this.fileName == null) {
            throw new RuntimeException("Read-only index: modifications forbidden");
        }
        if (!this.entriesChanged) return;
        // AsyncTask runs doInBackground off the main thread and onPostExecute on the main thread,
        // where the listener is told the result.
        new PublishIndexTask().execute();
    }

    private class PublishIndexTask extends AsyncTask<Boolean, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            synchronized (indexLock) {
                return _index();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) { 
            if (listener != null) {
                listener.publishChangesResult(Index.this, Index.this.fileName, result);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Remove all entries handled by the index
     */
    public void removeAllEntries() {
        if (this.fileName == null) {
            throw new RuntimeException("Read-only index: modifications forbidden");
        }
        synchronized (this) {
            this.entriesChanged = true;
            // An empty map marked as changed makes the next publish write an index with no
            // entries, without reading the published data first.
            this.entries = new HashMap<String, T>();
        }
    }

    /**
     * Will remove an entry from the index.
     * <p>
     *It later be published by using the <code>publishChanges</code> method.
     *@param uid The id of the object to remove.
     */
    public void removeEntryByUID(String uid) {
        if (this.fileName == null) {
            throw new RuntimeException("Read-only index: modifications forbidden");
        }
        synchronized (this) {
            if (this.entries == null) {
                this._initEntries();
            }
            // Removing an unknown UID still marks the index as changed, so the next publish
            // rewrites the file.
            this.entries.remove(uid);
            this.entriesChanged = true;
        }
    }

    /**
     * Will discard all changes from the current index session.
     */
    public void revertChanges() {
        synchronized (this) {
            if (this.fileName == null) {
                throw new RuntimeException("Read-only index: modifications forbidden");
            }
            if (this.entriesChanged) {
                this.entriesChanged = false;
                // Dropping the working copy means the next edit reloads it from the published
                // file.
                this.entries = null;
            }
        }
    }

    /**
     * Perform a sync search query in the index file.
     * Careful: Run search on the UI thread might slow down your app.
     * The method <code>Index.asyncSearch</code> enables you to run the search on a background thread.
     * @param query The search query to execute.
     */
    public SearchResult<T> search(SearchQuery query) {
        synchronized (this) {
            if (this.searcher == null) {
                // No searcher gives an empty result; a failed query below gives null instead.
                return new SearchResult<T>(0);
            }

            try {
                return this.searcher.searcher().search(query);
            } catch(InstantiationException exc) {
                // This exception comes from creating the user data class, which needs a public
                // empty constructor.
                Log.e("AlgoliaSearch", "Suggest query was canceled:" + (exc.getMessage() == null ? "" : exc.getMessage()) + "(Class should be public with an empty constructor)");
            } catch(Exception exc) {
                exc.printStackTrace();
                Log.e("AlgoliaSearch", "Suggest query was canceled:" + (exc.getMessage() == null ? "" : exc.getMessage())); 
            }
            return null;
        }
    }

    /**
     * Setter (debug usage)
     */
    public void setDebug(boolean flag) {
        synchronized (this) {
            this.verbose = flag;
            if (this.searcher != null) {
                this.searcher.setDebug(this.verbose);
            }
        }
    }

    /**
     * Will add a modification on the index object.
     * It later be published by using the <code>publishChanges</code> method.
     * Setter : Add a new entry / update an existing entry (parameter data)
     *
     * @param data The entry to index.
     */
    public void setEntry(T data) {
        if (this.fileName == null) {
            throw new RuntimeException("Read-only index: modifications forbidden");
        }
        synchronized (this) {
            if (this.entries == null) {
                this._initEntries();
            }
            // The UID is the key, so an entry with an existing UID replaces the old one.
            String uid = data.getUID();
            this.entries.put(uid, data);
            this.entriesChanged = true;
        }
    }

    /**
     * Setter: set highlighting pre / post tags for each matches
     *
     * @param prefix Prefix to add to each matching word (default to "&lt;em&gt;").
     * @param suffix Suffix to add to each matching word (default to "&lt;/em&gt;").
     */
    public void setHighlightPrefixSuffix(String prefix, String suffix) {
        synchronized (this) {
            this.prefix = prefix;
            this.suffix = suffix;
            if (this.searcher != null) {
                this.searcher.setHighlightPrefixSuffix(this.prefix, this.suffix);
            }
        }
    }

    /**
     * Takes effect at the next publish, when the writer is built; -1 keeps the writer default.
     */
    public void setHitsCacheSize(int value) {
        this.nbEntriesSuggestCache = value;
    }

    /**
     * Setter: set number of char to make fuzzy search.
     *
     * @param nbChar1 minimum number of chars to accept 1 error.
     * @param nbChar2 minimum number of chars to accept 2 errors.
     */
    public void setMinWordSizeForApprox(int nbChar1, int nbChar2) {
        synchronized (this) {
            this.nbCharsDist1 = nbChar1; 
            this.nbCharsDist2 = nbChar2;
            if (this.searcher != null) {
                this.searcher.setMinWordSizeForApprox(nbChar1, nbChar2);
            }
        }
    }

    /**
     * Setter: set the version to publish the index into
     */
    public void setPublishFormat(IndexVersion value) {
        // Used only by the writer at the next publish; the searcher reads whatever format the file
        // has.
        this.version = value;
    }

    /**
     * Setter: set ranking order for hits (ordered array)
     */
    public void setRankingOrder(List<RankingCriteria> value) {
        synchronized (this) {
            this.rankingOrder = value;
            if (this.searcher != null) {
                this.searcher.setRankingOrder(this.rankingOrder);
            }
        }
    }
    /**
     * Stop the loading and searching process.
     */
    public void stop() {
        // Runs without the lock, and once the searcher is cleared, searches return empty results
        // until a publish loads a new one.
        if (this.searcher != null) {
            this.searcher.stopProcessing();
            this.searcher = null;
        }
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        if (this.fileName == null) {
            out.append("Index loaded from asset/InputStream");
        } else {
            out.append("Index loaded from file:");
            out.append(this.fileName);
        }
        out.append(", nbEntries:");
        // Counts published entries only; unpublished edits are not included.
        out.append(this.getNbPublishedEntries());
        return out.toString();
    }
}
