/*
 * Hosts the in-call Compose screen. It colors the status bar, lets the window show over the lock
 * screen and wake the display, and then renders CallScreen. If CallManager reports no call, it
 * finishes at once. View-model side effects drive the rest: an ended call closes the task, and an
 * SMS request declines the call and opens the composer.
 */
package com.milavio.dialer.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import com.milavio.dialer.helpers.CallManager
import com.milavio.dialer.helpers.NoCall
import com.milavio.dialer.ui.CallScreen
import com.milavio.dialer.ui.CallViewModel
import com.milavio.dialer.ui.contract.CallEvent
import com.milavio.dialer.ui.contract.CallSideEffect
import com.milavio.dialer.ui.theme.AppTheme
import com.milavio.domain.features.settings.SettingsInteractor
import com.milavio.libraries.core.single_event.SingleEventLiveData
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class CallActivity : AppCompatActivity() {

    companion object {
        fun getStartIntent(context: Context): Intent {
            return Intent(context, CallActivity::class.java).apply {
                // Assigning flags replaces any flags the intent already had instead of combining
                // with them.
                flags = 272760832
            }
        }
    }

    private val viewModel by viewModel<CallViewModel>()
    private val settingsInteractor by inject<SettingsInteractor>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = settingsInteractor.getPrimaryColor()

        // The activity methods exist from API 27; older versions need the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        // Returning right after finish skips setContent and the observer, so nothing is shown or
        // observed without a call.
        if (CallManager.getPhoneState() == NoCall) {
            finish()
            return
        }

        setContent {
            AppTheme(settingsInteractor) {
                CallScreen(viewModel)
            }
        }

        handleSideEffect()
    }

    fun handleSideEffect() {
        viewModel.sideEffect.observeEvents { sideEffect ->
            when (sideEffect) {
                CallSideEffect.CallIsEnded -> {
                    finishAndRemoveTask()
                }
                is CallSideEffect.SmsMessage -> {
                    // The call is declined before the number is handed to the SMS composer.
                    viewModel.obtainEvent(CallEvent.OnDeclineCall)
                    openSmsComposer(sideEffect.number)
                }
            }
        }
    }

    /**
     * Binds to this activity's lifecycle and wraps the callback in SingleEventObserver, which
     * skips events already handled.
     */
    fun <T> SingleEventLiveData<T>.observeEvents(observer: (T) -> Unit) {
        observe(this@CallActivity, SingleEventObserver(observer))
    }

    private fun openSmsComposer(number: String) {
        // The number may carry a tel: scheme, and stripping it leaves the bare number for the
        // smsto: URI.
        val cleanNumber = number.removePrefix("tel:")
        val uri = Uri.parse("smsto:$cleanNumber")
        Intent(Intent.ACTION_SENDTO, uri).apply {
            putExtra("sms_body", "")
            startActivity(this)
        }
    }

}
