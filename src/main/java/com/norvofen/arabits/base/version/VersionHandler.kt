package com.norvofen.arabits.base.version

import android.app.AlertDialog
import android.content.Context.MODE_PRIVATE
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.norvofen.arabits.R
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.network.Result
import com.norvofen.arabits.base.network.Success
import com.norvofen.arabits.base.utils.log
import com.norvofen.arabits.base.utils.toDate
import com.norvofen.arabits.base.utils.toRelative
import com.norvofen.arabits.base.version.VersionResponse.UpdateAction.MANDATORY
import com.norvofen.arabits.base.version.VersionResponse.UpdateAction.OPTIONAL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import retrofit2.HttpException

/**
 * Asks the backend whether the current app version needs an update {no, optional, mandatory}.
 * A mandatory update shows a dialog that cannot be dismissed.
 * An optional update shows a dismissable dialog at most once a day.
 */
class VersionHandler constructor(
    private val context: AppCompatActivity,
    private val versionService: VersionService
) {

    private val currentVersion: String = getCurrentVersion()
    // Both are cancelled when the activity is destroyed, so no check outlives it.
    private val bgScope = context.lifecycleScope + Dispatchers.IO
    private val fgScope = context.lifecycleScope

    /**
     * Lazy because it must not read prefs before the Activity is usable; it is read on first use.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(
            context.getString(R.string.prefs_update_delay),
            MODE_PRIVATE
        )
    }

    /**
     * 24 * 60 * 60 * 1000 milliseconds.
     */
    private val oneDayInMillis = 86400000L

    init {
        // The check starts as soon as the handler is constructed, so every new instance makes one
        // request. It comes after the properties that the check reads, so they are set first.
        invoke()
    }

    operator fun invoke() {

        bgScope.launch {
            val result: Result<VersionResponse> = try {
                Success(versionService.getVersionUpdateAsync(currentVersion).await())
            } catch (e: HttpException) {
                logIt("Exception code: ${e.code()}\nmessage: ${e.message()}\netc: $e")
                ErrorResult(e.code(), "Something went wrong")
            } catch (e: Exception) {
                logIt("Exception message: ${e.message}")
                e.printStackTrace()
                DetectConnection.getErrorMessage(e)
            }
            // Any failure, from HTTP or otherwise, is only logged and shows nothing, so the app
            // keeps running.
            if (result is Success) {
                result.get()?.let {
                    logIt("Update Info: $it")
                    when (it.update) {
                        MANDATORY -> showUpdateDialog(it)
                        // The reminder time is saved before the dialog shows, so a dismissed or
                        // ignored dialog still waits a full day.
                        OPTIONAL -> if (reminderDelayHasPassed()) {
                            updateReminderTime()
                            showUpdateDialog(it)
                        }
                        else -> return@launch
                    }
                }
            }
        }
    }

    private fun showUpdateDialog(updateInfo: VersionResponse) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Update Available")
        builder.setPositiveButton("Update") { _, _ -> launchUpdateIntent(updateInfo.url) }

        when (updateInfo.update) {
            MANDATORY -> {
                // Not cancelable and with no negative button, so back or outside taps cannot close
                // it.
                builder.setCancelable(false)
                builder.setMessage("A newer version of Arabits is available. Kindly update.")
            }
            OPTIONAL -> {
                builder.setCancelable(true)
                builder.setMessage("A newer version of Arabits is available. Would you like to update?")
                builder.setNegativeButton("Not now") { di: DialogInterface, _: Int -> di.dismiss() }
            }
            else -> {}
        }

        // The dialog is built on the IO thread but must be shown on the main thread.
        fgScope.launch { builder.show() }
    }

    private fun launchUpdateIntent(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    }

    private fun reminderDelayHasPassed(): Boolean {
        val lastReminderTime = getLastReminderTime()

        logIt("Last updated reminded ${toRelative(lastReminderTime)}, at ${toDate(lastReminderTime)}")
        // Strictly older than 24 hours; the default of 0 makes the first check always pass.
        return lastReminderTime < (System.currentTimeMillis() - oneDayInMillis)
    }

    private fun updateReminderTime() {
        prefs.edit().putLong(
            context.getString(R.string.prefs_key_latest_updated_time),
            System.currentTimeMillis()
        ).apply()
    }

    private fun getLastReminderTime(): Long =
        prefs.getLong(
            context.getString(R.string.prefs_key_latest_updated_time),
            0L
        )

    /**
     * Drops any suffix after the first "-", so "1.1.1-debug" becomes "1.1.1".
     */
    private fun getCurrentVersion(): String =
        "1.1.1".split(
            "-"
        ).first()

    private fun logIt(message: String) {
        log("VERSION HANDLER:", message)
    }
}
