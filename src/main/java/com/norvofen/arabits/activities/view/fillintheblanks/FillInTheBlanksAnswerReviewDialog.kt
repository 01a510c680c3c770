/*
 * Shows the review sheet for a fill-in-the-blanks question. The sentence pieces given through
 * setFillInTheBlank are filled with the user's words and laid out in a wrapping flexbox list, with
 * an optional speaker button. setFillInTheBlank must be called before prepareAnswerDialog, since
 * setText does nothing without a list. Any audio started through the sound helper is stopped when
 * the dialog finishes.
 */
package com.norvofen.arabits.activities.view.fillintheblanks

import android.app.Activity
import android.widget.ImageView

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.text
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.model.fillintheblanks.FillInTheBlanksMapper
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.activities.view.BaseAnswerReviewDialog
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager

class FillInTheBlanksAnswerReviewDialog(
    context: Activity,
    soundsUtil: QuestionSoundsUtil
) : BaseAnswerReviewDialog(context, R.layout.dialog_fill_in_the_blanks_answered_content, soundsUtil) {

    private var blankQuestionOption: List<FillInTheBlanksMapper>? = null
    fun setFillInTheBlank(blankQuestionOption: List<FillInTheBlanksMapper>) {
        this.blankQuestionOption = blankQuestionOption
    }

    override fun prepareAnswerDialog(question: Question, onNextPressed: () -> Unit) {
        if (question.hasAudio())
            setAudio(question.audioURL)
        setText(question.options)
        setNextBtnListener(onNextPressed)
    }

    fun setText(questionOption: List<QuestionOption>) {
        if (blankQuestionOption == null) {
            return
        }
        // Options with no orderId are dropped and the rest are sorted by it, so they fill blanks
        // in order. For example, orderIds 2, null and 0 give the option with 0 first, then the one
        // with 2.
        val answersOfUser = questionOption.sortedBy { it.orderId }.filter { it.orderId != null }
        var answerIndex = 0
        // Entries are changed in place, so the caller's list sees the filled values. There must be
        // at least as many ordered answers as blank slots, or answerIndex runs past the end.
        blankQuestionOption!!.forEachIndexed { index, _ ->
            if (blankQuestionOption!![index].type == FillInTheBlanksMapper.Type.BlankSpace) {
                blankQuestionOption!![index].value = answersOfUser[answerIndex++].text.orEmpty()
            }
        }
        val recyclerView = sheetView.findViewById<RecyclerView>(R.id.activityFillInTheBlankAnsweredDialogQuestionTextRV)
        val mAdapter = FillInTheBlankAnswerDialogUnderlineAdapter(
            blankQuestionOption!!
        )
        val layoutManager = FlexboxLayoutManager(context)
        // Wrapping lets the sentence pieces flow onto new lines like running text.
        layoutManager.flexWrap = FlexWrap.WRAP

        recyclerView?.layoutManager = layoutManager

        recyclerView?.isNestedScrollingEnabled = false
        recyclerView?.adapter = mAdapter
    }

    private fun setAudio(url: String) {
        val speakerIV = sheetView.findViewById<ImageView>(R.id.activityFillInTheBlankAnsweredDialogSpeakerIV)
        // context is cast to LifecycleOwner, so the Activity passed in must implement it.
        soundUtils.setSound(speakerIV, url, context as LifecycleOwner)
    }

    override fun onFinished() {
        soundUtils.stopAudio()
    }
}
