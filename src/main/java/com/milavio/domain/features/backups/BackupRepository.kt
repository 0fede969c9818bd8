package com.milavio.domain.features.backups

/**
 * Schedules the silent (background) backups.
 */
interface BackupRepository {
    fun scheduleSilentBackup()
    fun scheduleSilentPeriodicBackup()
}
