/*
 * Builds the consent texts shown on the onboarding permission screens. The text depends on which
 * app type the PackageLogic singleton reports. The app name is read once, when the object is
 * built, and is put into the social and phone-call texts. The contacts text is one of three fixed
 * strings.
 */
package com.milavio.features.onboarding_permissions

import android.content.Context
import com.milavio.logic.PackageLogic

class PermissionTexts(context: Context) {

    private val packageLogic = PackageLogic.getInstance()

    /**
     * The constructor's context is not kept as a field; this is its only use. A later change to
     * the app name is not picked up by an existing instance.
     */
    private val appName = packageLogic.getAppName(context)

    /**
     * The dialer check runs first, then the merge check. Every other app type, contacts included,
     * gets the final default text.
     */
    fun getContactsPermissionText(): String {
        if (packageLogic.isDialerApp()) {
            return "To enable identity verification and fraud prevention features, Easy Dialer needs access to your contacts and to transmit them to our servers."
        }

        if (packageLogic.isMergeApp()) {
            return "To enable our contacts cleaning and merging services, and to allow you to back up and restore your contacts, Easy Cleaner needs access to your contacts and to transmit them to our servers."
        }
        return  "To enable our services and allow you to back up and restore your contacts, Easy Backup needs access to your contacts and to transmit them to our servers."
    }

    fun getSocialPermissionText(): String {
        return "$appName collects and uploads your social and primary accounts " +
                "information to create an account for you and associate " +
                "the applicable account with its contacts."
    }

    fun getPhoneCallsPermissionText(): String {
        return "To enable identity verification and fraud prevention, $appName " +
                "needs to access your calls and view your call log."
    }
}
