/*
 * Registers one shared DebugDrawerManagerImpl in Koin, resolvable through the DebugDrawerManager
 * interface, with its constructor arguments injected.
 */
package com.milavio.di

import com.milavio.debug_drawer.DebugDrawerManagerImpl
import com.milavio.utils.DebugDrawerManager
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

val debugDrawerModule = module {
    singleOf(::DebugDrawerManagerImpl) bind DebugDrawerManager::class
}
