/*
 * Runs the app's learning screens under Robolectric against the Backend object, which records
 * every request and keeps each learner's topic progress, energy and subscription. Before each test
 * the Backend starts and the learner logs in through the app's own SessionController; after each
 * test Koin is stopped. Each test builds a bit's screen from a BitInfoBundle intent extra (start,
 * open), drives it the way a learner would (answer, tap, reviewNext), then checks what is shown on
 * screen and what the Backend received. Every wait goes through await, which steps the main looper
 * with idle, and idle takes one frame's time whenever a test has paused the Choreographer.
 */
package com.norvofen.arabits.activities

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.norvofen.arabits.R
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.guidedconversation.NextSession
import com.norvofen.arabits.activities.network.ActivitiesRepository
import com.norvofen.arabits.activities.view.ReinforcementActivity
import com.norvofen.arabits.activities.view.newrerrange.deserializeOption
import com.norvofen.arabits.activities.view.guidedconversation.GuidedConversationViewModel
import com.norvofen.arabits.activities.view.results.ResultsActivity
import com.norvofen.arabits.base.BaseViewModel
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.local.Prefs
import com.norvofen.arabits.base.network.AuthImageLoader
import com.norvofen.arabits.dashboard.model.BitInfoBundle
import com.norvofen.arabits.dashboard.model.LessonType
import com.norvofen.arabits.dashboard.view.DashboardActivity
import com.norvofen.arabits.login.model.LoginObject
import com.norvofen.arabits.login.Screen
import com.norvofen.arabits.subscription.view.SubscribeActivity
import com.squareup.picasso.Picasso
import java.io.Serializable
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.DragEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.backend.Backend

