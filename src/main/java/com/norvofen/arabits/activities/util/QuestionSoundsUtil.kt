/*
 * Wires speaker ImageViews to audio playback from the SoundUtils base and keeps their icons in
 * step with its playback state. A tap plays a URL under an id taken from its last path segment,
 * and is skipped when that id is already current. An observer on getAudioState() then swaps idle
 * and playing icons, and detaches itself once playback has been seen and has stopped. Observers
 * bind to the lifecycleOwner given to initialize(owner), so without it audio plays but icons and
 * onFinished callbacks are not updated; destroy() drops the owner and all registrations. Answer
 * feedback sounds go through playAudioFromLocal, gated by shouldPlayAnswerSoundEffects.
 */
package com.norvofen.arabits.activities.util

import android.content.Context
import android.util.Log
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.norvofen.arabits.R
import com.norvofen.arabits.base.utils.invisible
import com.norvofen.arabits.dashboard.utils.SoundUtils

open class QuestionSoundsUtil(context : Context): SoundUtils(context){
    var lifecycleOwner: LifecycleOwner? = null

    var shouldPlayAnswerSoundEffects: Boolean = true

    val PATH_CORRECTSOUND = "sounds/correct_answer.wav"
    val PATH_INCORRECTSOUND = "sounds/incorrect_answer.wav"

    /**
     * Keyed by speaker view, and put replaces an entry for the same view. Entries are only removed
     * by destroy(), so resetAllOtherSpeakers reaches every speaker that has played since then.
     */
    private val speakersObservers : HashMap<ImageView?, Observer<MPState>> = hashMapOf()

    fun initialize(lifecycleOwner: LifecycleOwner){
        this.lifecycleOwner = lifecycleOwner
        initialize()
    }

    fun playAnswersAudioEffect(shouldPlay: Boolean) {
        shouldPlayAnswerSoundEffects = shouldPlay
    }

    suspend fun playAnswerSound(isCorrectAns: Boolean) {
        // Goes through the override below, so nothing plays while shouldPlayAnswerSoundEffects is
        // false.
        playAudioFromLocal(path =  if(isCorrectAns) PATH_CORRECTSOUND else PATH_INCORRECTSOUND)
    }

    fun setSound(
        iv: ImageView?,
        audioUrl: String,
        lifecycleOwner: LifecycleOwner,
        onFinished: (() -> Unit)? = null,
        onClicked: (() -> Unit)? = null
    ) {
        iv.invisible(false)
        // For "lessons/a1/clip.mp3" the id is "clip.mp3"; a URL without slashes is its own id.
        val audioId = audioUrl.split("/").last()
        // Checked once at wiring time, not on each tap: if this clip is already playing, the view
        // gets no click listener at all.
        if(getCurrentPlayingID() == audioId) return

        iv?.setOnClickListener {
            onClicked?.invoke()
            playAudio(audioUrl, audioId)
            // Each tap registers a further observer on the audio state; any non-Playing state
            // shows the idle icon.
            getAudioState().observe(lifecycleOwner) {
                when (it) {
                    MPState.Playing -> {
                        iv.setImageResource(R.drawable.ic_speaker_round_playing)
                    }

                    else -> iv.setImageResource(R.drawable.ic_speaker_round_idle)
                }
            }
            // Runs right after the observer is registered, not when playback ends.
            onFinished?.invoke()
        }
    }
    fun setSoundOption(
        iv: ImageView?,
        audioUrl: String,
        idleResource : Int = 0,
        playingRes : Int = 0,
        onClicked: (() -> Unit)? = null,
        onFinished: (() -> Unit)? = null
    ) {
        iv.invisible(false)

        iv?.setOnClickListener {
            // onClicked is forwarded to the observer, so it fires when the state turns Playing
            // rather than at the tap.
            playAudioFromIV(iv,audioUrl, idleResource, playingRes, onClicked, onFinished)
        }
    }

    fun setSoundOption(
        iv: ImageView?,
        audioUrl: String,
        onClicked: (() -> Unit)? = null,
        onFinished: (() -> Unit)? = null
    ) {
        iv.invisible(false)
        // The speaker is enabled when it is wired, so a tap reaches it; onFinished sets isEnabled
        // again once a click has started playback.
        iv?.isEnabled = true

        iv?.setOnClickListener {
            onClicked?.invoke()
            playAudioFromIV(
                iv,
                audioUrl,
                onFinished = {
                    iv.isEnabled = true
                    onFinished?.invoke()
                }
            )
        }
    }

