/*
 * Draws the enrichment description page from the given view state and keeps no state of its own.
 * Every user gesture becomes an event passed to obtainEvent, and the handler makes all the
 * decisions. The dialog branch runs before the page, so when dialogState is ShowOptIn the opt-in
 * dialog appears over the page. Both the circular image and the bottom button send the same search
 * event, while decline, dismissal and link clicks each send their own event.
 */
package com.milavio.enrichment.description

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milavio.design_system.widgets.buttons.PrimaryButton
import com.milavio.enrichment.description.contract.EnrichDescriptionDialogState
import com.milavio.enrichment.description.contract.EnrichDescriptionViewState
import com.milavio.enrichment.description.contract.EnrichmentDescriptionEvent
import com.milavio.enrichment.description.widgets.LushaOptInDialog

@Composable
internal fun EnrichmentDescriptionScreen(
    viewState: EnrichDescriptionViewState,
    obtainEvent: (EnrichmentDescriptionEvent) -> Unit,
) {
    // Dialog
    when (viewState.dialogState) {
        // No dialog is drawn, but the page below is still shown.
        EnrichDescriptionDialogState.None -> Unit

        // Dismissing the dialog, by back press or an outside tap, is reported as a decline, so the
        // handler closes it exactly as it would for the decline button.
        EnrichDescriptionDialogState.ShowOptIn ->
            LushaOptInDialog(
                onDeclineClick = { obtainEvent(EnrichmentDescriptionEvent.OnDeclineTermsClick) },
                onAcceptClick = { obtainEvent(EnrichmentDescriptionEvent.OnAcceptTermsClick) },
                onDismissRequest = { obtainEvent(EnrichmentDescriptionEvent.OnDeclineTermsClick) },
                onLinkClick = { obtainEvent(EnrichmentDescriptionEvent.OpenPrivacyNotice) },
            )
    }

    // Page
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The image is a second trigger for the search event. Because clip comes before clickable,
        // the press ripple stays inside the circle. The drawable's own colours are replaced by the
        // theme's primary colour.
        Image(
            painter = painterResource(id = R.drawable.ic_enrich_big),
            contentDescription = null,
            modifier = Modifier
                .padding(top = 100.dp)
                .size(140.dp)
                .clip(CircleShape)
                .clickable { obtainEvent(EnrichmentDescriptionEvent.OnSearchClick) },
            colorFilter = ColorFilter.tint(MaterialTheme.colors.primary)
        )
        // This fixed 30 dp gap separates the image from the text and does not stretch the way the
        // weighted spacer below does.
        Spacer(modifier = Modifier.height(30.dp))
        // The side padding keeps the centred text narrower than the screen, so long lines wrap
        // within the 48 dp margins.
        Text(
            text = "Enrich your contacts list with business data such as company name and job title for each contact.",
            modifier = Modifier.padding(horizontal = 48.dp),
            color = Color.Gray,
            fontSize = 18.sp,
            textAlign = TextAlign.Center
        )

        // Pushes the button to the bottom
        Spacer(modifier = Modifier.weight(1f))
        // The weighted spacer above takes all the leftover height, which keeps this button at the
        // bottom. Padding comes before fillMaxWidth, so the button fills the width left inside the
        // 32 dp margins.
        PrimaryButton(
            modifier = Modifier
                .padding(horizontal = 32.dp, vertical = 16.dp)
                .fillMaxWidth(),
            onClick = { obtainEvent(EnrichmentDescriptionEvent.OnSearchClick) },
            label = "Search",
        )
    }

}
