package com.milavio.model.remote.helpers

import com.milavio.interfaces.OnNetworkProgressListener
import java.io.File
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class PRRequestBody(
    private val file: File,
    private val contentType: String,
    private val listener: OnNetworkProgressListener? = null
) : RequestBody() {
    private val bufferSize = 1024 * 8

    override fun contentType(): MediaType? {
        return contentType.toMediaTypeOrNull()
    }

    override fun writeTo(sink: BufferedSink) {
        val buffer = ByteArray(bufferSize)
        val inputStream = file.inputStream()
        var size: Int
        try {
            // Progress goes out per chunk of up to 8 KiB; the total is set by the caller. The file
            // is opened anew on every writeTo call.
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
