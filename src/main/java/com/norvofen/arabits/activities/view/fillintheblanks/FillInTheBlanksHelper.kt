/*
 * Drives one fill-in-the-blank question screen. setQuestion splits the question's description into
 * text, space and blank items for the spaces list, and setOptionAdapter shows the shuffled word
 * options. Tapping an option puts it into an empty blank and records it in answerList. When the
 * spaces adapter reports an option leaving a blank, that option is handed back to the option list
 * and the blank reopens. Once every blank holds an option, the options are read in blank order,
 * scored by orderId and passed with the result to resultCallback. setQuestion must run before any
 * option tap, and setOptionAdapter before any blank callback, because each callback uses the
 * other's lateinit adapter.
 */
package com.norvofen.arabits.activities.view.fillintheblanks

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.fillintheblanks.FillInTheBlanksMapper
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.hasAssets
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.activities.view.enableForwardButton
import com.norvofen.arabits.base.utils.show
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import java.util.ArrayList
import java.util.Collections

class FillInTheBlanksHelper(
    private val fragment: FillInTheBlanksFragment,
    private val soundUtils: QuestionSoundsUtil,
    private val resultCallback: (Boolean, List<QuestionOption>) -> Unit
) {
    private var question: Question? = null
    /**
     * All views are looked up once, when the helper is built, so the fragment's view must already
     * exist; otherwise each field stays null and every call made through it does nothing.
     */
    private val statementTV: TextView? =
        fragment.view?.findViewById(R.id.holderFillInTheBlankQuestionFragmentQuestionHolderStatementTV)
    private val speakerIV: ImageView? =
        fragment.view?.findViewById(R.id.holderFillInTheBlankFragmentQuestionHolderListeningIV)
    private val wordOptionsRecyclerView: RecyclerView? =
        fragment.view?.findViewById(R.id.holderFillInTheBlankQuestionFragmentOptionsQuestionHolderRecyclerView)
    private val wordSpacesRecyclerView: RecyclerView? =
        fragment.view?.findViewById(R.id.holderFillInTheBlankSpacesQuestionFragmentQuestionRecyclerView)
    private val questionCount: TextView? =
        fragment.view?.findViewById(R.id.activityRearrangeWordsQuestionFragmentCountTV)
    private val nextButton: ImageView? =
        fragment.view?.findViewById(R.id.activityFillInTheBlankQuestionFragmentNextBtn)

    /**
     * Options currently placed in blanks: appended in tap order, then rebuilt in blank order when
     * the last blank fills.
     */
    private var answerList: ArrayList<QuestionOption> = ArrayList()
    /**
     * The shuffled options backing the option adapter; an option's fromBlankId is used as an index
     * into this list.
     */
    private var populatedAnswerList: ArrayList<QuestionOption> = ArrayList()
    lateinit var mAdapterOptions: FillInTheBlankOptionAdapter
    lateinit var mAdapterSpaces: FillInTheBlankSpacesAdapter
    /**
     * Items backing the spaces adapter, in description order; a BlankSpace item holds its chosen
     * option in questionOption.
     */
    private var populatedFillInTheBlankList: ArrayList<FillInTheBlanksMapper> = ArrayList()
    /**
     * Index of the blank whose option was last taken out, or -1 when none has been, so the next
     * placed option is searched for starting just after it.
     */
    private var previousOut: Int = -1

    /**
     * Count of BlankSpace items; the question ends when answerList reaches this size.
     */
    private var noOfBlankSpaces = 0

    fun setQuestion(question: Question) {
        this.question = question
        if (question.hasAssets() && question.hasAudio()) loadAudio(question.audioURL, speakerIV)
        if (!question.questionContent.questionText.isNullOrBlank()) populateStatement(question.questionContent.questionText!!)
        if (question.isTest) {
            questionCount?.text = question.questionNumber
        }

        question.questionContent.description?.let {
            // The list is reversed here and reversed back in setQuestionAdapter, so the blanks
            // keep description order.
            setQuestionAdapter(mapDescription(it).reversed())
        }
    }

    // Splits the description into text, space and blank ('#') items.
    private fun mapDescription(description: String): List<FillInTheBlanksMapper> {
        // Example: "I # a" gives Text "I", Space, BlankSpace "#", Space, then Text "a" added at
        // the last index; consecutive spaces each give their own Space item, and an empty
        // description gives an empty list.
        val currentWord: MutableList<Char> = mutableListOf()
        val fillInTheBlanksList: MutableList<FillInTheBlanksMapper> = mutableListOf()

        description.forEachIndexed { index, c ->
            if (c == '#' || c == ' ') {
                if (c == '#') {
                    if (currentWord.isNotEmpty()) {
                        fillInTheBlanksList.add(
                            FillInTheBlanksMapper(
                                currentWord.joinToString(""),
                                FillInTheBlanksMapper.Type.Text
                            )
                        )
                    }
                    fillInTheBlanksList.add(
                        FillInTheBlanksMapper(
                            c.toString(),
                            FillInTheBlanksMapper.Type.BlankSpace,
                        )
                    )
                    currentWord.clear()
                } else if (c == ' ') {
                    if (currentWord.isNotEmpty()) {
                        fillInTheBlanksList.add(
                            FillInTheBlanksMapper(
                                currentWord.joinToString(""),
                                FillInTheBlanksMapper.Type.Text
                            )
                        )
                    }
                    fillInTheBlanksList.add(
                        FillInTheBlanksMapper(
                            " ",
                            FillInTheBlanksMapper.Type.Space
                        )
                    )
                    currentWord.clear()
                }
            } else {
                currentWord.add(c)
            }
            // Letters after the last separator are added only here, since no '#' or space follows
            // them to trigger the add.
            if (index == description.length - 1 && currentWord.isNotEmpty())
                fillInTheBlanksList.add(
                    FillInTheBlanksMapper(
                        currentWord.joinToString(""),
                        FillInTheBlanksMapper.Type.Text
                    )
                )
        }
        return fillInTheBlanksList
    }

    private fun loadAudio(url: String, view: ImageView?) {
        soundUtils.setSoundOption(view, url)
    }

    private fun populateStatement(text: String) {
        statementTV.show(true)
        statementTV?.text = text
    }

    fun setOptionAdapter(options: List<QuestionOption>) {
        // Shuffles the caller's list in place and then uses that same list as the adapter's
        // backing list, so it must be a mutable ArrayList.
        Collections.shuffle(options)
        populatedAnswerList = options as ArrayList<QuestionOption>
        mAdapterOptions =
            FillInTheBlankOptionAdapter(
                populatedAnswerList
            ) { questionOption ->
                if (noOfBlankSpaces > answerList.size) {
                    // First looks for an empty blank after previousOut, so filling resumes after
                    // the blank last emptied; if none follows it, the second loop takes the first
                    // empty blank from the start.
                    var isSelected = false

                    for (i in (previousOut+1) until populatedFillInTheBlankList.size) {
                        if (populatedFillInTheBlankList[i].type == FillInTheBlanksMapper.Type.BlankSpace && populatedFillInTheBlankList[i].questionOption == null) {
                            populatedFillInTheBlankList[i].questionOption = questionOption
                            populatedFillInTheBlankList[i].isSelected = true
                            isSelected = true
                            break
                        }

                    }

                    if (!isSelected) {
                        for (i in populatedFillInTheBlankList.indices) {
                            if (populatedFillInTheBlankList[i].type == FillInTheBlanksMapper.Type.BlankSpace && populatedFillInTheBlankList[i].questionOption == null) {
                                populatedFillInTheBlankList[i].questionOption = questionOption
                                populatedFillInTheBlankList[i].isSelected = true
                                break
                            }
                        }
                    }
                    // Redraws the blanks, then marks the option selected and redraws the options;
                    // setStatus skips an option already marked selected, so it is not counted
                    // twice.
                    mAdapterSpaces.notifyDataSetChanged()
                    setStatus(questionOption)
                    notifyOptionList(answerList)
                }
                // Checked after the fill above, so the tap that fills the last blank also reports
                // the result; with no blanks at all, the first tap reports false, because an empty
                // list scores false.
                if (noOfBlankSpaces == answerList.size) {
                    // Taken in blank order, as a word put back in its blank joins the list last.
                    answerList = ArrayList(populatedFillInTheBlankList.mapNotNull { it.questionOption })
                    val result =
                        calculateResult(answerList)
                    // Every option gets the same overall result, not a per-blank one.
                    answerList.map { it.isMatchedCorrectly = result }

                    resultCallback.invoke(
                        result,
                        answerList.map { it }
                    )
                }
            }
        // A wrapping flexbox lays the option chips out in rows that wrap like text.
        val flexboxLayoutManager = FlexboxLayoutManager(fragment.context)
        flexboxLayoutManager.flexWrap = FlexWrap.WRAP
        wordOptionsRecyclerView?.let {
            it.layoutManager = flexboxLayoutManager
            it.isNestedScrollingEnabled = false
            it.adapter = mAdapterOptions
        }
    }

    private fun setQuestionAdapter(fillInTheBlanksMapperList: List<FillInTheBlanksMapper>) {
        noOfBlankSpaces = fillInTheBlanksMapperList.count {
            it.type == FillInTheBlanksMapper.Type.BlankSpace
        }

        populatedFillInTheBlankList = ArrayList(fillInTheBlanksMapperList.reversed())
        mAdapterSpaces =
            FillInTheBlankSpacesAdapter(
                populatedFillInTheBlankList
            ) { newOption, i ->
                previousOut = i
                // Order matters: the option is restored to its slot and unselected before it
                // leaves answerList, and the forward button is disabled because a blank is empty
                // again.
                updatedOptionList(newOption)
                answerList.remove(newOption)
                nextButton?.enableForwardButton(false)
            }
        val flexboxLayoutManager = FlexboxLayoutManager(fragment.context)
        flexboxLayoutManager.flexWrap = FlexWrap.WRAP
        wordSpacesRecyclerView?.let {
            it.layoutManager = flexboxLayoutManager
            it.isNestedScrollingEnabled = false
            it.adapter = mAdapterSpaces
        }
    }

    private fun updatedOptionList(newOption: QuestionOption) {
        // Puts the returned option back at index fromBlankId of the option list, which must lie in
        // 0 until its size, then redraws both lists.
        newOption.isSelected = false
        populatedAnswerList.removeAt(newOption.fromBlankId)
        populatedAnswerList.add(newOption.fromBlankId, newOption)
        mAdapterOptions.notifyDataSetChanged()
        mAdapterSpaces.notifyDataSetChanged()
    }

    private fun setStatus(newOption: QuestionOption) {
        if (!newOption.isSelected) {
            newOption.isSelected = true
            answerList.add(newOption)
        }
    }

    /**
     * True only if answerList is non-empty and each option's orderId equals its position in
     * answerList, which is the order of the blanks the options fill. An empty list gives false.
     */
    private fun calculateResult(answerList: ArrayList<QuestionOption>): Boolean {
        var matchedCorrectly = false
        answerList.forEachIndexed { index, questionOption ->
            if (questionOption.orderId == null) return false
            // Example: orderIds 0, 1 in blank order give true; orderIds 1, 0 return false at index
            // 0.
            if (questionOption.orderId != index) return false
            else {
                matchedCorrectly = true
            }
        }
        return matchedCorrectly
    }

    private fun notifyOptionList(answerList : List<QuestionOption>) {
        // Each answered option is removed and reinserted at the index indexOf finds, so the chip
        // order stays the same; the redraw then picks up the isSelected changes.
        answerList.forEach { questionOption ->
            val findIndex = populatedAnswerList.indexOf(questionOption)
            populatedAnswerList.removeAt(findIndex)
            populatedAnswerList.add(findIndex, questionOption)
        }
        mAdapterOptions.notifyDataSetChanged()
    }

    fun getCopyOfListOfFillInTheBlankSpaces(): List<FillInTheBlanksMapper> {
        // Reads the spaces adapter's list, so setQuestion must already have built it; each item is
        // mapped through copy() before it is returned.
        val answeredFillInTheBlankList = mAdapterSpaces.getOptionsList()
        return answeredFillInTheBlankList.map{
            it.copy()
        }
    }

    fun autoPlaySpeakerClick() {
        question.let {
            // Simulates a tap on the speaker only when the question has both assets and audio;
            // before setQuestion the question is null and nothing happens.
            if (question != null && question!!.hasAssets() && question!!.hasAudio()) {
                speakerIV?.performClick()
            }
        }
    }

    fun stopAudio() {
        soundUtils.stopAudio()
    }
}
