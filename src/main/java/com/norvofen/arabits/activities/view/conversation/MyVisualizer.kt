/*
 * Process-wide holder for one MediaPlayer used by a BlobVisualizer. set must run before attach, or
 * attach does nothing. destroy stops and releases the player and clears the stored references.
 */
package com.norvofen.arabits.activities.view.conversation

import android.media.MediaPlayer
import android.util.Log
import com.gauravk.audiovisualizer.visualizer.BlobVisualizer

object MyVisualizer {
    private var visualizer: BlobVisualizer? = null
    private var mediaPlayer: MediaPlayer? = null
    fun set(mMediaPlayer: MediaPlayer) { mediaPlayer = mMediaPlayer }
    fun attach(view: BlobVisualizer) {
        mediaPlayer?.let {
            view.setAudioSessionId(it.audioSessionId)
        }
    }
    fun destroy(){
        try {
            visualizer?.release()
            visualizer = null
            mediaPlayer?.run {
                setOnErrorListener(null)
                stop()
                release()
            }
            mediaPlayer = null
        } catch (e: Exception){
            Log.d(javaClass.simpleName, e.message.toString())
            e.printStackTrace()
        }
    }
}
