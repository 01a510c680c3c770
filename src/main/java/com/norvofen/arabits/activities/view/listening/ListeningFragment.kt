/*
 * Runs a listening question. On each question it disables the next button, fills a grid of audio
 * cards and starts watching SoundUtils.audioState. A card tap plays that option's audio only when
 * nothing is already playing. It tries a local file first and falls back to the network URL. The
 * observer keeps isPlaying in step with playback. When playback stops, completes or errors, it
 * runs the tapped card's finish callback and enables the next button once enough options are
 * consumed. A one-time quick tip is anchored to the first card for Listen questions.
 */
package com.norvofen.arabits.activities.view.listening

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.AssetType
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.text
import com.norvofen.arabits.activities.view.BaseActivitiesFragment
import com.norvofen.arabits.activities.view.enableNavigationButtonWithAlpha
import com.norvofen.arabits.base.utils.displayToUser
import com.norvofen.arabits.dashboard.model.activity.ActivityType
import com.norvofen.arabits.dashboard.utils.SoundUtils

class ListeningFragment : BaseActivitiesFragment(R.layout.fragment_listening) {

    /**
     * The same ListeningOption objects are submitted to the adapter, so shouldEnableForwardButton
     * reads their isConsumed flags here.
     */
    private var options: ArrayList<ListeningOption> = arrayListOf()
    private lateinit var adapter: ListeningCardItemAdapter
    private lateinit var questionType: ActivityType
    private var helper: ListeningQuickTipHelper? = null
    /**
     * Holds the finish callback of the card tapped most recently. playingStopped invokes it.
     */
    private var onFinishedListener: () -> Unit = {}
    private var tipShown = false
    /**
     * Only the audioState observer changes this. The click handler reads it to block a second tap
     * while audio is playing.
     */
    private var isPlaying = false
    override fun onQuestionReceived(question: Question) {
        val nextBtn = requireView().findViewById<ImageView>(R.id.activityListeningFragmentNextBtn)
        nextBtn.enableNavigationButtonWithAlpha(false)
        initRecyclerView(question)
        startListening()
    }

    private fun initRecyclerView(question: Question) {
        questionType = question.questionType
        // A tap starts playback only while isPlaying is false. The lambda returns the negation of
        // isPlaying as read after playOption, so a tap during playback is ignored and returns
        // false.
        adapter = ListeningCardItemAdapter(questionType) { option: ListeningOption, onPlayingFinished: () -> Unit ->
            if (!isPlaying) {
                onFinishedListener = onPlayingFinished
                playOption(option)
            }
            isPlaying.not()
        }

        // The column count comes from getNumOfColumns, so the grid matches the adapter's layout
        // choice.
        requireView().findViewById<RecyclerView>(R.id.activityListeningFragmentRecyclerView).layoutManager =
            RtlGridLayoutManager(context, getNumOfColumns(questionType, question.options.size), RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.activityListeningFragmentRecyclerView).adapter = adapter

        setQuickTip()

        getLocalizedOptions(question.options).also {
            options.addAll(it)
            adapter.submitList(it)
        }
    }

    /**
     * The tip is wired up only for Listen questions and at most once per fragment. The inner
     * tipShown check matters because onFirstViewReady runs every time position 0 is bound.
     */
    private fun setQuickTip() {
        if (!tipShown) {
            if (questionType == ActivityType.Listen) {
                helper = ListeningQuickTipHelper(requireView().findViewById<ConstraintLayout>(R.id.activityListeningFragmentContainer))
                adapter.onFirstViewReady = { view: View, option: ListeningOption ->
                    if (!tipShown) {
                        helper?.setQuickTip(view, option)
                        helper?.showTip()
                        tipShown = true
                    }
                }
            }
        }
    }

    /**
     * For example, ListenAll with 3 options gives 1 column, Listen gives 3, and every other case,
     * such as ListenAll with 4 options, gives 2.
     */
    private fun getNumOfColumns(
        type: ActivityType,
        noOfOptions: Int
    ) = if (type == ActivityType.ListenAll && noOfOptions == 3) 1 else if (type == ActivityType.Listen) 3 else 2

    private fun playOption(option: ListeningOption) {

        // Local file name is the URL with the host prefix and all slashes removed
        val filePath = option.mp3URL.replace("https://assets.example/", "").replace("/", "")

        // The callback reports whether the local file played. On false the same option is played
        // from its remote URL, under the same id.
        soundUtils.playAudioFromExternalDirectory(filePath, option.id) { success ->
            if (!success) {
                logIt(
                    """
                Can't find $filePath on local storage, playing using network
                URL: ${option.mp3URL}
                """.trimIndent()
                )

                soundUtils.playAudio(option.mp3URL, option.id)
            }
        }
    }

    private fun startListening() {
        // The observer is bound to this fragment's lifecycle. Stopped and Complete are handled the
        // same way, and Error additionally shows a message.
        soundUtils.audioState.observe(this, Observer {
            it?.let { audioState ->
                when (audioState) {
                    SoundUtils.MPState.Stopped,
                    SoundUtils.MPState.Complete -> {
                        playingStopped()
                        isPlaying = false
                    }
                    SoundUtils.MPState.Playing -> {
                        isPlaying = true
                    }
                    SoundUtils.MPState.Error -> {
                        playingStopped()
                        isPlaying = false
                        showError()
                    }
                    else -> {}
                }
            }
        })
    }

    private fun showError() {
        view.displayToUser("An error occurred trying to play audio file")
    }

    /**
     * The tapped card's callback runs before the consumption check, so the card can update its own
     * state first.
     */
    private fun playingStopped() {
        onFinishedListener.invoke()

        if (shouldEnableForwardButton()) {
            markQuestionRandomly()
            // This only enables the next button. The correct value is not used by the override
            // below.
            onResultReady(true)
        }
    }

    /**
     * Both parameters are ignored. Pressing next stops any playing audio before moving forward, so
     * the sound does not continue into the next question.
     */
    override fun onResultReady(correct: Boolean, payload: Any?) {
        requireView().findViewById<ImageView>(R.id.activityListeningFragmentNextBtn)
            .enableNavigationButtonWithAlpha {
                soundUtils.stopAudio()
                goToNextQuestion()
            }
    }

    private fun goToNextQuestion() {
        onForwardPressed()
    }

    /**
     * ListenAll needs every option consumed, while other types need at least one. For example,
     * with 4 options and 3 consumed, ListenAll returns false and Listen returns true.
     */
    private fun shouldEnableForwardButton(): Boolean {
        return when (questionType) {
            ActivityType.ListenAll -> {
                options.count { it.isConsumed } == options.size
            }
            else -> {
                options.count { it.isConsumed } > 0
            }
        }
    }

    /**
     * Options without a usable leading audio asset are dropped, so the list can be shorter than
     * question.options.
     */
    private fun getLocalizedOptions(options: List<QuestionOption>): List<ListeningOption> {
        return options
            .filter { it.hasMP3() }
            .map {
                ListeningOption(
                    id = it.id,
                    mainText = it.text.orEmpty(),
                    subText = it.description,
                    mp3URL = it.audioURL,
                )
            }
    }

    /**
     * Only the first asset is checked. It has to be of type Audio and have a non-blank URL.
     */
    private fun QuestionOption.hasMP3() =
        assets != null && assets.isNotEmpty() && assets.first().assetType == AssetType.Audio && assets.first().url.isNotBlank()

    /**
     * The quick-tip helper is released before the fragment's own teardown.
     */
    override fun onDestroy() {
        helper?.onDestroy()
        super.onDestroy()
    }
}
