package com.milavio.dialer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milavio.dialer.models.CallContact

/** A dialing or answered call: who is on the line and the button that ends it. */
@Composable
fun OutgoingCallScreen(
    callContact: CallContact,
    callScreenButtonsState: CallScreenButtonsState,
    onEndCallClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = callContact.name,
            modifier = Modifier.padding(vertical = 3.dp),
            color = MaterialTheme.colors.primary,
            style = MaterialTheme.typography.h3
        )
        Text(text = callContact.number, color = MaterialTheme.colors.primary, style = MaterialTheme.typography.h2)
        Spacer(modifier = Modifier.height(32.dp))
        CircleButton(title = "End", onClick = onEndCallClick)
    }
}
