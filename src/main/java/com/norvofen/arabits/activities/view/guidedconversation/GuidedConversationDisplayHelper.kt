/*
 * Drives the guided conversation screen with two lists: the spoken exchange and the answer
 * options. setConversation seeds both from the opening response. Picking an option narrows the
 * options to it and shows the mic. A finished recording is stored in nextSession and the listener
 * is asked for the next step, whose response comes back through setNextStepView. Submitting
 * appends the user's line, the reply and new options with short delays, and a final statement
 * reveals the next and restart buttons. Autoplay walks the exchange through index, and each clip's
 * completion starts the next one.
 */
package com.norvofen.arabits.activities.view.guidedconversation

import android.Manifest
import android.os.CountDownTimer
import android.util.Log
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.guidedconversation.GuidedConversationItem
import com.norvofen.arabits.activities.model.guidedconversation.GuidedConversationResponse
import com.norvofen.arabits.activities.model.guidedconversation.NextSession
import com.norvofen.arabits.activities.model.guidedconversation.Options
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.activities.util.RecordingUtil
import com.norvofen.arabits.activities.view.enableNavigationButtonWithAlpha
import com.norvofen.arabits.activities.view.pronunciation.customview.SquareProgressBar
import com.norvofen.arabits.base.utils.appendBaseURL
import com.norvofen.arabits.base.utils.audioRecordingAndStoragePermissionsAvailable
import com.norvofen.arabits.base.utils.displayToUser
import com.norvofen.arabits.base.utils.getProgressInt
import com.norvofen.arabits.base.utils.safeMinus
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.utils.startTimer
import com.norvofen.arabits.dashboard.utils.SoundUtils
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.squareup.picasso.Callback
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Must be built after the fragment's view exists, because views are looked up from fragment.view
 * during construction; otherwise every view reference stays null and all view updates silently do
 * nothing.
 */
