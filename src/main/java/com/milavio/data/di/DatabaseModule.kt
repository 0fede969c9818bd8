package com.milavio.data.di

import androidx.room.Room
import com.milavio.data.common.AppDatabase
import com.milavio.data.features.caller_id.CallerIdDAO
import org.koin.dsl.module

val databaseModule = module {
    // CallerIdLogic reads the callers on whatever thread calls it, so main-thread queries are allowed.
    single<AppDatabase> {
        Room.databaseBuilder(get(), AppDatabase::class.java, "app_database")
            .allowMainThreadQueries()
            .build()
    }
    single<CallerIdDAO> { get<AppDatabase>().callerIdDAO() }
}
