/*
 * Drives a native index builder, whose constructor passes the mode, release version, help folder
 * and alternatives file to init. Entries are fed through addEntry, then compile returns the result
 * as bytes or compileToFileAtomically writes it to a file. finalize calls deinit to release the
 * native state.
 */
package com.algolia.internal;

public class IndexCompiler
{
    native void init(boolean instantSearchMode, int binaryReleaseVersion,
                     String helpFolder, String alternativeCorrectionsFilename);
    native void deinit();

    public native int getBinaryVersion();
    public native void saveForOldVersions(int versionNumber);
    public native void addEntry(String[] name, String id, int popularity, byte [] buffer, float lat, float lng, String [] retrieveAttr);
    public native byte[] compile();
    public native boolean compileToFileAtomically(String filename);
    public native void setSuggestNbResults(int nb);

    public IndexCompiler(boolean instantSearchMode, int releaseVersion, String helpFolder, String alternatives) {
        init(instantSearchMode, releaseVersion, helpFolder, alternatives);
    }

    private int cPtr;

    public void finalize()
    {
        deinit();
    }
    static
    {
        System.loadLibrary("algoliasearch");
    }
}
