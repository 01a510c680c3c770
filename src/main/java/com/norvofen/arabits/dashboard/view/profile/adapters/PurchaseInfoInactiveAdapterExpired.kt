/*
 * Shows SubscriptionDetail items as item_purchase_info_expired rows bound by
 * PaymentInfoInAtiveViewHolder. List updates are diffed with SubscriptionDetailDiffCallback, so
 * rows are matched by subscription id.
 */
package com.norvofen.arabits.dashboard.view.profile.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import com.norvofen.arabits.R
import com.norvofen.arabits.subscription.model.SubscriptionDetail

/**
 * Lists the expired subscriptions on the purchase info screen.
 */
class PurchaseInfoInactiveAdapterExpired :
    ListAdapter<SubscriptionDetail, PaymentInfoInAtiveViewHolder>(SubscriptionDetailDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentInfoInAtiveViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_purchase_info_expired, parent, false)
        return PaymentInfoInAtiveViewHolder(view)
    }

    override fun onBindViewHolder(holder: PaymentInfoInAtiveViewHolder, position: Int) {
        // The item comes from the list last passed to submitList.
        holder.bind(getItem(position))
    }
}
