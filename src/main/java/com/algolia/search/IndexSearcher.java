/*
 * Runs searches on a background thread against a SyncIndexSearcher and hands the results to an
 * IndexListener. Callers post work through search() or batchSearch(). These store the query and
 * listener under the object's monitor, call stop() on the searcher to cut short the search in
 * progress, and signal queryCond. run() then wakes, takes and clears the pending batch and then
 * the pending single query, runs each, and calls the listener, going through the UI thread when
 * the listener is an Activity. Each kind of query has one slot, so a newer post replaces one that
 * run() has not yet taken. stopProcessing() clears both slots and wakes the loop so it exits.
 */
package com.algolia.search;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class IndexSearcher<T extends Indexable> extends Thread {
  public static final String TAG = "AlgoliaSearch";

  private Index<T> index;
  private SyncIndexSearcher<T> searcher;
  private IndexListener<T> listener;

  /**
   * The lock and condition only pair the await() in run() with the signal() in the posting methods
   * and stopProcessing(). The pending-query fields are guarded by the object's own monitor
   * instead.
   */
  private ReentrantLock threadLock;
  private Condition queryCond;

  /**
   * Set to true at construction and to false only by stopProcessing(). run() reads it under the
   * monitor at the top and bottom of each pass, and without the monitor in its checks before and
   * during searching.
   */
  private boolean processing;

  private boolean verbose;

  /**
   * Single-slot mailboxes: each post overwrites the query and listener. run() sets only the query
   * back to null when it takes it, so a listener stays set until the next post.
   */
  private List<SearchQuery> lastBatchSearchQuery;
  private IndexListener<T> lastBatchSearchListener;
  private SearchQuery lastSearchQuery;
  private IndexListener<T> lastSearchListener;

  // ---------------------------------------------------------------------------
  // Public Methods
  // ---------------------------------------------------------------------------

  public IndexSearcher(Index<T> index, IndexListener<T> listener, String indexName, Class<T> objectsClass, String applicationID, String APIKey) {
    // All three constructors set up the same state and differ only in where SyncIndexSearcher
    // reads the index from. Nothing here starts the thread, so run() only begins once the caller
    // starts it.
    this.index = index;
    searcher = new SyncIndexSearcher<T>(indexName, objectsClass, applicationID, APIKey);
    processing = true;
    lastSearchQuery = null;
    lastBatchSearchQuery = null;
    verbose = false;
    this.listener = listener;
    threadLock = new ReentrantLock();
    queryCond = threadLock.newCondition();
    lastBatchSearchListener = null;
    lastSearchListener = null;
  }

  /**
   * The index is read from an InputStream; otherwise this matches the name-based constructor.
   */
  public IndexSearcher(Index<T> index, IndexListener<T> listener, InputStream indexStream, Class<T> objectsClass, String applicationID, String APIKey) {
    this.index = index;
    searcher = new SyncIndexSearcher<T>(indexStream, objectsClass,applicationID,APIKey);
    processing = true;
    lastSearchQuery = null;
    lastBatchSearchQuery = null;
    verbose = false;
    this.listener = listener;
    threadLock = new ReentrantLock();
    queryCond = threadLock.newCondition();
    lastBatchSearchListener = null;
    lastSearchListener = null;
  }

  /**
   * The index is read from an AssetFileDescriptor; otherwise this matches the name-based
   * constructor.
   */
  public IndexSearcher(Index<T> index, IndexListener<T> listener, AssetFileDescriptor indexFileDescriptor, Class<T> objectsClass, String applicationID, String APIKey) {
    this.index = index;
    searcher = new SyncIndexSearcher<T>(indexFileDescriptor, objectsClass,applicationID,APIKey);
    processing = true;
    lastSearchQuery = null;
    lastBatchSearchQuery = null;
    verbose = false;
    this.listener = listener;
    threadLock = new ReentrantLock();
    queryCond = threadLock.newCondition();
    lastBatchSearchListener = null;
    lastSearchListener = null;
  }

  public HighlightResult computeHighlightedSnippet(String result, Hit<T> hit,
      int nbWordsAround) {
    // The field is read once into a local, so the null check and the call see the same reference.
    // With no searcher this returns null. The other delegating accessors follow the same pattern.
    SyncIndexSearcher<T> searcher_ = searcher;
    if (searcher_ == null) {
      return null;
    }
    return searcher_.computeHighlightedSnippet(result, hit, nbWordsAround);
  }

  public T getEntry(int pos) throws IOException, IllegalAccessException,
      InstantiationException {
    SyncIndexSearcher<T> searcher_ = searcher;
    if (searcher_ == null) {
      return null;
    }
    return searcher_.getEntry(pos);
  }
  
  public T getEntryByUID(String UID) throws IOException, IllegalAccessException,
  InstantiationException {
    SyncIndexSearcher<T> searcher_ = searcher;
    if (searcher_ == null) {
      return null;
    }
    return searcher_.getEntryByUID(UID);
  }

  public String getEntryName(int pos) {
    SyncIndexSearcher<T> searcher_ = searcher;
    if (searcher_ == null) {
      return null;
    }
    return searcher_.getEntryName(pos);
  }

  public String getEntryNameByUID(String UID) {
    SyncIndexSearcher<T> searcher_ = searcher;
    if (searcher_ == null) {
      return null;
    }
    return searcher_.getEntryNameByUID(UID);
  }

  /**
   * This returns 0 when there is no searcher. Unlike the other accessors, it reads the field under
   * the monitor.
   */
  public int getObjectsClassVersion() {
    synchronized (this) {
      if (searcher != null) {
        return searcher().getObjectsClassVersion();
      } else {
        return 0;
      }
    }
  }

  public HighlightResult highlight(String prefix, Hit<T> hit) {
    SyncIndexSearcher<T> searcher_ = searcher;
    if (searcher_ == null) {
      return null;
    }
    return searcher_.highlight(prefix, hit);
  }

  public int nbEntries() {
    SyncIndexSearcher<T> searcher_ = searcher;
    if (searcher_ == null) {
      return 0;
    }
    return searcher_.nbEntries();
  }

  @Override
  public void run() {
    try {
      // This local shadows the field. It is refreshed at the top of each pass and again at the
      // bottom, and the while condition itself never ends the loop.
      boolean processing;
      while (true) {
        synchronized (this) {
          processing = this.processing;
        }
        if (!processing) {
          break;
        }

        boolean haveSearchQuery;
        threadLock.lock();
        try {
          synchronized (this) {
            // Checking under threadLock keeps a post from being lost. Posters write the fields
            // first and signal while holding this same lock, so a query posted after this check
            // cannot signal until await() releases the lock. A false processing flag also counts
            // as work, so the loop does not sleep after a stop.
            haveSearchQuery = lastSearchQuery != null
                || lastBatchSearchQuery != null || !this.processing;
          }
          // Sleep until a query is posted or processing is stopped
          if (!haveSearchQuery) {
            queryCond.await();
          }
        } catch (InterruptedException e) {
        } finally {
          threadLock.unlock();
        }

        List<SearchQuery> batchSearchQuery_ = null;
        final IndexListener<T> batchListener_;
        synchronized (this) {
          // The batch is taken before the single query, so when both are pending the batch results
          // reach the listener first.
          batchSearchQuery_ = lastBatchSearchQuery;
          batchListener_ = lastBatchSearchListener;
          lastBatchSearchQuery = null;
        }
        if (batchSearchQuery_ != null && this.processing) {
          try {
            long befQT = System.nanoTime();
            boolean searchException = false;
            List<SearchResult<T>> result_ = new ArrayList<SearchResult<T>>();
            for (SearchQuery searchQuery : batchSearchQuery_) {
              // If processing turns false partway through, the remaining queries are skipped, and
              // the check at the end of the batch then drops the results.
              if (this.processing) {
                SearchResult<T> searchResult = searcher.search(searchQuery);
                // A null result from any query marks the whole batch as failed, and the listener
                // gets nothing, not even the results that did succeed. For example, with three
                // queries where the second returns null, batchSearchResults is never called.
                if (searchResult == null) {
                  searchException = true;
                } else {
                  result_.add(searchResult);
                }
              }
            }
            long endQT = System.nanoTime();
            if (!searchException && this.processing) {
              if (verbose) {
                // Nanoseconds divided by 1,000,000 give whole milliseconds, so 2,500,000 ns is
                // logged as 2ms.
                Log.d(TAG, "Batch suggest query in :"
                    + ((endQT - befQT) / 1000000) + "ms");
              }

              // The anonymous Runnable reads final copies, so a following pass cannot overwrite
              // what it delivers.
              if (batchListener_ != null) {
                final List<SearchQuery> uiBatchQuery_ = batchSearchQuery_;
                final List<SearchResult<T>> uiBatchResult_ = result_;
                // An Activity listener is called on its UI thread. Any other listener is called
                // directly on this search thread.
                if (batchListener_ instanceof Activity) {
                  ((Activity)batchListener_).runOnUiThread(new Runnable() {
                    public void run() {
                      batchListener_.batchSearchResults(index, uiBatchResult_, uiBatchQuery_);
                    }
                  });
                } else {
                  batchListener_.batchSearchResults(index, uiBatchResult_, uiBatchQuery_);
                }
              }
            }
          } catch (InstantiationException e) {
            Log.e(
                TAG,
                "Batch Suggest queries was canceled:"
                    + ((e.getMessage() != null) ? e.getMessage() : "")
                    + "(Class should be public with an empty constructor)");
          } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,
                "Batch suggest queries was canceled:" + ((e.getMessage() != null) ? e.getMessage() : ""));
          }
        }

        SearchQuery searchQuery = null;
        final IndexListener<T> searchListener_;
        synchronized (this) {
          // The single-query slot is taken and cleared under the monitor, so a search() that
          // arrives during the search below fills a fresh slot for the next pass.
          searchQuery = lastSearchQuery;
          searchListener_ = lastSearchListener;
          lastSearchQuery = null;
        }
        if (searchQuery != null && this.processing) {
          try {
            long befQT = System.nanoTime();

            SearchResult<T> searchResult = null;
            // Searching outside the monitor lets search() and batchSearch() stop() an outdated
            // search while it runs.
            searchResult = searcher.search(searchQuery);

            long endQT = System.nanoTime();
            // A null result produces no callback and no log line.
            if (searchResult != null) {
              if (verbose) {
                Log.d(TAG, "Search for(" + searchQuery.toString() + ") nbRs(" + searchResult.hits.size() + ") in :" + ((endQT - befQT) / 1000000) + "ms");
              }

              // Same UI-thread hand-off as the batch path.
              if (searchListener_ != null) {
                final SearchQuery uiQuery_ = searchQuery;
                final SearchResult<T> uiResult_ = searchResult;
                if (searchListener_ instanceof Activity) {
                  ((Activity)searchListener_).runOnUiThread(new Runnable() {
                    public void run() {
                      searchListener_.searchResult(index, uiResult_, uiQuery_);
                    }
                  });
                } else {
                  searchListener_.searchResult(index, uiResult_, uiQuery_);
                }
              }
            }
          } catch (InstantiationException e) {
            // InstantiationException is logged with the hint that the result class needs a public
            // no-argument constructor.
            Log.e(TAG, "Search query(" + searchQuery.toString() + ") was canceled:"
                            + ((e.getMessage() != null) ? e.getMessage() : "")
                            + "(Class should be public with an empty constructor)");
          } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,
                "Search query(" + searchQuery.toString() + ") was canceled:" + 
                ((e.getMessage() != null) ? e.getMessage() : ""));
          }
        }
        synchronized (this) {
          processing = this.processing;
        }
      }
    } catch (Exception e) {
      // Any exception that reaches this outer catch ends the loop, and the thread then finishes
      // after logging.
      if (e.getMessage() != null) {
        Log.e(TAG, e.getMessage());
      } else {
        Log.e(TAG, "ProcessingThread.run error");
      }
    }
  }

  /**
   * Posts a batch for the listener given at construction. Stopping the current search and storing
   * the batch happen in one monitor block, so run() sees both together.
   */
  public void batchSearch(List<SearchQuery> batchSearchQuery) {
    synchronized (this) {
      this.lastBatchSearchQuery = batchSearchQuery;
      this.lastBatchSearchListener = this.listener;
      if (searcher != null) {
        searcher.stop();
      }
    }
    try {
      threadLock.lock();
      queryCond.signal();
    } finally {
      threadLock.unlock();
    }
  }

  /**
   * Like the other overload, but the given listener receives this batch's results.
   */
  public void batchSearch(List<SearchQuery> batchSearchQuery,
      IndexListener<T> listener) {
    synchronized (this) {
      this.lastBatchSearchQuery = batchSearchQuery;
      this.lastBatchSearchListener = listener;
      if (searcher != null) {
        searcher.stop();
      }
    }
    try {
      threadLock.lock();
      queryCond.signal();
    } finally {
      threadLock.unlock();
    }
  }

  /**
   * Posts a single query for the listener given at construction. Any earlier single query that
   * run() has not yet taken is dropped.
   */
  public void search(SearchQuery suggestQuery) {
    synchronized (this) {
      if (searcher != null) {
        searcher.stop();
      }
      lastSearchQuery = suggestQuery;
      lastSearchListener = this.listener;
    }
    try {
      threadLock.lock();
      queryCond.signal();
    } finally {
      threadLock.unlock();
    }
  }

  /**
   * Like the other overload, but the given listener receives this query's result.
   */
  public void search(SearchQuery suggestQuery, IndexListener<T> listener) {
    synchronized (this) {
      if (searcher != null) {
        searcher.stop();
      }
      lastSearchQuery = suggestQuery;
      lastSearchListener = listener;
    }
    try {
      threadLock.lock();
      queryCond.signal();
    } finally {
      threadLock.unlock();
    }
  }

  public final SyncIndexSearcher<T> searcher() {
    return searcher;
  }

  /**
   * When verbose is on, run() logs how long each search or batch took.
   */
  public void setDebug(boolean verbose) {
    this.verbose = verbose;
  }

  public void setHighlightPrefixSuffix(String prefix, String suffix) {
    SyncIndexSearcher<T> searcher_ = searcher;
    if (searcher_ == null) {
      return;
    }
    // The running search is stopped before the highlight markers change.
    searcher_.stop();
    searcher_.setHighlightPrefixSuffix(prefix, suffix);
  }

  public void setMinWordSizeForApprox(int nbErrorsForEachChar,
      int minLetterForAutoType) {
    SyncIndexSearcher<T> searcher_ = searcher;
    if (searcher_ == null) {
      return;
    }
    // The running search is stopped before the approximation settings change.
    searcher_.stop();
    searcher_.setMinWordSizeForApprox(nbErrorsForEachChar, minLetterForAutoType);
  }

  public void setRankingOrder(List<RankingCriteria> criteriaList) {
    // Unlike the neighbouring setters, this does not check for a null searcher and does not stop
    // the running search.
    searcher.setRankingOrder(criteriaList);
  }

  public final void stopProcessing() {
    try {
      threadLock.lock();
      synchronized (this) {
        // Both slots are cleared together with the flag, so a woken run() finds nothing to do and
        // exits at its next check of processing.
        processing = false;
        lastSearchQuery = null;
        lastBatchSearchQuery = null;
      }
      queryCond.signal();
    } finally {
      threadLock.unlock();
    }
  }
}
