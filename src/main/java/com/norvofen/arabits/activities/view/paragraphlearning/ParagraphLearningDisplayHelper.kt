/*
 * Fills and drives a paragraph-learning question screen. Views are looked up from the fragment's
 * view when the helper is built, then filled from a Question, and the speakers and option rows are
 * wired to QuestionSoundsUtil playback. Playback state is shared through isMainAudioPlaying, index
 * and the isPlaying and isMainAudioNotPlaying flags on each option, which reach
 * ParagraphLearningAdapter when the list is resubmitted. setOptions must run before any speaker
 * click, translate toggle or audio completion, because those paths use the lateinit adapter. Each
 * finished paragraph, question or option selection calls listener.onNext.
 */
package com.norvofen.arabits.activities.view.paragraphlearning

import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatToggleButton
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.englishText
import com.norvofen.arabits.activities.model.imageURL
import com.norvofen.arabits.activities.model.getParagraphAudio
import com.norvofen.arabits.activities.model.getParagraphQuestionAudio
import com.norvofen.arabits.activities.model.text
import com.norvofen.arabits.activities.model.hasAssets
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.model.hasImage
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.base.utils.invisible
import com.norvofen.arabits.base.utils.show
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class ParagraphLearningDisplayHelper(private val fragment: ParagraphLearningFragment, private val imageErrorCallback: Callback, val soundUtils: QuestionSoundsUtil, val listener: NextClicked) {

    /**
     * These lookups run once, at construction. The helper must therefore be created after the
     * fragment's view exists; otherwise every field stays null and the ?.-guarded calls do
     * nothing.
     */
    private val textTV: TextView? = fragment.view?.findViewById(R.id.paragraphLearningQuestionHolderTVArabic)
    private val questionIV: ImageView? = fragment.view?.findViewById(R.id.paragraphLearningQuestionHolderIV)
    private var speakerIV: ImageView? = fragment.view?.findViewById(R.id.paragraphLearningQuestionHolderListeningIV)
    private var questionSpeaker: ImageView? = fragment.view?.findViewById(R.id.activityParagraphLearningFragmentQuestionItemSpeakerIV)
    private val questionCount: TextView? = fragment.view?.findViewById(R.id.activityParagraphLearningFragmentCountTV)
    private val translateToggle: AppCompatToggleButton? = fragment.view?.findViewById(R.id.activityParagraphLearningFragmentAnswerTranslateIV)

    var currentQuestion: Question? = null

    private val nestedScroll: NestedScrollView? = fragment.view?.findViewById(R.id.activityParagraphLearningFragmentNestedScrollView)
    private val answerRV: RecyclerView? = fragment.view?.findViewById(R.id.activityParagraphLearningFragmentAnswerRecyclerView)

    /**
     * Replaced by setOptions. The helper mutates the flags on these same option objects and
     * resubmits the list to the adapter.
     */
    private var optionList = ArrayList<QuestionOption>()

    private lateinit var adapter: ParagraphLearningAdapter

    /**
     * Position of the option last selected in the adapter. playItem and resetCurrentItemToIdle
     * read optionList[index], so it must be below optionList.size when they run.
     */
    var index = 0
    private var answerListener: ((QuestionOption) -> Unit)? = null

    /**
     * Set to true when the paragraph speaker is clicked and back to false in onMainAudioFinish.
     * While it is true, switching back to Arabic keeps the question speaker hidden.
     */
    var isMainAudioPlaying = false

    /**
     * Saves the question for later translation and fills the image, text, count and speakers. Each
     * asset is loaded only when the matching has-check passes.
     */
    fun setQuestion(question: Question) {
        currentQuestion = question
        if (question.hasAssets()) {
            if (question.hasImage()) {
                loadImage(question.imageURL)
            }
            if (question.hasAudio()) {
                question.getParagraphAudio()?.let { loadParagraphAudio(it, speakerIV) }
                question.getParagraphQuestionAudio()?.let { loadQuestionAudio(it, questionSpeaker) }
            }
        }

        // A null or blank question text leaves textTV as it is.
        val questionContent = question.questionContent.questionText
        if (!(questionContent ?: "").isBlank()) {
            populateArabicText(questionContent ?: "")
        }

        if (question.isTest) {
            questionCount?.text = question.questionNumber
        }

        // The question speaker starts hidden. It is shown again by setUserSpeakerStatus after the
        // paragraph audio ends, or when the toggle returns to Arabic while the paragraph is not
        // playing.
        questionSpeaker.invisible(true)

        // Switches the question text and the option language together, so both show the same
        // language, then scrolls back to the top.
        translateToggle?.setOnClickListener {
            translateQuestionText(translateToggle.isChecked)
            adapter.setEnglish(translateToggle.isChecked)
            autoScroll()
        }
    }

    private fun autoScroll() {
        nestedScroll?.fullScroll(NestedScrollView.FOCUS_UP)
    }

    private fun translateQuestionText(isEnglish: Boolean) {
        if (isEnglish) {
            textTV?.text = currentQuestion?.englishText
            questionSpeaker.invisible(true)
        } else {
            textTV?.text = currentQuestion?.text
            if (!isMainAudioPlaying) {
                questionSpeaker.invisible(false)
            }
        }
    }

    /**
     * Reuses the click listener that loadParagraphAudio installed, so autoplay follows the same
     * path as a tap.
     */
    fun autoPlaySpeakerClick(question: Question) {
        if (question.hasAssets() && question.hasAudio()) {
            speakerIV?.performClick()
        }
    }

    /**
     * On click, the paragraph icon shows as playing, any highlighted option is cleared
     * (onCompletion uses position -1), the question speaker icon is reset, and the paragraph
     * plays.
     */
    private fun loadParagraphAudio(url: String, view: ImageView?) {
        view?.let {
            it.setOnClickListener {
                isMainAudioPlaying = true
                view.setImageResource(R.drawable.ic_speaker_round_playing)
                onCompletion()
                questionSpeaker?.setImageResource(R.drawable.ic_paragraph_speaker_item)
                // The second argument is the last path segment of the URL. For example,
                // "a/b/p1.mp3" gives "p1.mp3".
                soundUtils.playAudio(url, url.split("/").last()) {
                    onMainAudioFinish(view)
                }
            }
        }
    }

    /**
     * Restores the idle icon and clears the option highlight. It then marks every option as not
     * blocked by the main audio, reveals the question speaker if the view is in Arabic, and
     * advances through the listener.
     */
    internal fun onMainAudioFinish(view: ImageView?) {
        view?.setImageResource(R.drawable.ic_speaker_round_idle)
        onCompletion()
        isMainAudioPlaying = false
        updateMainAudioPlayingStatus()
        setUserSpeakerStatus()
        listener.onNext()
    }

    /**
     * Acts only when the toggle exists and is unchecked, which means Arabic mode.
     */
    private fun setUserSpeakerStatus() {
        if (translateToggle != null && !translateToggle.isChecked) {
            questionSpeaker?.let {
                it.setImageResource(R.drawable.ic_paragraph_speaker_item)
            }
            questionSpeaker.invisible(false)
        }
    }


    /**
     * Plays the question audio. The paragraph speaker is forced to idle both when playback starts
     * and when it finishes. On completion the icons are reset and listener.onNext is called.
     */
    private fun loadQuestionAudio(url: String, view: ImageView?) {
        view?.let {
            it.setOnClickListener {
                view.setImageResource(R.drawable.ic_speaker_round_playing)
                onCompletion()
                speakerIV?.setImageResource(R.drawable.ic_speaker_round_idle)
                soundUtils.playAudio(url, url.split("/").last()) {
                    speakerIV?.setImageResource(R.drawable.ic_speaker_round_idle)
                    view.setImageResource(R.drawable.ic_paragraph_speaker_item)
                    onCompletion()
                    listener.onNext()
                }
            }
        }
    }

    private fun loadImage(url: String) {
        questionIV.show(true)
        Picasso.get().load(url).placeholder(R.drawable.dnd_progress).into(questionIV, imageErrorCallback)
    }

    private fun populateArabicText(text: String) {
        textTV.show(true)
        textTV?.text = text
    }

    fun setOptions(options: ArrayList<QuestionOption>) {
        optionList = options
        setList(options)
    }

    private fun setList(options: List<QuestionOption>) {
        // A new vertical layout manager is set each time the options are replaced.
        answerRV?.layoutManager = LinearLayoutManager(fragment.context, RecyclerView.VERTICAL, false)
        setAdapter(options)
    }

    /**
     * The first callback receives the selected position, highlights that option and advances. The
     * second plays whichever option index points to.
     */
    private fun setAdapter(options: List<QuestionOption>) {
        adapter = ParagraphLearningAdapter(
            { onPlaySelected(it); listener.onNext() },
            { playItem() })
        answerRV?.adapter = adapter
        adapter.submitList(options)
    }

    /**
     * An index past the end clears every highlight instead of selecting a row.
     */
    private fun playCurrentItem() {
        if (index < optionList.size) {
            updateActiveConversation(index)
        } else {
            onCompletion()
        }
    }

    private fun audioPlayFinished() {
        resetCurrentItemToIdle()
    }

    private fun resetCurrentItemToIdle() {
        optionList[index].isPlaying = false
        adapter.notifyDataSetChanged()
    }

    internal fun onCompletion() {
        updateCurrentlyPlayingItemView(-1)
    }

    private fun updateActiveConversation(position: Int) {
        updateCurrentlyPlayingItemView(position)
    }

    /**
     * The option's text is passed as the second playAudio argument. If it is null, nothing plays,
     * but both speaker icons are still reset to idle.
     */
    private fun playItem() {
        val item = getActiveOptionItem()
        val audioURL = item.audioURL
        item.text?.let { path ->
            soundUtils.playAudio(audioURL, path) {
                audioPlayFinished(); onCompletion()
            }
        }
        questionSpeaker?.setImageResource(R.drawable.ic_paragraph_speaker_item)
        speakerIV?.setImageResource(R.drawable.ic_speaker_round_idle)
    }

    private fun getActiveOptionItem(): QuestionOption = optionList[index]

    private fun onPlaySelected(index: Int) {
        this.index = index
        playCurrentItem()
    }

    /**
     * mapIndexed is used only for its side effect on isPlaying. For example, position 2 marks only
     * the third option, and -1 marks none.
     */
    private fun updateCurrentlyPlayingItemView(position: Int) {
        optionList.mapIndexed { optionIndex, questionOption ->
            questionOption.isPlaying = optionIndex == position
            questionOption
        }
        adapter.submitList(optionList)
        // Forces every row to rebind, because the same list instance with changed flags was just
        // submitted.
        adapter.notifyDataSetChanged()
    }

    /**
     * Sets isMainAudioNotPlaying to true on every option. Nothing in this helper sets it back to
     * false.
     */
    private fun updateMainAudioPlayingStatus() {
        optionList.map { option ->
            option.isMainAudioNotPlaying = true
            option
        }
        adapter.submitList(optionList)
        adapter.notifyDataSetChanged()
    }

    interface NextClicked {
        fun onNext()
    }

    /**
     * Stops playback only. The listeners and views are left in place.
     */
    fun destroy() {
        soundUtils.stopAudio()
    }

    fun stopAudio() {
        soundUtils.stopAudio()
    }
}
