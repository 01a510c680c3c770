/*
 * Fills one subscription row for the active, cancelled or expired states, choosing labels by the
 * store and by which dates are present. The amount line and start date depend on whether store
 * equals "android"; the status then decides which of the two date lines is shown and what each
 * says. Views are looked up once per holder and rewritten on each bind, since RecyclerView reuses
 * holders across rows.
 */
package com.norvofen.arabits.dashboard.view.profile.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.dashboard.model.SubscriptionStatus
import com.norvofen.arabits.dashboard.model.dateFormatter
import com.norvofen.arabits.subscription.model.SubscriptionDetail

class PaymentInfoActiveViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val purchaseInfoItemSubTextViewAmount = itemView.findViewById<TextView>(R.id.purchaseInfoItemSubTextViewAmount)
    private val purchaseInfoItemSubscriptionType =  itemView.findViewById<TextView>(R.id.purchaseInfoItemTitleTextViewSubscriptionType)
    private val purchaseInfoItemSubTextViewDate2 = itemView.findViewById<TextView>(R.id.purchaseInfoItemSubTextViewDate2)
    private val purchaseInfoItemSubTextViewDate3 = itemView.findViewById<TextView>(R.id.purchaseInfoItemSubTextViewDate3)
    private val purchaseInfoItemSubTextViewStartDate = itemView.findViewById<TextView>(R.id.purchaseInfoItemSubTextViewStartDate)

    fun bind(subscription: SubscriptionDetail) {
        // Android rows read like "Paid: 9.99/Monthly" for amount 9.99 and name Monthly; rows from
        // other stores show the description as it is.
        purchaseInfoItemSubTextViewAmount.text = if (subscription.store == "android") "Paid: ${subscription.amount}/${subscription.name}" else subscription.description
        val startDate = "Started: ${subscription.startDate.dateFormatter()}"
        purchaseInfoItemSubTextViewStartDate.text = startDate
        // The start date shows for android rows only, also on a holder recycled from another store.
        purchaseInfoItemSubTextViewStartDate.show(subscription.store == "android")
        when(subscription.status){
            SubscriptionStatus.Active -> {
                // Only android rows say "Renews: "; active rows from other stores say "Expires: ".
                val endDatePrefix = if (subscription.store == "android") "Renews: " else "Expires: "
                // With a renewal date both lines are used, renewal on Date2 and end on Date3;
                // without one the end date moves up to Date2 and Date3 is hidden.
                if (subscription.renewedDate != null){
                    purchaseInfoItemSubTextViewDate3.show(true)
                    val autoRenewed = "Auto-renewed: ${subscription.renewedDate.dateFormatter()}"
                    val endDate = "$endDatePrefix${subscription.endDate.dateFormatter()}"
                    purchaseInfoItemSubTextViewDate2.text = autoRenewed
                    purchaseInfoItemSubTextViewDate3.text = endDate
                }else{
                    val endDate = "$endDatePrefix${subscription.endDate.dateFormatter()}"
                    purchaseInfoItemSubTextViewDate2.text = endDate
                    purchaseInfoItemSubTextViewDate3.show(false)
                }
                // The subscription name is written only in this active branch.
                purchaseInfoItemSubscriptionType.text = subscription.name
            }
            SubscriptionStatus.Cancelled -> {
                // Cancelled rows always label the end date "Expires: ", whatever the store, and
                // Date3 is made visible again in case an active row without a renewal date hid it.
                purchaseInfoItemSubTextViewDate3.show(true)
                val endDate = "Expires: ${subscription.endDate.dateFormatter()}"
                purchaseInfoItemSubTextViewDate3.text = endDate
                // Date2 is cleared first: if cancelDate is null the whole bind returns here, and
                // no text from an earlier row is left.
                purchaseInfoItemSubTextViewDate2.text = ""
                val cancelledDate = "Cancelled: ${subscription.cancelDate?.dateFormatter() ?: return}"
                purchaseInfoItemSubTextViewDate2.text = cancelledDate
            }
            SubscriptionStatus.Expired -> {
                purchaseInfoItemSubTextViewDate3.show(true)
                val endDate = "Expires: ${subscription.endDate.dateFormatter()}"
                purchaseInfoItemSubTextViewDate3.text = endDate
                // Same clearing and early return as the cancelled case when cancelDate is null.
                purchaseInfoItemSubTextViewDate2.text = ""
                val cancelledDate = "Cancelled: ${subscription.cancelDate?.dateFormatter() ?: return}"
                purchaseInfoItemSubTextViewDate2.text = cancelledDate
            }
            else -> {}
        }
    }
}