    fun playAudioFromIV(
        iv: ImageView?,
        audioUrl: String,
        idleResource : Int,
        playingRes : Int,
        onClicked: (() -> Unit)? = null,
        onFinished: (() -> Unit)? = null
    ){
        val audioId = audioUrl.split("/").last()
        if(getCurrentPlayingID() == audioId) return

        playAudio(audioUrl, audioId)

        // Without a lifecycleOwner the audio still plays, but no observer is attached and
        // onFinished is never called.
        lifecycleOwner?.let {
            val observer = getObserver(iv, idleResource, playingRes, onClicked)
            getAudioState().observe(it ,observer)
            onFinished?.invoke()
            speakersObservers.put(iv, observer)
        }
    }

    fun playAudioFromIV(
        iv: ImageView?,
        audioUrl: String,
        onFinished: (() -> Unit)? = null
    ){
        val audioId = audioUrl.split("/").last()
        if(getCurrentPlayingID() == audioId) return

        playAudio(audioUrl, audioId)

        // Runs before the new observer is added, so every earlier speaker shows idle. Its observer
        // stops updating icons, and so does any other observer bound to the same owner.
        resetAllOtherSpeakers()

        lifecycleOwner?.let {
            val observer = getObserver(iv)
            getAudioState().observe(it ,observer)
            onFinished?.invoke()
            speakersObservers.put(iv, observer)
        }

        // Set directly so the icon switches at once instead of waiting for the first Playing
        // state.
        iv?.setImageResource(R.drawable.ic_speaker_round_playing)
    }

    private fun resetAllOtherSpeakers(){
        speakersObservers.forEach {
            it.key?.setImageResource(R.drawable.ic_speaker_round_idle)
        }

        lifecycleOwner?.let { getAudioState().removeObservers(it) }
    }

    private fun getObserver(iv: ImageView?): Observer<MPState> {
        return object : Observer<MPState> {
            /**
             * Guards removal: a non-Playing state seen before playback starts leaves the observer
             * attached; once Playing has been seen, the next non-Playing state detaches it.
             */
            var playedOnce = false
            override fun onChanged(t: MPState?) {
                Log.d("SOUND UTILS", "State: $t")
                when (t) {
                    MPState.Playing -> {
                        iv?.setImageResource(R.drawable.ic_speaker_round_playing)
                        playedOnce = true
                    }
                    else ->{
                        Log.d("SOUND UTILS", "Setting idle icon")
                        iv?.setImageResource(R.drawable.ic_speaker_round_idle)
                        if(playedOnce) getAudioState().removeObserver(this)
                    }
                }
            }
        }
    }

    private fun getObserver(
        iv: ImageView?,
        idleResource : Int,
        playingRes : Int,
        onClicked: (() -> Unit)? = null,
        onFinish: (() -> Unit)? = null
    ): Observer<MPState> {
        return object : Observer<MPState> {
            var playedOnce = false
            override fun onChanged(t: MPState?) {
                Log.d("SOUND UTILS", "State: $t")
                when (t) {
                    MPState.Playing -> {
                        // Called on every Playing state this observer sees, not at the tap.
                        onClicked?.invoke()
                        iv?.setImageResource(playingRes)
                        playedOnce = true
                    }
                    else ->{
                        Log.d("SOUND UTILS", "Setting idle icon")
                        iv?.setImageResource(idleResource)
                        onFinish?.invoke()
                        if(playedOnce) getAudioState().removeObserver(this)
                    }
                }
            }
        }
    }

    fun destroy() {
        lifecycleOwner?.let {
            getAudioState().removeObservers(it)
        }
        // After this, playAudioFromIV still plays but attaches no observers until
        // initialize(owner) runs again.
        lifecycleOwner = null
        speakersObservers.clear()
    }

    // Local sounds are skipped while answer sound effects are turned off
    override suspend fun playAudioFromLocal(path: String, onFinished: ((Boolean) -> Unit)?) {
        // When skipped, onFinished is not invoked either.
        if (shouldPlayAnswerSoundEffects) {
            super.playAudioFromLocal(path, onFinished)
        }
    }

}
