/*
 * Adds subscription-state checks for courses and lessons, builds the subscription dialogs on a
 * Context, and formats epoch milliseconds as a date. Each dialog helper creates a SimpleDialog,
 * wires the caller's callbacks to its buttons and shows it at once.
 */
package com.norvofen.arabits.dashboard.model

import android.content.Context
import com.norvofen.arabits.R
import com.norvofen.arabits.dashboard.view.courses.SimpleDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Course.isSubscribed() = subscriptionStatus == SubscriptionStatus.Active

fun Course.isExpired() = subscriptionStatus == SubscriptionStatus.Expired

/**
 * True for Active or Expired, the states where a subscription once existed.
 */
fun Course.hadSubscription() = isSubscribed() || isExpired()

/**
 * For a course, Cancelled counts as not purchased, whereas the lesson version below checks only
 * Inactive.
 */
fun Course.hasNotBeenPurchased() =
    subscriptionStatus == SubscriptionStatus.Inactive || subscriptionStatus == SubscriptionStatus.Cancelled


fun Lesson.isSubscribed() = subscriptionStatus == SubscriptionStatus.Active

fun Lesson.hasNotBeenPurchased() = subscriptionStatus == SubscriptionStatus.Inactive

fun Lesson.isCancelled() = subscriptionStatus == SubscriptionStatus.Cancelled

fun Lesson.isExpired() = subscriptionStatus == SubscriptionStatus.Expired

fun Context.showUnsubscribedDialog(
    onViewSampleClicked: () -> Unit,
    onSubscribeClicked: () -> Unit
) {
    // OK runs the subscribe callback and cancel runs the view-sample callback.
    val simpleDialog = SimpleDialog(
        context = this@showUnsubscribedDialog,
        onOkClicked = {
            onSubscribeClicked()
        },
        onCancelClicked = {
            onViewSampleClicked()
        }
    )
    simpleDialog.show()
}

fun Context.showExpiredSubscriptionDialog(
    onSubscribeClicked: () -> Unit
) {
    val message = getString(R.string.error_expired_subscription)
    val simpleDialog = SimpleDialog(
        context = this@showExpiredSubscriptionDialog,
        onOkClicked = {
            onSubscribeClicked()
        },
        onCancelClicked = { },
        title = "Subscription",
        message = message,
        okText = "OK",
        cancelText = "Cancel"

    )
    simpleDialog.show()
}

fun Context.showSubscriptionExistsDialog(course: String) {
    // The resource text is followed directly by the course name and " course", so any spacing must
    // come from the resource string.
    val message = getString(R.string.error_course_purchase_exists) + course + " course"
    val simpleDialog = SimpleDialog(
        context = this@showSubscriptionExistsDialog,
        onOkClicked = { },
        title = "Course purchased",
        message = message,
        okText = "OK",
        cancelable = false
    )
    simpleDialog.show()
}

fun Context.showCancelledSubscriptionDialog(
    onSubscribeClicked: () -> Unit
) {
    val message = getString(R.string.error_course_purchase_cancelled)
    val simpleDialog = SimpleDialog(
        context = this@showCancelledSubscriptionDialog,
        onOkClicked = onSubscribeClicked,
        title = "Subscription",
        message = message,
        okText = "OK",
        cancelable = false
    )
    simpleDialog.show()
}

fun Long.dateFormatter(): String {
    // The pattern's three-letter year still prints the full year. Replacing dashes gives day,
    // short English month and year separated by spaces, in the device's default time zone.
    return SimpleDateFormat(
        "dd-MMM-yyy",
        Locale.ENGLISH
    ).format(Date(this)).toString().replace('-', ' ')
}
