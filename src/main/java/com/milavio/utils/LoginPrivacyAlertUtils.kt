/*
 * Turns the HTML text from PrivacyTextUtils into styled text in which the first "Privacy Policy"
 * is a link.
 */
package com.milavio.utils

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ClickableSpan
import android.view.View

import androidx.core.text.HtmlCompat

fun getPrivacyPolicyText(context: Context): SpannedString {
    val text = HtmlCompat.fromHtml(
        PrivacyTextUtils.getText(context), HtmlCompat.FROM_HTML_MODE_LEGACY
    )

    val privacyPolicyWord = "Privacy Policy"
    // Matching ignores case, so "privacy policy" also gets the link; the text must contain the
    // phrase, because an index of -1 makes setSpan throw.
    val index: Int = text.indexOf(privacyPolicyWord, ignoreCase = true)

    val ssb = SpannableStringBuilder()
    // Appending the Spanned keeps the spans HtmlCompat produced, and the link is added on top of
    // them.
    ssb.append(text)

    val privacyPolicy = object : ClickableSpan() {
        override fun onClick(widget: View) {
            StringsUtils.onPrivacyPolicyClick(context)
        }
    }

    // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link, and the result is an
    // immutable copy.
    ssb.setSpan(privacyPolicy, index, index + privacyPolicyWord.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return SpannedString(ssb)
}
