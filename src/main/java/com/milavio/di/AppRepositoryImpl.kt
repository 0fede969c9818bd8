/*
 * Adapts existing utilities to the app repository. Each property read or call recomputes its
 * value, so the fake token is generated anew every time it is accessed.
 */
package com.milavio.di

import android.content.Context
import com.milavio.domain.features.app.AppRepository
import com.milavio.logic.PackageLogic
import com.milavio.utils.DeviceUtils
import com.milavio.utils.FCMUtils

class AppRepositoryImpl(private val context: Context) : AppRepository {
    override val deviceId: String
        get() = DeviceUtils.getDeviceUniqueID(context)

    override val fakeToken: String
        get() = FCMUtils.fakedTokenGenerator(10)

    override fun isDialer(): Boolean =
        PackageLogic.getInstance().isDialerApp()
}
