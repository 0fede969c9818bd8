/*
 * Renders the enrichment process screen entirely from the given view state and reports every user
 * action through the single obtainEvent callback. The dialog state first picks at most one dialog.
 * The screen state then fills a column below a top bar. In Details it shows a checkable result
 * list with an enrich button; in any other state it shows an image, a status line and, while
 * processing, a progress bar. Nothing shown here is kept locally apart from animation state, so
 * checks, select all, back and button taps change the screen only after the caller answers the
 * event with a new view state.
 */
package com.milavio.enrichment.process

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.milavio.design_system.widgets.buttons.PrimaryButton
import com.milavio.enrichment.description.R
import com.milavio.enrichment.process.contract.EnrichDialogState
import com.milavio.enrichment.process.contract.EnrichProcessEvent
import com.milavio.enrichment.process.contract.EnrichProcessViewState
import com.milavio.enrichment.process.contract.EnrichScreenState
import com.milavio.enrichment.process.widgets.AbortConfirmation
import com.milavio.enrichment.process.widgets.NoMatches
import com.milavio.enrichment.process.widgets.ProgressDialog
import com.milavio.enrichment.process.widgets.StopConfirmation
import com.milavio.enrichment.process.widgets.SummaryDialog
import com.milavio.enrichment.process.widgets.UpToDateDialog
import com.milavio.enrichment.result.widgets.ResultListItem

