/*
 * Shows SubscriptionDetail items as item_purchase_info_cancelled rows bound by
 * PaymentInfoCancelledViewHolder. List updates are diffed with SubscriptionDetailDiffCallback, so
 * rows match by subscription id as on the active list.
 */
package com.norvofen.arabits.dashboard.view.profile.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import com.norvofen.arabits.R
import com.norvofen.arabits.subscription.model.SubscriptionDetail

/**
 * Lists cancelled subscriptions as purchase and cancellation dates.
 */
class PurchaseInfoInactiveAdapterCancelled :
    ListAdapter<SubscriptionDetail, PaymentInfoCancelledViewHolder>(SubscriptionDetailDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentInfoCancelledViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_purchase_info_cancelled, parent, false)
        return PaymentInfoCancelledViewHolder(view)
    }

    override fun onBindViewHolder(holder: PaymentInfoCancelledViewHolder, position: Int) {
        // The item comes from the list last passed to submitList.
        holder.bind(getItem(position))
    }
}
