/*
 * Shows a permissions prompt as a dialog whose content is drawn with Jetpack Compose. The caller
 * passes the sections to the constructor and registers a callback with setListener. onCreateDialog
 * prepares a borderless, transparent window sized to its content. onCreateView then fills that
 * window with a white rounded card: a heading, one PermissionItem row per section, and an Accept
 * button that reports the press to the callback.
 */
package com.milavio.ui.fragments

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.DialogFragment
import com.milavio.R
import kotlinx.coroutines.delay

/**
 * With the default empty list only the heading and Accept button show. The list and the listener
 * are held only in this instance, so an instance the framework recreates through the no-argument
 * constructor closes itself, and the user opens the dialog again.
 */
class PermissionsDialogFragment(private val sections: List<DialogSection> = emptyList()) :
    DialogFragment() {
    /**
     * Stays null until setListener is called. The Accept handler reads it at click time with a
     * safe call, so a listener set after the view is shown still takes effect, and without one a
     * press does nothing.
     */
    private var listener: OnAcceptClickListener? = null

    /**
     * Holds one row of the dialog. The icon must be a drawable resource id, because PermissionItem
     * loads it with painterResource and tints it.
     */
    data class DialogSection(
        val title: String,
        val description: String,
        @DrawableRes val icon: Int,
    )

    interface OnAcceptClickListener {
        fun onAcceptClick()
    }

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    fun setListener(listener: OnAcceptClickListener) {
        this.listener = listener
    }

    /**
     * Lays out a section as a 36dp icon in the primary color beside a column with the bold 14sp
     * title above the 10sp description, spaced 10dp apart both across and down. The icon has no
     * content description, so screen readers read only the two texts. Top alignment keeps the icon
     * level with the title when the description wraps onto several lines.
     */
    @Composable
    private fun PermissionItem(@DrawableRes icon: Int, title: String, description: String) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 25.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                painter = painterResource(id = icon),
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = colorResource(id = R.color.color_primary),
            )

            Spacer(Modifier.width(10.dp))

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    modifier = Modifier,
                    text = title,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    modifier = Modifier,
                    text = description,
                    fontSize = 10.sp,
                )
            }

        }
    }

    /**
     * Dismissing before any view is built keeps a rebuilt instance from showing its empty default
     * list with no listener attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            dismiss()
        }
    }

    private suspend fun hideWithDelay() {
        dialog?.window?.decorView?.visibility = View.INVISIBLE
        delay(300)
    }

    /**
     * The transparent background leaves the white rounded card from onCreateView as the only
     * visible frame, so its corners are not drawn over a default dialog background.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        try {
            // No title bar and a transparent window background
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

            // Size the window to its content
            dialog.window!!.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            dialog.show()
        } catch (e: Exception) {
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        return ComposeView(context).apply {
            setContent {
                // Alignment.End pushes the Accept button to the right edge. The heading and the
                // rows use fillMaxWidth, so they stretch across and their own content stays
                // left-aligned.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(color = Color.White, shape = RoundedCornerShape(10.dp)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End,
                ) {

                    Text(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 25.dp, top = 25.dp),
                        text = "Permissions:",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )

                    // Each section is preceded by a 32dp gap. With two sections, the card runs
                    // heading, 32dp, row, 32dp, row, then 10dp before the button.
                    sections.forEach { section ->
                        Spacer(Modifier.height(32.dp))
                        PermissionItem(section.icon, section.title, section.description)
                    }

                    Spacer(Modifier.height(10.dp))

                    // The click only forwards to the listener, so the dialog stays open unless the
                    // listener dismisses it.
                    TextButton(
                        onClick = {
                            listener?.onAcceptClick()
                        },
                        modifier = Modifier.padding(
                            start = 0.dp,
                            top = 0.dp,
                            end = 20.dp,
                            bottom = 10.dp
                        ),
                        content = { Text(text = "Accept") })
                }
            }
        }
    }
}
