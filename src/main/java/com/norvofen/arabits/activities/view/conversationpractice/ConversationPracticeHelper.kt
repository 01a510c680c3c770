/*
 * Drives one conversation-practice question on the fragment's screen. setQuestion stores the
 * Question and sets up its audio, statement and counter, a two-row conversation list and a
 * wrapping list of answer options. When the conversation list's adapter reports that a new option
 * replaced an old one, setUI marks the selection and refreshes the options adapter. setResult then
 * reports through resultInvoke whether the selection is correct. The stored question and selected
 * option stay as state for later calls such as getSelectedQuestionOptions and
 * autoPlaySpeakerClick.
 */
package com.norvofen.arabits.activities.view.conversationpractice

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.conversationpractice.ConversationPracticeMapper
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.hasAssets
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.base.utils.show
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager

class ConversationPracticeHelper(
    private val fragment: ConversationPracticeFragment,
    private val soundUtils: QuestionSoundsUtil,
    private val resultInvoke: (Boolean) -> Unit
) {

    /**
     * Views are looked up once, at construction, so the helper must be created after the
     * fragment's view exists; if the view is null these fields stay null and every ?. use below
     * skips its update.
     */
    private val questionCount: TextView? = fragment.view?.findViewById(R.id.activityConversationPracticeFragmentCountTV)
    private var question: Question? = null
    private lateinit var mAdapterOptions: ConversationPracticeOptionsAdapter
    private lateinit var mAdapterQuestion: ConversationQuestionAdapter
    private val statementTV: TextView? =
        fragment.view?.findViewById(R.id.holderConversationPracticeFragmentQuestionHolderStatementTV)
    private val speakerIV: ImageView? =
        fragment.view?.findViewById(R.id.holderConversationPracticeFragmentQuestionHolderListeningIV)
    private val optionsRecyclerView: RecyclerView? =
        fragment.view?.findViewById(R.id.holderConversationPracticeFragmentOptionsQuestionHolderRecyclerView)
    private val questionRecyclerView: RecyclerView? =
        fragment.view?.findViewById(R.id.holderConversationPracticeFragmentQuestionRecyclerView)
    /**
     * Holds the list the options adapter was last given; notifyOptionList edits it in place and
     * sends it again.
     */
    private var populatedAnswerList: ArrayList<QuestionOption> = arrayListOf()
    /**
     * setUpQuestionList appends its rows here and returns this same list.
     */
    private var populatedQuestion: ArrayList<ConversationPracticeMapper> = arrayListOf()

    /**
     * Set only by setUI, so it stays null until the first replacement callback, and until then
     * calculateResult reports false.
     */
    private var selectedOption: QuestionOption? = null

    fun setQuestion(question: Question) {
        this.question = question
        if (question.hasAudio()) loadAudio(question.audioURL, speakerIV)
        question.questionContent.questionText?.let {
            if (it.isNotBlank()) populateStatement(it)
        }
        // The counter changes only for test questions; otherwise its text is left as it was.
        if (question.isTest) questionCount?.text = question.questionNumber
        // The conversation list is built only when a description exists, and setUpQuestionList can
        // still return null, which setQuestionAdapter ignores.
        if (question.questionContent.description != null) {
            setQuestionAdapter(setUpQuestionList(question))
        }
        setOptionAdapter(question.options.map { it.copy() } as ArrayList<QuestionOption>)
    }

    private fun loadAudio(url: String, listeningIV: ImageView?) {
        soundUtils.setSoundOption(listeningIV, url)
    }

    private fun populateStatement(text: String) {
        show(statementTV, true)
        statementTV?.text = text
    }

    private fun setOptionAdapter(answersList: ArrayList<QuestionOption>) {
        populatedAnswerList = answersList
        mAdapterOptions = ConversationPracticeOptionsAdapter(soundUtils)
        val layoutManager = FlexboxLayoutManager(fragment.context)
        // WRAP lets option chips flow onto further lines instead of being squeezed onto one.
        layoutManager.flexWrap = FlexWrap.WRAP

        optionsRecyclerView?.let { recyclerView ->
            recyclerView.layoutManager = layoutManager
            recyclerView.isNestedScrollingEnabled = false
            recyclerView.adapter = mAdapterOptions
        }
        mAdapterOptions.updateOptions(populatedAnswerList)
    }

    /**
     * When the description and the first asset's URL exist, at least two assets are required,
     * since asset 1 is indexed directly. Row one pairs the description with asset 0's URL,
     * right-aligned. Row two pairs the drag-and-drop prompt with asset 1's URL, left-aligned. A
     * missing description, asset list or first URL yields null.
     */
    private fun setUpQuestionList(question: Question): MutableList<ConversationPracticeMapper>? {
        val statement = question.questionContent.description
        if (statement != null) question.questionContent.assets?.get(0)?.let {
            it.url?.let { url1 ->
                val statementRow = ConversationPracticeMapper(
                    statement,
                    url1,
                    ConversationPracticeMapper.Type.RightAligned
                )
                val dropRow = ConversationPracticeMapper(
                    "${fragment.context?.getString(R.string.msg_drag_and_drop)}",
                    question.questionContent.assets!![1].url,
                    ConversationPracticeMapper.Type.LeftAligned
                )

                populatedQuestion.add(statementRow)
                populatedQuestion.add(dropRow)

                return populatedQuestion
            }
        }
        return null
    }

    /**
     * Takes the first option flagged correct; a question with no such option makes the [0] index
     * throw.
     */
    fun getCorrectAnswer(question: Question): QuestionOption {
        return question.options.filter { it.isCorrect }[0]
    }

    private fun setQuestionAdapter(conversationPracticeMapper: MutableList<ConversationPracticeMapper>?) {
        // A null or empty row list returns early, leaving mAdapterQuestion uninitialized and the
        // conversation list without an adapter.
        if (conversationPracticeMapper.isNullOrEmpty()) return
        mAdapterQuestion =
            ConversationQuestionAdapter(conversationPracticeMapper) { oldOption, newOption ->
                setUI(oldOption, newOption)
                // setUI runs first, so selectedOption already holds the new option when setResult
                // computes the outcome.
                setResult()
            }
        val layoutManager = FlexboxLayoutManager(fragment.context)
        layoutManager.flexWrap = FlexWrap.WRAP
        questionRecyclerView?.let { recyclerView ->
            recyclerView.layoutManager = layoutManager
            recyclerView.isNestedScrollingEnabled = false
            recyclerView.adapter = mAdapterQuestion
        }
    }

    private fun setResult() {
        val result = calculateResult()
        resultInvoke.invoke(result)
    }

    private fun setUI(oldOption: QuestionOption?, newOption: QuestionOption) {
        setStatus(oldOption, newOption)
        notifyOptionList(newOption)
        selectedOption = newOption
    }

    private fun setStatus(oldOption: QuestionOption?, newOption: QuestionOption) {
        newOption.isSelected = true
        oldOption?.isSelected = false
    }

    private fun calculateResult(): Boolean {
        if (selectedOption == null) return false
        // getCorrectAnswer only returns an option whose isCorrect is true, so this holds exactly
        // when the selected option is itself marked correct. With no stored question the right
        // side is null and the result is false.
        return (selectedOption?.isCorrect == question?.let { getCorrectAnswer(it).isCorrect })
    }

    //send to adapter
    private fun notifyOptionList(option: QuestionOption) {
        // indexOf matches by equals, and the option must be present, because an index of -1 makes
        // removeAt throw. Example: for [A, B, C] and an option equal to B, the index is 1. B is
        // removed and the given instance is reinserted at 1, giving [A, option, C] before the
        // adapter reloads.
        val position = populatedAnswerList.indexOf(option)
        populatedAnswerList.removeAt(position)
        populatedAnswerList.add(position, option)
        mAdapterOptions.updateOptions(populatedAnswerList)
    }

    fun getSelectedQuestionOptions(): QuestionOption? = selectedOption

    /**
     * Does nothing until setQuestion has stored a question with both assets and audio; then it
     * fires the click handling of the speaker view, the same view that was passed to
     * soundUtils.setSoundOption.
     */
    fun autoPlaySpeakerClick() {
        question?.let {
            if (it.hasAssets()) {
                if (it.hasAudio()) {
                    speakerIV?.performClick()
                }
            }
        }
    }
}