/**
 * Taking a bit of each activity type (J9, J10), a practice test with its results (J11), a course
 * assessment and its interruption (J12), a reinforcement session (J13) and running out of energy
 * (J14), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp", application = com.norvofen.arabits.base.ArabitsBaseApplication::class)
class ActivitiesJobsTest {
    /**
     * All login, progress, energy and request checks use this username, so
     * Backend.setTopicProgress, setEnergy and setSubscription must be given the same value.
     */
    private val learner = "learner@example.com"

    @Before
    fun startBackend() {
        // The Backend is started before the login below so that the login call has a server to
        // reach.
        Backend.start()
        // The Koin context already exists at this point because the application Robolectric
        // created started it.
        val session = KoinContextHandler.get().get<SessionController>()
        // runBlocking waits for the login to finish, so every test starts with a logged-in
        // learner.
        runBlocking { session.attemptLogin(LoginObject(learner, "Learner123!")) }
        // Robolectric's media player plays any clip, for one second.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // The image loader the splash screen sets up when the app starts.
        runCatching { Picasso.setSingletonInstance(AuthImageLoader(RuntimeEnvironment.getApplication(), session).getPicasso()) }
    }

    /**
     * Shadow state is shared between tests, so the microphone source that speak sets is cleared
     * here and Koin is stopped, leaving the next test's application to start both afresh.
     */
    @After
    fun stopApp() {
        // Without this, a silent or loud source set by one test would feed the next test's
        // recordings.
        ShadowAudioRecord.clearSource()
        stopKoin()
    }

    @Test
    fun learningBitRepeatsTheWrongAnswerThenOffersTheNextBit() {
        // The fifth argument is false here and true for the practice tests further down.
        val screen = open(BitInfoBundle("course-basics", "basics-greetings", "greetings-mcq", "bit-greetings-3", false, LessonType.Learn))

        // The first answer is a wrong one, so the improvement round below has a question to ask
        // again.
        answer(screen, "مساء الخير")
        // The answer review dialog shows incorrect_answer for the wrong pick.
        assertEquals(screen.getString(R.string.incorrect_answer), text(review(), R.id.activityMCQAnsweredDialogCorrectTV))
        reviewNext()
        answer(screen, "Thank you")
        reviewNext()
        // The improvement round asks the question answered wrong again.
        answer(screen, "صباح الخير")
        reviewNext()

        // The completion dialog is recognised by its practiceCompletionImageView, which the answer
        // review dialog does not have.
        await("completion dialog") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.practiceCompletionImageView) != null } }
        // The !! fails the test if the Backend holds no progress for the topic at all.
        val progress = Backend.topicProgress(learner, "greetings-mcq")!!
        assertEquals("the one scored question right in the end", 1 to 1, progress.score to progress.total)
    }

    /**
     * A practice test: two multiple choice questions, then an arranging question answered by
     * tapping three letters, then the results screen.
     */
    @Test
    fun practiceTestShowsItsResults() {
        val screen = open(BitInfoBundle("course-basics", "basics-letters", "letters-test", "bit-letters-t1", true, LessonType.Learn))
        answer(screen, "ب")
        answer(screen, "ج")
        for (letter in listOf("ب", "ا", "ب")) {
            // The options list is looked up again on every pass because it is rebuilt after each
            // tap.
            val options = await("letters") { screen.findViewById<ViewGroup>(R.id.activityArrangeQuestionHolderOptionsRecyclerView) }
            tap(await("letter $letter") { textView(options, letter) })
        }
        // A practice test shows no answer review, so Next goes straight on.
        screen.findViewById<View>(R.id.activityArrangeFragmentNextBtn).performClick()

        // The results screen is started for a result, and Robolectric only records that start, so
        // the test builds the activity itself from the recorded intent.
        val intent = await("results screen start") { shadowOf(screen).nextStartedActivityForResult?.intent }
        val results = Robolectric.buildActivity(ResultsActivity::class.java, intent).setup().get()
        await("score") { textView(results.window.decorView, "3/3") }
        assertTrue(texts(results).contains("Listening"))
        // The status the Backend recorded for the finished test.
        assertEquals(10, Backend.topicProgress(learner, "letters-test")!!.status)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the drawing is really drawn, to be checked
    fun writtenLetterIsCheckedByTheHandwritingService() {
        val screen = open(BitInfoBundle("course-basics", "basics-letters", "letters-write", "bit-letters-3", false, LessonType.Learn))
        // The demo plays first; the try button only becomes visible when the demo ends.
        tap(await("try after the demo") { screen.findViewById<View>(R.id.writingDemoTryBtn)?.takeIf { it.isShown } })
        val canvas = screen.findViewById<View>(R.id.activityWritingFragmentDrawingCanvas)
        // All touch events share one timestamp; the canvas reacts to their positions only.
        val time = SystemClock.uptimeMillis()
        // A stroke from corner to corner and back along the other diagonal, as a letter is drawn.
        val (w, h) = canvas.width.toFloat() to canvas.height.toFloat()
        listOf(Triple(MotionEvent.ACTION_DOWN, 0.1f, 0.1f), Triple(MotionEvent.ACTION_MOVE, 0.9f, 0.9f),
            Triple(MotionEvent.ACTION_MOVE, 0.9f, 0.1f), Triple(MotionEvent.ACTION_MOVE, 0.1f, 0.9f), Triple(MotionEvent.ACTION_UP, 0.1f, 0.9f))
            .forEach { (action, x, y) -> canvas.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x * w, y * h, 0)) }
        // Next sends the drawing to the handwriting service and starts the timer icon.
        screen.findViewById<View>(R.id.activityWritingFragmentNextBtn).performClick()

        val timer = screen.findViewById<ImageView>(R.id.activityWritingFragmentTimer)
        // The timer's drawable stays activity_writing_timer until the verdict arrives, so the wait
        // ends on the first other drawable.
        await("verdict") { shadowOf(timer.drawable).createdFromResId.takeIf { it != R.drawable.activity_writing_timer } }
        assertEquals(R.drawable.ic_correct, shadowOf(timer.drawable).createdFromResId)
        // The verdict must come from the server, not from a check made on the device.
        assertTrue(Backend.requests().any { it.startsWith("POST /writing/predict") })
    }

    @Test
    fun courseAssessmentEndsWhenTheTimeRunsOutAndIsRememberedWhenLeft() {
        // The assessment needs an active subscription on the Backend.
        Backend.setSubscription(learner, "active")
        // Gives each of these topics of the course progress before the assessment opens, with the
        // values 10 and 2.
        listOf("greetings-mcq", "greetings-test", "numbers-cards", "numbers-order", "numbers-test")
            .forEach { Backend.setTopicProgress(learner, it, 10, 2) }
        // isLastAssessment makes a failed result show the last_assessment_failed_message when Next
        // is tapped.
        val assessment = BitInfoBundle("course-basics", "basics-assessment", "basics-final", "bit-basics-final", true, LessonType.Assessment, 1)
            .apply { isLastAssessment = true }
        // Animation frames would otherwise move Robolectric's clock, and the timer's ring animates
        // over the whole minute.
        ShadowChoreographer.setPaused(true)

        val screen = open(assessment, CourseAssessmentActivity::class.java)
        // Only the first of the four questions is answered, correctly; the others are left to the
        // timer.
        answer(screen, "ت")
        // 61 seconds of app time pass the one-minute timer by one second, so the assessment ends
        // by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        val intent = await("results screen start") { shadowOf(screen).nextStartedActivityForResult?.intent }
        val results = Robolectric.buildActivity(ResultsActivity::class.java, intent).setup().get()
        await("score") { results.findViewById<TextView>(R.id.assessmentScoreTv)?.text?.toString()?.takeIf { it.isNotEmpty() } }
        // One right answer out of four questions gives 1/4.
        assertEquals("1/4", results.findViewById<TextView>(R.id.assessmentScoreTv).text.toString())
        assertEquals("questions left unanswered count as wrong", 9, Backend.topicProgress(learner, "basics-final")!!.status)
        // An assessment that ended by its timer leaves no interruption behind.
        assertFalse(prefs().isTherePendingInterruptedAssessment())
        // Failed, the last assessment's Next shows a message, then closes the results: one tap.
        tap(results.findViewById(R.id.activityAssessmentFragmentNextBtn))
        await("message") { textView(results.window.decorView, results.getString(R.string.last_assessment_failed_message)) }
        await("results closed") { results.takeIf { it.isFinishing } }

        // The same intent opens the assessment again, starting from its first question.
        val again = Robolectric.buildActivity(CourseAssessmentActivity::class.java, screen.intent).setup()
        await("first question again") { textView(again.get().window.decorView, "ت") }
        // finish followed by pause is how the screen is left in the middle of the assessment,
        // which is when the interruption is stored in Prefs.
        again.get().finish()
        again.pause()
        await("interruption saved") { prefs().isTherePendingInterruptedAssessment().takeIf { it } }
        // Prefs keeps the course and lesson ids of the interrupted assessment, in that order.
        assertEquals("course-basics" to "basics-assessment", prefs().getInterruptedAssessmentIDs())
    }

    @Test
    fun paragraphIsReadInArabicAndItsQuestionIsAnswered() {
        ShadowChoreographer.setPaused(true)
        val reading = open(BitInfoBundle("course-everyday", "everyday-family", "family-paragraph", "bit-family-3", false, LessonType.Learn))
        // The paragraph learning screen shows the whole Arabic text once it is loaded.
        await("the Arabic paragraph") { textView(reading.window.decorView, "اسمي سارة. عندي أخ واحد وأختان. أبي مهندس وأمي معلمة.") }
        // Progress for the test topic is set before the quiz opens, so the quiz screen finds it
        // there.
        Backend.setTopicProgress(learner, "family-test", 2, 0)
        val quiz = open(BitInfoBundle("course-everyday", "everyday-family", "family-test", "bit-family-t1", true, LessonType.Learn))
        val option = await("option") { textView(quiz.window.decorView, "واحد") }
        // getGlobalVisibleRect returns false when no part of the option is on the screen, for
        // example when it has been scrolled or clipped away.
        assertTrue("the option is on the screen", option.getGlobalVisibleRect(Rect()))
        tap(option)
        // performClick returns true only if a click listener ran, so a still locked Next fails
        // here.
        assertTrue("next opens once an option is picked", quiz.findViewById<View>(R.id.activityParagraphFragmentNextBtn).performClick())
    }

    @Test
    fun vocabularyCardsGoOnOnceTheirAudioHasPlayed() {
        ShadowChoreographer.setPaused(true)
        // Progress for the card topic starts at 2 and 0, so completing one card is reported as 1
        // of 2.
        Backend.setTopicProgress(learner, "greetings-words", 2, 0)
        val screen = open(BitInfoBundle("course-basics", "basics-greetings", "greetings-words", "bit-greetings-1", false, LessonType.Learn))
        for (word in listOf("مرحبا", "السلام عليكم")) {
            await("card $word") { textView(screen.window.decorView, word) }
            val next = screen.findViewById<View>(R.id.activityVocabularyFragmentNextBtn)
            // While the word is unheard, Next has no click listener, so performClick returns
            // false.
            assertFalse("next is locked while the word is unheard", next.performClick())
            // The clip starts after a second and plays for one.
            await("the word heard") { pass(200); next.takeIf { it.performClick() } }
            // Lets the next card be laid out before its text is looked for.
            idle()
        }
        val dialog = await("bit completion") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.practiceCompletionDialogMessageTV) != null } }
        assertEquals("1 of 2 completed", text(dialog, R.id.practiceCompletionDialogMessageTV))
        // One answer is submitted for each of the two cards.
        assertEquals(2, Backend.requests().count { it == "POST /dashboard/submit/answer" })
    }

    @Test
    fun conversationPlaysLineByLineAfterTheTipThenGoesOn() {
        ShadowChoreographer.setPaused(true)
        // The conversation screen asks for the microphone, so the permission is granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val screen = open(BitInfoBundle("course-everyday", "everyday-family", "family-conversation", "bit-family-1", false, LessonType.Learn))
        val tip = await("quick tip") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.conversationLearningTipHolderTBtn) != null } }
        // Closing the tip is what starts the lines playing.
        tip.findViewById<View>(R.id.conversationLearningTipHolderTBtn).performClick()
        val next = screen.findViewById<View>(R.id.activityConversationFragmentNextBtn)
        // Half a second into playback, Next must still be locked.
        pass(500)
        assertFalse("next is locked while the lines play", next.performClick())
        // Each line shows as it plays; next opens after the last one.
        await("the conversation's end") { pass(200); textView(screen.window.decorView, "تشرفنا يا ليلى.")?.takeIf { next.performClick() } }
        await("bit completion") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.practiceCompletionDialogMessageTV) != null } }
        // The conversation's lines are loaded from the server by their conversation id.
        assertTrue(Backend.requests().contains("GET /conversations/family-intro"))
    }

    @Test
    fun conversationPracticeReplyDroppedIntoTheChatIsJudged() {
        ShadowChoreographer.setPaused(true)
        // Progress for the test topic starts at 2 and 0 before the test opens.
        Backend.setTopicProgress(learner, "greetings-test", 2, 0)
        val screen = open(BitInfoBundle("course-basics", "basics-greetings", "greetings-test", "bit-greetings-t1", true, LessonType.Learn))
        val reply = await("reply") { textView(screen.window.decorView, "وعليكم السلام") }
        var card: View = reply
        // Climbs from the reply's text to the card view that holds the QuestionOption as its tag,
        // which is what gets dragged.
        while (card.tag !is QuestionOption) card = card.parent as View
        // The system carries the dragged card's data to the drop target, as a drag does.
        val data = ClipData("reply", arrayOf("text/plain"),
            ClipData.Item(Intent().putExtra("option", card.tag as Serializable)))
        // The blank is found by the placeholder text msg_drag_and_drop, which it shows until
        // something is dropped on it.
        val blank = await("blank") { textView(screen.window.decorView, screen.getString(R.string.msg_drag_and_drop)) }
        // Only the drop is sent: this target accepts it without having seen a drag start, unlike
        // the word places further down.
        blank.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(data).build())
        idle()
        screen.findViewById<View>(R.id.activityConversationPracticeFragmentNextBtn).performClick()
        idle()
        // The second question of the test is a multiple choice question.
        answer(screen, "مرحبا")
        // The test ends only after both answers have been handled, so the Backend's progress is
        // read after the results screen is started.
        await("results screen start") { shadowOf(screen).nextStartedActivityForResult?.intent }
        val progress = Backend.topicProgress(learner, "greetings-test")!!
        // Both questions answered right gives 2 of 2.
        assertEquals(2 to 2, progress.score to progress.total)
    }

    @Test
    fun energyRunningOutDuringAnswersStopsTheBitWithTheOutOfEnergyDialog() {
        ShadowChoreographer.setPaused(true)
        // With a single unit of energy, one wrong answer uses it up.
        Backend.setEnergy(learner, 1)
        val screen = open(BitInfoBundle("course-basics", "basics-greetings", "greetings-mcq", "bit-greetings-3", false, LessonType.Learn))
        // The energy bar is shown for a learner with no subscription, which is the case here.
        await("energy bar") { screen.findViewById<View>(R.id.EnergyBar)?.takeIf { it.isShown } }
        // The wrong answer is the one that costs the last unit of energy.
        answer(screen, "مساء الخير")
        reviewNext()
        pass(3000) // the bar's animation takes the lost bit
        // The Backend must record zero energy before the next answer, or the out-of-energy path is
        // not taken.
        await("energy used up") { Backend.energy(learner).takeIf { it == 0 } }
        answer(screen, "Thank you")
        val dialog = await("out of energy") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.freeBitsConsumedDialogSubscribeBTN) != null } }
        // The dialog's subscribe button leads to SubscribeActivity.
        dialog.findViewById<View>(R.id.freeBitsConsumedDialogSubscribeBTN).performClick()
        assertEquals(SubscribeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        // Only the first, wrong answer is submitted; the one given after energy ran out is not.
        assertEquals("the answer given without energy is not sent", 1, Backend.requests().count { it == "POST /dashboard/submit/answer" })
    }

    @Test
    fun spokenWordIsScoredByTheSpeechServiceThenTheBitGoesOn() {
        ShadowChoreographer.setPaused(true)
        grantMicrophone()
        // A loud tone makes the recording heard, so the speech service has something to score.
        speak(loud = true)
        val screen = open(BitInfoBundle("course-everyday", "everyday-food", "food-pronounce", "bit-food-1", false, LessonType.Learn))
        // Tapping the microphone starts the recording.
        tap(await("microphone") { screen.findViewById<View>(R.id.activityPronounceMicBtnIV)?.takeIf { it.isShown } })
        // This is a real sleep, not app time: the recording thread reads the microphone in real
        // time, 10 ms for each read that speak sets up.
        Thread.sleep(300)
        // Tapping the mask over the microphone stops the recording and sends it.
        tap(screen.findViewById(R.id.frameMask))
        // The question holder is shown again once the score has come back.
        await("scored") { screen.findViewById<View>(R.id.activityPronounceFragmentQuestionHolder)?.takeIf { it.isShown } }
        assertTrue(screen.findViewById<View>(R.id.activityPronounceFragmentNextBtn).performClick())
        await("bit completion") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.practiceCompletionDialogMessageTV) != null } }
        // The score must come from the speech service request.
        assertTrue(Backend.requests().contains("POST /pronunciation/predict"))
    }

    @Test
    fun spokenAnswerInATestIsJudgedByItsScore() {
        ShadowChoreographer.setPaused(true)
        grantMicrophone()
        // A silent microphone, so the spoken answer is scored as wrong.
        speak(loud = false)
        Backend.setTopicProgress(learner, "food-test", 2, 0)
        val screen = open(BitInfoBundle("course-everyday", "everyday-food", "food-test", "bit-food-t1", true, LessonType.Learn))
        // The test's first question is a multiple choice question answered right.
        answer(screen, "حليب")
        tap(await("microphone") { screen.findViewById<View>(R.id.holderPronounceQuestionFragmentPronounceMicBtnIV)?.takeIf { it.isShown } })
        Thread.sleep(300)
        tap(screen.findViewById(R.id.frameMask))
        val next = screen.findViewById<ImageView>(R.id.activityPronounceQuestionFragmentNextBtn)
        // Next turns into ic_next_blue_circle once the recording has been scored, and only then
        // moves on.
        await("scored") { next.takeIf { shadowOf(it.drawable).createdFromResId == R.drawable.ic_next_blue_circle } }
        next.performClick()
        await("results screen start") { shadowOf(screen).nextStartedActivityForResult?.intent }
        val progress = Backend.topicProgress(learner, "food-test")!!
        // One right answer of two, with status 9 as the Backend records it for this result.
        assertEquals("a silent recording is no right answer", Triple(1, 2, 9), Triple(progress.score, progress.total, progress.status))
    }

    @Test
    fun guidedConversationIsTalkedThroughToItsEnd() {
        ShadowChoreographer.setPaused(true)
        // The guided conversation needs an active subscription on the Backend.
        Backend.setSubscription(learner, "active")
        grantMicrophone()
        speak(loud = true)
        val screen = open(BitInfoBundle("course-everyday", "everyday-shopping", "shopping-talk", "bit-shopping-1", false, LessonType.Learn))
        // One recording: microphone on, 300 ms of real time to record, then the mask to stop and
        // send.
        fun record() {
            tap(await("microphone") { screen.findViewById<View>(R.id.holderGuidedConversationAnswersMicBtnIV)?.takeIf { it.isShown } })
            Thread.sleep(300)
            tap(screen.findViewById(R.id.holderGuidedConversationAnswersMicBtnProgressButtonframeMask))
        }
        for (reply in listOf("أريد تفاحا من فضلك", "ثلاث تفاحات")) {
            // The seller's line has to finish playing before the replies can be tapped.
            pass(1500) // the seller's line plays
            tap(await("reply $reply") { textView(screen.window.decorView, reply) })
            // Only the first reply is first tried in silence, to reach the retry message; the
            // microphone is loud again before its second try.
            if (reply.startsWith("أريد")) {
                // Nothing is heard: the learner is asked to say it again.
                speak(loud = false)
                record()
                await("retry message") { textView(screen.window.decorView, "We didn't hear you. Please try again") }
                speak(loud = true)
            }
            record()
            // The reply is not sent until the text heard matches the reply that was picked.
            await("what was heard") { screen.findViewById<TextView>(R.id.fragmentGuidedConversationAnswersSTTTV).text.toString().takeIf { it == reply } }
            // Sending the heard text moves the conversation on to the next line.
            tap(screen.findViewById(R.id.fragmentGuidedConversationAnswersSTTIVSend))
        }
        tap(await("next") { screen.findViewById<View>(R.id.fragmentGuidedConversationFragmentNextBtn)?.takeIf { it.isShown } })
        // The topic completion dialog is recognised by its star image.
        val done = await("topic completion") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.listeningCompletedDialogStarIV) != null } }
        val progress = Backend.topicProgress(learner, "shopping-talk")!!
        assertEquals("the talk counts as answered right", 1 to 1, progress.score to progress.total)
        // The completion closes itself after two seconds, and the screen with it.
        pass(2100)
        assertFalse(done.isShowing)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun assessmentLeftUnfinishedIsPromptedOnTheDashboardOnce() {
        // Paused frames keep the dashboard's animations from moving Robolectric's clock.
        ShadowChoreographer.setPaused(true)
        Backend.setSubscription(learner, "active")
        // Gives each of these topics progress with 10 and 2, as the assessment test above does,
        // before the dashboard loads the course.
        listOf("greetings-mcq", "greetings-test", "numbers-cards", "numbers-order", "numbers-test")
            .forEach { Backend.setTopicProgress(learner, it, 10, 2) }
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val home = dashboard.get()
        // The course, then its assessment lesson, are opened from the dashboard lists by their
        // titles.
        tap(await("course") { textView(home.window.decorView, "Arabic Basics") })
        tap(await("assessment lesson") { textView(home.window.decorView, "Basics assessment") })
        var row: View = await("final test") { textView(home.window.decorView, "Final test") }
        // Climbs from the "Final test" text to the row that holds the tappable background.
        while (row.findViewById<View>(R.id.itemTestIvBackground) == null) row = row.parent as View
        tap(row.findViewById(R.id.itemTestIvBackground))
        val intent = await("assessment start") { shadowOf(home).nextStartedActivityForResult?.intent }
        // An assessment lesson opens CourseAssessmentActivity rather than the screen used for
        // other bits.
        assertEquals(CourseAssessmentActivity::class.java.name, intent.component?.className)

        val assessment = Robolectric.buildActivity(CourseAssessmentActivity::class.java, intent).setup()
        await("first question") { textView(assessment.get().window.decorView, "ت") }
        // finish, then the full pause, stop and destroy, leaves the assessment in the middle, as
        // the back button would.
        assessment.get().finish()
        assessment.pause().stop().destroy()
        // Resuming the dashboard is when it looks for an interrupted assessment.
        dashboard.pause().resume()
        val prompt = await("prompt") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && textView(it.window.decorView, "Assessment Interrupted") != null } }
        // The prompt cannot be dismissed by back or by a tap outside it.
        assertFalse("the prompt must be answered", shadowOf(prompt).isCancelable)
        tap(textView(prompt.window.decorView, "OK")!!)
        // OK leads to the assessment's topics, shown by the "Final test" row.
        await("the assessment's topics") { textView(home.window.decorView, "Final test") }
        // A second resume must not show the prompt again.
        dashboard.pause().resume()
        idle()
        // Passes when the latest dialog is still the first prompt, or when no newer dialog is
        // showing.
        assertFalse("asked once", ShadowDialog.getLatestDialog() !== prompt && ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun reinforcementSessionTakesTheQuestionsItIsHandedAndSendsItsProgress() {
        ShadowChoreographer.setPaused(true)
        // The questions are fetched through the repository the app itself uses, producing the same
        // payload a lesson screen would hand on.
        val repository = KoinContextHandler.get().get<ActivitiesRepository>()
        // get() unwraps the fetch result, and the !! fails the test when it holds no value.
        val questions = runBlocking { repository.fetchBit("course-basics", "basics-greetings", "greetings-mcq", "bit-greetings-3") }.get()!!
        val app = RuntimeEnvironment.getApplication()
        // The reinforcement screen takes its questions from the intent extra instead of fetching
        // them.
        val intent = Intent(app, ReinforcementActivity::class.java)
            .putExtra(app.getString(R.string.intent_activity_info_bundle), questions)
        val screen = Robolectric.buildActivity(ReinforcementActivity::class.java, intent).setup().get()
        // Both answers are right this time, so there is no improvement round.
        answer(screen, "صباح الخير")
        reviewNext()
        answer(screen, "Thank you")
        reviewNext()
        await("bit completion") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.practiceCompletionImageView) != null } }
        // The one request ending in /questions is the fetch above; the screen made none of its
        // own.
        assertEquals("the questions were not fetched again", 1, Backend.requests().count { it.endsWith("/questions") })
        val progress = Backend.topicProgress(learner, "greetings-mcq")!!
        assertEquals(1 to 1, progress.score to progress.total)
    }

    @Test
    fun arrangedSpokenAndDraggedAnswersGetOneVerdictOnScreenInTheAppAndOnTheServer() {
        ShadowChoreographer.setPaused(true)
        // Arranging, in a revision lesson: a wrong sentence (scored), then a right one (practice).
        var screen = open(BitInfoBundle("course-basics", "basics-review", "review-words", "bit-review-1", false, LessonType.Revision))
        // Each pair is the words tapped in order and the verdict the answer review must show for
        // them.
        for ((words, verdict) in listOf(listOf("أحمد", "يا", "الخير", "صباح") to "Incorrect", listOf("شكرا", "جزيلا") to "Correct!")) {
            for (word in words) tap(await("word $word") {
                // The options list is looked up on the question shown now, since the previous
                // question's fragment may still exist.
                shown(screen, R.id.activityArrangeQuestionHolderOptionsRecyclerView)?.let { textView(it, word) }
            })
            // shown returns null for a hidden Next button, so the !! fails if Next is not visible
            // yet.
            shown(screen, R.id.activityArrangeFragmentNextBtn)!!.performClick()
            idle()
            assertEquals(verdict, text(review(), R.id.activityMCQAnsweredDialogCorrectTV))
            reviewNext()
        }
        // The Backend's score for the topic stays null until the arranging bit is finished.
        val arranged = await("arranging finished") { Backend.topicProgress(learner, "review-words")?.takeIf { it.score != null } }
        // The expected energy is 4, read after the one wrong answer; the right one takes none.
        assertEquals("the wrong sentence scores nothing and alone takes energy", Triple(0, 1, 4),
            Triple(arranged.score, arranged.total, Backend.energy(learner)))

        // Saying words for practice, silently: the app takes each take as said, asking nothing again.
        grantMicrophone()
        speak(loud = false)
        // Progress for the pronunciation topic starts at 2 and 1 before the screen opens.
        Backend.setTopicProgress(learner, "food-pronounce", 2, 1)
        screen = open(BitInfoBundle("course-everyday", "everyday-food", "food-pronounce", "bit-food-2", false, LessonType.Learn))
        // Two takes, one for each word of the bit.
        repeat(2) {
            tap(await("microphone") { shown(screen, R.id.activityPronounceMicBtnIV) })
            Thread.sleep(300)
            // The mask over the microphone stops the take and sends it.
            tap(shown(screen, R.id.frameMask)!!)
            await("scored") { shown(screen, R.id.activityPronounceFragmentQuestionHolder) }
            shown(screen, R.id.activityPronounceFragmentNextBtn)!!.performClick()
            idle()
        }
        await("speaking finished") { Backend.topicProgress(learner, "food-pronounce")?.score }
        // Still 4: the energy left after the arranging part, unchanged by the silent takes.
        assertEquals("no energy taken for what the app took as said", 4, Backend.energy(learner))

        // Dragging words to pictures (a premium lesson): placed wrongly, it is asked again.
        Backend.setSubscription(learner, "active")
        screen = open(BitInfoBundle("course-everyday", "everyday-shopping", "shopping-match", "bit-shopping-2", false, LessonType.Learn))
        // The four places, filled in list order by the words in each order below.
        val places = listOf(R.id.dnd4x4DraggableOption1Placeholder, R.id.dnd4x4DraggableOption2Placeholder,
            R.id.dnd4x4DraggableOption3Placeholder, R.id.dnd4x4DraggableOption4Placeholder)
        // The words' tags in the order they are placed: the first order is wrong, the second is
        // right.
        for ((order, verdict) in listOf(listOf("o2", "o1", "o3", "o4") to "Incorrect", listOf("o1", "o2", "o3", "o4") to "Correct!")) {
            val question = await("words to place") {
                // Waits until the first place is empty, so a question that is asked again has been
                // reset before words are placed.
                shown(screen, R.id.activityDNDFragmentQuestionHolder)?.takeIf { it.findViewById<ViewGroup>(places[0]).childCount == 0 }
            }
            order.forEachIndexed { i, id ->
                val word = Screen.all(question).first { it.tag == id && it !is ViewGroup }
                val place = question.findViewById<View>(places[i])
                // A place takes a drop in a drag that it was told of at the start.
                for (action in listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP))
                    // The word travels as the drag's local state, which is where the place reads
                    // it from.
                    place.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(word).build())
                idle()
            }
            shown(screen, R.id.activityDNDFragmentNextBtn)!!.performClick()
            idle()
            assertEquals(verdict, text(review(), R.id.activityMCQAnsweredDialogCorrectTV))
            reviewNext()
        }
        val matched = await("matching finished") { Backend.topicProgress(learner, "shopping-match")?.takeIf { it.score != null } }
        // The wrong try is repeated and not scored, so the topic ends at 1 of 1.
        assertEquals(1 to 1, matched.score to matched.total)
    }

    @Test
    fun blanksAreJudgedByWhereEachWordStandsAndOneItemQuestionsOpen() {
        ShadowChoreographer.setPaused(true)
        val repository = KoinContextHandler.get().get<ActivitiesRepository>()
        // Both bits are fetched through the app's repository and then reshaped into one payload.
        val blanks = runBlocking { repository.fetchBit("course-basics", "basics-review", "review-blanks", "bit-review-2") }.get()!!
        val words = runBlocking { repository.fetchBit("course-basics", "basics-review", "review-words", "bit-review-1") }.get()!!
        // A sentence that is one blank alone, the two-blank sentence, and a one-word arrangement.
        val (single, double) = blanks.data.questions
        // The first question's description becomes "#" alone, the second stays as fetched, and the
        // third is the word bit's second question cut to a single option.
        val questions = listOf(single.copy(questionContent = single.questionContent.copy(description = "#")), double,
            words.data.questions[1].let { it.copy(options = it.options.take(1)) })
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, ReinforcementActivity::class.java).putExtra(app.getString(R.string.intent_activity_info_bundle),
            blanks.copy(data = blanks.data.copy(questions = questions)))
        val screen = Robolectric.buildActivity(ReinforcementActivity::class.java, intent).setup().get()
        // Taps a word once it shows in the given list of the question on screen now.
        fun pick(list: Int, word: String) = tap(await("$word") { shown(screen, list)?.let { textView(it, word) } })
        // options holds the words still to place and spaces holds the blanks of the sentence.
        val (options, spaces) = R.id.holderFillInTheBlankQuestionFragmentOptionsQuestionHolderRecyclerView to
            R.id.holderFillInTheBlankSpacesQuestionFragmentQuestionRecyclerView
        pick(options, "صباح")
        shown(screen, R.id.activityFillInTheBlankQuestionFragmentNextBtn)!!.performClick()
        // The sentence that is only one blank is judged right once its one word is placed.
        assertEquals("Correct!", text(review(), R.id.activityMCQAnsweredDialogCorrectTV))
        reviewNext()
        // Both blanks filled right; the first word is taken out and put back in its blank.
        pick(options, "السلامة")
        pick(options, "عليكم")
        // Tapping a placed word takes it out of its blank.
        pick(spaces, "السلامة")
        await("blank emptied") { shown(screen, spaces)?.takeIf { textView(it, "السلامة") == null } }
        // With a blank emptied again, Next has no click listener and returns false.
        assertFalse("next waits for the emptied blank", shown(screen, R.id.activityFillInTheBlankQuestionFragmentNextBtn)!!.performClick())
        // The word goes back into the blank it left, so both blanks are filled right again.
        pick(options, "السلامة")
        shown(screen, R.id.activityFillInTheBlankQuestionFragmentNextBtn)!!.performClick()
        assertEquals("Correct!", text(review(), R.id.activityMCQAnsweredDialogCorrectTV))
        reviewNext()
        // The arrangement with one option is answered with a single tap.
        pick(R.id.activityArrangeQuestionHolderOptionsRecyclerView, "شكرا")
        shown(screen, R.id.activityArrangeFragmentNextBtn)!!.performClick()
        assertEquals("Correct!", text(review(), R.id.activityMCQAnsweredDialogCorrectTV))
    }

    @Test
    fun arrangedWordsSwapByDraggingAndEachSpaceHoldsOneWordAfterARebind() {
        ShadowChoreographer.setPaused(true)
        val screen = open(BitInfoBundle("course-basics", "basics-review", "review-words", "bit-review-1", false, LessonType.Revision))
        // Both the as cast and the await fail the test if the spaces are not a shown RecyclerView.
        val spaces = await("spaces") { shown(screen, R.id.activityArrangeQuestionHolderRecyclerView) as RecyclerView? }
        // The spaces are bound again, as after a data change.
        spaces.adapter!!.notifyDataSetChanged()
        idle()
        // The words are placed in an order that is wrong in its first two places.
        for (word in listOf("الخير", "صباح", "يا", "أحمد")) tap(await("word $word") {
            shown(screen, R.id.activityArrangeQuestionHolderOptionsRecyclerView)?.let { textView(it, word) }
        })
        // The first four children of the spaces list; the check below relies on them being the
        // four spaces, in order.
        val holders = (0 until 4).map { spaces.getChildAt(it) as ViewGroup }
        // A word dragged from one space and dropped on another, as the system delivers the drag.
        fun drop(from: ViewGroup, to: ViewGroup) {
            val word = from.getChildAt(0)
            // The drop target reads the space the word came from through "parentTag" and the word
            // itself through "option", turned back from the string tag the word view carries.
            val data = ClipData("word", arrayOf("text/plain"), ClipData.Item(Intent().putExtra("parentTag", from.tag as String)
                .putExtra("option", (word.tag as String).deserializeOption()!!)))
            for (action in listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP))
                // Each target sees the drag start before the drop, as the system delivers it.
                to.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setClipData(data).build())
            idle()
        }
        // Moving the word in space 0 onto space 1 swaps the two words, which puts the sentence in
        // the right order.
        drop(holders[0], holders[1])
        // A word dropped on its own space must stay where it is.
        drop(holders[2], holders[2])
        assertEquals(listOf("صباح", "الخير", "يا", "أحمد"), holders.map { (it.getChildAt(0) as TextView).text.toString() })
        // After the rebind and the swap, no space may hold two words or be left empty.
        assertEquals("one word a space", listOf(1, 1, 1, 1), holders.map { it.childCount })
        shown(screen, R.id.activityArrangeFragmentNextBtn)!!.performClick()
        idle()
        assertEquals("Correct!", text(review(), R.id.activityMCQAnsweredDialogCorrectTV))
    }

    @Test
    fun paragraphWordPlaysOnceThroughWhileTheTranslationIsToggled() {
        ShadowChoreographer.setPaused(true)
        val screen = open(BitInfoBundle("course-everyday", "everyday-family", "family-paragraph", "bit-family-3", false, LessonType.Learn))
        // The speaker is looked for next to the word's text, so each call finds the current
        // speaker view after a rebind.
        fun speaker() = (await("word") { textView(screen.window.decorView, "أخ") }.parent as View)
            .findViewById<ImageView>(R.id.activityParagraphLearningFragmentAnswerItemSpeakerIV)
        // The word's speaker shows once the paragraph has played.
        tap(await("paragraph heard") { pass(200); speaker().takeIf { it.isShown } })
        // Half a second into the word's one-second clip.
        pass(500)
        // Two taps turn the translation on and off again while the clip is still playing.
        repeat(2) { tap(screen.findViewById(R.id.activityParagraphLearningFragmentAnswerTranslateIV)) }
        // The one-second clip has ended, not started again.
        pass(600)
        // The icon is back to the idle speaker, which means the clip played once and stopped.
        assertEquals(R.drawable.ic_paragraph_speaker_item, shadowOf(speaker().drawable).createdFromResId)
    }

    /**
     * The speaking screens need both the microphone and storage, for the recording file.
     */
    private fun grantMicrophone() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Test
    fun optionSpeakerPlaysItsWordWhenTapped() {
        ShadowChoreographer.setPaused(true)
        val screen = open(BitInfoBundle("course-basics", "basics-greetings", "greetings-mcq", "bit-greetings-3", false, LessonType.Learn))
        var row: View = await("option") { textView(screen.window.decorView, "مساء الخير") }
        // Climbs from the option text to the row that holds its speaker.
        while (row.findViewById<View>(R.id.activityMCQFragmentAnswerItemSpeakerIV) == null) row = row.parent as View
        val speaker = row.findViewById<ImageView>(R.id.activityMCQFragmentAnswerItemSpeakerIV)
        // A finger's tap, which reaches only a view that takes taps.
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A down and an up at (1, 1), inside the speaker's bounds, make one tap.
            speaker.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 1f, 1f, 0))
        // The speaker's drawable turns to ic_speaker_round_playing while the word plays.
        await("the word playing") { speaker.takeIf { it.drawable?.let { d -> shadowOf(d).createdFromResId } == R.drawable.ic_speaker_round_playing } }
    }

    @Test
    fun conversationLeftAtItsTipClosesCleanly() {
        ShadowChoreographer.setPaused(true)
        // start keeps the controller, so the screen can be taken through its whole lifecycle
        // below.
        val screen = start(BitInfoBundle("course-everyday", "everyday-family", "family-conversation", "bit-family-1", false, LessonType.Learn))
        await("quick tip") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.conversationLearningTipHolderTBtn) != null } }
        // The screen is destroyed while the tip dialog is still showing; any exception fails the
        // test.
        screen.pause().stop().destroy()
    }

    @Test
    fun guidedStepWithoutARecordingLeavesNoLoaderShowing() {
        // The view model is taken straight from Koin, with no screen attached.
        val talk = KoinContextHandler.get().get<GuidedConversationViewModel>()
        // An empty NextSession stands for a step that has no recording to send.
        talk.predictNextSession(NextSession())
        idle()
        // The state must not be left on Loading, where a loader would stay on the screen.
        assertTrue(talk.state.value != BaseViewModel.BaseState.Loading)
    }

    /** The microphone hears a steady tone (or silence), a little at a time as a real one does. */
    private fun speak(loud: Boolean) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        // Each read fills the buffer with 16-bit samples, as AudioRecord delivers PCM 16-bit
        // audio.
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            // Sleeping 10 ms of real time per read makes a recording last as long as the test
            // waits, so the 300 ms sleeps collect several reads.
            Thread.sleep(10)
            for (i in 0 until size / 2) {
                // A loud source is a square wave, ten samples at +8000 then ten at -8000, 20
                // samples per cycle; a silent one is all zero.
                val sample = if (!loud) 0 else if (i % 20 < 10) 8000 else -8000
                // Little-endian order, low byte first: 8000 is 0x1F40, so the bytes written are
                // 0x40 and then 0x1F.
                data[offset + 2 * i] = sample.toByte()
                data[offset + 2 * i + 1] = (sample shr 8).toByte()
            }
            // The byte count is rounded down to whole samples: a request of 7 bytes fills 3
            // samples and returns 6.
            return size / 2 * 2
        }
    })

    /** Lets this much of the app's time pass, running what falls due. */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun leavingAQuestionBeforeItsAudioOrSpokenScoreComesIsNoCrash() {
        ShadowChoreographer.setPaused(true)
        grantMicrophone()
        speak(loud = true)
        // Screen.crashesWhile collects any crash raised during the block, and the assertion below
        // expects none.
        val crashes = Screen.crashesWhile {
            // A word card closed before its audio starts, a second after the card is shown.
            Backend.setTopicProgress(learner, "greetings-words", 2, 0)
            var screen = start(BitInfoBundle("course-basics", "basics-greetings", "greetings-words", "bit-greetings-1", false, LessonType.Learn))
            await("card") { textView(screen.get().window.decorView, "مرحبا") }
            // The card screen is destroyed before its audio, which starts one second after the
            // card shows.
            screen.pause().stop().destroy()
            // 1.5 s of app time passes the moment the audio would have started on the destroyed
            // screen.
            pass(1500)
            // A spoken answer in a test, closed while it is scored.
            Backend.setTopicProgress(learner, "food-test", 2, 0)
            screen = start(BitInfoBundle("course-everyday", "everyday-food", "food-test", "bit-food-t1", true, LessonType.Learn))
            answer(screen.get(), "حليب")
            // The second case is a spoken answer whose screen is closed after the recording is
            // sent and before its score arrives.
            closedWhileScored(screen, R.id.holderPronounceQuestionFragmentPronounceMicBtnIV)
        }
        assertEquals(emptyList<String>(), crashes)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the drawing is really drawn, as the service needs
    fun leavingAWrittenLetterWhileItIsCheckedIsNoCrash() {
        // The screen is started outside the block, so only the steps inside it are watched for
        // crashes.
        val screen = start(BitInfoBundle("course-basics", "basics-letters", "letters-write", "bit-letters-3", false, LessonType.Learn))
        val crashes = Screen.crashesWhile {
            tap(await("try after the demo") { screen.get().findViewById<View>(R.id.writingDemoTryBtn)?.takeIf { it.isShown } })
            val canvas = screen.get().findViewById<View>(R.id.activityWritingFragmentDrawingCanvas)
            val time = SystemClock.uptimeMillis()
            // A single diagonal stroke is enough here; only the request has to be sent.
            listOf(Triple(MotionEvent.ACTION_DOWN, 0.1f, 0.1f), Triple(MotionEvent.ACTION_MOVE, 0.9f, 0.9f), Triple(MotionEvent.ACTION_UP, 0.9f, 0.9f))
                .forEach { (action, x, y) -> canvas.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x * canvas.width, y * canvas.height, 0)) }
            screen.get().findViewById<View>(R.id.activityWritingFragmentNextBtn).performClick()
            // The screen closes as soon as the Backend has the drawing, so the verdict arrives
            // with no screen left.
            closeOnceSent(screen, "POST /writing/predict", 1)
        }
        assertEquals(emptyList<String>(), crashes)
    }

    @Test
    fun paragraphScreensRestoredTwiceThenClosedAreNoCrash() {
        ShadowChoreographer.setPaused(true)
        // Progress for the test topic is set once, before both screens run.
        Backend.setTopicProgress(learner, "family-test", 2, 0)
        // Each paragraph bit is paired with the Next button that shows when its question is on
        // screen.
        for ((bit, next) in listOf(BitInfoBundle("course-everyday", "everyday-family", "family-paragraph", "bit-family-3", false, LessonType.Learn)
                to R.id.activityParagraphLearningFragmentNextBtn,
            BitInfoBundle("course-everyday", "everyday-family", "family-test", "bit-family-t1", true, LessonType.Learn)
                to R.id.activityParagraphFragmentNextBtn)) {
            var screen = start(bit)
            // The question is ready once its Next button shows.
            await("paragraph") { shown(screen.get(), next) }
            // Each time the app is brought back after its process was ended, the question is shown
            // again over the screens restored from the last time.
            repeat(2) {
                val state = Bundle()
                // The state saved from the paused screen is what the new screen is restored from.
                screen.pause().saveInstanceState(state).stop().destroy()
                // setup(state) rebuilds the screen with the same intent and the saved state, as
                // after the process was ended.
                screen = Robolectric.buildActivity(ActivitiesActivity::class.java, screen.intent).setup(state)
                // The type argument is given because the result is not used, so it cannot be
                // inferred.
                await<View>("paragraph again") { shown(screen.get(), next) }
            }
            // The screen restored twice is closed at the end; a crash here fails the test.
            screen.pause().stop().destroy()
        }
    }

    @Test
    fun tapHintsStopWhenTheirTipCloses() {
        ShadowChoreographer.setPaused(true)
        // The listening tip closes itself two seconds after its hand has tapped once.
        var screen = open(BitInfoBundle("course-basics", "basics-letters", "letters-listen", "bit-letters-1", false, LessonType.Learn))
        // The hand belongs to the listening tip, which is shown on the screen itself, not in a
        // dialog.
        var hand = await("listening tip") { screen.findViewById<View>(R.id.activityListeningQuickTipHand)?.takeIf { it.isShown } }
        // Steps 50 ms at a time until the tip hides its hand.
        await("listening tip closed") { pass(50); hand.takeIf { !it.isShown } }
        // One pose over the next five seconds means the hand's animation has stopped.
        assertEquals("the listening hint is still", 1, handStates(hand))
        // The arranging tip closes with its button.
        screen = open(BitInfoBundle("course-basics", "basics-review", "review-words", "bit-review-1", false, LessonType.Revision))
        val tip = await("arranging tip") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.rearrangeTipHolderTBtn) != null } }
        // The arranging tip is a dialog; its hand is kept so it can be watched after the dialog
        // closes.
        hand = tip.findViewById(R.id.rearrangeTipHolderTIvHand)
        tap(tip.findViewById(R.id.rearrangeTipHolderTBtn))
        assertEquals("the arranging hint is still", 1, handStates(hand))
    }

    /** How many different poses the hand takes over the next five seconds. */
    private fun handStates(hand: View) = (1..50).map { pass(100); listOf(hand.alpha, hand.translationY, hand.scaleX) }.toSet().size

    /** Records, then closes the screen once the recording is sent and before its score comes. */
    private fun closedWhileScored(screen: ActivityController<out ActivitiesActivity>, mic: Int) {
        // mic is the id of the microphone button, which differs between screens.
        tap(await("microphone") { screen.get().findViewById<View>(mic)?.takeIf { it.isShown } })
        // A real 300 ms sleep, so the recording thread has read some audio before it is stopped.
        Thread.sleep(300)
        tap(screen.get().findViewById(R.id.frameMask))
        closeOnceSent(screen, "POST /pronunciation/predict", 1)
    }

    /** Closes the screen once the server has the request, then lets its answer come back. */
    private fun closeOnceSent(screen: ActivityController<out ActivitiesActivity>, request: String, count: Int) {
        // Steps with a real 10 ms sleep instead of idle, because the request is sent from another
        // thread; the wait ends when exactly count such requests have been recorded.
        Screen.await("$request sent", { Thread.sleep(10) }) { Backend.requests().count { it == request }.takeIf { it == count } }
        // The screen is destroyed while the reply is still on its way.
        screen.pause().stop().destroy()
        // Twenty rounds of 50 ms real time plus 50 ms app time, one second of each, let the late
        // reply arrive and be handled with the screen gone.
        repeat(20) { Thread.sleep(50); pass(50) }
    }

    private fun start(bundle: BitInfoBundle, type: Class<out ActivitiesActivity> = ActivitiesActivity::class.java): ActivityController<out ActivitiesActivity> {
        val app = RuntimeEnvironment.getApplication()
        // The bundle goes under the key the screens read, taken from the
        // intent_activity_info_bundle string.
        val intent = Intent(app, type).putExtra(app.getString(R.string.intent_activity_info_bundle), bundle)
        // setup takes the screen through create, start and resume, and the caller keeps the
        // controller to end it later.
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** The shown view with this id on the question the screen shows now. */
    private fun shown(screen: Activity, id: Int): View? = (screen as FragmentActivity).supportFragmentManager
        .findFragmentById(R.id.fragmentContainer)?.view?.findViewById<View>(id)?.takeIf { it.isShown }

    /**
     * Read from Koin on each call, so it is the Prefs of the running app.
     */
    private fun prefs() = KoinContextHandler.get().get<Prefs>()

    /**
     * Returns the activity; for tests that never need to pause or destroy the screen.
     */
    private fun open(bundle: BitInfoBundle, type: Class<out ActivitiesActivity> = ActivitiesActivity::class.java): Activity =
        start(bundle, type).get()

    /** Picks the option with this text and presses next, as the learner does. */
    private fun answer(screen: Activity, option: String) {
        // The option is found by its text anywhere in the window.
        tap(await("option $option") { textView(screen.window.decorView, option) })
        // The multiple choice Next button sends the picked option.
        screen.findViewById<View>(R.id.activityMCQFragmentNextBtn).performClick()
        idle()
    }

    /**
     * The answer review is the latest dialog that is showing and has a Next text.
     */
    private fun review() = await("answer review") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.activityMCQAnsweredDialogNextTV) != null } }

    private fun reviewNext() {
        // Next on the review moves on to the next question or round.
        review().findViewById<View>(R.id.activityMCQAnsweredDialogNextTV).performClick()
        idle()
    }

    /**
     * Fails with a null pointer if the dialog has no view with that id.
     */
    private fun text(dialog: android.app.Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    private fun tap(view: View) {
        // Screen.click performs the tap; the idle that follows lets its effects run.
        Screen.click(view)
        idle()
    }

    private fun textView(root: View, text: String) = Screen.textView(root, text)

    private fun texts(activity: Activity) = Screen(activity).texts()

    /** With frames paused, each step lets one frame's time pass, so views lay out and draw. */
    private fun idle() = with(shadowOf(Looper.getMainLooper())) {
        // 16 ms is about one frame at 60 fps; with frames paused, idle alone would not move the
        // clock, so delayed work and layout would never fall due.
        if (ShadowChoreographer.isPaused()) idleFor(Duration.ofMillis(16)) else idle()
    }

    /**
     * Polls value until it is non-null, stepping the app with idle between tries; the label names
     * what was awaited when the wait fails.
     */
    private fun <T> await(what: String, value: () -> T?): T = Screen.await(what, ::idle, value)
}
