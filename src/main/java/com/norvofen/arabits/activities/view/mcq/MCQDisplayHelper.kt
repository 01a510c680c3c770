/*
 * Binds one multiple-choice question and its answer options to views looked up in a given layout.
 * setQuestion fills in the image, speaker, statement and description, and uses isArabic to pick
 * between the Arabic and English text views. When audio is the only content, it switches to a
 * large speaker. setOptions then lays the options out in a two-column grid or a vertical list
 * through an MCQAnswersAdapter. didListenToAudio is flipped by the sound callback and read by
 * callers, and destroy releases the held views.
 */
package com.norvofen.arabits.activities.view.mcq

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.hasAssets
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.model.hasImage
import com.norvofen.arabits.activities.model.haveImages
import com.norvofen.arabits.activities.model.imageURL
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.base.utils.invisible
import com.norvofen.arabits.base.utils.isArabic
import com.norvofen.arabits.base.utils.show
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class MCQDisplayHelper(
    private val context: Context?,
    view: ViewGroup,
    private val imageErrorCallback: Callback,
    private val soundUtils: QuestionSoundsUtil
) {
    /**
     * Non-null and assigned in init, so destroy can only clear its children rather than drop the
     * reference.
     */
    private val answerRV: RecyclerView

    private var speakerIV: ImageView? = view.findViewById(R.id.mcqQuestionHolderListeningIV)
    private var bigSpeakerIV: ImageView? = view.findViewById(R.id.mcqQuestionHolderListeningIVBIG)
    private var statementTV: TextView? = view.findViewById(R.id.mcqQuestionHolderStatementTV)
    private var textTVArabic: TextView? = view.findViewById(R.id.mcqQuestionHolderTVArabic)
    private var textTVEnglish: TextView? = view.findViewById(R.id.mcqQuestionHolderTVEnglish)
    private var questionIV: ImageView? = view.findViewById(R.id.mcqQuestionHolderIV)
    private var questionCount: TextView? = view.findViewById(R.id.activityMCQFragmentCountTV)

    /**
     * Becomes true when the callback given to setSoundOption runs for either speaker; nothing here
     * resets it, so each new helper starts at false.
     */
    var didListenToAudio: Boolean = false
    /**
     * Assigned only in setOptions, before setGrid or setList reach setAdapter, which reads it.
     */
    private lateinit var answerListener: (QuestionOption) -> Unit

    init {
        this.answerRV = view.findViewById(R.id.activityMCQFragmentAnswerRecyclerView)
    }

    private lateinit var adapter: MCQAnswersAdapter

    fun setQuestion(question: Question) {
        // The small speaker and the image are bound only when hasAssets is true.
        if (question.hasAssets()) { //has assets
            if (question.hasImage()) {
                loadImage(question.imageURL)
            }
            if (question.hasAudio()) {
                loadAudio(question.audioURL, speakerIV)
            }
        }
        val statement = question.questionContent.questionText ?: ""
        if (statement.isNotBlank()) {
            populateStatement(statement)
        }

        // Display question description.
        val questionText = question.questionContent.description ?: ""
        if (questionText.isNotBlank()) {
            // A non-blank description goes to exactly one of the two text views, chosen by
            // isArabic.
            if (questionText.isArabic()) {
                populateArabicText(questionText)
            } else {
                populateEnglishText(questionText)
            }
        }
        // Audio-only case: with no image and a blank description, the small speaker is hidden and
        // the big one is bound to the same URL. If hasAssets was true, the small speaker was also
        // bound above.
        if (!question.hasImage() && questionText.isBlank() && question.hasAudio()) {
            invisible(speakerIV, true)
            show(bigSpeakerIV, true)
            bigSpeakerIV?.setImageResource(R.drawable.ic_speaker_round_idle)
            loadAudio(question.audioURL, bigSpeakerIV)
        }

        // The counter view is touched only for test questions.
        if (question.isTest) {
            questionCount!!.text = question.questionNumber
        }
    }

    /**
     * Repeats setQuestion's audio-only test so the simulated tap lands on whichever speaker was
     * shown and bound for this question.
     */
    fun autoPlaySpeakerClick(question: Question) {
        val questionText = question.questionContent.description ?: ""

        if (!question.hasImage() && questionText.isBlank() && question.hasAudio()) {
            invisible(speakerIV, true)
            show(bigSpeakerIV, true)

            bigSpeakerIV?.setImageResource(R.drawable.ic_speaker_round_idle)
            bigSpeakerIV?.performClick()
        } else {
            if (question.hasAssets() && question.hasAudio()) {
                speakerIV?.performClick()
            }
        }
    }

    private fun loadAudio(url: String, view: ImageView?) {
        // Whichever speaker view is passed, the callback marks the audio as heard.
        soundUtils.setSoundOption(view, url) {
            this@MCQDisplayHelper.didListenToAudio = true
        }
    }

    private fun loadImage(url: String) {
        show(questionIV, true)
        // The placeholder shows until the URL loads, and imageErrorCallback receives the load
        // result.
        Picasso.get()
            .load(url)
            .placeholder(R.drawable.dnd_progress)
            .into(questionIV, imageErrorCallback)
    }

    private fun populateStatement(text: String) {
        show(statementTV, true)
        statementTV?.text = text
    }


    private fun populateArabicText(text: String) {
        show(textTVArabic, true)
        textTVArabic!!.text = text
    }

    private fun populateEnglishText(text: String) {
        show(textTVEnglish, true)
        textTVEnglish!!.text = text
    }

    /*
     * Answers layout configuration
     **/

    fun setOptions(options: List<QuestionOption>, listener: (QuestionOption) -> Unit) {
        // Stores a wrapper around the caller's listener; every adapter built afterwards gets this
        // wrapper.
        this.answerListener = { listener(it) }
        // Examples: two text options go to the grid, four text options go to the list, and four
        // options with images go to the grid.
        if (options.size <= 2 || options.haveImages()) { // Display in given Grid.
            setGrid(options)
        } else {
            setList(options)
        }
    }

    private fun setGrid(options: List<QuestionOption>) {
        // Two columns, so two options fill one row.
        answerRV.layoutManager = GridLayoutManager(context, 2)
        setAdapter(R.layout.fragment_mcq_answer_list_item_big, options)
    }

    private fun setList(options: List<QuestionOption>) {
        answerRV.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        setAdapter(R.layout.fragment_mcq_answer_list_item, options)
    }

    private fun setAdapter(answerLayout: Int, options: List<QuestionOption>) {
        // A new adapter is built on every call, replacing any earlier one on the RecyclerView.
        adapter = MCQAnswersAdapter(answerLayout, soundUtils, answerListener)
        answerRV.adapter = adapter
        adapter.updateOptions(options)
    }

    /**
     * Audio is stopped before the views are dropped; after this, the nullable views are skipped by
     * the ?. calls.
     */
    fun destroy() {
        soundUtils.stopAudio()
        speakerIV = null
        bigSpeakerIV = null
        statementTV = null
        textTVArabic = null
        textTVEnglish = null
        questionIV = null
        questionCount = null
        answerRV.removeAllViewsInLayout()
    }

    fun stopAudio() {
        soundUtils.stopAudio()
    }
}