@Composable
fun EnrichmentProcessScreen(
    viewState: EnrichProcessViewState,
    obtainEvent: (EnrichProcessEvent) -> Unit
) {

    // Each informational dialog (UpToDate, Summary, NoMatches) sends AcceptDialog on both dismiss
    // and OK, so the caller cannot tell those two gestures apart.
    when (val state = viewState.dialogState) {
        is EnrichDialogState.UpToDate ->
            UpToDateDialog(
                size = state.size,
                onDismiss = { obtainEvent(EnrichProcessEvent.AcceptDialog) },
                onOkClick = { obtainEvent(EnrichProcessEvent.AcceptDialog) })

        is EnrichDialogState.Summary ->
            SummaryDialog(
                onDismiss = { obtainEvent(EnrichProcessEvent.AcceptDialog) },
                onOkClick = { obtainEvent(EnrichProcessEvent.AcceptDialog) },
                enrichedContactsSize = state.size
            )

        // ProgressDialog receives no callbacks, so nothing here can close it; it stays until the
        // caller moves dialogState away from ProgressDialog.
        EnrichDialogState.ProgressDialog -> ProgressDialog()
        // In both confirmation dialogs, dismissing or pressing Cancel sends DismissDialog and Exit
        // sends AcceptDialog; the caller must read its current dialogState to know what accepting
        // means.
        EnrichDialogState.StopConfirmation ->
            StopConfirmation(
                onDismiss = { obtainEvent(EnrichProcessEvent.DismissDialog) },
                onCancelClick = { obtainEvent(EnrichProcessEvent.DismissDialog) },
                onExitClick = { obtainEvent(EnrichProcessEvent.AcceptDialog) }
            )

        EnrichDialogState.NoMatches ->
            NoMatches(
                onDismiss = { obtainEvent(EnrichProcessEvent.AcceptDialog) },
                onOkClick = { obtainEvent(EnrichProcessEvent.AcceptDialog) })

        EnrichDialogState.AbortConfirmation ->
            AbortConfirmation(
                onDismiss = { obtainEvent(EnrichProcessEvent.DismissDialog) },
                onCancelClick = { obtainEvent(EnrichProcessEvent.DismissDialog) },
                onExitClick = { obtainEvent(EnrichProcessEvent.AcceptDialog) })

        // None composes nothing, so only the column below is drawn.
        EnrichDialogState.None -> { }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Title and actions both branch on screenState: Details gets "Enrichment Details" and a
        // select-all button, and every other state gets "Contacts Enrichment" with no actions.
        TopAppBar(
            title = {
                Text(
                    text = when (viewState.screenState) {
                        is EnrichScreenState.Details -> "Enrichment Details"
                        else -> "Contacts Enrichment"
                    },
                    color = Color.White,
                )
            },
            modifier = Modifier.fillMaxWidth(),
            navigationIcon = {
                IconButton(onClick = { obtainEvent(EnrichProcessEvent.OnBackClick) }) {
                    // Back is reported as OnBackClick rather than as a dialog event, so any
                    // confirmation before leaving has to be raised by the caller through
                    // dialogState.
                    EnrichBackIcon()
                }
            },
            actions = {
                when (viewState.screenState) {
                    is EnrichScreenState.Details -> {
                        // Select all is only an event; the checked flags change only when the
                        // caller sends a new result list.
                        IconButton(onClick = { obtainEvent(EnrichProcessEvent.OnSelectAllClick) }) {
                            EnrichSelectAllIcon()
                        }
                    }

                    else -> {}
                }
            }
        )

        when (val state = viewState.screenState) {
            is EnrichScreenState.Details -> {
                // weight(1f) gives the list only the height left after the top bar, button and
                // bottom spacer, so the button stays at the bottom whether the list is long or
                // empty.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // OnCheckChanged carries the row position in state.result plus the value
                    // ResultListItem reports, so the caller must index the same list order; for
                    // example, a change on the third row sends index 2.
                    itemsIndexed(state.result) { listIndex, item ->
                        ResultListItem(
                            name = item.name,
                            number = item.phone,
                            emails = item.emails,
                            companyName = item.company,
                            jobTitle = item.jobTitle,
                            isChecked = item.isChecked,
                            modifier = Modifier.fillMaxWidth(),
                            onCheckClick = { obtainEvent(EnrichProcessEvent.OnCheckChanged(listIndex, it)) }
                        )
                    }
                }

                // The enabled flag comes straight from state.isButtonEnabled; this screen does not
                // count checked items itself.
                PrimaryButton(
                    modifier = Modifier
                        .padding(horizontal = 32.dp)
                        .fillMaxWidth(),
                    onClick = { obtainEvent(EnrichProcessEvent.OnEnrichContactsClick) },
                    enabled = state.isButtonEnabled,
                    label = "Enrich Contacts"
                )

                Spacer(modifier = Modifier.height(16.dp))
            }

            else -> {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                     modifier = Modifier
                         .padding(top = 100.dp)
                         .size(140.dp),
                     painter = painterResource(id = R.drawable.ic_enrich_big),
                     contentDescription = null,
                     colorFilter = ColorFilter.tint(color = MaterialTheme.colors.primary)
                 )

                    // Only a Processing state with a null percent reads "Uploading". A Processing
                    // state with a percent value, or any other non-Details state, reads "Searching
                    // for enrichments".
                    val title = if (state is EnrichScreenState.Processing && state.percent == null) {
                        "Uploading"
                    } else {
                        "Searching for enrichments"
                    }

                    // The weighted spacer takes the free height, pushing the status text and bar
                    // down onto the fixed 160 dp spacer at the bottom.
                    Spacer(modifier = Modifier.weight(1f))

                    // Keyed on the label string, so the transition runs only when the label
                    // switches between its two texts, not on each percent update.
                    AnimatedContent(targetState = title) { title ->
                        EnrichStatusText(text = title)
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    // This uses the same test as the title, so "Uploading" always pairs with an
                    // indeterminate, endlessly moving bar.
                    if (state is EnrichScreenState.Processing && state.percent == null) {
                        LinearProgressIndicator(
                            modifier = Modifier
                                .padding(horizontal = 20.dp)
                                .fillMaxWidth()
                        )
                    } else {
                        // States that are neither Details nor Processing, and Processing with a
                        // percent of null, get no determinate bar; the first case shows only the
                        // image and text.
                        val percent = (state as? EnrichScreenState.Processing)?.percent
                        if (percent != null) {
                            // The value is passed through unchanged as progress, which the
                            // indicator reads on a 0 to 1 scale, so 0.25 fills a quarter of the
                            // bar. animateFloatAsState eases the bar between successive values
                            // instead of letting it jump.
                            val animatedProgress = animateFloatAsState(targetValue = percent.toFloat())
                            LinearProgressIndicator(
                                progress = animatedProgress.value,
                                modifier = Modifier
                                    .padding(horizontal = 20.dp)
                                    .fillMaxWidth()
                            )
                        }
                    }

                    // This fixed gap keeps the text and bar 160 dp above the bottom edge, whatever
                    // the screen height.
                    Spacer(modifier = Modifier.height(160.dp))
                }
            }
        }
    }
}
