/*
 * The three environments the selector screen passes to PackageLogic.setEnvironment.
 */
package com.milavio.features.environment_selector

enum class Environment {STAGE, LUSHA, PRODUCTION }
