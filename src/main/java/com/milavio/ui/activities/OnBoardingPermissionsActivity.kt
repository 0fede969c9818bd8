/*
 * Takes the user through granting permission groups one at a time, then leaves for the app's next
 * screen. PermissionInteractor holds the queue, and updateScreenText shows the title and
 * explanation for the group at its head. The Continue button requests that group with code 205.
 * onRequestPermissionsResult then either refreshes the text for the next group, moves on when the
 * queue is empty, or opens an app settings dialog on denial. onResume also moves on whenever
 * PermissionUtils.hasAppPermission reports true.
 */
package com.milavio.ui.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.milavio.R
import com.milavio.features.onboarding_permissions.Permission
import com.milavio.features.onboarding_permissions.PermissionInteractor
import com.milavio.logic.PackageLogic
import com.milavio.logic.RemoteConfigLogic
import com.milavio.logic.SettingsLogic
import com.milavio.utils.PermissionUtils
import com.milavio.utils.StringsUtils
import com.milavio.utils.ThemeUtils
import com.milavio.utils.UiUtils

class OnBoardingPermissionsActivity : BaseActivity() {

    private val logTag = "OnBoardingPermissions"
    /**
     * Built with the activity, so an app type the interactor rejects throws
     * IllegalArgumentException when the activity is created.
     */
    private val permissionInteractor = PermissionInteractor()

    /**
     * Null until the first request, then overwritten before every request.
     */
    private var showRationale: Boolean? = null

    private fun requestNextPermissions() {
        // This guard keeps getNextPermissionsRequest from throwing on an empty queue.
        if (!permissionInteractor.isAllPermissionsGranted()) {
            requestPermissions(permissionInteractor.getNextPermissionsRequest().permissionsList)
        }
    }

