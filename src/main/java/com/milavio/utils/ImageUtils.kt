/*
 * Downloads an image over a URL connection wrapped for Firebase Performance monitoring and decodes
 * it into a Bitmap. Callers reach it through a lazily created shared instance.
 */
package com.milavio.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.google.firebase.perf.network.FirebasePerfUrlConnection

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

class ImageUtils {

    private val tag = "ImageUtils"

    companion object {

        private var sharedInstance: ImageUtils? = null

        /**
         * Created on first access and reused after that.
         */
        val instance: ImageUtils
            get() {
                if (sharedInstance == null) {
                    sharedInstance = ImageUtils()
                }
                return sharedInstance!!
            }
    }

    /**
     * The stream is closed by use and the HTTP connection is disconnected in finally, even if
     * decoding throws. An IOException from opening or reading goes to the caller, and
     * BitmapFactory returns null for data it cannot decode.
     */
    @Throws(IOException::class)
    fun getBitmap(url: String): Bitmap? {

        val urlLink = URL(url)
        val connection = FirebasePerfUrlConnection.instrument(urlLink.openConnection()) as URLConnection?
        try {
            return connection?.inputStream?.use { BitmapFactory.decodeStream(it) }
        } finally {
            (connection as? HttpURLConnection)?.disconnect()
        }
    }
}
