package com.milavio.domain.features.app

/**
 * Facts about the installed app and the device it runs on.
 */
interface AppRepository {
    val deviceId: String
    val fakeToken: String
    fun isDialer(): Boolean
}