    private fun requestPermissions(permissions: List<String>) {
        // Read before the request is sent, so it reflects the state before the user answers this
        // prompt.
        showRationale = PermissionUtils.shouldShowRequestPermissionRationale(this, permissions.toTypedArray())
        // 205 is the request code checked in onRequestPermissionsResult
        ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 205)
    }

    private fun buildConsentText(): SpannedString {
        // The dialer wording includes the phrases "Privacy Policy" and "CCPA Notice", which become
        // links below. The other wording names the app instead.
        val s = if (PackageLogic.getInstance().isDialerApp) {
            "Easy Dialer needs to access your contacts and to collect and transmit your contact’s name, " +
                    "email address and mobile phone number to our servers to enable identity verification and " +
                    "fraud prevention features, the contacts including the contacts name, email address and mobile " +
                    "phone number will be shared with our service providers, for more information please see our " +
                    "Privacy Policy and our CCPA Notice."
        } else {
            val appName = PackageLogic.getInstance().getAppName(this)
            "To enable the backup, filtering and cleaning features, $appName needs access" +
                    " to your social accounts and contacts in order to transmit their name, email address, " +
                    "and mobile phone number to our servers."
        }

        val privacyPolicyClick = object : ClickableSpan() {
            override fun onClick(textView: View) {
                StringsUtils.onPrivacyPolicyClick(this@OnBoardingPermissionsActivity)
            }
        }

        val ccpaClick = object : ClickableSpan() {
            override fun onClick(textView: View) {
                StringsUtils.onCCPAClick(this@OnBoardingPermissionsActivity)
            }
        }

        // The phrases are looked up in s and the spans are applied to the builder, which holds the
        // same text.
        val stringBuilder = SpannableStringBuilder().apply {
            append(s)
            StringsUtils.setSubtextSpan(this, s, "Privacy Policy", privacyPolicyClick)
            StringsUtils.setSubtextSpan(this, s, "CCPA Notice", ccpaClick)
        }

        // Returns an immutable copy that keeps the clickable spans.
        return SpannedString(stringBuilder)
    }

    private fun updateScreenText() {

        // Throws if the queue is empty. onCreate calls this with a fresh, non-empty queue, and
        // onRequestPermissionsResult calls it only after confirming groups remain.
        val nextPermission = permissionInteractor.getNextPermissionsRequest()
        val title: TextView = findViewById(R.id.title)!!
        val subTitle: TextView = findViewById(R.id.subTitle)!!
        val appName = PackageLogic.getInstance().getAppName(this)

        // Only the two Permission subclasses exist, so one of these branches always runs.
        when (nextPermission) {
            is Permission.Contacts -> {
                title.text = "Contacts Permission"
                subTitle.text = buildConsentText()
            }
            is Permission.PhoneCalls -> {
                title.text = "Phone Calls Permission"
                subTitle.text = "$appName manage your calls and view your call log to enable identity verification and fraud prevention"
            }
        }
    }

    private fun onContinueClicked() {
        requestNextPermissions()
    }

    /**
     * Each app flag is checked separately, and each flag that is true starts its activity. Dialer
     * and contacts apps both open ContactsAppActivity.
     */
    private fun openNextScreen() {
        val packageLogic = PackageLogic.getInstance()

        if (packageLogic.isDialerApp) {
            openActivity(ContactsAppActivity::class.java)
        }

        if (packageLogic.isContactsApp) {
            openActivity(ContactsAppActivity::class.java)
        }

        if (packageLogic.isBackupApp) {
            openActivity(BackupAppActivity::class.java)
        }

        if (packageLogic.isMergeApp) {
            openActivity(MergeAppActivity::class.java)
        }
    }

    private fun openActivity(clazz: Class<*>) {
        val packageLogic = PackageLogic.getInstance()

        // Leaving onboarding for any next screen clears the first-run flag.
        if (packageLogic.isFirstRun) {
            packageLogic.isFirstRun = false
        }

        startActivity(Intent(this, clazz))
        overridePendingTransition(R.anim.activity_slide_from_right, R.anim.activity_slide_to_left)
    }

    private fun showAppSettingsDialog() {
        val appName = PackageLogic.getInstance().getAppName(this)
        val appPermissionName = PermissionUtils.getAppPermissionName(this)
        // The format string takes the app name first and the permission name second.
        val message = String.format(getString(R.string.Sadly_s_wont_work_without_access_to_your_s), appName, appPermissionName)
        PermissionUtils.showOpenAppSettingsDialogNoLater(this, message, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_permissions)
        val continueButton = findViewById<Button>(R.id.continueButton)!!
        UiUtils.styleEnabledButton(continueButton, SettingsLogic.getPrimaryColor())
        continueButton.setOnClickListener { onContinueClicked() }
        findViewById<ImageView>(R.id.image)!!.setImageResource(PackageLogic.getInstance().appAboutIconResId)

        window.statusBarColor = SettingsLogic.getDefaultPrimaryColor()

        findViewById<TextView>(R.id.subTitle)!!.let {
            it.setTextColor(ContextCompat.getColor(this, ThemeUtils.getSubtitleColor()))
            // LinkMovementMethod is needed for the ClickableSpan links in the consent text to
            // receive taps. The transparent highlight hides the tap flash.
            it.movementMethod = LinkMovementMethod.getInstance()
            it.highlightColor = Color.TRANSPARENT
        }

        updateScreenText()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only code 205, used by requestPermissions, drives the queue. Other codes reach only
        // super.
        if (requestCode == 205) {
            // Example for app type 1: the queue starts as Contacts then PhoneCalls. Granting
            // Contacts leaves PhoneCalls, so the text switches to the phone screen. Granting again
            // empties the queue and calls proceedAfterPermissions.
            if (permissionInteractor.isRequestSuccess(grantResults)) {
                if (permissionInteractor.isAllPermissionsGranted()) {
                    proceedAfterPermissions()
                } else {
                    updateScreenText()
                }
            } else {
                // The denied group stays queued, so Continue asks for it again.
                showAppSettingsDialog()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including a return from the settings dialog. Permissions
        // granted elsewhere therefore move the user on without a new request.
        if (!isFinishing && PermissionUtils.hasAppPermission(this)) {
            proceedAfterPermissions()
        }
    }

    /**
     * The remote enrich flag decides between EnrichOnboardingActivity and openNextScreen. finish()
     * runs first in both branches, so this screen leaves the back stack. The next activity still
     * starts because finish only schedules the close.
     */
    private fun proceedAfterPermissions() {
        if (RemoteConfigLogic.getInstance().isEnrichEnabled) {
            finish()

            val intent = Intent(this, EnrichOnboardingActivity::class.java)
            startActivity(intent)
            // Uses the same slide animation as openActivity, so both exits look alike.
            overridePendingTransition(R.anim.activity_slide_from_right, R.anim.activity_slide_to_left)
        } else {
            finish()
            openNextScreen()
        }
    }
}
