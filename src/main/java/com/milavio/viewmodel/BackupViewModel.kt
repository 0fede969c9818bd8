/*
 * Exposes backup uploads to the UI by forwarding each call to a BackupRepository created along
 * with the view model. Both methods take the same token, multipart boundary, metadata and optional
 * progress listener, and they return the repository's LiveData. The gzip variant differs only in
 * which repository method it calls.
 */
package com.milavio.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.milavio.data.backup.BackupMetaData
import com.milavio.interfaces.OnNetworkProgressListener
import com.milavio.model.DataWrapper
import com.milavio.model.remote.repositories.BackupRepository
import com.milavio.model.responds.BackupResponse

class BackupViewModel(application: Application) : AndroidViewModel(application) {
    private var backupRepository: BackupRepository? = BackupRepository()

    /**
     * The !! turns a null repository or a null result into a NullPointerException at the call site
     * instead of returning null.
     */
    fun uploadBackup(
        context: Context, token: String, boundary: String,
        backup: BackupMetaData,
        listener: OnNetworkProgressListener?
    ): LiveData<DataWrapper<BackupResponse?>> = backupRepository?.uploadBackup(context, token, boundary,
        backup, listener)!!

    fun uploadGzipBackup(
        context: Context, token: String, boundary: String, backup: BackupMetaData,
        listener: OnNetworkProgressListener?
    ): LiveData<DataWrapper<BackupResponse?>> = backupRepository?.uploadGzipBackup(context,
        token, boundary, backup, listener)!!

}
