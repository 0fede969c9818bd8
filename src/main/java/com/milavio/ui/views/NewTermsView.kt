/*
 * Shows a notice about updated terms inside a themed LinearLayout and records the user's
 * acceptance when OK is tapped. Construction inflates the layout, binds the button, text view and
 * spinner, tints the spinner and turns the "Terms of Use" and "Privacy Policy" phrases into links.
 * A tap on OK writes the terms version to preferences. With a stored token it also posts the
 * acceptance to the server, shows the spinner in place of the button until the call returns, and
 * schedules a silent backup. The listener passed to setOnAcceptListener is told of success, so it
 * should be set before the user can tap OK.
 */
package com.milavio.ui.views

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.progressindicator.CircularProgressIndicator
import com.milavio.R
import com.milavio.domain.features.backups.BackupsInteractor
import com.milavio.domain.features.user.UserInteractor
import com.milavio.logic.SettingsLogic
import com.milavio.logic.UserManager
import com.milavio.model.remote.ApiController
import com.milavio.model.remote.RemoteUserApi
import com.milavio.model.requests.AcceptTermsRequest
import com.milavio.utils.FilesUtils
import com.milavio.utils.StringsUtils
import com.milavio.utils.ThemeUtils

import org.koin.java.KoinJavaComponent.inject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NewTermsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    private val userInteractor: UserInteractor by inject(UserInteractor::class.java)
    /**
     * Resolved lazily from Koin the first time acceptTerms2 schedules a backup, not when the view
     * is constructed.
     */
    private val backupsInteractor: BackupsInteractor by inject(BackupsInteractor::class.java)

    private val okButton: TextView
    private val acceptTextView: TextView
    private val progressBar: CircularProgressIndicator

    init {
        // Inflating through a wrapper that carries the theme from ThemeUtils makes the child views
        // take that theme's attributes, whatever theme the host context has.
        val contextThemeWrapper =
            ContextThemeWrapper(context, ThemeUtils.getThemeResId())
        LayoutInflater.from(contextThemeWrapper).inflate(R.layout.accept_new_terms_layout, this, true)

        // The layout must define these three ids, because the not-null assertions throw during
        // construction if any is missing; the lookups must run after inflate, which attaches the
        // children to this view.
        okButton = findViewById(R.id.button_ok)!!
        acceptTextView = findViewById(R.id.accept_textView)!!
        progressBar = findViewById(R.id.progress_bar)!!

        // The spinner color comes from settings rather than the layout, so it follows the chosen
        // primary color.
        progressBar.setIndicatorColor(SettingsLogic.getPrimaryColor())

        setupTermsText()
        setupClickListeners()
    }

    private fun setupClickListeners() {
        okButton.setOnClickListener { onOkClicked(it) }
    }

    private fun onOkClicked(view: View) {
        acceptTerms2()
    }

    /**
     * The notice text appears three times: once appended to the builder, and once for each
     * setSubtextSpan call, which receives it together with the phrase to link and the span to
     * attach; the three copies are kept identical.
     */
    private fun setupTermsText() {

        // Each span opens its document through StringsUtils, using the view's context.
        val termsOfService = object : ClickableSpan() {
            override fun onClick(view: View) {
                StringsUtils.onTermsOfServiceClick(context)
            }
        }
        val privacyPolicy = object : ClickableSpan() {
            override fun onClick(view: View) {
                StringsUtils.onPrivacyPolicyClick(context)
            }
        }
        val ssb = SpannableStringBuilder()
        ssb.append("Hi there!\nWe want to let you know about our new owner (Northbridge Group), and that we have also updated our Privacy Policy and Terms of Use.\n\nChanges will go into effect on 08 August 2022. By continuing to use the app following 08 August 2022 you accept these updates.\n\nFor more info: privacy@owner.example")
        StringsUtils.setSubtextSpan(
            ssb,
            "Hi there!\nWe want to let you know about our new owner (Northbridge Group), and that we have also updated our Privacy Policy and Terms of Use.\n\nChanges will go into effect on 08 August 2022. By continuing to use the app following 08 August 2022 you accept these updates.\n\nFor more info: privacy@owner.example",
            "Terms of Use",
            termsOfService
        )
        StringsUtils.setSubtextSpan(
            ssb,
            "Hi there!\nWe want to let you know about our new owner (Northbridge Group), and that we have also updated our Privacy Policy and Terms of Use.\n\nChanges will go into effect on 08 August 2022. By continuing to use the app following 08 August 2022 you accept these updates.\n\nFor more info: privacy@owner.example",
            "Privacy Policy",
            privacyPolicy
        )
        // The text view is given an immutable copy, and the builder is not used after this.
        val spannedTerms = SpannedString(ssb)
        acceptTextView.text = spannedTerms
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod; the
        // transparent highlight stops the linked phrase from being tinted while it is pressed.
        acceptTextView.movementMethod = LinkMovementMethod.getInstance()
        acceptTextView.highlightColor = Color.TRANSPARENT
    }

    /**
     * Acceptance is saved locally first, so it is recorded whether or not the server call that
     * follows succeeds.
     */
    private fun acceptTerms2() {
        FilesUtils.saveToPreferences("terms_version", 1)
        // Without a token there is no signed-in user to report to the server, so the else branch
        // only notifies the listener.
        if (!UserManager.getInstance().getToken().isNullOrEmpty()) {
            // Hiding the button while the request is in flight keeps the user from sending it
            // twice; each callback brings the button back.
            okButton.visibility = GONE
            progressBar.visibility = VISIBLE

            val userApi = ApiController.createService(RemoteUserApi::class.java)

            // The call is enqueued, so this method returns at once and the callbacks below run
            // later; Retrofit on Android delivers them on the main thread, which lets them change
            // views directly.
            userApi.acceptTerms(
                "bearer ${UserManager.getInstance().getToken()}",
                AcceptTermsRequest(1)
            ).enqueue(object : Callback<Void?> {
                // Reached when the request could not complete, for example with no network; the
                // user sees the message and can tap OK again, and the listener is not notified.
                override fun onFailure(call: Call<Void?>, t: Throwable) {
                    Toast.makeText(
                        context,
                        "Api error: ${t.message}",
                        Toast.LENGTH_SHORT
                    ).show()

                    okButton.visibility = VISIBLE
                    progressBar.visibility = GONE
                }

                override fun onResponse(
                    call: Call<Void?>,
                    response: Response<Void?>
                ) {
                    // The listener is told first, and then the button and spinner are restored.
                    acceptListener?.onSuccess()
                    okButton.visibility = VISIBLE
                    progressBar.visibility = GONE
                }
            })

            // Scheduled as soon as the request is queued, without waiting for its outcome.
            backupsInteractor.scheduleSilentBackup()
        } else {
            acceptListener?.onSuccess()
        }
    }

    /**
     * onSuccess has an empty default body, so an implementation may leave it out.
     */
    interface OnAcceptListener {
        fun onSuccess() {}
    }

    /**
     * Stays null until setOnAcceptListener runs; because of the safe calls, an acceptance made
     * before that goes unreported.
     */
    private var acceptListener: OnAcceptListener? = null

    fun setOnAcceptListener(listener: OnAcceptListener) {

        this.acceptListener = listener
    }
}
