/*
 * Opens the login bottom sheet, passing a fixed source tag and subtitle as extras.
 */
package com.milavio.di

import android.content.Context
import android.content.Intent
import com.milavio.domain.features.shared.LoginCommander
import com.milavio.ui.activities.LoginBottomSheetActivity

class LoginCommanderImpl(private val context: Context) : LoginCommander {
    override fun startLogin() {
        context.startActivity(Intent(context, LoginBottomSheetActivity::class.java).apply {
            putExtra("extra_came_from", "warning_label_backup_summary_fragment_click_on_label")
            putExtra("screen_subtitle", "Please log in to enrich your contacts")
            // This flag is required when the context is not an activity, since starting an
            // activity from such a context without it throws.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}
