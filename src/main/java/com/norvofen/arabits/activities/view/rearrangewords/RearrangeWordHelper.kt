/*
 * Runs a reorder-the-words question. setQuestion stores the question and treats its option order
 * as the answer key, then sets up audio, the statement and, in tests, the question number.
 * setOptionAdapter shuffles the options away from that key and binds them to a wrapping list whose
 * items can be dragged. getResult compares the adapter's current order with the key. setQuestion
 * must run before setOptionAdapter and getResult, which read originalOptions, and setOptionAdapter
 * must run before getResult or requestDrag, which use the lateinit adapter and touch helper.
 */
package com.norvofen.arabits.activities.view.rearrangewords

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.text
import com.norvofen.arabits.activities.model.hasAssets
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.base.utils.show
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager

class RearrangeWordHelper(
    private val fragment: RearrangeWordsFragment,
    private val soundUtils: QuestionSoundsUtil,
) : StartDragListener {

    private lateinit var question: Question
    private lateinit var originalOptions: List<QuestionOption>

    /**
     * These views are looked up once, at construction. If the fragment has no view yet, all four
     * are null and later updates to them are silently skipped.
     */
    private val statementTV: TextView? = fragment.view?.findViewById(R.id.holderRearrangeWordsQuestionFragmentQuestionHolderStatementTV)
    private val speakerIV: ImageView? =  fragment.view?.findViewById(R.id.holderRearrangeWordsQuestionFragmentQuestionHolderListeningIV)
    private val wordRecyclerView: RecyclerView? = fragment.view?.findViewById(R.id.holderRearrangeWordsQuestionFragmentQuestionHolderListeningRecyclerView)
    private val questionCount: TextView? = fragment.view?.findViewById(R.id.activityRearrangeWordsQuestionFragmentCountTV)

    lateinit var mAdapter: RearrangeWordsViewAdapter
    lateinit var touchHelper: ItemTouchHelper

    /**
     * The adapter receives this helper as its drag listener and calls this to start a drag, which
     * needs touchHelper from setOptionAdapter.
     */
    override fun requestDrag(viewHolder: RecyclerView.ViewHolder) {
        touchHelper.startDrag(viewHolder)
    }

    fun setQuestion(question: Question){
        this.question = question
        // The order of the list stored here is taken as the correct sentence order.
        originalOptions = question.options

        if (question.hasAssets() && question.hasAudio()) loadAudio(question.audioURL, speakerIV)

        val statement = question.questionContent.questionText.orEmpty()
        if (statement.isNotBlank()) populateStatement(statement)

        if (question.isTest) questionCount?.text = question.questionNumber
    }

    fun speakerAutoPlayClick(question: Question){
        if (question.hasAssets() && question.hasAudio()) speakerIV?.performClick()
    }

    /**
     * The result comes back through the callback. On a correct answer every option is flagged as
     * matched; on a wrong one the flags are left unchanged.
     */
    fun getResult(callback: (Boolean, List<QuestionOption>) -> Unit){
        val listOfQuestionOptions = getListOfQuestionOptions()
        val correct = areInCorrectOrder(listOfQuestionOptions)
        if (correct) listOfQuestionOptions.forEach {
            it.isMatchedCorrectly = true
        }

        callback.invoke(correct, listOfQuestionOptions)
    }

    private fun loadAudio(url: String, view: ImageView?) = soundUtils.setSoundOption(view, url)

    private fun populateStatement(statement: String) {
        statementTV.show(true)
        statementTV?.text = statement
    }

    /**
     * With no options, one option, or options whose texts are all the same, every shuffle still
     * matches the key, so the loop below never ends.
     */
    fun setOptionAdapter(options: MutableList<QuestionOption>, onDragListener: () -> Unit) {
        // Shuffle until the words are no longer in the answer order
        while (areInCorrectOrder(options)){
            options.shuffle()
        }

        // Passing this helper lets the adapter's drag handles call requestDrag, and onDragListener
        // is forwarded for each drag.
        mAdapter = RearrangeWordsViewAdapter(options,this,){ onDragListener() }
        val shuffleItemMoveCallback: ItemTouchHelper.Callback = ItemMoveCallback(mAdapter)
        touchHelper = ItemTouchHelper(shuffleItemMoveCallback)
        touchHelper.attachToRecyclerView(wordRecyclerView)

        // Wrapping lets the words flow onto new lines like a sentence instead of one long row.
        val flexboxLayoutManager = FlexboxLayoutManager(fragment.context).apply {
            flexWrap = FlexWrap.WRAP
        }
        wordRecyclerView?.layoutManager = flexboxLayoutManager
        wordRecyclerView?.isNestedScrollingEnabled = false
        wordRecyclerView?.adapter = mAdapter
    }

    private fun getListOfQuestionOptions(): List<QuestionOption> = mAdapter.getOptionsList()

    private fun areInCorrectOrder(userOptions: List<QuestionOption>): Boolean {
        val currentAnswer = originalOptions.joinToString(" "){ it.text.orEmpty() }
        val userAnswer = userOptions.joinToString(" "){ it.text.orEmpty() }
        return currentAnswer == userAnswer
    }

    fun stopAudio() {
        soundUtils.stopAudio()
    }
}
