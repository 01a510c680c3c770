/*
 * Loads an image URL into an ImageView with Picasso, sized to the receiving View and given rounded
 * corners.
 */
package com.norvofen.arabits.activities.util

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.getDp
import com.norvofen.arabits.base.utils.image.RoundedCornersTransform
import com.squareup.picasso.Picasso

/**
 * The view's width and height are zero before layout, so loading waits for the first global
 * layout, and the listener removes itself so it runs only once.
 */
fun View.setRoundedOptionImage(imageView: ImageView, url: String) {
    viewTreeObserver.addOnGlobalLayoutListener(object :
        ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            viewTreeObserver
                .removeOnGlobalLayoutListener(this)
            val dp = 10.getDp()
            Picasso.get().load(url).resize(width, height)
                .centerCrop()
                .placeholder(R.drawable.dnd_progress)
                .transform(RoundedCornersTransform(dp, 1))
                .into(imageView)

        }
    })
}
