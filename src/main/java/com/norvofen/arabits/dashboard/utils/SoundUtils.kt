/*
 * Every play call first stops the clip that came before. Callbacks check that their player is
 * still the current one before they touch the shared fields. Asset effects run on their own
 * player, so they don't interrupt the stream, and their outcome goes only to a callback, not to
 * the LiveData.
 */
package com.norvofen.arabits.dashboard.utils

import android.content.Context
import android.media.MediaPlayer
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.norvofen.arabits.activities.network.cache.CacheUtility
import com.norvofen.arabits.base.network.ErrorResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Plays one clip at a time through a MediaPlayer: streamed URLs and cached files. The clip playing
 * is known by its id and each change of playback is posted to audioState; failures are posted to
 * getError(). Bundled effects from the assets play on a player of their own.
 */
open class SoundUtils(private val context: Context) {

    enum class MPState {
        Idle, Preparing, Playing, Stopped, Complete, Error
    }

    private var player: MediaPlayer? = null
    private var localPlayer: MediaPlayer? = null
    private var currentPlayingID: String? = null
    private val state = MutableLiveData<MPState>()
    private val error = MutableLiveData<ErrorResult<*>>()

    /**
     * The same LiveData as getAudioState(). The JvmName stops this getter from clashing with that
     * method on the JVM.
     */
    val audioState: LiveData<MPState>
        @JvmName("audioStateLiveData") get() = state

    fun getAudioState(): LiveData<MPState> = state

    fun getError(): LiveData<ErrorResult<*>> = error

    fun getCurrentPlayingID(): String? = currentPlayingID

    /**
     * Sets the value directly, so it must be called on the main thread.
     */
    fun initialize() {
        stopAudio()
        state.value = MPState.Idle
    }

    /**
     * The default id is the last path segment: for a/b/clip.mp3 it is clip.mp3.
     */
    fun playAudio(url: String, id: String = url.split("/").last(), onCompletion: (() -> Unit)? = null) {
        stopAudio()
        // Set after stopAudio, because releasing the old player clears the id.
        currentPlayingID = id
        state.postValue(MPState.Preparing)
        val mp = MediaPlayer()
        player = mp
        try {
            mp.setDataSource(url)
            mp.setOnPreparedListener {
                // Starts only if this player has not been replaced in the meantime.
                if (player === mp) {
                    mp.start()
                    state.postValue(MPState.Playing)
                }
            }
            mp.setOnCompletionListener {
                release(mp)
                state.postValue(MPState.Complete)
                onCompletion?.invoke()
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            mp.setOnErrorListener { _, what, _ ->
                onPlaybackError(mp, "Error playing audio ($what)")
                true
            }
            mp.prepareAsync()
        } catch (e: Exception) {
            // Reached when setDataSource or the setup fails. Code 1022 is at or above 1000, which
            // shouldTriggerErrorPage treats as an error-page code.
            onPlaybackError(mp, "Error playing audio")
        }
    }

    fun playAudioFromExternalDirectory(fileName: String, id: String, onResult: (success: Boolean) -> Unit) {
        val file = CacheUtility.getAudioCacheDirectory(context)?.let { File(it, fileName) }
        // A missing file or a null cache directory reports false and leaves the state untouched.
        // True only means that preparation has begun.
        if (file?.isFile == true) {
            playAudio(file.path, id)
            onResult(true)
        } else {
            onResult(false)
        }
    }

    open suspend fun playAudioFromLocal(path: String, onFinished: ((Boolean) -> Unit)? = null) {
        withContext(Dispatchers.Main) {
            // Only one asset effect plays at a time; a new one releases the old one.
            localPlayer?.release()
            val mp = MediaPlayer()
            localPlayer = mp
            try {
                context.assets.openFd(path).use { mp.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
                mp.setOnCompletionListener {
                    mp.release()
                    if (localPlayer === mp) localPlayer = null
                    onFinished?.invoke(true)
                }
                mp.prepare()
                mp.start()
            } catch (e: Exception) {
                mp.release()
                if (localPlayer === mp) localPlayer = null
                onFinished?.invoke(false)
            }
        }
    }

    fun stopAudio() {
        // Does nothing, and posts no Stopped, when no player is current.
        val mp = player ?: return
        release(mp)
        state.postValue(MPState.Stopped)
    }

    private fun onPlaybackError(mp: MediaPlayer, message: String) {
        release(mp)
        state.postValue(MPState.Error)
        error.postValue(ErrorResult<Unit>(1022, message))
    }

    private fun release(mp: MediaPlayer) {
        mp.release()
        if (player === mp) {
            player = null
            currentPlayingID = null
        }
    }
}
