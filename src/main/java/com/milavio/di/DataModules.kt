/*
 * Concatenates the OkHttp, preferences, REST source, Retrofit and database Koin modules into the
 * list that allModules starts from.
 */
package com.milavio.di

import com.milavio.data.di.databaseModule
import com.milavio.data.di.okHttpModule
import com.milavio.data.di.preferencesModule
import com.milavio.data.di.restSourcesModule
import com.milavio.data.di.retfofitModule
import org.koin.core.module.Module

val dataModules: List<Module> = okHttpModule.plus(preferencesModule).plus(restSourcesModule).plus(retfofitModule).plus(databaseModule)
