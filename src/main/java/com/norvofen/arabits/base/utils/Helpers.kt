package com.norvofen.arabits.base.utils

import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.Log
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.transition.Slide
import com.norvofen.arabits.R
import com.norvofen.arabits.base.view.BaseFragment
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlin.random.Random

/* Plain-call forms of the helpers; the extension forms live in Extensions.kt. */

/** Host of images, audio and the static pages, for paths the backend gives relative to it. */
internal const val CONTENT_BASE_URL = "https://assets.example/"

/** Host of the conversation service, whose audio paths are relative to it. */
internal const val SERVICE_BASE_URL = "https://service.example/"

/**
 * Absolute URLs are returned as they are, so a URL may pass through here more than once.
 */
internal fun appendURL(base: String, path: String): String =
   if (path.startsWith("http://") || path.startsWith("https://")) path else base + path.removePrefix("/")

/**
 * Paths without a scheme get the content host. "img/a.png" and "/img/a.png" both become
 * CONTENT_BASE_URL + "img/a.png", because the leading slash is dropped.
 */
fun appendBaseContentURL(path: String): String = appendURL(CONTENT_BASE_URL, path)

/**
 * Same rule as appendBaseContentURL, but the paths are joined to the conversation service host.
 */
fun appendBaseURL(path: String): String = appendURL(SERVICE_BASE_URL, path)

fun show(view: View?, show: Boolean) = view.show(show)

fun invisible(view: View?, invisible: Boolean) = view.invisible(invisible)

/**
 * VISIBLE or INVISIBLE: the view keeps its space either way.
 */
fun showWithoutLayoutChange(view: View?, show: Boolean) = view.invisible(!show)

fun hideKeyboard(view: View) = view.hideKeyboard()

fun showEnabledPrimaryButton(view: View, enable: Boolean) = view.showEnabledPrimaryButton(enable)

fun popUp(view: View?) = view.popUp()

fun popBackDown(view: View?) = view.popBackDown()

fun log(tag: String, message: String) {
   Log.d(tag, message)
}

/**
 * Starts a countdown of durationInMillis, reporting the time left about once a second.
 */
fun startTimer(durationInMillis: Long, onUpdate: (Long) -> Unit, onFinished: () -> Unit): CountDownTimer =
   countDown(durationInMillis, 1000L, onUpdate, onFinished)

/**
 * The 10 s recording countdown, ticking often enough for a smooth progress bar.
 */
fun startTimer(doOnTick: (Long) -> Unit, doOnFinish: () -> Unit): CountDownTimer =
   countDown(10000L, 100L, doOnTick, doOnFinish)

/**
 * The timer is already running when it is returned, so the caller keeps it only to cancel it.
 * onTick receives the milliseconds still left.
 */
private fun countDown(duration: Long, interval: Long, onTick: (Long) -> Unit, onFinish: () -> Unit) =
   object : CountDownTimer(duration, interval) {
      override fun onTick(millisUntilFinished: Long) = onTick(millisUntilFinished)
      override fun onFinish() = onFinish()
   }.start()

/**
 * Runs action on the main thread after timeMillis.
 */
fun delay(timeMillis: Long, action: () -> Unit) {
   // The Handler is tied to the main looper, so the action runs on the main thread even when this
   // is called from another one. No handle is kept, so the post cannot be cancelled.
   Handler(Looper.getMainLooper()).postDelayed(action, timeMillis)
}

fun applyBasicTransitions(fragment: BaseFragment) {
   fragment.sharedElementEnterTransition = BasicTransition()
   fragment.sharedElementReturnTransition = BasicTransition()
}

fun applyLeftSlideTransition(fragment: BaseFragment) {
   fragment.enterTransition = Slide(Gravity.START)
   fragment.returnTransition = Slide(Gravity.START)
}

fun audioRecordingAndStoragePermissionsAvailable(context: Context): Boolean =
   context.audioRecordingAndStoragePermissionsAvailable()

fun storagePermissionsAvailable(context: Context): Boolean = context.storagePermissionsAvailable()

fun fileExistsInLocalStorage(path: String): Boolean = File(path).exists()

/**
 * The CoordinatorLayout above the view, else the window's content frame, else the outermost
 * FrameLayout on the way up.
 */
fun findSuitableParent(view: View): ViewGroup? {
   var current: View? = view
   var fallback: ViewGroup? = null
   // The first CoordinatorLayout met ends the walk, even if an outer FrameLayout would also fit.
   while (current != null) {
      if (current is CoordinatorLayout) return current
      if (current is FrameLayout) {
         if (current.id == android.R.id.content) return current
         // This is overwritten at each FrameLayout, so the outermost one met is what remains.
         fallback = current
      }
      // The walk stops at the first parent that is not a View, which is the top of the hierarchy.
      current = current.parent as? View
   }
   return fallback
}

fun getColorByID(context: Context, id: Int): Int = context.getColorByID(id)

fun getDp(value: Int): Int = value.getDp()

/**
 * The Arabic font, for option texts given in Arabic.
 */
fun getFont(textView: TextView) = ResourcesCompat.getFont(textView.context, R.font.scheherazade_bold)

fun getProgressInt(elapsedMillis: Float): Float = elapsedMillis.getProgressInt()

fun safeMinus(total: Float, remaining: Long): Float = total.safeMinus(remaining)

fun getRandomBoolean(): Boolean = Random.nextBoolean()

val String.isArabic: Boolean
   get() = isArabic()

fun isPasswordMatchingCriteria(password: String): Boolean = password.isPasswordMatchingCriteria()

/**
 * matches() needs the whole string to match, so an empty string or one with surrounding spaces
 * gives false.
 */
fun validateEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

fun setThumbnail(url: String?, imageView: ImageView) = url.setThumbnail(imageView)

fun showAppDetailsDialog(context: Context) = context.showAppDetailsDialog()

/**
 * Codes that show the error page: the token refresh failure (603) and the app's own codes for
 * failures outside HTTP (from 1000: no connection, content that could not be loaded).
 */
fun shouldTriggerErrorPage(errorCode: Int): Boolean = errorCode == 603 || errorCode >= 1000

/**
 * This uses the device's default locale and time zone.
 */
fun toDate(timeMillis: Long): String = DateFormat.getDateTimeInstance().format(Date(timeMillis))

/**
 * The text is relative to the current time, such as "5 minutes ago".
 */
fun toRelative(timeMillis: Long): CharSequence = DateUtils.getRelativeTimeSpanString(timeMillis)

fun toast(context: Context, message: String) {
   Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
