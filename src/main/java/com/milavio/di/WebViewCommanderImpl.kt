/*
 * Lets domain code open a link in the app's WebActivity, passing the URL and title as intent
 * extras.
 */
package com.milavio.di

import android.content.Context
import android.content.Intent
import com.milavio.domain.features.shared.WebViewCommander
import com.milavio.ui.activities.WebActivity

class WebViewCommanderImpl(private val context: Context) : WebViewCommander {
    override fun openLink(link: String, title: String) {
        val intent = Intent(context, WebActivity::class.java).apply {
            putExtra(WebActivity.URL_KEY, link)
            putExtra(WebActivity.TITLE_KEY, title)
            // This flag lets startActivity work when the injected context is not an Activity, such
            // as an application context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
