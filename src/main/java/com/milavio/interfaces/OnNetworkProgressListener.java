package com.milavio.interfaces;

/** Progress of an upload or download: bytes moved since the last call, and the expected total. */
public interface OnNetworkProgressListener {
    void onNetworkProgress(long bytes, boolean done);

    void setTotalSize(long totalSize);
}
