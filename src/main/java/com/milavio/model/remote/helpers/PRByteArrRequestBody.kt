package com.milavio.model.remote.helpers

import com.milavio.interfaces.OnNetworkProgressListener
import java.io.ByteArrayInputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class PRByteArrRequestBody(
    private val bytes: ByteArray,
    private val contentType: String,
    private val listener: OnNetworkProgressListener? = null
) : RequestBody() {
    private val bufferSize = 1024 * 8

    init {
        // The size is known up front, so the listener gets its total here, before any write.
        listener?.setTotalSize(bytes.size.toLong())
    }

    override fun contentType(): MediaType? {
        return contentType.toMediaTypeOrNull()
    }

    override fun contentLength(): Long {
        return bytes.size.toLong()
    }

    override fun writeTo(sink: BufferedSink) {
        val buffer = ByteArray(bufferSize)
        val inputStream  = ByteArrayInputStream(bytes)
        var size: Int
        try {
            // Each chunk of at most 8 KiB is reported before it is written; a 20,000-byte array
            // gives 8192, 8192 and 3616.
            while (inputStream.read(buffer).also { size = it } != -1) {
                if (size > 0) {
                    listener?.onNetworkProgress(size.toLong(), false)
                    sink.write(buffer, 0, size)
                }
            }
        } finally {
            inputStream.close()
        }
    }


}
