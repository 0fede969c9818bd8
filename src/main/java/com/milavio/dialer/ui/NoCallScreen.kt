package com.milavio.dialer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Shown for the moment between the last call's end and the activity closing. */
@Composable
fun NoCallScreen() {
    Box(modifier = Modifier.fillMaxSize())
}
