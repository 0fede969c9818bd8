/*
 * Shows an incoming call as a full-screen layout: the caller's name and number are centred, with
 * two round buttons beneath them. The screen holds no state of its own. Each button tap is passed
 * out as a CallEvent through the obtainEvent callback, so whoever hosts the screen decides what
 * accepting or declining does. CircleButton draws both buttons, and the preview shows the screen
 * with fixed sample data.
 */
package com.milavio.dialer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.milavio.dialer.models.CallContact
import com.milavio.dialer.ui.contract.CallEvent

/**
 * With no arguments this draws a 100dp red circle with a white CallEnd icon and no label. The
 * color argument sets both the button's content color and the icon's tint, so the icon and the
 * title always share one color.
 */
@Composable
fun CircleButton(
    title: String? = null,
    color: Color = Color.White,
    bgColor: Color = Color.Red,
    modifier: Modifier = Modifier.size(100.dp),
    icon: ImageVector = Icons.Filled.CallEnd,
    onClick: () -> Unit = {},
) {

    Button(
        onClick = onClick,
        modifier = modifier,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(backgroundColor = bgColor, contentColor = color),
    ) {
        // Puts the 50dp icon at the top and the optional title below it, both centred across the
        // circle.
        Column (verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(50.dp), tint = color)
            // When title is null, no Text is added, so the button shows only the icon.
            title?.let { Text(text = title) }
        }
    }

}


@Composable
fun IncomingCallScreen(
    callContact: CallContact,
    obtainEvent: (CallEvent) -> Unit
) {

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // weight(1f) gives this Box all the height the outer Column has left, which is the whole
        // screen since it is the only child. Center alignment then places the name, number and
        // buttons in the middle of the screen.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center
        ) {

            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {

                Text(
                    text = callContact.name,
                    modifier = Modifier.padding(vertical = 3.dp),
                    color = MaterialTheme.colors.primary,
                    style = MaterialTheme.typography.h3
                )

                Text(
                    text = callContact.number,
                    color = MaterialTheme.colors.primary,
                    style = MaterialTheme.typography.h2
                )

                Spacer(modifier = Modifier.height(32.dp))

                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Overrides the red default with an opaque dark green and the Call icon. The
                    // trailing lambda becomes onClick.
                    CircleButton(title = "Accept", bgColor = Color(0, 100, 20, 255), modifier = Modifier.size(100.dp), icon = Icons.Filled.Call) {
                        obtainEvent(CallEvent.OnAcceptCall)
                    }

                    Spacer(modifier = Modifier.width(32.dp))

                    // Uses CircleButton's defaults: a red background, white content and the
                    // CallEnd icon.
                    CircleButton(title = "Decline", modifier = Modifier.size(100.dp)) {
                        obtainEvent(CallEvent.OnDeclineCall)
                    }
                }

            }
        }
    }
}

@Composable
@Preview
fun IncomingCallScreenPreview() {

    // The preview passes an empty callback, so tapping either button does nothing.
    IncomingCallScreen(callContact = CallContact("Name", "", "+15550100", ""), obtainEvent = {})
}