class GuidedConversationDisplayHelper constructor(
    private val fragment: GuidedConversationLearningFragment,
    val imageErrorCallback: Callback,
    private val soundsUtil: QuestionSoundsUtil,
    val listener: ConversationListener? = null
) : RecordingUtil.RecordingListener {

    /**
     * Callbacks to the owning screen; onFetchNextStep and onFinish both receive the nextSession
     * field, which this class keeps filling as the conversation advances.
     */
    interface ConversationListener {

        fun onConversationStarted()

        fun onConversationFinished()

        fun onFetchNextStep(nextSession: NextSession)

        fun onFinish(nextSession: NextSession)

        fun onConversationRestart(question: Question)
    }

    /**
     * Handles a tap on an answer option. The option list is cut down to the chosen one and its id
     * is stored in nextSession. The mic is shown, with the previous prediction text cleared and
     * the speaker disabled until a new recording has been processed.
     */
    private fun onOptionSelected(options: Options){
         optionSelected = options
         filterOption(options)
         scrollContentSmooth()
         nextSession.optionId = options._id
         show(micContainer, true)
         userText?.setText("")
         userSpeaker?.enableNavigationButtonWithAlpha(false)
    }

    /**
     * Replaces the shown options with only the chosen one and redraws the options list.
     */
    private fun filterOption(options: Options){
        conversationOptions.clear()
        conversationOptions.add(options)
        submitOption()
    }


    /**
     * Only kept so a restart can pass it back to the listener; without setQuestion the restart is
     * never reported.
     */
    private var question: Question? = null

    /**
     * Position in conversation during playback; set to -1 before autoplay so the first increment
     * lands on 0.
     */
    private var index: Int = 0

    /**
     * Position in conversationOptions of the option clip being played.
     */
    private var indexOptions = 0

    /**
     * While true, taps on items and options are ignored and each finished clip advances to the
     * next item; any manual playback, recording or reaching the end turns it off.
     */
    var autoPlay = true

    var scrollLockOn = true

    internal val recordingUtil = RecordingUtil(this, fragment.context)

    /**
     * Collects what the next request needs: submit path, statement id, finish URL, chosen option
     * id and the recorded audio file.
     */
    var nextSession = NextSession()

    /**
     * Latest step response from setNextStepView; firstConversation stays the opening response,
     * whose avatars are used for every later item.
     */
    var currentConversation : GuidedConversationResponse? = null
    private var firstConversation : GuidedConversationResponse? = null
    /**
     * Chosen answer, used by formLeftItem to build the user's line in the exchange.
     */
    private var optionSelected: Options ? = null

    /**
     * True from setConversation until the options are first shown by submitOptions.
     */
    var firstFetch = false

    /**
     * Backing list of the conversation adapter; it is resubmitted as the same instance each time
     * and then fully redrawn.
     */
    var conversation  = arrayListOf<GuidedConversationItem>()

    private  val conversationOptions = mutableListOf<Options>()

    private val adapter = GuidedConversationAdapter(imageErrorCallback) { onPlaySelected(it) }


    private val adapterAnswerOptions = GuidedConversationAnswerAdapter(imageErrorCallback,
        { onPlayOptionSelected(it)},
        { onOptionSelected(it)}
    )
    private var recyclerViewConversation: RecyclerView? = fragment.view?.findViewById(R.id.fragmentGuidedConversationFragmentRecyclerView)

    private var recyclerViewOptions: RecyclerView? = fragment.view?.findViewById(R.id.fragmentGuidedConversationAnswersRecyclerView)

    private var userText: TextView? = null

    private val micContainer: ConstraintLayout? = fragment.view?.findViewById(R.id.fragmentGuidedConversationAnswersMic)

    private var submitRecordingTTS: ImageView? = null

    private var progressBarButton: SquareProgressBar? = null

    private var questionCount: TextView? = null

    private var frameMask: FrameLayout? = null

    private var micButton: ImageView? = null

    private var nextButton: ImageView? = null

    private  var restart: LinearLayout? = null

    private var countDownTimer: CountDownTimer? = null

    internal var userSpeaker: ImageView? = null

    /**
     * Wires views, list adapters and click handlers once, from init; the view references looked up
     * here share the construction-time precondition on fragment.view.
     */
    private fun initView() {

        val flexboxLayoutManager = FlexboxLayoutManager(fragment.context)

        userText = fragment.view?.findViewById(R.id.fragmentGuidedConversationAnswersSTTTV)

        submitRecordingTTS = fragment.view?.findViewById(R.id.fragmentGuidedConversationAnswersSTTIVSend)

        progressBarButton = fragment.view?.findViewById(R.id.holderGuidedConversationAnswersMicBtnProgressButton)

        questionCount = fragment.view?.findViewById(R.id.activityParagraphFragmentCountTV)

        frameMask = fragment.view?.findViewById(R.id.holderGuidedConversationAnswersMicBtnProgressButtonframeMask)

        micButton = fragment.view?.findViewById(R.id.holderGuidedConversationAnswersMicBtnIV)

        userSpeaker = fragment.view?.findViewById(R.id.guidedConversationLearningItemSpeakerIcon)
        nextButton = fragment.view?.findViewById(R.id.fragmentGuidedConversationFragmentNextBtn)
        restart = fragment.view?.findViewById(R.id.guideConversationFragemntBoxLayoutRestartll)



        // Recording stops as soon as question audio starts, so playback and recording never run
        // together.
        soundsUtil.audioState.observe(fragment) {
            it?.let {
                when (it) {
                    SoundUtils.MPState.Playing -> {
                        recordingUtil.stopRecording()
                    }
                    else -> {
                    }
                }
            }
        }

        recyclerViewConversation?.layoutManager = LinearLayoutManager(recyclerViewConversation?.context, RecyclerView.VERTICAL, false)
        (recyclerViewConversation?.itemAnimator as SimpleItemAnimator?)?.supportsChangeAnimations = false
        // Stable ids let the list keep item views matched across the many full
        // notifyDataSetChanged refreshes.
        adapter.setHasStableIds(true)
        recyclerViewConversation?.adapter = adapter
        recyclerViewConversation?.setHasFixedSize(true)

        recyclerViewOptions?.layoutManager = LinearLayoutManager(recyclerViewOptions?.context, RecyclerView.VERTICAL, false)
        recyclerViewOptions?.adapter = adapterAnswerOptions

        flexboxLayoutManager.flexWrap = FlexWrap.WRAP

        frameMask?.setOnClickListener {
            showButtonProgressBar(false)
            recordingUtil.stopRecording()
        }

        submitRecordingTTS?.enableNavigationButtonWithAlpha(false)

        // Without the needed permissions, a tap only asks for them and doesn't record; the user
        // has to tap again once they are granted.
        micButton?.setOnClickListener {
            if (!audioRecordingAndStoragePermissionsAvailable(it.context)) {
                fragment.activity?.let { activity ->
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        1001
                    )
                }
            } else {
                onRecordingStart()
            }
        }

        restart?.setOnClickListener {
            restartConversation()
        }
    }

    init {
        initView()

    }

    /**
     * Resets the screen to its pre-conversation state: the next and restart buttons and the mic
     * container are hidden, the mic is re-armed, and both lists are emptied. The stored question
     * is then handed to the listener so it can start over.
     */
    fun restartConversation(){
        show(nextButton, false)
        show(restart, false)
        firstFetch = false
        micButton?.enableNavigationButtonWithAlpha(true, callback = {
            onRecordingStart()
        })
        show(micContainer, false)
        conversation.clear()
        conversationOptions.clear()
        adapterAnswerOptions.notifyDataSetChanged()
        adapter.notifyDataSetChanged()
        question?.let {
            listener?.onConversationRestart(it)
        }
    }

    /**
     * Called when the user submits a recognised answer. With a next statement, nextSession takes
     * its path, statement id and finish URL, and, if the opening response has an avatar, the
     * user's line, the reply and new options are added in that order. With only a prediction, just
     * the user's line is added. Both branches of the final check hide the mic container until
     * another option is picked.
     */
    private fun insertNewConversation() {
        if (currentConversation?.hasNextStatement() == true) {
            nextSession.nextPath = currentConversation?.submitRecordingUri.toString()
            nextSession.statementId = currentConversation?.nextStatement?.body?._id.toString()
            nextSession.finishUrl = currentConversation?.finishSessionUri.toString()

            if (firstConversation?.hasAvatar() == true) {
                submitRecordingTTS?.enableNavigationButtonWithAlpha(false)
                formLeftItem()
                formRightItem()
                formOptionItem()
            }
        } else if (currentConversation?.hasPredicted() == true) {
            formLeftItem()
        }

        if (currentConversation?.isFinalStatement() == true) {
            show(micContainer, false)
            userText?.setText("")
            submitRecordingTTS?.enableNavigationButtonWithAlpha(false)
        } else show(micContainer, false)
    }

    /**
     * Builds the user's line from the second avatar and the chosen option. If any of those or
     * currentConversation is missing, nothing is added, but the list is still redrawn and
     * scrolled.
     */
    private fun formLeftItem() {
        val assets = firstConversation?.avatars?.get(1)
        assets?.let { asset ->
            optionSelected?.let { option ->
                currentConversation?.let {
                    val conversationLeftItem = it.conversationLeftMapper(asset, option)
                    conversationLeftItem?.let { conversation.add(it) }
                }
            }
        }
        submit()
        scrollContentSmooth()
    }

    /**
     * The reply uses the first avatar. It is mapped at once but only added 700 ms later, so it
     * appears after the user's line.
     */
    private fun formRightItem() {
        val assets = firstConversation?.avatars?.get(0)
        val currentConversationRight: GuidedConversationItem? = if (firstConversation != null && assets != null) {
            currentConversation?.let { assets.let { assets -> it.conversationRightMapper(assets) } }
        } else {
            null
        }

        CoroutineScope(Dispatchers.Main).launch {
            delay(700)
            currentConversationRight?.let { conversation.add(it) }
            submit()
        }
    }

    /**
     * The backing option list is replaced immediately, while the list is scrolled and redrawn only
     * after 1000 ms, which is after the 700 ms reply.
     */
    private fun formOptionItem() {
        currentConversation?.let {
            val options = it.nextStatement?.options

            if (options != null) {
                conversationOptions.clear()
                conversationOptions.addAll(options)
                CoroutineScope(Dispatchers.Main).launch {
                    delay(1000)
                    scrollContentSmooth()
                    submitOption()
                }
            }
        }
    }

    /**
     * Scrolls toward the end of the conversation by targeting the position equal to the item
     * count.
     */
    private fun scrollContentSmooth() {
        recyclerViewConversation?.smoothScrollToPosition(adapter.itemCount)
    }

    private fun submitOption() {
        adapterAnswerOptions.submitList(conversationOptions)
        adapterAnswerOptions.notifyDataSetChanged()
    }

    /**
     * Order matters here. The progress bar replaces the mic button, then any conversation or
     * option playback is ended, which turns autoplay off. Options still pending from the first
     * fetch are revealed, and both question audio and recording playback are stopped before
     * recording begins. The old prediction text and speaker are cleared, since a new result is
     * coming. The timer's finish step stops recording and brings the mic button back.
     */
    private fun onRecordingStart() {

        showButtonProgressBar()

        ended()
        endedOptions()
        submitOptions()
        soundsUtil.stopAudio()
        show(micButton, false)
        recordingUtil.stopMediaPlayer()

        submitRecordingTTS?.enableNavigationButtonWithAlpha(false)


        recordingUtil.startRecording()
        userSpeaker?.enableNavigationButtonWithAlpha(false)
        userText?.setText("")
        countDownTimer = startTimer(
            doOnTick = {
                val progress = getProgressInt(safeMinus(10000F, it))
                Log.d("isrunning cancel", progress.toString())
                progressBarButton?.setProgresss(progress)
                progressBarButton?.setRoundedCorners(true, 120F)
            },
            doOnFinish = {
                recordingUtil.stopRecording()
                showButtonProgressBar(false)
            }

        )
    }

    /**
     * CountDownTimer.cancel stops the ticks without running onFinish, so onFinish is called
     * directly afterwards to run the same wrap-up as a timeout.
     */
    private fun stopTimer() {
        if (countDownTimer != null) countDownTimer?.cancel()
        if (countDownTimer != null) countDownTimer?.onFinish()
    }

    /**
     * The progress bar and its tap mask are always shown or hidden together, with the mic button
     * in the opposite state.
     */
    private fun showButtonProgressBar(show: Boolean = true) {
        show(progressBarButton, show)
        show(frameMask, show)

        show(micButton, !show)
    }

    /**
     * Entry point for the opening response. It fills nextSession's path and finish URL, clears the
     * exchange and sets firstFetch. Only when the next statement has options are the opening line
     * and options added and the statement id stored. The options themselves are drawn later by
     * submitOptions.
     */
    fun setConversation(guidedConversationResponse: GuidedConversationResponse) {
        firstConversation = guidedConversationResponse
        nextSession.nextPath = guidedConversationResponse.submitRecordingUri
        nextSession.finishUrl = guidedConversationResponse.finishSessionUri
        firstFetch = true
        conversation.clear()
        val conversationRightItem: GuidedConversationItem? = firstConversation?.conversationRightMapper()
        guidedConversationResponse.nextStatement?.options?.let { options ->
            conversationRightItem?.let { conversation.add(it) }
            conversationOptions.addAll(options)
            submit()
            nextSession.statementId = guidedConversationResponse.nextStatement?.body?._id
        }
    }

    /**
     * Shows the result of a processed recording. The mic is re-armed for a retry, and an empty
     * prediction only brings a message. Otherwise, the predicted text is shown and the speaker and
     * submit buttons are enabled.
     */
    fun setNextStepView(guidedConversationResponse: GuidedConversationResponse) {
        currentConversation = guidedConversationResponse
        micButton?.enableNavigationButtonWithAlpha(true, callback = {
            onRecordingStart()
        })
        if (currentConversation?.isPredictedTextEmpty() == true){
            onPredictedStringEmpty()
        }else {
            onSetPredictedText(guidedConversationResponse)
            onUserSpeakerEnabled()
            onSubmitButtonEnabled(conversationOptions, guidedConversationResponse)
        }

    }

    private fun onSetPredictedText(guidedConversationResponse: GuidedConversationResponse){
        if (guidedConversationResponse.hasPredicted()) {
            val predicted = guidedConversationResponse.getPredicted()
            userText?.text = predicted?.text
            userSpeaker?.setImageResource(R.drawable.ic_speaker_round_idle)
        }
    }

    private fun onPredictedStringEmpty(){
        submitRecordingTTS?.displayToUser("We didn't hear you. Please try again")
    }

    /**
     * The submit tap clears the shown options, appends the next exchange through
     * insertNewConversation and, for a final statement, shows the closing controls.
     */
    private fun onSubmitButtonEnabled(conversationOptions: MutableList<Options>, guidedConversationResponse: GuidedConversationResponse){
        submitRecordingTTS?.enableNavigationButtonWithAlpha(true, callback = {
            conversationOptions.clear()
            this.submitOption()
            insertNewConversation()
            if (guidedConversationResponse.isFinalStatement()) {
                finalStatement()
            }
        })
    }

    /**
     * The speaker replays the user's recorded wav file from the prediction. It first ends
     * conversation and option playback, then switches the icon to playing and back to idle when
     * the clip completes.
     */
    private fun onUserSpeakerEnabled(){
        userSpeaker?.enableNavigationButtonWithAlpha(true, callback = {
            ended()
            endedOptions()
            userSpeaker?.setImageResource(R.drawable.ic_speaker_round_playing)
            currentConversation!!.predicted?.wavFile?.let {
                recordingUtil.playBack(it,
                    onComplete = {
                        userSpeaker?.setImageResource(
                            R.drawable.ic_speaker_round_idle
                        )
                    })
            }
        })
    }

    /**
     * onFinish fires as soon as the final statement is submitted, while onConversationFinished
     * waits for the next button tap.
     */
    private fun finalStatement(){
        show(nextButton, true)
        show(restart, true)
        listener?.onFinish(nextSession)
        nextButton?.enableNavigationButtonWithAlpha(true, callback = {
            listener?.onConversationFinished()
        })
    }

    override fun onStarted() {

    }

    /**
     * The mic stays disabled until setNextStepView re-arms it. The file is stored in nextSession
     * before the listener is asked for the next step.
     */
    override fun onCompleted(file: File) {
        micButton?.enableNavigationButtonWithAlpha(false)
        stopTimer()
        nextSession.audioFile = file
        listener?.onFetchNextStep(nextSession)

    }

    override fun onError() {
    }

    fun setQuestion(question: Question) {
        this.question = question
    }

    /**
     * All items are hidden first, so they reveal one by one as they play. With three items, index
     * goes -1, 0, 1, 2, and then 3 fails the size check in playCurrentItem, so ended turns
     * autoplay off.
     */
    fun startConversationAutoPlay() {
        listener?.onConversationStarted()
        conversation.forEach {
            it.shouldShow = false
        }
        autoPlay = true
        scrollLockOn = true
        index = - 1
        indexOptions =  - 1
        onStart()
        playNext()
    }

    private fun playNext() {
        if (this.autoPlay) {
            index ++
            playCurrentItem()
        }
    }

    /**
     * Taps only play an item once autoplay is off; the tapped position becomes index.
     */
    private fun onPlaySelected(position: Int) {
        if (!autoPlay) {
            index = position
            playCurrentItem()
        }
    }

    private fun onPlayOptionSelected(position: Int){
        if (!autoPlay) {
            indexOptions = position
            playOptionCurrentItem()
        }
    }

    private fun onPlayOptions(options: Options){
        val audioURL = appendBaseURL(options.audioUri)
        soundsUtil.playAudio(audioURL, options.text_ar )
    }

    /**
     * Only the first call after setConversation draws the options, which happens when the first
     * autoplayed clip ends or when recording starts. Later calls do nothing.
     */
    private fun submitOptions(){
        if (firstFetch) {
            submitOption()
            firstFetch = false
        }

    }
    /**
     * Past the end of the list, playback ends instead of reading out of range.
     */
    private fun playCurrentItem() {
        if (index < conversation.size) {
            val currentDialogItem = getActiveConversationItem()
            currentDialogItem.shouldShow = true
            playItem(currentDialogItem)
            updateActiveConversation(index)
        } else { ended() }
    }

    private fun playOptionCurrentItem() {
        if (indexOptions < conversationOptions.size) {
            val currentDialogOptionItem = getActiveConversationOptionItem()
            currentDialogOptionItem.shouldShow = true
            playOptionItem(currentDialogOptionItem)
            updateActiveConversationOption(indexOptions)
        } else { endedOptions() }
    }

    /**
     * An item without audio is skipped through playNext; on a manual tap, with autoplay off, that
     * means nothing plays.
     */
    private fun playItem(currentDialog: GuidedConversationItem) {
        if (!currentDialog.assets.hasAudio()) {
            playNext()
            return
        }
        val audioURL = currentDialog.assets.audioURL
        val arabicText = currentDialog.arabicText
        // Only the options' playing highlights are cleared; autoPlay stays on, so the next item
        // follows when this clip ends.
        updateCurrentlyPlayingItemOptionView(- 1)
        recordingUtil.stopMediaPlayer()
        userSpeaker?.setImageResource(R.drawable.ic_speaker_round_idle)
        soundsUtil.playAudio(audioURL, arabicText, onCompletion = { audioPlayFinished(); submitOptions()})
    }

    /**
     * Playing an option first ends conversation autoplay. When the clip completes, the option is
     * reset and option playback ends, which clears every option highlight.
     */
    private fun playOptionItem(currentDialog: Options){
        val audioURL = appendBaseURL(currentDialog.audioUri)
        val arabicText = currentDialog.text_ar
        ended()
        recordingUtil.stopMediaPlayer()
        userSpeaker?.setImageResource(R.drawable.ic_speaker_round_idle)

        soundsUtil.playAudio(audioURL, arabicText, onCompletion = { resetCurrentItemOptionsToIdle(); endedOptions()})
    }

    /**
     * Runs when a conversation clip completes; under autoplay this chains into the next item.
     */
    private fun audioPlayFinished() {
        resetCurrentItemToIdle()
        playNext()
    }

    private fun resetCurrentItemToIdle() {
        // This relies on index still pointing at the item that just finished, which holds because
        // playNext increments only after this reset; a list cleared by a restart meanwhile has no
        // such item.
        conversation.getOrNull(index)?.isPlaying = false
        adapter.notifyDataSetChanged()
    }

    private fun resetCurrentItemOptionsToIdle(){
        // The options may have been narrowed to the chosen one while the clip played.
        conversationOptions.getOrNull(indexOptions)?.isPlaying = false
        adapter.notifyDataSetChanged()
    }

    /**
     * ended and endedOptions both turn autoplay off and clear the highlights of their own list.
     */
    internal fun ended() {
        onCompletion()
    }

    internal fun endedOptions(){
        onCompletionOptions()
    }

    private fun getActiveConversationItem(): GuidedConversationItem {
        return conversation[index]
    }

    private fun getActiveConversationOptionItem(): Options{
        return conversationOptions[indexOptions]
    }

    private fun updateActiveConversation(index: Int) {
        updateCurrentlyPlayingItemView(index)
    }

    private fun updateActiveConversationOption(index: Int){
        updateCurrentlyPlayingItemOptionView(index)
    }

    /**
     * Marks only the item at index as playing. Passing -1 matches no item, so every highlight is
     * cleared.
     */
    private fun updateCurrentlyPlayingItemView(index: Int) {
        conversation.forEachIndexed { i, dialog ->
            dialog.isPlaying = i == index
        }
        adapter.notifyDataSetChanged()
    }

    private fun updateCurrentlyPlayingItemOptionView(index: Int){
        conversationOptions.forEachIndexed { current, options ->
            options.isPlaying = current == index
        }
        adapterAnswerOptions.notifyDataSetChanged()
    }

    private fun onStart() {
        listener?.onConversationStarted()
    }

    private fun onCompletion() {
        autoPlay = false
        scrollLockOn = false
        updateCurrentlyPlayingItemView(- 1)
    }

    private fun onCompletionOptions() {
        autoPlay = false
        scrollLockOn = false
        updateCurrentlyPlayingItemOptionView(- 1)
    }

    /**
     * Hands the same list instance to the adapter again, then forces a full redraw so in-place
     * changes show up.
     */
    private fun submit() {
        adapter.submitList(conversation)
        adapter.notifyDataSetChanged()
    }

    /**
     * Stops audio and recording that would otherwise keep running after the screen is gone, and
     * drops the item list.
     */
    fun onDestroy() {
        soundsUtil.stopAudio()
        recordingUtil.onDestroy()
        conversation.clear()
    }
}
