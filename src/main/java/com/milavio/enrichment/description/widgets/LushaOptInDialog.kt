package com.milavio.enrichment.description.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.toUpperCase
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milavio.design_system.widgets.dialogs.AppDialog

/**
 * Consent dialog for contact enrichment. Dismissing it calls onDismissRequest, not onDeclineClick,
 * so callers must decide what a dismissal means for consent.
 */
@Composable
fun LushaOptInDialog(
    onDismissRequest: () -> Unit,
    onAcceptClick: () -> Unit,
    onDeclineClick: () -> Unit,
    onLinkClick: () -> Unit,
) {
    AppDialog(onDismissRequest = onDismissRequest) {
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "Contacts Enrichment",
            color = MaterialTheme.colors.primary,
            fontSize = 22.sp
        )
        Spacer(modifier = Modifier.height(16.dp))
        val annotatedString = buildAnnotatedString {
            append("To enjoy the enrichment feature, we need to transmit and share your contacts with ")
            // The tag covers only the company name, the part that opens the privacy notice.
            pushStringAnnotation(tag = "lushaPrivacy", annotation = "lushaPrivacy")
            withStyle(SpanStyle(color = MaterialTheme.colors.primary, textDecoration = TextDecoration.Underline)) {
                append("Lusha Systems.")
            }
            pop()
            append(", which will enrich your contacts with professional information.")
        }

        // Click offsets are character indices into annotatedString, matched against annotations
        // spanning that index.
        ClickableText(
            text = annotatedString,
            modifier = Modifier.padding(horizontal = 16.dp),
            style = TextStyle.Default.copy(
                color = MaterialTheme.colors.onSurface,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            ),
            onClick = {
                // Only clicks on the "lushaPrivacy" annotated range open the link
                annotatedString.getStringAnnotations(
                    tag = "lushaPrivacy",
                    start = it,
                    end = it
                ).firstOrNull()?.let {
                    onLinkClick()
                }
            }
        )
        Spacer(modifier = Modifier.height(32.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) on both buttons splits the row width equally between Decline and Accept.
            TextButton(
                onClick = onDeclineClick,
                modifier = Modifier
                    .height(64.dp)
                    .weight(1f)
            ) {
                // Upper-casing uses the current UI locale, so casing follows the device language
                // rather than a fixed locale.
                Text(
                    text = "Decline".toUpperCase(Locale.current),
                    color = MaterialTheme.colors.onSurface,
                    fontWeight = FontWeight.Bold
                )
            }
            TextButton(
                onClick = onAcceptClick,
                modifier = Modifier
                    .height(64.dp)
                    .weight(1f)
            ) {
                // No color is set here, so Accept keeps the TextButton's default content color
                // while Decline is forced to onSurface. That makes Accept the visually emphasized
                // choice.
                Text(
                    text = "Accept".toUpperCase(Locale.current),
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
