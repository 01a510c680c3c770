/*
 * Saves an interrupted assessment's course and lesson IDs from an intent into Prefs on a
 * background coroutine, and later checks Prefs for a pending interruption. The check shows a
 * dialog only when the stored lesson ID matches the last opened lesson.
 * saveReferenceForRedirecting keeps its job as a Deferred, and checkPendingAssessment awaits that
 * job first, so a check started right after a save reads the saved IDs. The pending record is
 * invalidated before the match test, so each stored interruption is handled at most once. onFound
 * runs on the main thread after OK is tapped.
 */
package com.norvofen.arabits.dashboard.utils

import android.content.Context
import android.content.Intent
import android.util.Log
import com.norvofen.arabits.R
import com.norvofen.arabits.base.local.Prefs
import com.norvofen.arabits.dashboard.model.BitInfoBundle
import com.norvofen.arabits.dashboard.model.Lesson
import com.norvofen.arabits.dashboard.view.courses.SimpleDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PromptPendingInterruptedAssessmentUtil(private val context: Context, private val prefs: Prefs) {

    /**
     * Job of the latest save, or null if no save has started; checkPendingAssessment awaits it so
     * its read follows the write.
     */
    private var savingJob: Deferred<Unit>? = null
    fun checkPendingAssessment(
        activityContext: Context,
        onFound: (lesson: Lesson, courseId: String) -> Unit,
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            log("Awaiting saving")
            // With no save started, savingJob is null and the check goes on at once.
            savingJob?.await()
            log("Awaiting save finished")
            log("Checking pending interruption")
            if (prefs.isTherePendingInterruptedAssessment()) {
                log("Pending interruption found")
                val (courseId, lessonId) = prefs.getInterruptedAssessmentIDs()
                val lessonObject = prefs.getLastOpenedLesson()
                log("CourseID: $courseId, LessonID: $lessonId")
                log("lessonObject: $lessonObject")
                // The record is invalidated before the checks below, so an incomplete or
                // mismatched record is dropped, not offered again on a later check.
                prefs.invalidateInterruptedAssessment()
                // Only prompt when the interrupted lesson is the one that was last opened
                if (courseId.isNullOrBlank()
                    || lessonId.isNullOrBlank()
                    || lessonObject == null
                    || lessonId != lessonObject.id
                ) return@launch

                // The dialog is built and shown on the main thread, and onFound is called from its
                // OK handler there.
                withContext(Dispatchers.Main) {
                    showAssessmentInterruptedDialog(activityContext, lessonObject) {
                        onFound(lessonObject, courseId)
                    }
                }
            } else {
                log("Pending interruption not found")
            }
        }
    }

    /**
     * Holds the last dialog so a new call can dismiss it first, keeping one on screen at a time.
     */
    private var dialog: SimpleDialog? = null

    internal fun showAssessmentInterruptedDialog(
        activityContext: Context,
        lesson: Lesson,
        onFound: (lesson: Lesson) -> Unit,
    ) {
        dialog?.dismiss()
        log("Showing Dialog")
        dialog = SimpleDialog(
            activityContext,
            onOkClicked = { onFound(lesson) },
            onCancelClicked = {},
            title = "Assessment Interrupted",
            message = "The Assessment was stopped. You need to re-attempt it.",
            okText = "OK",
            showNegativeButton = false,
        ).apply {
            // With no negative button and cancelling turned off, OK is the only way the dialog
            // offers to respond.
            setCancelable(false)
        }
        dialog?.show()
    }

    fun saveReferenceForRedirecting(intent: Intent) {
        // Each call replaces savingJob, so later checks await only the newest save, not an earlier
        // one still running.
        savingJob = CoroutineScope(Dispatchers.IO).async {
            val intentExtras =
                intent.getSerializableExtra(context.getString(R.string.intent_activity_info_bundle))
            // If the extra is missing or not a BitInfoBundle, nothing is saved and the job just
            // completes.
            if (intentExtras is BitInfoBundle) {
                log("Saving interrupted assessment for redirecting")
                prefs.saveInterruptedAssessment(
                    intentExtras.courseID,
                    intentExtras.lessonID,
                )
                log("Finished Saving interrupted assessment for redirecting")
            }
        }
    }

    fun setLastOpenedLesson(lesson: Lesson) {
        log("Setting last opened lesson: $lesson")
        prefs.setLastOpenedLesson(lesson)
    }

    fun log(message: String) {
        Log.d(javaClass.simpleName, message)
    }
}
