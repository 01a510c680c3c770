/*
 * Records microphone audio into numbered WAV files under the context's files directory, plays
 * clips back, and reports to a RecordingListener. startRecording opens a new file, starts an
 * OmRecorder WAV recorder and schedules stopRecording on the handler after recordingDuration.
 * stopRecording runs either when called directly or from that callback; it ends the take and
 * passes the last file in recordingsList to onCompleted. The recording flag and recordingsList are
 * shared by these methods, and onDestroy deletes every listed file. Playback keeps one MediaPlayer
 * in mp and uses currentId, the file name of the clip playing, to ignore a repeated request for
 * that clip.
 */
package com.norvofen.arabits.activities.util

import android.content.Context
import android.media.AudioFormat
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.util.Log
import android.widget.ProgressBar
import java.io.File
import omrecorder.AudioRecordConfig
import omrecorder.OmRecorder
import omrecorder.PullTransport
import omrecorder.PullableSource
import omrecorder.Recorder
import omrecorder.WriteAction

class RecordingUtil(private val listener: RecordingListener, private val context: Context?) {

    private var mediaRecorder: Recorder? = null
    private var recording = false
    private val recordingDuration = 10000L
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds this
     * object.
     */
    private var handler = Handler()
    private var currentId: String = ""

    private var progressBar: ProgressBar? = null

    /**
     * Holds every take file in creation order; its size names the next file and its last entry is
     * the current take.
     */
    private val recordingsList: ArrayList<File> = ArrayList()

    private val stopListeningCallback = Runnable { stopRecording() }

    /**
     * Mono 16-bit PCM from the microphone at 16000 Hz, which is 32000 bytes of audio per second.
     */
    private fun getPullableSource() =
        PullableSource.Default(
            AudioRecordConfig.Default(
                MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT,
                AudioFormat.CHANNEL_IN_MONO, 16000
            )
        )

    private fun getPullTransport() = PullTransport.Default(getPullableSource())

    fun startRecording() {
        try {
            // The name comes from the list size before the add, so takes are recording0.wav,
            // recording1.wav and so on; the file stays listed even if starting then fails.
            val recordingFile = getFileForRecording()
            recordingsList.add(recordingFile)
            // A take still running is stopped before its recorder is replaced.
            if (recording) mediaRecorder?.stopRecording()
            mediaRecorder = OmRecorder.wav(
                PullTransport.Noise(
                    getPullableSource(),
                    WriteAction.Default(),
                    Recorder.OnSilenceListener { },
                    200
                ),
                recordingFile
            )
            mediaRecorder?.startRecording()
            recording = true
            listener.onStarted()

            logIt("Recording Started")

            // Removing the earlier take's pending stop gives each new take the full 10 seconds.
            handler.removeCallbacks(stopListeningCallback)
            handler.postDelayed(stopListeningCallback, recordingDuration)
        } catch (e: Exception) {
            logIt("Exception thrown: ${e.message}")
            e.printStackTrace()
            listener.onError()
        }
    }

    private fun getFileForRecording(): File {
        val filePath = "/recording${recordingsList.size}.wav"
        return File(context?.filesDir, filePath)
    }

    fun stopRecording() {
        try {
            // When a take was already stopped directly, the later delayed callback does nothing
            // here.
            if (recording) {
                mediaRecorder?.stopRecording()
                recording = false
                val recordingFile = recordingsList.last()
                listener.onCompleted(recordingFile)
                logIt("Recording Complete, file: $recordingFile")
            }

        } catch (e: Exception) {
            logIt("Exception thrown: ${e.message}")
            e.printStackTrace()
            listener.onError()
        }
    }

    /**
     * Stops any take and playback and deletes every take made by this instance, so files handed
     * to onCompleted become invalid after this call.
     */
    fun onDestroy() {
        handler.removeCallbacks(stopListeningCallback)
        if (recording) mediaRecorder?.stopRecording()
        recording = false
        stopMediaPlayer()
        recordingsList.forEach {
            val deleted = it.delete()
            logIt("Deleting ${it.path}, success: $deleted")
        }
    }

    interface RecordingListener {
        fun onCompleted(file: File)
        fun onError()
        fun onStarted()
    }

    /* Audio Playback */

    var mp: MediaPlayer = MediaPlayer()

    fun playBack(filepath: String, onComplete: () -> Unit) {
        // The id is the last path segment, e.g. "/a/b/recording2.wav" gives "recording2.wav".
        val id = filepath.split("/").last()
        if (alreadyPlaying(id)) return
        currentId = id
        stopMediaPlayer()

        try {
            mp = MediaPlayer()
            mp.setDataSource(filepath)
            mp.prepare()
            mp.start()
            // Clearing currentId lets the same clip be played again.
            mp.setOnCompletionListener {
                mp.stop()
                currentId = ""
                mp.release()
                onComplete()
            }
            mp.setOnErrorListener { _, _, _ ->
                stopMediaPlayer()
                currentId = ""
                logIt("Media Player on Error Listener on playAudio")
                listener.onError()
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return@setOnErrorListener true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The file could not be played: the clip can be tried again, and the caller is told.
            currentId = ""
            listener.onError()
            onComplete()
        }
    }


    fun stopMediaPlayer() {
        try {
            mp.stop()
            mp.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun alreadyPlaying(optionID: String): Boolean {
        return currentId.isNotBlank() && currentId == optionID
    }

    fun logIt(message: String) {
        Log.d("RecorderUtil", message)
    }
}
