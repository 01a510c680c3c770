/*
 * Robolectric tests that run ActivityHandler through whole bits the way the host activity does:
 * initializeWithActivity, then answeredQuestion and incrementQuestion for each shown question. The
 * tests watch currentQuestion and activityState and collect every progress body passed to the
 * completion listener. The handler works off the main thread, so settle idles the main looper and
 * polls until a state is reached or fails after about 500 rounds. The tests cover improvement
 * rounds with dependent cards, the 60 % test pass mark, time-outs and per-type answer checking.
 */
package com.norvofen.arabits.activities.util

import android.os.Looper
import com.norvofen.arabits.activities.model.BitQuestionsResponse
import com.norvofen.arabits.activities.model.BitQuestionsResponseData
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionContent
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.getDummyOption
import com.norvofen.arabits.activities.network.userprogress.UserProgressBodyObject
import com.norvofen.arabits.dashboard.model.activity.ActivityType
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityHandlerTest {
    /**
     * Every body handed to onCompletedActivity; the tests use single() to require exactly one post
     * per bit.
     */
    private val posted = mutableListOf<UserProgressBodyObject>()

    /**
     * JUnit creates a new test instance per test method, so each test gets a fresh handler and an
     * empty posted list.
     */
    private val handler = ActivityHandler(
        object : ActivityHandler.ActivityCompletionListener {
            override fun onCompletedActivity(ticketId: String, progress: UserProgressBodyObject) {
                posted.add(progress)
            }
        },
        object : ActivityHandler.DependentQuestionsMissingListener {
            // Missing dependent ids are ignored here; every dependency these bits use is inside
            // the bit.
            override fun onMissingQuestionIDsFound(missingQuestionIDs: List<String>) {}
        }
    )

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        // Picasso allows one singleton per process and throws on a second set, so runCatching lets
        // later tests reuse the first instance.
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(app).build()) }
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * The id doubles as the option text.
     */
    private fun option(id: String, correct: Boolean) = QuestionOption(id, id, "", correct, null, null)

    /**
     * Each question has the internal id "id"+qId, one correct option "right"+qId, one wrong option
     * "wrong"+qId, one skill, and optional dependencies.
     */
    private fun question(qId: String, type: ActivityType = ActivityType.MCQ, dependsOn: List<String>? = null) =
        Question("id$qId", qId, QuestionContent("question $qId", "", null), null, type,
            listOf(option("right$qId", true), option("wrong$qId", false)), listOf("skill"), dependsOn)

    /**
     * Ticket, topic and bit ids are "ticket", "topic" and "bit", which the submit-object test
     * checks. isTest is set after construction.
     */
    private fun bit(vararg questions: Question, isTest: Boolean = false) =
        BitQuestionsResponse("ticket", BitQuestionsResponseData("bit", 1, "topic", "lesson", false, "course", "practice", questions.toList()))
            .also { it.isTest = isTest }

    /** Runs the main looper until the condition holds; the handler works on IO threads. */
    private fun settle(condition: () -> Boolean) {
        // At most 500 rounds of idling plus a 10 ms sleep, about five seconds of wall time.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("the handler never got there")
    }

    /** Answers the question on screen and moves on, as the host activity does. */
    private fun answer(qId: String, vararg answers: QuestionOption) {
        // Waits until this question is the one on screen.
        settle { handler.currentQuestion.value?.qID == qId }
        val shown = handler.currentQuestion.value!!
        // The answer is recorded before moving on, in the same order the host activity uses.
        handler.answeredQuestion(shown, answers.toList())
        handler.incrementQuestion()
        // The identity check (!==) matters because the improvement round shows a question with the
        // same qID again; it also stops waiting once the bit is finished.
        settle { handler.currentQuestion.value !== shown || handler.activityState.value == ActivityHandler.ActivityState.AllQuestionsAnswered || handler.activityState.value == ActivityHandler.ActivityState.AllTestQuestionsAnswered }
    }

    @Test
    fun learningBitRepeatsWrongQuestionsWithTheirDependentsThenPostsMergedProgress() {
        val card = question("1", ActivityType.Learn)
        // Question 2 depends on card 1, so a wrong answer on 2 brings the card back before it.
        handler.initializeWithActivity(bit(card, question("2", dependsOn = listOf("1")), question("3")))

        answer("1", getDummyOption())
        answer("2", option("wrong2", false))
        answer("3", option("right3", true))
        assertTrue("nothing is posted while a wrong answer is left", posted.isEmpty())

        // The improvement round: the card the wrong question depends on, then the question.
        answer("1", getDummyOption())
        answer("2", option("right2", true))
        settle { posted.isNotEmpty() }

        val body = posted.single()
        assertEquals(ActivityHandler.ActivityState.AllQuestionsAnswered, handler.activityState.value)
        // Scored questions exclude the card. Question 3 was right the first time and question 2
        // was right on retry, so 2 of 2.
        assertEquals("the card is not scored; 1 of 2 right, then the wrong one right", 2, body.score)
        assertEquals(2, body.totalNoOfQuestions)
        // 10 is the passing status, as the test-bit case below contrasts with 9.
        assertEquals(10, body.status)
        // The bit is not a test, so it is posted as practice.
        assertEquals(UserProgressBodyObject.ActivityType.Practice, body.type)
        // The entries were answered in the order 1,2,3,1,2, but the retries of 1 and 2 are listed
        // after the original 2 and before 3.
        assertEquals(listOf("1", "2", "1", "2", "3"), body.data!!.map { it.questionID })
        // The second entry, for question 2, carries the improvement-round answer "right2" rather
        // than the first wrong one.
        assertEquals(listOf("right2"), body.data!![1].answersGiven)
    }

    @Test
    fun testBitPostsAtOnceAndPassesFromSixtyPercent() {
        // A test bit gets no improvement round: it posts as soon as the last question is answered,
        // wrong answers and all.
        handler.initializeWithActivity(bit(question("1"), question("2"), isTest = true))
        answer("1", option("right1", true))
        answer("2", option("wrong2", false))
        settle { posted.isNotEmpty() }
        with(posted.single()) {
            assertEquals(1, score)
            assertEquals(2, totalNoOfQuestions)
            // 1 of 2 is 50 %, below the pass mark.
            assertEquals("half right fails a test", 9, status)
            assertEquals(UserProgressBodyObject.ActivityType.Test, type)
        }
        assertEquals(ActivityHandler.ActivityState.AllTestQuestionsAnswered, handler.activityState.value)

        // The same handler is reinitialized with a new bit; only the collected bodies are cleared.
        posted.clear()
        handler.initializeWithActivity(bit(question("1"), question("2"), question("3"), question("4"), question("5"), isTest = true))
        // 3 right out of 5 is exactly 60 %, which must pass, so the mark is inclusive.
        listOf("1", "2", "3").forEach { answer(it, option("right$it", true)) }
        listOf("4", "5").forEach { answer(it, option("wrong$it", false)) }
        settle { posted.isNotEmpty() }
        assertEquals("three of five passes", 10, posted.single().status)
    }

    @Test
    fun timeOutScoresTheQuestionsLeftAsTimedOut() {
        // Three test questions, of which only the first is answered before the time-out.
        handler.initializeWithActivity(bit(question("1"), question("2"), question("3"), isTest = true))
        answer("1", option("right1", true))
        assertTrue(handler.isInProgress())

        // Scores every unanswered question as timed out and posts the result without further
        // answers.
        handler.markRemainingQuestionsZero()
        settle { posted.isNotEmpty() }

        val body = posted.single()
        assertFalse(handler.isInProgress())
        assertEquals(1, body.score)
        // The total counts the two timed-out questions, so the score is 1 of 3, about 33 %, which
        // gives failing status 9.
        assertEquals(3, body.totalNoOfQuestions)
        assertEquals(9, body.status)
        // Entry status 1 for the answered-right question and 3 for each timed-out one.
        assertEquals(listOf(1, 3, 3), body.data!!.map { it.status })
        // Each timed-out entry records the dummy time-out option as its answer.
        assertEquals(listOf("DUMMYTIMEOUTOPTIONID"), body.data!![2].answersGiven)
    }

    @Test
    fun submittedAnswerIsCheckedByQuestionType() {
        // The handler must be initialized so the submit object can take the ticket, topic and bit
        // ids. The question checked next does not have to belong to the bit.
        handler.initializeWithActivity(bit(question("1")))
        settle { handler.currentQuestion.value != null }
        val mcq = question("7")

        with(handler.generateSubmitObject(mcq, listOf(option("right7", true)))) {
            assertTrue(isCorrect)
            assertEquals("7", questionId)
            assertEquals(listOf("ticket", "topic", "bit"), listOf(ticketId, topicId, bitId))
        }
        // Adding the wrong option to the right one makes the MCQ answer incorrect.
        assertFalse(handler.generateSubmitObject(mcq, listOf(option("right7", true), option("wrong7", false))).isCorrect)

        // Drag and drop 4x4: every option must sit in its own slot.
        val dnd = question("8", ActivityType.Dragdrop4x4)
        val placed = listOf(option("a", false), option("b", false)).onEach { it.isMatchedCorrectly = true }
        assertTrue(handler.generateSubmitObject(dnd, placed).isCorrect)
        // A single misplaced option makes the whole answer wrong.
        placed[1].isMatchedCorrectly = false
        assertFalse(handler.generateSubmitObject(dnd, placed).isCorrect)

        // Rearranged words: the order was judged on the question.
        val words = question("9", ActivityType.RearrangeWords).apply { isAnsweredCorrectly = true }
        assertTrue(handler.generateSubmitObject(words, listOf(option("x", false))).isCorrect)
    }
}
