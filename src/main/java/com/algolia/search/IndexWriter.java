/*
 * Collects Indexable objects and compiles them into a binary index through IndexCompiler. The
 * constructor reads the object class's version from a fresh instance, sets the compiler's output
 * format from the engine version, and creates a Serializer using the compiler's binary version.
 * addEntry() buffers the objects. compile() and compileToFile() sort the buffered objects,
 * serialize each one with the shared writer, and pass its texts, UID, a descending number,
 * position and tags to the compiler. compile() then returns the bytes, and compileToFile() writes
 * them to a file.
 */
package com.algolia.search;

import com.algolia.internal.IndexCompiler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class IndexWriter<T extends Indexable> {

  /**
   * Wraps an object together with the first of its index texts, which serves as the tie-breaker
   * when sorting.
   */
  private class IndexEntry implements Comparable<IndexEntry> {
    public T userData;
    public String firstStringToIndex;

    // --------------------------------------
    // Public Methods
    // --------------------------------------

    public IndexEntry(T userData) {
      this.userData = userData;
      List<String> textToIndex = userData.textToIndex(); 
      // A null or empty text list leaves no tie-breaker string.
      if (textToIndex == null || textToIndex.size() == 0) {
        firstStringToIndex = null;
      } else {
        this.firstStringToIndex = textToIndex.get(0);
      }
    }

    /**
     * The object's own compare() decides first. On a tie, an entry that has a first string sorts
     * before one without, and two strings are compared in natural order. For example, "apple"
     * against null gives -1, so "apple" comes first.
     */
    public int compareTo(IndexEntry other) {
      int order;
      order = userData.compare(other.userData);
      if (order != 0) {
        return order;
      }
      if (firstStringToIndex != null && other.firstStringToIndex == null) {
        return -1;
      }
      if (firstStringToIndex == null && other.firstStringToIndex != null) {
        return 1;
      }
      if (firstStringToIndex == null && other.firstStringToIndex == null) {
        return 0;
      }
      return firstStringToIndex.compareTo(other.firstStringToIndex);
    }
  }
  private IndexCompiler compiler;
  private List<IndexEntry> entries;

  Serializer writer;

  // --------------------------------------
  // Public Methods
  // --------------------------------------

  public IndexWriter(boolean verbose, Class<T> objectsClass, String applicationID, String APIKey, IndexVersion engineVersion) {
    int objectsClassVersion = 0;
    try {
      if (objectsClass != null) {
        // newInstance() needs a public no-argument constructor. Any failure here is rethrown as a
        // RuntimeException, and a null class leaves the version at 0.
        objectsClassVersion = objectsClass.newInstance().classVersion();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    compiler = new IndexCompiler(verbose, objectsClassVersion, applicationID, APIKey);
    // Each listed engine version selects the number passed to saveForOldVersions. Any other value
    // leaves the compiler's setting untouched.
    switch (engineVersion) {
    case ALGOLIA_SEARCH_1_0:
      compiler.saveForOldVersions(0);
      break;
    case ALGOLIA_SEARCH_1_1:
      compiler.saveForOldVersions(1);
      break;
    case ALGOLIA_SEARCH_2_0:
      compiler.saveForOldVersions(2);
      break;
    case ALGOLIA_SEARCH_2_1:
      compiler.saveForOldVersions(3);
      break;
    case ALGOLIA_SEARCH_2_2:
      compiler.saveForOldVersions(4);
      break;
    }
    // The serializer is built with the binary version the compiler reports, so user data is
    // written with that version.
    writer = new Serializer(compiler.getBinaryVersion());
    entries = new ArrayList<IndexEntry>();
  }

  public void addEntry(T userData) {
    // A null UID is rejected here, when the object is added, rather than at compile time.
    if (userData.getUID() == null) {
      throw new RuntimeException("getUID() method cannot return null");
    }
    entries.add(new IndexEntry(userData));
  }
  
  public byte[] compile() {
    try {
      Collections.sort(entries);
      // Numbers count down from size - 1 in sorted order, so with 3 entries the first sorted entry
      // gets 2, then 1, then 0.
      int nextUID = entries.size() - 1;
      for (IndexEntry entry : entries) {
        byte[] userDataSerialization = null;
        if (entry.userData != null) {
          // The one writer is shared by all entries, so it is reset before each serialize() call.
          writer.reset();
          entry.userData.serialize(writer);
          userDataSerialization = writer.getResult();
        }
        String[] textToIndex = null;
        List<String> textAttributesToIndex = entry.userData.textToIndex();
        if (textAttributesToIndex == null || textAttributesToIndex.size() == 0) {
          textToIndex = new String[0];
        } else {
          // All strings are copied as they are, including nulls. compileToFile() drops null
          // strings instead.
          textToIndex = new String[textAttributesToIndex.size()];
          for (int i = 0; i < textAttributesToIndex.size(); ++i) {
            textToIndex[i] = textAttributesToIndex.get(i);
          }
        }

        List<String> tags = entry.userData.getTags();
        String[] tagsTab = null;
        // A null tag list is passed to the compiler as null. Null tags inside a list are counted
        // out first, so [a, null, b] becomes [a, b].
        if (tags != null) {
          int nbTags = 0;
          for (int i = 0; i < tags.size(); ++i) {
            if (tags.get(i) != null) {
              ++nbTags;
            }
          }
          tagsTab = new String[nbTags];
          nbTags = 0;
          for (int i = 0; i < tags.size(); ++i) {
            if (tags.get(i) != null) {
              tagsTab[nbTags++] = tags.get(i);
            }
          }
        }

        compiler.addEntry(textToIndex, entry.userData.getUID(), nextUID--,
            userDataSerialization, entry.userData.getLatitude(),
            entry.userData.getLongitude(), tagsTab);

      }
      return compiler.compile();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Does the same work as compile(), but writes the result to the path ifs through the compiler's
   * atomic file write and returns its boolean result.
   */
  public boolean compileToFile(String ifs) {
    try {
      Collections.sort(entries);
      int nextUID = entries.size() - 1;
      for (IndexEntry entry : entries) {
        byte[] userDataSerialization = null;
        if (entry.userData != null) {
          writer.reset();
          entry.userData.serialize(writer);
          userDataSerialization = writer.getResult();
        }
        String[] textToIndex = null;
        List<String> textAttributesToIndex = entry.userData.textToIndex();
        if (textAttributesToIndex == null || textAttributesToIndex.size() == 0) {
          textToIndex = new String[0];
        } else {
          // Non-null strings are counted first to size the array exactly, so ["x", null, "y"]
          // gives an array of 2.
          int notNull = 0;
          for (int i = 0; i < textAttributesToIndex.size(); ++i) {
            if (textAttributesToIndex.get(i) != null) {
              ++notNull;
            }
          }
          textToIndex = new String[notNull];
          notNull = 0;
          for (int i = 0; i < textAttributesToIndex.size(); ++i) {
            if (textAttributesToIndex.get(i) != null) {
              textToIndex[notNull++] = textAttributesToIndex.get(i);
            }
          }
        }

        List<String> tags = entry.userData.getTags();
        String[] tagsTab = null;
        if (tags != null) {
          int nbTags = 0;
          for (int i = 0; i < tags.size(); ++i) {
            if (tags.get(i) != null) {
              ++nbTags;
            }
          }
          tagsTab = new String[nbTags];
          nbTags = 0;
          for (int i = 0; i < tags.size(); ++i) {
            if (tags.get(i) != null) {
              tagsTab[nbTags++] = tags.get(i);
            }
          }
        }

        compiler.addEntry(textToIndex, entry.userData.getUID(), nextUID--,
            userDataSerialization, entry.userData.getLatitude(),
            entry.userData.getLongitude(), tagsTab);

      }
      return compiler.compileToFileAtomically(ifs);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void setSuggestNbResults(int suggestNbResults) {
    compiler.setSuggestNbResults(suggestNbResults);
  }
}
