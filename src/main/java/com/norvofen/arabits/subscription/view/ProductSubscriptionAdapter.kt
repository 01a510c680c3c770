/*
 * Shows Subscriptions as item_subscription_product tiles. ListAdapter diffs each submitted list
 * with ProductDiffCallback, which matches tiles by _id and redraws one when any field differs. The
 * tap callback given to the constructor is passed to every ProductSubscriptionViewHolder.bind, so
 * each tile reports its own product.
 */
package com.norvofen.arabits.subscription.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.norvofen.arabits.R
import com.norvofen.arabits.subscription.model.Subscriptions

/**
 * The product tiles of the subscribe screen; a tap on a tile reports its product to onSelected.
 */
class ProductSubscriptionAdapter(private val onSelected: (Subscriptions) -> Unit) :
    ListAdapter<Subscriptions, ProductSubscriptionViewHolder>(ProductDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductSubscriptionViewHolder {
        // attachToRoot is false because RecyclerView attaches the tile itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_subscription_product, parent, false)
        return ProductSubscriptionViewHolder(view)
    }

    override fun onBindViewHolder(holder: ProductSubscriptionViewHolder, position: Int) {
        // The same onSelected goes to every tile; the holder decides when to call it with the
        // bound product.
        holder.bind(getItem(position), onSelected)
    }

    class ProductDiffCallback : DiffUtil.ItemCallback<Subscriptions>() {
        override fun areItemsTheSame(oldItem: Subscriptions, newItem: Subscriptions): Boolean {
            // _id names the store product, so it identifies a tile across list updates.
            return oldItem._id == newItem._id
        }

        override fun areContentsTheSame(oldItem: Subscriptions, newItem: Subscriptions): Boolean {
            // Any change in price, discount or text counts as new content, and the tile is bound
            // again.
            return oldItem == newItem
        }
    }
}
