/*
 * Builds the onboarding consent sentence and makes three phrases in it tappable, each opening its
 * own screen through StringsUtils. The spans share one builder, and the finished text goes onto
 * the TextView with the movement method that lets the spans respond to touch.
 */
package com.milavio.utils

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

object OnboardingUtils {

    fun setPrivacyPolicySpan(textView: TextView, context: Context) {

        val termsClick = object : ClickableSpan() {
            override fun onClick(textView: View) {
                StringsUtils.onTermsOfServiceClick(context)
            }
        }

        val privacyClick = object : ClickableSpan() {
            override fun onClick(textView: View) {
                StringsUtils.onPrivacyPolicyClick(context)
            }
        }

        val ccpaClick = object : ClickableSpan() {
            override fun onClick(textView: View) {
                StringsUtils.onCCPAClick(context)
            }
        }

        val spannable = SpannableStringBuilder()

        // The phrases passed to setSubtextSpan below are copied from this sentence, so any change
        // to the wording here must change them too.
        val termsOfServicePartExplanation = "By clicking “Get Started” you agree to the Terms of Use and CCPA Notice, and acknowledge we process your information as detailed in Privacy Policy."

        spannable.append(termsOfServicePartExplanation)
        StringsUtils.setSubtextSpan(spannable, termsOfServicePartExplanation, "Terms of Use", termsClick)
        StringsUtils.setSubtextSpan(spannable, termsOfServicePartExplanation, "Privacy Policy", privacyClick)
        StringsUtils.setSubtextSpan(spannable, termsOfServicePartExplanation, "CCPA Notice", ccpaClick)

        // The spans carry over through each copy, so the text set on the view keeps all three
        // clickable regions.
        val privacyPolicy = SpannedString(spannable)
        val dataSnapshot = SpannableStringBuilder()
        dataSnapshot.append(privacyPolicy)

        textView.text = SpannedString(dataSnapshot)
        // Without LinkMovementMethod the spans are drawn but taps never reach their onClick.
        textView.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight hides the background flash on the tapped phrase.
        textView.highlightColor = android.graphics.Color.TRANSPARENT
    }
}
