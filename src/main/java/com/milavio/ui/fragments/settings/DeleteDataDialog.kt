/*
 * Confirmation dialog for deleting data: it tints its layout from theme and settings colors, sizes
 * its window on resume, and reports the user's choice to its parent fragment, which must implement
 * OnDeleteDataConfirmListener.
 */
package com.milavio.ui.fragments.settings

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.DialogFragment
import com.milavio.R
import com.milavio.logic.SettingsLogic
import com.milavio.utils.ThemeUtils

class DeleteDataDialog : DialogFragment() {
    /**
     * Receives true after OK and false after Cancel.
     */
    interface OnDeleteDataConfirmListener {
        fun onDeleteDataConfirm(confirm: Boolean)
    }

    // The fragment that shows this dialog in its child fragment manager, where a dialog the
    // framework recreates finds it again.
    private val listener get() = parentFragment as OnDeleteDataConfirmListener

    private fun onConfirmClick(view: View) {
        // The dialog is dismissed before the parent is told; reading listener fails if the parent
        // fragment is missing or does not implement the interface.
        dismiss()
        listener.onDeleteDataConfirm(true)
    }

    private fun onCancelClick(view: View) {
        dismiss()
        listener.onDeleteDataConfirm(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so the root's layout size attributes are dropped; onResume
        // sets the window size instead.
        return inflater.inflate(R.layout.dialog_delete_data, null)
    }

    override fun onResume() {
        super.onResume()
        // The window exists by onResume; a transparent window background lets the rounded root
        // drawable show its corners.
        dialog?.window?.let { window ->
            val lp = window.attributes
            lp.width = resources.getDimensionPixelSize(R.dimen.delete_data_dialog_width)
            lp.height = resources.getDimensionPixelSize(R.dimen.delete_data_dialog_height)
            window.attributes = lp
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val cancelButton = view.findViewById<TextView>(R.id.cancelButton)!!
        val okButton = view.findViewById<TextView>(R.id.okButton)!!
        val deleteAccountIcon = view.findViewById<ImageView>(R.id.delete_account_icon)!!
        val subTitle = view.findViewById<TextView>(R.id.dialogSubTitleTextView)!!
        val dialogRoot = view.findViewById<RelativeLayout>(R.id.dialog_root)!!

        val roundedDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.dialog_delete_data_background)
        // Tinted with the screen background color; if the drawable is null, the root keeps its
        // layout background.
        roundedDrawable?.let {
            DrawableCompat.setTint(it, ContextCompat.getColor(requireContext(), ThemeUtils.getScreenBackgroundColor()))
            dialogRoot.background = it
        }
        okButton.setBackgroundColor(ContextCompat.getColor(requireContext(), ThemeUtils.getScreenBackgroundColor()))

        // Icon drawn in the settings primary color, replacing its own colors via SRC_IN.
        deleteAccountIcon.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN)

        // Two subtitle strings separated by a blank line.
        subTitle.text = getString(R.string.delete_account_dialog_sub_title_1) +
                "\n\n" +
                getString(R.string.delete_account_dialog_sub_title_3)

        okButton.setOnClickListener { onConfirmClick(it) }
        cancelButton.setOnClickListener { onCancelClick(it) }
    }
}
