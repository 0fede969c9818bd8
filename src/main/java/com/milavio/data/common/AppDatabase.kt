package com.milavio.data.common

import androidx.room.Database
import androidx.room.RoomDatabase
import com.milavio.data.features.caller_id.CallerIdDAO
import com.milavio.data.features.caller_id.models.CallerEntity

/**
 * The app's Room database. Its implementation, AppDatabase_Impl, is checked in as Room would
 * generate it (the build runs no Room compiler).
 */
@Database(entities = [CallerEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun callerIdDAO(): CallerIdDAO
}
