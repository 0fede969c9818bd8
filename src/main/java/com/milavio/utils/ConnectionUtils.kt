/*
 * Checks for internet access by resolving a fixed host name.
 */
package com.milavio.utils

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import java.net.InetAddress

object ConnectionUtils {

    fun isConnectedToInternet(context: Context): Boolean {

        // runBlocking holds the calling thread until the lookup on the IO dispatcher finishes, so
        // a caller on the main thread waits for DNS; a lookup that throws gives false, and
        // otherwise the result is true.
        return runBlocking {
            withContext(Dispatchers.IO) {
                try {
                    !InetAddress.getByName("google.com").equals("")
                } catch (e: java.lang.Exception) {
                    false
                }
            }
        }
    }
}
