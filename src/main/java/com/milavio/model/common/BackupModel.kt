package com.milavio.model.common

/**
 * One entry of the "backups" list in MyRemoteBackupsResponse; no caller reads its fields.
 */
class BackupModel
