/*
 * Robolectric tests that each build one activity part on its own and drive it directly. They cover
 * mapping a saved results history back to question-and-answer objects, conversation autoplay under
 * ShadowMediaPlayer timing, RecordingUtil's playback failure and teardown, and the
 * guided-conversation diff callback. No test depends on another. The global Koin context is
 * stopped after each test so that nothing registered for one test's application carries into the
 * next.
 */
package com.norvofen.arabits.activities

import android.os.Looper
import com.norvofen.arabits.activities.model.ActivityAsset
import com.norvofen.arabits.activities.model.AssetType
import com.norvofen.arabits.activities.model.QuestionContent
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.conversation.ConversationItem
import com.norvofen.arabits.activities.model.guidedconversation.Options
import com.norvofen.arabits.activities.network.userprogress.AnswerStatus
import com.norvofen.arabits.activities.network.userprogress.QuestionAndAnswerResponseObject
import com.norvofen.arabits.activities.network.userprogress.QuestionAndAnswersHistoryResponse
import com.norvofen.arabits.activities.network.userprogress.toQnA
import com.norvofen.arabits.activities.util.QuestionSoundsUtil
import com.norvofen.arabits.activities.util.RecordingUtil
import com.norvofen.arabits.activities.view.conversation.ConversationDisplayHelper
import com.norvofen.arabits.activities.view.guidedconversation.GuidedConversationAnswerAdapter
import com.norvofen.arabits.dashboard.model.activity.ActivityType
import com.squareup.picasso.Callback
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The parts of a bit that work alone: results history, conversation playback, recordings and option lists. */
@RunWith(RobolectricTestRunner::class)
class ActivitiesPartsTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun historyAnswersKeepTheIdsOfTheChosenOptions() {
        // Each option's id doubles as its text, and only "a1" is marked correct.
        val options = listOf("a1", "a2", "a3").map { QuestionOption(it, it, "", it == "a1", null, null) }
        // A single history entry whose given answers are the ids "a1" and "a3", one right and one
        // wrong, with status wrong.
        val history = QuestionAndAnswersHistoryResponse(listOf(QuestionAndAnswerResponseObject(
            "id-q1", "q1", QuestionContent("question", "", null), ActivityType.MCQ, options, null, 10,
            listOf("a1", "a3"), AnswerStatus.wrong)))
        // toQnA must turn the stored id strings back into option objects, keeping both ids in the
        // given order, the wrong "a3" included.
        assertEquals(listOf("a1", "a3"), history.toQnA().single().answersGiven.map { it.id })
    }

    @Test
    fun conversationPlaysOnPastALineWithoutAudio() {
        // Every clip the shadow player loads lasts 1000 ms and prepares with no delay, so an audio
        // line takes one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        var finished = 0
        // The image callback does nothing; only the listener's finished count is checked.
        val helper = ConversationDisplayHelper(null, object : Callback {
            override fun onSuccess() {}
            override fun onError(e: Exception?) {}
        }, QuestionSoundsUtil(app), object : ConversationDisplayHelper.ConversationListener {
            override fun onConversationStarted() {}
            override fun onConversationFinished() { finished++ }
        })
        // Builds a conversation line that carries an audio asset only when audio is true, so "b"
        // below has no assets.
        fun line(text: String, audio: Boolean) = ConversationItem("right", text, "",
            if (audio) listOf(ActivityAsset("audio/$text.mp3", AssetType.Audio)) else emptyList())
        helper.setConversation(listOf(line("a", true), line("b", false), line("c", true)))
        helper.startConversationAutoPlay()
        // Five seconds of main-looper time is more than the two one-second clips need, so a stall
        // at the silent line "b" would leave finished at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("the conversation ends once", 1, finished)
    }

    @Test
    fun recordingsAreLetGoOfWhenTheirScreenGoes() {
        val events = mutableListOf<String>()
        // Every callback is recorded as an event so the second half can check that nothing
        // completes after teardown.
        val recorder = RecordingUtil(object : RecordingUtil.RecordingListener {
            override fun onCompleted(file: File) { events += "completed" }
            override fun onError() { events += "error" }
            override fun onStarted() {}
        }, app)
        // A recording that cannot be played ends its playback, and can be tried again.
        val missing = File(app.filesDir, "missing.wav").path
        // Two calls in a row: the second shows that the first failure left the recorder able to
        // play again, and each call must run its end callback.
        repeat(2) { recorder.playBack(missing) { events += "ended" } }
        assertEquals(2, events.count { it == "ended" })

        events.clear()
        // A real recording is started and given 300 ms of wall time before the screen goes away.
        recorder.startRecording()
        Thread.sleep(300)
        // onDestroy comes before the recording has finished on its own.
        recorder.onDestroy()
        // Eleven seconds of looper time lets anything the recorder posted to the main thread run
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertFalse("no take is reported after the screen went", events.contains("completed"))
    }

    @Test
    fun answerOptionIsRedrawnWhenItStartsOrStopsPlaying() {
        val idle = Options("o1", "نعم", "yes", "audio/yes.mp3")
        // copy() followed by apply changes only isPlaying, so that flag is the only difference
        // between the two objects.
        val playing = idle.copy().apply { isPlaying = true }
        // If contents compared equal, the list would not rebind the row and the play state would
        // not show.
        assertFalse(GuidedConversationAnswerAdapter.ConversationItemDiffCallback().areContentsTheSame(idle, playing))
    }
}
