package com.norvofen.arabits.activities.util

import androidx.lifecycle.MutableLiveData
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.isLearningQuestion
import com.norvofen.arabits.activities.model.setAnsweredState
import com.norvofen.arabits.activities.network.userprogress.AnswerStatus
import com.norvofen.arabits.activities.network.userprogress.PronunciationPayload
import com.norvofen.arabits.activities.network.userprogress.QuestionAndAnswersProgressBody
import com.norvofen.arabits.activities.network.userprogress.UserProgressBodyObject

/**
 * Records the answers of one round, one entry per question (answering a question again replaces
 * its entry), and builds the progress body that is posted when the round ends.
 */
class AnswersTracker {

    /**
     * Keyed by question id, so a repeat answer replaces the old entry. LinkedHashMap keeps the
     * position of the first answer, and answersSize counts distinct questions.
     */
    private val answers = LinkedHashMap<String, Pair<Question, List<QuestionOption>>>()

    val progressLiveData = MutableLiveData<Map<Question, List<QuestionOption>>>()

    /**
     * Number of questions answered, which is also the index of the next question.
     */
    val answersSize: Int
        @Synchronized get() = answers.size

    /**
     * A question already marked as timed out keeps that status.
     */
    @Synchronized
    fun answeredQuestion(question: Question, answers: List<QuestionOption>) {
        if (question.answerStatus != AnswerStatus.timeout) question.setAnsweredState(answers)
        this.answers[question.id] = question to answers
        // toMap posts a new map, so observers never see later changes. postValue lets this run off
        // the main thread.
        progressLiveData.postValue(this.answers.values.toMap())
    }

    @Synchronized
    fun getWrongQuestionIDs(): List<String> =
        answers.values.filter { it.first.answerStatus != AnswerStatus.correct }.map { it.first.qID }

    /**
     * Score and total count only the questions that test the learner. Learning questions (cards,
     * listening, ...) are answered with a placeholder, so they are left out of both; this also
     * keeps those replayed before a wrong question in an improvement round from counting twice.
     */
    @Synchronized
    fun getUserProgressBody(bitID: String, topicID: String, isTest: Boolean): UserProgressBodyObject {
        val scored = answers.values.map { it.first }.filterNot { it.isLearningQuestion() }
        // For example, with 10 answers of which 3 are learning questions and 5 of the other 7 are
        // correct, the score is 5 and the total is 7. The per-question list below still holds all
        // 10.
        val score = scored.count { it.answerStatus == AnswerStatus.correct }
        return UserProgressBodyObject(
            bitID,
            topicID,
            StatusCalculator.getStatus(isTest, score, scored.size),
            StatusCalculator.getType(isTest),
            score,
            scored.size,
            answers.values.map { (question, options) -> getProgressBody(question, options) }
        )
    }

    private fun getProgressBody(question: Question, options: List<QuestionOption>): QuestionAndAnswersProgressBody {
        // Only the first pronunciation payload among the options is sent. Without one, the three
        // phoneme and score fields are null.
        val payload = options.firstNotNullOfOrNull { it.payload as? PronunciationPayload }
        return QuestionAndAnswersProgressBody(
            question.qID,
            options.map { it.id },
            question.answerStatus,
            question.skills,
            question.responseQuality,
            payload?.phonemeMapping?.predicted,
            payload?.phonemeMapping?.actual,
            payload?.score
        )
    }
}
