package com.milavio.domain.features.analytics

import android.os.Bundle

/**
 * Sends analytics events, with or without parameters.
 */
interface AnalyticsRepository {
    fun sendEvent(event: String)
    fun sendEvent(event: String, params: Bundle)
}
