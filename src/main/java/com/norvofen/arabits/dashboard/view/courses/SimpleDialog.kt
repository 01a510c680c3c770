package com.norvofen.arabits.dashboard.view.courses

import android.app.AlertDialog
import android.content.Context

/**
 * A title, a message and an OK button, with a Cancel button unless showNegativeButton is false.
 * Each button runs its action and closes the dialog; nothing shows until show().
 */
class SimpleDialog(
    context: Context,
    onOkClicked: () -> Unit,
    onCancelClicked: () -> Unit = {},
    title: String = "",
    message: String = "",
    okText: String = "OK",
    cancelText: String = "Cancel",
    showNegativeButton: Boolean = true,
    cancelable: Boolean = true
) {
    // The buttons and their actions are fixed here, once for the life of this object.
    private val builder = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(cancelable)
        .setPositiveButton(okText) { _, _ -> onOkClicked() }
        .apply { if (showNegativeButton) setNegativeButton(cancelText) { _, _ -> onCancelClicked() } }

    private var dialog: AlertDialog? = null

    // The change applies to a dialog already made and to one made later by show().
    fun setCancelable(cancelable: Boolean) {
        builder.setCancelable(cancelable)
        dialog?.setCancelable(cancelable)
    }

    fun show() {
        // The dialog is created on the first show() and reused after that, so repeated calls show
        // the same dialog.
        dialog = dialog ?: builder.create()
        dialog?.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
