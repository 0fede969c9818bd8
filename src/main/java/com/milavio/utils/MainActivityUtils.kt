/*
 * Chooses which main activity to launch, based on the app type that PackageLogic reports.
 */
package com.milavio.utils

import android.content.Context
import android.content.Intent

import com.milavio.logic.PackageLogic
import com.milavio.ui.activities.BackupAppActivity
import com.milavio.ui.activities.ContactsAppActivity
import com.milavio.ui.activities.MergeAppActivity

object MainActivityUtils {

    fun getMainActivityIntent(context: Context): Intent {
        val packageLogic = PackageLogic.getInstance()
        // The flags are tested in order, so when several are set, dialer or contacts wins over
        // backup, and backup wins over merge; with none set, an IllegalArgumentException is thrown
        // instead of returning an intent.
        val mainClass = when {
            packageLogic.isDialerApp || packageLogic.isContactsApp -> ContactsAppActivity::class.java
            packageLogic.isBackupApp -> BackupAppActivity::class.java
            packageLogic.isMergeApp -> MergeAppActivity::class.java
            else -> {
                throw IllegalArgumentException("Invalid app type")
            }
        }
        return Intent(context, mainClass)
    }
}
