package com.norvofen.arabits.base.utils

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.norvofen.arabits.base.view.ArabitsSnackBar

/**
 * Shows the message in an ArabitsSnackBar under the view; onFinished runs when its animation ends.
 */
fun View?.displayToUser(message: String, onFinished: (() -> Unit)? = null): ArabitsSnackBar? =
   this?.let { ArabitsSnackBar.make(it, message, onFinished).apply { show() } }

/**
 * The snackbar is anchored on the first child of the content frame. If that frame has no child,
 * getChildAt gives null and nothing is shown.
 */
fun Activity.displayToUser(message: String) {
   findViewById<ViewGroup>(android.R.id.content).getChildAt(0).displayToUser(message)
}

fun displayToUser(view: View, message: String): ArabitsSnackBar? = view.displayToUser(message)
