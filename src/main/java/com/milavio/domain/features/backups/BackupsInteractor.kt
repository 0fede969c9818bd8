package com.milavio.domain.features.backups

class BackupsInteractor(private val backupRepository: BackupRepository) {
    fun scheduleSilentBackup() = backupRepository.scheduleSilentBackup()
}
