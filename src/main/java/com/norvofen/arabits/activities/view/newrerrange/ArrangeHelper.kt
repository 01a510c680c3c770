/*
 * Drives an arrange-the-words question: views are looked up once at construction, a Question fills
 * the statement, audio and count, and two flex-wrapping lists show shuffled word options and empty
 * slots. setQuestion must run before any option is tapped, because the tap handler uses
 * mAdapterSpaces, which only setQuestion creates. A tapped word leaves its option holder, moves
 * into the statement container and goes to the slots adapter, whose updates reach onRearranged as
 * a completeness flag plus space-joined text.
 */
package com.norvofen.arabits.activities.view.newrerrange

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.fillintheblanks.FillInTheBlanksMapper
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.hasAssets
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.base.utils.show
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import java.util.Collections

class ArrangeHelper(
    private val fragment: ArrangeFragment,
    private val soundUtils: QuestionSoundsUtil,
    private val onRearranged: (Boolean, String) -> Unit
) {

    private var question: Question? = null

    /**
     * Looked up once at construction, so the fragment's view must already exist; otherwise these
     * stay null and the steps using them are skipped.
     */
    private val container: ConstraintLayout? =
        fragment.view?.findViewById(R.id.activityArrangeQuestionHolderStatementContainer)

    private val statementTV: TextView? =
        fragment.view?.findViewById(R.id.activityArrangeQuestionHolderStatementTV)

    private val speakerIV: ImageView? =
        fragment.view?.findViewById(R.id.activityArrangeQuestionHolderListeningIV)

    private val wordOptionsRecyclerView: RecyclerView? =
        fragment.view?.findViewById(R.id.activityArrangeQuestionHolderOptionsRecyclerView)

    /**
     * Set by setOptionAdapter and setQuestion respectively; using either before that throws.
     */
    lateinit var mAdapterOptions: ArrangeOptionsAdapter
    lateinit var mAdapterSpaces: ArrangeSpacesAdapter

    private val wordSpacesRecyclerView: RecyclerView? =
        fragment.view?.findViewById(R.id.activityArrangeQuestionHolderRecyclerView)
    private var autoPlayedAlready = false
    private val questionCount =
        fragment.view?.findViewById<TextView>(R.id.activityRearrangeWordsQuestionFragmentCountTV)

    private var answerList = ArrayList<QuestionOption>()
    private var populatedAnswerList = ArrayList<QuestionOption>()
    private var populatedFillInTheBlankList = ArrayList<FillInTheBlanksMapper>()
    private var noOfBlankSpaces = 0

    private fun loadAudio(url: String, imageView: ImageView?) {
        soundUtils.setSoundOption(imageView, url)
    }

    fun setQuestion(question: Question) {
        this.question = question
        val questionText = question.questionContent.questionText ?: ""

        if (questionText.isNotBlank()) populateStatement(questionText)

        if (question.hasAssets() && question.hasAudio())
            loadAudio(question.audioURL, speakerIV)

        if (question.isTest) questionCount?.text = question.questionNumber

        // One identical blank slot per option, so 4 options give 4 slots.
        val fillInTheBlankList = question.options.map {
            FillInTheBlanksMapper(
                "",
                FillInTheBlanksMapper.Type.BlankSpace
            )
        }

        setQuestionAdapter(fillInTheBlankList.reversed())
    }

    private fun populateStatement(text: String) {
        show(statementTV, true)
        statementTV?.text = text
    }

    fun setOptionAdapter(options: MutableList<QuestionOption>) {
        // Shuffles the caller's list in place and keeps that same list; the cast requires an
        // ArrayList.
        Collections.shuffle(options)
        populatedAnswerList = (options as ArrayList<QuestionOption>)
        val layoutManager = FlexboxLayoutManager(fragment.context)
        layoutManager.flexWrap = FlexWrap.WRAP
        wordOptionsRecyclerView?.layoutManager =
            layoutManager
        wordOptionsRecyclerView?.isNestedScrollingEnabled = false

        // removeChild must come first: it detaches the word view from its holder frame, and a view
        // that still has a parent cannot be added to the container.
        mAdapterOptions = ArrangeOptionsAdapter(populatedAnswerList) { i: Int, option: QuestionOption, view: View ->
            mAdapterOptions.removeChild(i)
            container?.addView(view)
            mAdapterSpaces.setChild(option)
        }

        wordOptionsRecyclerView?.adapter = mAdapterOptions
        mAdapterOptions.notifyDataSetChanged()
        wordOptionsRecyclerView?.requestLayout()
    }

    private fun setQuestionAdapter(fillInTheBlanksMapperList: List<FillInTheBlanksMapper>) {
        noOfBlankSpaces =
            fillInTheBlanksMapperList.count { it.type == FillInTheBlanksMapper.Type.BlankSpace }

        this.populatedFillInTheBlankList = ArrayList(fillInTheBlanksMapperList)
        // Complete when the slots list matches the option count: with 4 options, 3 filled gives
        // false and 4 gives true; a null question gives false.
        this.mAdapterSpaces = ArrangeSpacesAdapter(noOfBlankSpaces) { list ->
            onRearranged(list.size == question?.options?.size, list.joinToString(" "))
        }

        val layoutManager = FlexboxLayoutManager(fragment.context)
        layoutManager.flexWrap = FlexWrap.WRAP
        wordSpacesRecyclerView?.layoutManager =
            layoutManager
        wordSpacesRecyclerView?.isNestedScrollingEnabled = false
        wordSpacesRecyclerView?.adapter = mAdapterSpaces
    }

    /**
     * With no old option it only adds; otherwise the old one is unselected and swapped out of
     * answerList.
     */
    private fun setStatus(
        oldOption: QuestionOption?,
        newOption: QuestionOption
    ) {
        newOption.isSelected = true
        oldOption?.isSelected = false
        oldOption?.let { answerList.remove(it) }
        answerList.add(newOption)
    }

    // True only if every option's orderId matches its position in iteration order.
    private fun calculateResult(answerList: HashMap<String, QuestionOption>): Boolean {
        // Stays false for an empty map. HashMap iterates in hash order, not insertion order, so
        // orderIds 0, 1, 2 met in that order give true, while 1, 0, 2 fail at the first entry.
        var correct = false
        var i = 0
        for ((_, questionOption) in answerList) {
            var orderID = questionOption.orderId
            if (orderID == null) return false
            orderID = questionOption.orderId
            if (orderID == null || orderID != i) return false
            i++
            correct = true
        }
        return correct
    }

    /**
     * Reinserting each option at its own index keeps the order; every option must be in
     * populatedAnswerList, as indexOf gives -1 otherwise and removeAt throws.
     */
    private fun notifyOptionList(answerList: List<QuestionOption>) {
        for (questionOption in answerList) {
            val index = populatedAnswerList.indexOf(questionOption)
            populatedAnswerList.removeAt(index)
            populatedAnswerList.add(index, questionOption)
        }
        mAdapterOptions.notifyDataSetChanged()
    }

    /**
     * The flag is set only after an actual click, so a call while the question lacks audio does
     * not use up the single auto-play.
     */
    fun autoPlaySpeakerClick() {
        if (question?.hasAssets() == true) {
            if (question?.hasAudio() == true && !autoPlayedAlready) {
                speakerIV?.performClick()
                autoPlayedAlready = true
            }
        }
    }

    fun stopAudio() {
        soundUtils.stopAudio()
    }
}
