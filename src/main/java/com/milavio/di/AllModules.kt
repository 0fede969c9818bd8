/*
 * Joins the data, providers, enrichment, debug-drawer and dialer Koin modules into one list.
 */
package com.milavio.di

import com.milavio.dialer.di.dialerModule
import com.milavio.enrichment.process.di.enrichProcessModule
import org.koin.core.module.Module

val allModules: List<Module> = dataModules + providersModule + enrichProcessModule + debugDrawerModule + dialerModule
