/*
 * Draws a gray circular badge holding up to two uppercase initials taken from a display name, with
 * "#" shown when no usable letter is found.
 */
package com.milavio.design_system.widgets.images

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ContactAvatar(displayName: String) {
    // A corner radius of half the 42dp size turns the gray box into a circle.
    Box(
        modifier = Modifier
            .size(42.dp)
            .background(
                Color.Gray,
                RoundedCornerShape(21.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = getInitials(displayName),
            color = Color.White,
            fontSize = 14.sp
        )
    }
}

/**
 * Takes the first character of the first word and, for multi-word names, the first character of
 * the last word if it is a letter, else '#'. For example, "ann lee" gives "AL", "ann lee 2" gives
 * "A#", and a single word starting with a non-letter, such as "9x", collapses to "#".
 */
private fun getInitials(name: String?): String {
    if (name.isNullOrEmpty())
        return "#"

    // Trailing empty pieces left by trailing whitespace are dropped, so "ann " counts as one word.
    val nameSplit = name.split("\\s+".toRegex())
        .dropLastWhile { it.isEmpty() }
        .toTypedArray()

    var sb = ""
    val firstNameInitial = if (nameSplit.isNotEmpty()) nameSplit[0].firstOrNull() ?: '#' else '#'
    sb += firstNameInitial
    if (nameSplit.size > 1) {
        val c = nameSplit[nameSplit.size - 1].firstOrNull() ?: '#'
        sb += if (c.isLetter()) c else '#'
    }

    if (nameSplit.size == 1 && !firstNameInitial.isLetter()) {
        sb = "#"
    }
    return sb.uppercase()
}
