/*
 * Converts a question-and-answers history response into request bodies, giving one
 * QuestionAndAnswersBody per history question. Dummy and timeout option IDs are removed first.
 * Each remaining answer ID becomes an AnswersBody that carries the question's correctness and,
 * through getPayload, an optional pronunciation payload. Each body also carries a Question rebuilt
 * from the history fields.
 */
package com.norvofen.arabits.activities.network.userprogress

import android.util.Log
import com.norvofen.arabits.activities.model.Question
import com.norvofen.arabits.activities.model.QuestionOption
import com.norvofen.arabits.activities.model.getDummyOptionID
import com.norvofen.arabits.activities.model.getDummyTimeoutOptionID

fun QuestionAndAnswersHistoryResponse.toQnA(): List<QuestionAndAnswersBody> {
    return questions.map { questionAndAnswersHistoryObject ->
        val questionID = questionAndAnswersHistoryObject.questionID
        // Questions whose only answers were dummy or timeout IDs are still emitted, with an empty
        // answers list.
        val answersIDs = questionAndAnswersHistoryObject.answersIDs
            .filter { it != getDummyOptionID() && it != getDummyTimeoutOptionID() }


        val answersBody =
            answersIDs.map { answerID: String ->
                val answer : QuestionOption?= (questionAndAnswersHistoryObject.options.find { option -> option.id == answerID }).also {
                    if(it == null){
                        logIt(
                            "Answer with ID: $answerID not found in options of question with qID: ${questionAndAnswersHistoryObject.questionID}"
                        )
                    }
                }
                // The payload depends only on the question, so every answer of the same question
                // gets an equal one.
                val pronunciationPayload = questionAndAnswersHistoryObject.getPayload()


                // Each answer body carries its chosen option's id, with the question's correctness
                // and payload.
                AnswersBody(answerID, questionAndAnswersHistoryObject.answerStatus == AnswerStatus.correct,pronunciationPayload)
            }
        // Skills are passed twice, once inside the rebuilt Question and once alongside it.
        QuestionAndAnswersBody(
            questionID,
            answersBody,
            Question(
                questionAndAnswersHistoryObject.id,
                questionAndAnswersHistoryObject.questionID,
                questionAndAnswersHistoryObject.questionContent,
                questionType = questionAndAnswersHistoryObject.questionType,
                options = questionAndAnswersHistoryObject.options,
                skills = questionAndAnswersHistoryObject.skills
            ),
            questionAndAnswersHistoryObject.skills
        )
    }
}

private fun logIt(message: String) {
    Log.d("ResultsMapper", message)
}

/**
 * Returns a payload only when both phoneme mappings and accuracy are non-null; if any one is
 * missing, it gives null.
 */
fun QuestionAndAnswerResponseObject.getPayload():PronunciationPayload? = if(predictedPhonemeMapping != null && actualPhonemeMapping != null && accuracy != null)
    PronunciationPayload(
       PhonemeMapping(predictedPhonemeMapping!! ,actualPhonemeMapping!!),
       accuracy!!
    )
else null
