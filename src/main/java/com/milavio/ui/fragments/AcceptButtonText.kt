/*
 * Draws a bold 14sp "Accept" label in the primary color, and can only be called inside a RowScope,
 * such as a Material Button's content lambda.
 */
package com.milavio.ui.fragments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.milavio.R

object AcceptButtonText {
    @Composable
    fun RowScope.acceptButtonText() {
        Text(
            text = "Accept",
            color = colorResource(id = R.color.color_primary),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
