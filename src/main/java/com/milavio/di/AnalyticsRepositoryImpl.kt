/*
 * Implements the analytics repository by forwarding event names, with or without a parameter
 * bundle, to Firebase Analytics through the instance obtained from the given context.
 */
package com.milavio.di

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.milavio.domain.features.analytics.AnalyticsRepository

class AnalyticsRepositoryImpl(private val context: Context) : AnalyticsRepository {
    override fun sendEvent(event: String) {
        FirebaseAnalytics.getInstance(context).logEvent(event, null)
    }

    override fun sendEvent(event: String, params: Bundle) {
        FirebaseAnalytics.getInstance(context).logEvent(event, params)
    }
}
