package com.milavio.data.backup;

import com.milavio.interfaces.OnNetworkProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a download's body and reports each chunk read to the listener; done is true at the end.
 */
public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody body;
    private final OnNetworkProgressListener listener;
    private BufferedSource source;

    public ProgressResponseBody(ResponseBody body, OnNetworkProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(body.source()) {
                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    if (listener != null) listener.onNetworkProgress(read == -1 ? 0 : read, read == -1);
                    return read;
                }
            });
        }
        return source;
    }
}
