/*
 * Builds a bottom bar whose content is an inflated SnackbarView showing a single message. The make
 * factory finds a parent, inflates the layout, fills in the text and bottom margin, then
 * constructs the bar. On construction the bar clears the default background and padding and passes
 * itself to the content view through setListener. Its onAnimFinish hook then runs the optional
 * callback that was passed through make.
 */
package com.norvofen.arabits.base.view

import android.annotation.SuppressLint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.findSuitableParent
import com.google.android.material.snackbar.BaseTransientBottomBar

@SuppressLint("RestrictedApi")
class ArabitsSnackBar(
    parent: ViewGroup,
    content: SnackbarView, private var onAnimationFinish: (() -> Unit)? = null
) : BaseTransientBottomBar<ArabitsSnackBar>(parent, content, content), AnimUpdate {
    companion object {
        fun make(view: View, message: String, onAnimationFinish: (() -> Unit)? = null): ArabitsSnackBar {
            // A null parent ends make with IllegalArgumentException, so no bar is built without a
            // container to attach to.
            val parent = findSuitableParent(view)
                ?: throw IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.")
            // attachToRoot is false: the parent only supplies layout params, and the bar attaches
            // the view itself.
            val customView = LayoutInflater.from(view.context).inflate(R.layout.layout_snackbar_arabits, parent, false) as SnackbarView

            val tvMessage: TextView = customView
                .findViewById<SnackbarView>(R.id.askView)
                .findViewById(R.id.snackbarViewMessage)

            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // setMargins takes pixels, so this is a 120 pixel gap between the bar and the bottom
            // edge.
            params.setMargins(0, 0, 0, 120)
            customView.layoutParams = params

            tvMessage.setText(message)
            return ArabitsSnackBar(parent, customView, onAnimationFinish)
        }
    }

    init {
        // Removing the default bar background and padding leaves only the custom layout visible.
        view.setBackgroundColor(ContextCompat.getColor(view.context, android.R.color.transparent))
        view.setPadding(0, 0, 0, 0)
        content.setListener(this)
    }

    override fun onAnimFinish() {
        onAnimationFinish?.invoke()
        Log.d("ArabitsSnackBar", "onAnimationFinish")
    }
}
