package com.norvofen.arabits.base.utils

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.norvofen.arabits.dashboard.model.Course
import com.norvofen.arabits.dashboard.model.GlobalLessonSearchResult
import com.squareup.picasso.Picasso

/* Extension forms of the helpers; the plain-call forms live in Helpers.kt. */

/**
 * true shows the view, false removes it from the layout (GONE). animateIn fades it in as it
 * appears.
 */
fun View?.show(visible: Boolean = true, animateIn: Boolean = false) {
   // A null view is ignored.
   this ?: return
   visibility = if (visible) View.VISIBLE else View.GONE
   if (visible && animateIn) {
      // Alpha is set only when fading in; otherwise it is left as it was.
      alpha = 0f
      animate().alpha(1f).setDuration(200).start()
   }
}

/**
 * true hides the view but keeps its space (INVISIBLE), false shows it.
 */
fun View?.invisible(invisible: Boolean) {
   this?.visibility = if (invisible) View.INVISIBLE else View.VISIBLE
}

fun View.hideKeyboard() {
   (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
      .hideSoftInputFromWindow(windowToken, 0)
}

fun String.log(message: String) {
   Log.d(this, message)
}

fun String.appendBaseContentURL(): String = appendURL(CONTENT_BASE_URL, this)

/**
 * Enabled buttons show at full strength, disabled ones faded.
 */
fun View.showEnabledPrimaryButton(enable: Boolean) {
   isEnabled = enable
   alpha = if (enable) 1f else 0.5f
}

/**
 * This uses the system display density, not that of any one context.
 */
fun Int.getDp(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * The Long multiplier avoids Int overflow. For example, 3,000,000 s is 3×10⁹ ms, which is beyond
 * Int.
 */
fun Int.secondsToMillis(): Long = this * 1000L

/**
 * Elapsed share of the 10 s recording window in whole percent.
 */
fun Float.getProgressInt(): Float = (this / 100).toInt().toFloat()

/**
 * The result is never below 0. For example, 300f minus 500 gives 0f.
 */
fun Float.safeMinus(remaining: Long): Float = (this - remaining).coerceAtLeast(0f)

/**
 * The ranges are the Arabic, Arabic Supplement and Arabic Presentation Forms blocks. One such
 * character is enough for true; null gives false.
 */
fun String?.isArabic(): Boolean = this?.any { it in '\u0600'..'\u06FF' || it in '\u0750'..'\u077F' || it in '\uFB50'..'\uFDFF' || it in '\uFE70'..'\uFEFF' } ?: false

/**
 * At least 8 characters with at least one letter and one digit.
 */
fun String.isPasswordMatchingCriteria(): Boolean =
   length >= 8 && any { it.isLetter() } && any { it.isDigit() }

fun EditText.setValidEmailAddressWatcher(onValidityChanged: (isValid: Boolean) -> Unit) {
   addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable?) {
         // This runs after every edit, and the text is trimmed before it is checked.
         onValidityChanged(validateEmail(s.toString().trim()))
      }
   })
}

/**
 * Loads the (relative) thumbnail into the image view; nothing is loaded without a url.
 */
fun String?.setThumbnail(imageView: ImageView) {
   // Blank strings are skipped as well as null.
   if (!isNullOrBlank()) Picasso.get().load(appendBaseContentURL()).into(imageView)
}

/**
 * Every listed permission must be granted.
 */
private fun Context.granted(vararg permissions: String) =
   permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

fun Context.audioRecordingPermissionsAvailable(): Boolean = granted(Manifest.permission.RECORD_AUDIO)

fun Context.audioRecordingAndStoragePermissionsAvailable(): Boolean =
   granted(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)

fun Context.storagePermissionsAvailable(): Boolean =
   granted(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

fun Context.getColorByID(id: Int): Int = ContextCompat.getColor(this, id)

/**
 * The app's version details, shown from a hidden tap on the login logo or the profile.
 */
fun Context.showAppDetailsDialog() {
   val info = packageManager.getPackageInfo(packageName, 0)
   AlertDialog.Builder(this)
      .setTitle(applicationInfo.loadLabel(packageManager))
      .setMessage("Version ${info.versionName}\nPackage $packageName")
      .setPositiveButton(android.R.string.ok, null)
      .show()
}

/**
 * A copy to fill with a filtered lesson list, leaving this result's lessons untouched.
 */
fun GlobalLessonSearchResult.copyGlobalSearchWithoutLessons(): GlobalLessonSearchResult = copy(lessons = null)

/**
 * The thumbnail is always null and the status always ACTIVE, whatever the search result holds.
 */
fun GlobalLessonSearchResult.getCourseModel(): Course = Course(
   id = courseId,
   courseStatus = Course.CourseStatus.ACTIVE,
   nameEn = englishName,
   nameAr = arabicName,
   description = description,
   thumbnail = null,
   subscriptionStatus = subscriptionStatus
)
