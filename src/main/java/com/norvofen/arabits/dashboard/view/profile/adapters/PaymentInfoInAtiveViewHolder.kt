/*
 * Binds an inactive subscription row (name, amount paid, start date and expiry date), each written
 * on every bind into views found once per holder.
 */
package com.norvofen.arabits.dashboard.view.profile.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.dashboard.model.dateFormatter
import com.norvofen.arabits.subscription.model.SubscriptionDetail

class PaymentInfoInAtiveViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val purchaseInfoItemSubTextViewPrice = itemView.findViewById<TextView>(R.id.purchaseInfoItemSubTextViewPrice)
    private val purchaseInfoItemSubTextViewSubscriptionName = itemView.findViewById<TextView>(R.id.purchaseInfoItemSubTextViewSubscriptionName)
    private val purchaseInfoItemSubTextViewStartedDate = itemView.findViewById<TextView>(R.id.purchaseInfoItemSubTextViewStartedDate)
    private val purchaseInfoItemSubTextViewExpiredDate = itemView.findViewById<TextView>(R.id.purchaseInfoItemSubTextViewExpiredDate)

    fun bind(subscription: SubscriptionDetail) {
        purchaseInfoItemSubTextViewSubscriptionName.text = subscription.name
        // Unlike the active holder, this line takes the "Paid: amount/name" form for every store,
        // e.g. "Paid: 4.99/Yearly" for amount 4.99 and name Yearly, so the name shows twice on the
        // row.
        purchaseInfoItemSubTextViewPrice.text = "Paid: ${subscription.amount}/${subscription.name}"
        val startedDate = "Started: ${subscription.startDate.dateFormatter()}"
        // The expiry line is labelled "Expired: " in the past tense and built from endDate.
        val expiredDate = "Expired: ${subscription.endDate.dateFormatter()}"
        purchaseInfoItemSubTextViewStartedDate.text = startedDate
        purchaseInfoItemSubTextViewExpiredDate.text = expiredDate
    }
}
