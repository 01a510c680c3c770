/*
 * Fills a paragraph-question screen from a Question. It looks up the fragment's views once when
 * built; setQuestion then shows the image, gives the speaker audio to QuestionSoundsUtil and sets
 * the statement and paragraph texts. setOptions picks a grid or list layout and builds a new
 * ParagraphOptionAdapter. When the question has a JSON path, a tappable "View Paragraph" link is
 * appended to the statement, and tapping it goes through ParagraphListener.
 */
package com.norvofen.arabits.activities.view.paragraphquestion

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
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
import com.norvofen.arabits.activities.model.hasJson
import com.norvofen.arabits.activities.model.haveImages
import com.norvofen.arabits.activities.model.imageURL
import com.norvofen.arabits.activities.model.jsonPath
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.base.utils.show
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class ParagraphQuestionHelper(
    private val fragment: ParagraphQuestionFragment,
    private val imageErrorCallback: Callback,
    private val soundUtils: QuestionSoundsUtil,
    private val listener: ParagraphListener) {

    /**
     * Views are resolved from fragment.view at construction, so the helper must be built after the
     * fragment's view exists; if that view is null, every field stays null and the safe calls
     * below do nothing.
     */
    private val speakerIV: ImageView? = fragment.view?.findViewById(R.id.paragraphQuestionHolderListeningIV)
    private val statementTV: TextView? = fragment.view?.findViewById(R.id.paragraphQuestionHolderStatementTV)
    private val textTVArabic: TextView? = fragment.view?.findViewById(R.id.paragraphQuestionHolderTVArabic)
    private val questionIV: ImageView? = fragment.view?.findViewById(R.id.paragraphQuestionHolderIV)
    private val questionCount: TextView? = fragment.view?.findViewById(R.id.activityParagraphFragmentCountTV)
    private val answerRV: RecyclerView? = fragment.view?.findViewById(R.id.activityParagraphFragmentAnswerRecyclerView)

    /**
     * Set to true by the callback passed to soundUtils in loadAudio; nothing here resets it.
     */
    var didListenToAudio: Boolean = false
    private lateinit var adapter: ParagraphOptionAdapter
    /**
     * Assigned in setOptions before setAdapter reads it, which is the only path to setAdapter.
     */
    private lateinit var answerListener: (QuestionOption) -> Unit

    fun setQuestion(question: Question) {
        if (question.hasAssets()) {
            if (question.hasImage())
                loadImage(question.imageURL)
            if (question.hasAudio())
                loadAudio(question.audioURL, speakerIV)
        }
        val questionText = question.questionContent.questionText ?: ""
        val paragraphText = question.questionContent.description ?: ""
        // With a JSON path, the plain statement is set first and then replaced by the spanned
        // version; a blank question text leaves the statement view untouched.
        if (questionText.isNotBlank() && question.hasJson()) {
            populateStatement(questionText)
            setJsonListeners(questionText, question.jsonPath)
        } else {
            if (questionText.isNotBlank()) populateStatement(questionText)
        }
        if (paragraphText.isNotBlank()) populateArabicText(paragraphText)

        if (question.isTest) {
            questionCount?.text = question.questionNumber
        }
    }

    /**
     * Simulates a tap on the speaker view, so setQuestion should run first so that soundUtils has
     * already been given this view and the audio URL.
     */
    fun autoPlaySpeakerClick(question: Question) {
        if (question.hasAssets()) {
            if (question.hasAudio())
                speakerIV?.performClick()
        }
    }

    private fun loadAudio(url: String, view: ImageView?) {
        soundUtils.setSoundOption(view, url) { didListenToAudio = true }
    }

    private fun loadImage(url: String) {
        questionIV.show(true)
        Picasso.get()
            .load(url)
            .placeholder(R.drawable.dnd_progress)
            .into(questionIV, imageErrorCallback)
    }

    private fun populateStatement(text: String) {
        statementTV.show(true)
        statementTV?.text = text
    }

    private fun populateArabicText(text: String) {
        textTVArabic.show(true)
        textTVArabic?.text = text
    }

    fun setOptions(options: List<QuestionOption>, listener: (QuestionOption) -> Unit) {
        answerListener = { listener(it) }

        // Two or fewer options, or any set where haveImages holds, use a two-column grid with the
        // big item layout; four text-only options give a vertical list, while three options with
        // images give the grid.
        if (options.size <= 2 || options.haveImages())
            setGrid(options)
        else
            setList(options)
    }

    private fun setGrid(options: List<QuestionOption>) {
        answerRV?.layoutManager = GridLayoutManager(fragment.context, 2)
        setAdapter(R.layout.fragment_mcq_answer_list_item_big, options)
    }

    private fun setList(options: List<QuestionOption>) {
        answerRV?.layoutManager = LinearLayoutManager(fragment.context, LinearLayoutManager.VERTICAL, false)
        setAdapter(R.layout.fragment_mcq_answer_list_item, options)
    }

    private fun setAdapter(answerLayout: Int, options: List<QuestionOption>) {
        // A new adapter replaces the previous one on each call, so options from an earlier
        // question are not kept.
        adapter = ParagraphOptionAdapter(answerLayout, soundUtils, answerListener)
        answerRV?.adapter = adapter
        adapter.updateOptions(options)
    }

    /**
     * Both destroy and stopAudio only stop the shared sound playback; views and the adapter are
     * left as they are.
     */
    fun destroy() {
        soundUtils.stopAudio()
    }

    fun stopAudio() {
        soundUtils.stopAudio()
    }

    private fun setJsonListeners(text: String, jsonPath: String) {

        val context = fragment.context
        // Without a context no colors can be resolved, so the statement keeps the plain text from
        // populateStatement.
        if (context != null) {
            val colorRawTextBlue = ContextCompat.getColor(context, R.color.colorNaviBlue)
            val colorBlue = ContextCompat.getColor(context, R.color.colorGrad)

            val universalClick = object : ClickableSpan() {
                override fun onClick(textView: View) {
                    textView.setOnClickListener { listener.onViewParagraphClicked(jsonPath) }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // The link keeps colorBlue and drops the default underline.
                    ds.isUnderlineText = false
                    ds.linkColor = colorBlue
                }
            }

            // LinkMovementMethod routes taps on the TextView to the ClickableSpan; without it the
            // link text would not react.
            statementTV?.movementMethod = LinkMovementMethod.getInstance()

            statementTV.let {
                // The builder's content replaces the plain statement as an immutable SpannedString
                // copy.
                it?.text = SpannableStringBuilder().apply {
                    val textColorSpan: Any = ForegroundColorSpan(colorRawTextBlue)
                    // Each span starts at the length recorded before its append. For a
                    // 20-character statement the color span covers 0 to 20. The link spans cover
                    // 20 to 34, because the 14-character "View Paragraph" is appended with no
                    // separator.
                    var spannableBuilderLength = length
                    append(text)
                    setSpan(textColorSpan, spannableBuilderLength, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    val clickColorSpan: Any = ForegroundColorSpan(colorBlue)
                    spannableBuilderLength = length
                    append("View Paragraph")
                    setSpan(universalClick, spannableBuilderLength, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    setSpan(clickColorSpan, spannableBuilderLength, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }.let { ssb -> SpannedString(ssb) }
            }
        }

    }

    /**
     * Implemented by the host, which receives the question's jsonPath when the link is used.
     */
    interface ParagraphListener {
        fun onViewParagraphClicked(path: String)
    }

}
