/*
 * Shows a one-screen consent prompt for contact enrichment, explaining that contact names, email
 * addresses and mobile numbers will be shared with a third party, and records the user's answer.
 * onCreate builds the Compose layout inside AppTheme and logs a visibility event. Accept stores an
 * opt-in value of 1 and logs an accept event before routing; Decline routes without touching
 * either. Routing reads app-type flags from the PackageLogic singleton to pick the next activity.
 * openActivityAndFinish then clears the first-run flag, closes this screen and starts the target
 * with a slide transition.
 */
package com.milavio.ui.activities

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milavio.R
import com.milavio.design_system.widgets.buttons.PrimaryButton
import com.milavio.domain.features.analytics.AnalyticsRepository
import com.milavio.domain.features.settings.SettingsInteractor
import com.milavio.domain.features.user.UserInteractor
import com.milavio.enrichment.description.common.AppTheme
import com.milavio.logic.PackageLogic
import com.milavio.logic.SettingsLogic
import org.koin.android.ext.android.inject

class EnrichOnboardingActivity : ComponentActivity() {

    /**
     * The three collaborators are injected lazily through Koin, so each is resolved on first use
     * inside onCreate or a click handler rather than when the activity is constructed.
     */
    private val userInteractor by inject<UserInteractor>()
    private val settingsInteractor by inject<SettingsInteractor>()
    private val analyticsRepository by inject<AnalyticsRepository>()

    /**
     * The dialer and contacts variants both go to ContactsAppActivity, while backup and merge each
     * have their own screen. If none of the four flags is set, nothing is opened and this activity
     * stays on screen.
     */
    private fun routeToNextScreen() {
        val packageLogic = PackageLogic.getInstance()

        if (packageLogic.isDialerApp) {
            openActivityAndFinish(ContactsAppActivity::class.java)
        }

        if (packageLogic.isContactsApp) {
            openActivityAndFinish(ContactsAppActivity::class.java)
        }

        if (packageLogic.isBackupApp) {
            openActivityAndFinish(BackupAppActivity::class.java)
        }

        if (packageLogic.isMergeApp) {
            openActivityAndFinish(MergeAppActivity::class.java)
        }
    }

    /**
     * Clears the first-run flag on the way out, so the flag already reads false by the time the
     * chosen screen starts.
     */
    private fun openActivityAndFinish(activityClass: Class<*>) {

        // The guard means setFirstRun(false) is written only while the flag is still true.
        if (PackageLogic.getInstance().isFirstRun) {
            // remove first run flag
            PackageLogic.getInstance().setFirstRun(false)
        }

        val intent = Intent(this, activityClass)

        // The transition override right after startActivity applies the right-to-left slide
        // animations to this switch of screens.
        finish()
        startActivity(intent)
        this.overridePendingTransition(R.anim.activity_slide_from_right, R.anim.activity_slide_to_left)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The status bar gets the default primary color. The same value is passed to AppTheme and
        // used for the link span, so the bar and the content match.
        window.statusBarColor = SettingsLogic.getDefaultPrimaryColor()

        setContent {

            AppTheme(settingsInteractor, SettingsLogic.getDefaultPrimaryColor()) {
                Column(
                    modifier = Modifier
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Weight 1F gives this inner column all the height left after the buttons
                    // below it, which keeps Accept and Decline pinned to the bottom of the screen.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .weight(1F),
                        verticalArrangement = Arrangement.SpaceAround,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Spacer(Modifier.height(32.dp))
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                text = "Contacts Enrichment",
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.height(16.dp))
                            Text(
                                text = "Enrich your contacts list with business data such as company name and job title for each contact.",
                                color = colorResource(id = settingsInteractor.subtitleColor),
                                modifier = Modifier.padding(horizontal = 32.dp),
                                fontSize = 18.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                        Spacer(Modifier.height(32.dp))
                        // The icon is tinted with the theme's primary color, so it follows
                        // whatever color AppTheme supplies.
                        Image(
                            painter = painterResource(id = R.drawable.ic_enrich_onboarding),
                            contentDescription = null,
                            modifier = Modifier.size(120.dp),
                            colorFilter = ColorFilter.tint(MaterialTheme.colors.primary)
                        )
                        Spacer(Modifier.height(32.dp))
                        // Only the company name sits between pushStringAnnotation and pop. The
                        // tagged annotation therefore covers just those characters, and the plain
                        // text on either side carries no tag.
                        val annotatedText = buildAnnotatedString {
                            append("To enjoy the enrichment feature, we need to transmit and share your contacts name, email address and mobile phone number with ")

                            pushStringAnnotation(tag = "lushaPrivacy", annotation = "lushaPrivacy")
                            withStyle(style = SpanStyle(color = Color(SettingsLogic.getDefaultPrimaryColor()), textDecoration = TextDecoration.Underline)) {
                                append("Lusha Systems.")
                            }
                            pop()
                            append(", which will enrich your contacts with professional information")
                        }

                        MaterialTheme.typography.overline
                        // ClickableText reports the character offset that was tapped. The handler
                        // asks for annotations with the link tag that span exactly that offset. A
                        // tap on the underlined name finds one and opens the privacy notice. A tap
                        // anywhere else gets an empty list, so firstOrNull yields null and nothing
                        // happens.
                        ClickableText(
                            text = annotatedText,
                            modifier = Modifier.padding(horizontal = 32.dp),
                            style = TextStyle.Default.copy(
                                color = colorResource(
                                    id = settingsInteractor.subtitleColor
                                ), fontSize = 18.sp, textAlign = TextAlign.Center
                            ),
                            onClick = { offset ->
                                annotatedText
                                    .getStringAnnotations(tag = "lushaPrivacy", start = offset, end = offset)
                                    .firstOrNull()
                                    ?.let {
                                        // WebActivity is started without finishing this activity,
                                        // so pressing back returns the user to the consent screen.
                                        startActivity(
                                            Intent(this@EnrichOnboardingActivity, WebActivity::class.java)
                                                .putExtra(WebActivity.URL_KEY, "https://www.lusha.com/legal/privacy_notice")
                                                .putExtra(WebActivity.TITLE_KEY, "Privacy Notice")
                                        )
                                    }
                            }
                        )
                        Spacer(Modifier.height(32.dp))
                    }
                    // Accept writes opt-in value 1 and sends the accept event before routing.
                    // Routing finishes this activity, so the writes happen while it is still
                    // alive.
                    PrimaryButton(
                        modifier = Modifier
                            .padding(horizontal = 32.dp)
                            .fillMaxWidth(),
                        label = "Accept",
                        onClick = {
                            userInteractor.setLushaOptIn(1)
                            analyticsRepository.sendEvent("lusha_tos_onboarding_accept")
                            routeToNextScreen()
                        }
                    )
                    Spacer(Modifier.height(10.dp))

                    // Decline takes the same routing path but leaves the opt-in value unwritten
                    // and sends no event.
                    TextButton(
                        modifier = Modifier
                            .padding(horizontal = 32.dp)
                            .fillMaxWidth(),
                        onClick = {
                            routeToNextScreen()
                        }) {
                        // The Decline label uses the subtitle color and an underline, so it reads
                        // as a secondary choice next to the primary Accept button.
                        Text(
                            text = "Decline",
                            color = colorResource(id = settingsInteractor.subtitleColor),
                            textDecoration = TextDecoration.Underline
                        )
                    }

                    Spacer(Modifier.height(16.dp))

                }
            }
        }

        // Sent once per onCreate, after the content is set. A recreated activity, for example
        // after a configuration change, sends it again.
        analyticsRepository.sendEvent("lusha_tos_onboarding_visible")
    }
}
