/*
 * Feeds SubscriptionDetail items into a RecyclerView. ListAdapter compares each list passed to
 * submitList with SubscriptionDetailDiffCallback, then inflates item_purchase_info_active rows and
 * hands each item to PaymentInfoActiveViewHolder.bind. The cancelled and expired adapters in this
 * package reuse the same callback.
 */
package com.norvofen.arabits.dashboard.view.profile.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.norvofen.arabits.R
import com.norvofen.arabits.subscription.model.SubscriptionDetail

/**
 * Lists the active and cancelled subscriptions on the purchase info screen.
 */
class PurchaseInfoActiveAdapter :
    ListAdapter<SubscriptionDetail, PaymentInfoActiveViewHolder>(SubscriptionDetailDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentInfoActiveViewHolder {
        // The row is inflated against the parent so its layout params apply, with attachToRoot
        // false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_purchase_info_active, parent, false)
        return PaymentInfoActiveViewHolder(view)
    }

    override fun onBindViewHolder(holder: PaymentInfoActiveViewHolder, position: Int) {
        // getItem reads from the list last given to submitList, so a row is refreshed only through
        // a new submitList call.
        holder.bind(getItem(position))
    }
}

/**
 * Rows are matched by subscription id, and redrawn when anything in the subscription changed.
 */
class SubscriptionDetailDiffCallback : DiffUtil.ItemCallback<SubscriptionDetail>() {
    override fun areItemsTheSame(oldItem: SubscriptionDetail, newItem: SubscriptionDetail): Boolean {
        // Matching on id lets a changed subscription be redrawn in place instead of being removed
        // and inserted again.
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: SubscriptionDetail, newItem: SubscriptionDetail): Boolean {
        // Whether the row is redrawn depends on SubscriptionDetail's equals.
        return oldItem == newItem
    }
}
