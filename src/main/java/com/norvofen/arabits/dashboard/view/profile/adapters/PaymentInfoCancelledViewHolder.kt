/*
 * Binds a cancelled subscription's name, purchase date and cancellation date into three text views
 * that are found once, when the holder is made.
 */
package com.norvofen.arabits.dashboard.view.profile.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.dashboard.model.dateFormatter
import com.norvofen.arabits.subscription.model.SubscriptionDetail

class PaymentInfoCancelledViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val purchaseInfoItemTextViewTitle = itemView.findViewById<TextView>(R.id.purchaseInfoItemTextViewTitle)
    private val purchaseInfoItemSubTextViewDatePurchase = itemView.findViewById<TextView>(R.id.purchaseInfoItemSubTextViewDatePurchase)
    private val purchaseInfoItemSubTextViewDateCancelled = itemView.findViewById<TextView>(R.id.purchaseInfoItemSubTextViewDateCancelled)

    fun bind(subscription: SubscriptionDetail) {
        purchaseInfoItemTextViewTitle.text = subscription.name
        val datePurchase = "Purchased on ${subscription.startDate.dateFormatter()}"
        // The cancellation line is formatted from endDate; this holder reads no other date for it,
        // so it shows whatever endDate holds.
        val dateCancelled = "Cancelled on ${subscription.endDate.dateFormatter()}"
        purchaseInfoItemSubTextViewDatePurchase.text = datePurchase
        purchaseInfoItemSubTextViewDateCancelled.text = dateCancelled
    }
}
