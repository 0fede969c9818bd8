/*
 * Receives upload progress, flagged by isPercentage, then completion with success and an optional
 * Throwable.
 */
package com.milavio.interfaces

interface OnUploadProgressListener {

    fun onUploadProgress(bytesRead: Long, isPercentage: Boolean)

    fun onUploadCompleted(success: Boolean, throwable: Throwable? = null)
}
