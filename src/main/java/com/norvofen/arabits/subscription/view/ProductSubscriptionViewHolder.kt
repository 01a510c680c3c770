/*
 * Fills one subscription row of a RecyclerView list and reports taps on its card to the caller.
 * bind picks a discounted or a plain price layout, which decides both the visible views and the
 * margins of the description and price, so each bind rewrites the state a previous item left on
 * this recycled row.
 */
package com.norvofen.arabits.subscription.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.appendBaseContentURL
import com.norvofen.arabits.base.utils.image.RoundedCornersTransform
import com.norvofen.arabits.base.utils.invisible
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.subscription.model.Subscriptions
import com.squareup.picasso.Picasso

class ProductSubscriptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val title: TextView = itemView.findViewById(R.id.activitySubscribeBundledLabel)
    private val description: TextView = itemView.findViewById(R.id.activitySubscribeBundledSubtext)
    private val cardView: CardView =
        itemView.findViewById(R.id.itemSubscriptionCardViewContainer)
    private val imageView: ImageView = itemView.findViewById(R.id.itemSubscribeIv)
    private val price: TextView = itemView.findViewById(R.id.activitySubscribeBundledValue)
    private val cancelledPrice: TextView = itemView.findViewById(R.id.activitySubscribeBundledCancel)
    private val cancelView = itemView.findViewById<View>(R.id.activitySubscribeBundledCancelView)
    private val scheme: TextView = itemView.findViewById(R.id.activitySubscribeBundledSave)

    fun bind(
        item: Subscriptions,
        onSelected: (Subscriptions) -> Unit
    ) {
        title.text = item.name
        description.text = item.description
        // With a discount, the full price fills the cancelled text and the discount price fills
        // the main one; otherwise the main price reads, for example, "9.99 USD" and the discount
        // views are hidden.
        if (item.isDiscountAvailable) {
            showView()
            setDiscountText(item)
            setDynamicMarginViews(description, 10)
            setDynamicMarginViews(price, 20)
        } else {
            price.text = "${item.price} ${item.currency}"
            showView(false)
            setDynamicMarginViews(description, 40)
            setDynamicMarginViews(price, 60, 20)
        }

        // The listener is replaced on each bind, so a tap reports the item bound last to this row.
        cardView?.setOnClickListener {
            onSelected(item)
        }
        Picasso.get().load(appendBaseContentURL(item.backgroundImageUri))
            .transform(RoundedCornersTransform(20, 1)).into(imageView)
    }

    private fun showView(show: Boolean = true) {
        cancelledPrice.show(show)
        cancelView.show(show)
        scheme.invisible(!show)
    }

    /**
     * Margins are in pixels, with left and right forced to 0, and the cast needs the view's parent
     * to be a ConstraintLayout. Bottom defaults to 0, which clears the 20 that a plain-price bind
     * may have left.
     */
    private fun setDynamicMarginViews(view: View, top: Int, bottom: Int = 0) {
        val params = view.layoutParams as ConstraintLayout.LayoutParams
        params.setMargins(0, top, 0, bottom)
        view.layoutParams = params
    }

    private fun setDiscountText(item: Subscriptions) {
        cancelledPrice.text = "${item.price} ${item.currency}"
        price.text = "${item.discount?.price} ${item.currency}"
        scheme.text = item.discount?.scheme
    }
}
