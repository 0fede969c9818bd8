/*
 * Supplies the consent text about anti-spam and enrichment sharing of contacts, with the app's
 * name taken from PackageLogic and placed in the bold privacy line.
 */
package com.milavio.utils

import android.content.Context
import com.milavio.logic.PackageLogic

object PrivacyTextUtils {

    fun getText(context : Context): String {

        // The app name is looked up on every call. The bold and line-break tags mean this text
        // reads correctly only when rendered as HTML, not shown raw.
        return "<b>Anti-spam</b>: To reduce fraud and identify and block spam calls or SMS, we will share your contacts’ information with our parent company Northwind Group. (“<b>Northwind</b>”), for identity verification<br><br><b>Enrichment</b>: To update your contact information and enrich it with additional business information (such as employer name and business intelligence insights), we will share your contacts’ information with Northwind who will process it in accordance with its Privacy Policy (including using the information in its business intelligence services and licensing business contact information to its customers).<br><br><b>${PackageLogic.getInstance().getAppName(context)} respects your right to privacy. Your phonebook will never be searchable or public</b><br><br>You may opt out from either service  making your choices on the next screen or via the options menu at any time. If you opt out, then integral parts of our features will not be operational."
    }
}
