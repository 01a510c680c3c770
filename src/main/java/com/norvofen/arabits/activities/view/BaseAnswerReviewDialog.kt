/*
 * Shows answer feedback in a bottom sheet the user cannot cancel. The shared dialog layout is
 * inflated once, the subclass layout is inflated into its content container, and the background is
 * cleared. Subclasses fill the content in prepareAnswerDialog and wire the next button through
 * setNextBtnListener. show then applies incorrect styling when needed, plays the answer sound off
 * the main thread and displays the sheet. Pressing next runs the caller's callback, dismisses the
 * sheet, then calls onFinished.
 */
package com.norvofen.arabits.activities.view

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.pronounce.PronunciationResult
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.base.utils.getColorByID
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class BaseAnswerReviewDialog(
    protected val context: Activity,
    @LayoutRes childContent: Int,
    protected val soundUtils: QuestionSoundsUtil
) {
    private val mBottomSheetDialog: BottomSheetDialog = BottomSheetDialog(context)
    /**
     * Inflated without a parent; it only becomes the sheet's content inside show.
     */
    protected val sheetView: View = context.layoutInflater.inflate(R.layout.dialog_answered, null)
    protected val contentHolder: FrameLayout =
        sheetView.findViewById(R.id.activityMCQAnsweredDialogAnswerContentContainer)

    /**
     * Only stored and returned through the accessors below; nothing else in this class reads it.
     */
    private var pronunciationResult: PronunciationResult? = null

    init {
        // No background is provided for the bottom sheet
        sheetView.background = null
        // The receiver layout ID must be in place to inflate the whole view of a specific screen.
        // The inflated layout is added to the contentHolder of the dialog layout
        context.layoutInflater.inflate(childContent, contentHolder)
    }

    fun setPronunciationResult(pronunciationResult: PronunciationResult) {
        this.pronunciationResult = pronunciationResult
    }

    fun getPronunciationResult(): PronunciationResult? = pronunciationResult

    abstract fun prepareAnswerDialog(question: Question, onNextPressed: () -> Unit)
    open fun onShow() {}
    open fun onFinished() {}

    /**
     * Styling and sound are started before showing. An IllegalStateException from showing is
     * printed and swallowed, so onShow is skipped even though the sound was already launched.
     */
    fun show(isCorrect: Boolean) {
        setMessage(isCorrect)
        playSound(isCorrect)
        try {
            mBottomSheetDialog.setContentView(sheetView)
            mBottomSheetDialog.setCancelable(false)
            mBottomSheetDialog.show()
            onShow()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    private fun setMessage(isCorrect: Boolean) {
        // Only the incorrect case touches these views. A dialog once shown as incorrect keeps that
        // text, icon and colour if shown again as correct.
        if (!isCorrect) {
            val correct = sheetView.findViewById<TextView>(R.id.activityMCQAnsweredDialogCorrectTV)
            val correctIcon =
                sheetView.findViewById<ImageView>(R.id.activityMCQAnsweredDialogCorrectIconIV)
            val colorPink = context.getColorByID(R.color.colorPink)
            correct.text = context.getString(R.string.incorrect_answer)
            correctIcon.setImageResource(R.drawable.ic_wrong)
            correct.setTextColor(colorPink)
        }
    }

    protected fun setNextBtnListener(onNextPressed: () -> Unit) {
        // The callback runs before dismissal, and onFinished runs only after the sheet is
        // dismissed.
        sheetView.findViewById<ImageView>(R.id.activityMCQAnsweredDialogNextTV).setOnClickListener {
            onNextPressed()
            dismiss()
            onFinished()
        }
    }

    protected fun dismiss() = mBottomSheetDialog.dismiss()

    private fun playSound(isCorrect: Boolean) {
        // Each call starts a new coroutine on the IO dispatcher. The sound does not block the UI
        // thread and is not cancelled when the dialog closes.
        CoroutineScope(Dispatchers.IO).launch {
            soundUtils.playAnswerSound(isCorrect)
        }
    }

}
