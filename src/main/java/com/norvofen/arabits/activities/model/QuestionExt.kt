/*
 * Helpers that read a question's and its options' content for display and grading. The has-checks
 * look for text, subtext and typed assets, while the getters resolve asset paths through
 * appendBaseContentURL. The file also builds fixed-ID placeholder options, grades a question from
 * the chosen options, sorts question types into learning ones, and copies question lists. The
 * has-checks use firstOrNull and treat null or blank URLs as absent. Most URL getters use first
 * and throw NoSuchElementException when a non-null asset list lacks that type, so callers are
 * expected to check first.
 */
package com.norvofen.arabits.activities.model

import com.norvofen.arabits.activities.network.userprogress.AnswerStatus
import com.norvofen.arabits.base.utils.appendBaseContentURL
import com.norvofen.arabits.dashboard.model.activity.ActivityType

private val dummyOptionID = "DUMMYOPTIONID"
private val dummyTimeoutOptionID = "DUMMYTIMEOUTOPTIONID"

/**
 * Throws when no option is correct. When several are correct, the first in list order is returned.
 */
val Question.correctAnswer: QuestionOption get() = options.first { it.isCorrect }

fun getDummyOptionID() = dummyOptionID

fun getDummyOption() =
    QuestionOption(dummyOptionID, "", "", true, emptyList(), null)

fun getDummyTimeoutOptionID() = dummyTimeoutOptionID

fun getDummyTimeoutAnswer(): QuestionOption {
    return QuestionOption(dummyTimeoutOptionID, "", "", false, emptyList(), null)
}

fun Question.hasText() = !questionContent.questionText.isNullOrBlank()
fun Question.hasSubtext() = !questionContent.description.isNullOrBlank()
/**
 * Only the first asset is checked, so assets of ["", "a.png"] give false. It uses isNotEmpty, so a
 * whitespace-only URL counts as present, unlike the blank check in hasImage.
 */
fun Question.hasAssets() = questionContent.assets.isNullOrEmpty().not() && (questionContent.assets?.first()?.url?.isNotEmpty() == true)
fun Question.hasApiPath() = sttUrl != null
/**
 * An empty option list passes, because all returns true on no elements.
 */
fun Question.hasAssetsInOptions() = options.haveAssets()

fun Question.hasImage() = this.questionContent.assets?.firstOrNull { it.assetType == AssetType.Image && it.url.isNullOrBlank().not() } != null

fun Question.hasAudio() = this.questionContent.assets?.firstOrNull { it.assetType == AssetType.Audio && it.url.isNullOrBlank().not() } != null

fun Question.hasJson() = this.questionContent.assets?.firstOrNull { it.assetType == AssetType.JSON && it.url.isNullOrBlank().not() } != null

val Question.apiPath get() = this.sttUrl

val Question.text get() = this.questionContent.questionText.orEmpty()

val Question.englishText get() = this.questionContent.description.orEmpty()

val Question.subtext get() = this.questionContent.description.orEmpty()

/**
 * A null asset list yields appendBaseContentURL(""). A non-null list with no audio asset throws
 * instead.
 */
val Question.audioURL get() = appendBaseContentURL(this.questionContent.assets?.first { it.assetType == AssetType.Audio }?.url.orEmpty())

val Question.imageURL get() = appendBaseContentURL(this.questionContent.assets?.first { it.assetType == AssetType.Image }?.url.orEmpty())

/**
 * Unlike audioURL and imageURL, the path is returned without the base content URL.
 */
val Question.jsonPath get() = this.questionContent.assets?.first { it.assetType == AssetType.JSON }?.url.orEmpty()

fun Question.getParagraphAudio(): String =
    questionContent.assets?.first { it.assetType == AssetType.Audio }?.url?.let { appendBaseContentURL(it) } ?: ""
fun Question.getParagraphQuestionAudio(): String {
    // Picks the second asset by position, whatever its type. get(1) throws when the list holds
    // fewer than two assets.
    return questionContent.assets?.get(1)?.url?.let { appendBaseContentURL(it) } ?: ""
}

fun QuestionOption.hasText() = !text.isNullOrBlank()
fun QuestionOption.hasSubtext() = !description.isNullOrBlank()
fun QuestionOption.hasAssets() = assets.isNullOrEmpty().not() && (assets?.first()?.url?.isNotEmpty() == true)

fun QuestionOption.hasImage() = this.assets?.firstOrNull { it.assetType == AssetType.Image && it.url.isNullOrBlank().not() } != null

fun QuestionOption.hasAudio() = this.assets?.firstOrNull { it.assetType == AssetType.Audio && it.url.isNullOrBlank().not() } != null

fun QuestionOption.hasGif() = this.assets?.firstOrNull { it.assetType == AssetType.GIF && it.url.isNullOrBlank().not() } != null

val QuestionOption.text get() = this.text.orEmpty()

val QuestionOption.subtext get() = this.description.orEmpty()

val QuestionOption.audioURL get() = this.assets?.first { it.assetType == AssetType.Audio }?.url?.let { appendBaseContentURL(it) }.orEmpty()

val QuestionOption.imageURL get() = this.assets?.first { it.assetType == AssetType.Image }?.url?.let { appendBaseContentURL(it) }.orEmpty()

val QuestionOption.gifURL get() = this.assets?.first { it.assetType == AssetType.GIF }?.url?.let { appendBaseContentURL(it) }.orEmpty()

fun List<QuestionOption>.areAllCorrect() = all { it.isMatchedCorrectly }

fun List<QuestionOption>.haveAssets() = all { it.hasAssets() }

fun List<QuestionOption>.haveImages() = all { it.hasAssets() && it.hasImage() }

fun List<QuestionOption>.haveAudio() = all { it.hasAssets() && it.hasAudio() }

/**
 * Returns "" when no option is correct, whereas correctAnswerAudioURL below throws in that case.
 */
val List<QuestionOption>.correctAnswerImageURL get() = firstOrNull { it.isCorrect }?.imageURL.orEmpty()

val List<QuestionOption>.correctAnswerAudioURL get() = first { it.isCorrect }.audioURL

fun Question.setAnsweredState(answerList: List<QuestionOption>) {
    isAnswered = true
    // An option counts as wrong only when both flags are false. For example, isCorrect=false with
    // isMatchedCorrectly=true still grades as right, and an empty answerList grades as correct.
    val wrongOption = answerList.firstOrNull { it.isCorrect.not() && !it.isMatchedCorrectly }

    answerStatus = if (wrongOption == null) {
        isAnswered = true
        AnswerStatus.correct
    } else {
        AnswerStatus.wrong
    }
}

/**
 * These list versions use any, so one usable asset of the type is enough, while the option-list
 * helpers above require all.
 */
fun List<ActivityAsset>.hasImage() = any { it.assetType == AssetType.Image && it.url.isNullOrBlank().not() }

fun List<ActivityAsset>.hasAudio() = any { it.assetType == AssetType.Audio && it.url.isNullOrBlank().not() }

val List<ActivityAsset>.audioURL get() = appendBaseContentURL(first { it.assetType == AssetType.Audio }.url)

val List<ActivityAsset>.imageURL get() = appendBaseContentURL(first { it.assetType == AssetType.Image }.url)

/**
 * Counts characters, so "hello" (5) is true and a 9-character string is false.
 */
fun String.isNotQuestionSentence() = length <= 8

fun QuestionOption.isAnsweredCorrectly() = isCorrect || isMatchedCorrectly

/**
 * Any question type not listed, including a null type, returns false.
 */
fun Question.isLearningQuestion() =
    when (questionType) {
        ActivityType.ListenAll -> true
        ActivityType.Listen -> true
        ActivityType.Writing -> true
        ActivityType.Pronunciation -> true
        ActivityType.Learn -> true
        ActivityType.Rearrange -> true
        ActivityType.ListenPronounce -> true
        ActivityType.Cards -> true
        ActivityType.Compare -> true
        ActivityType.Understand -> true
        ActivityType.Paragraph -> true
        ActivityType.Conversation -> true
        ActivityType.Memorize -> true
        ActivityType.Order -> true
        else -> false
    }

fun List<Question>.makeCopy(): List<Question> {
    return this.map { question ->
        question.copy().also {
            // copy() copies each question's fields by reference, so only options gets fresh
            // objects here. A null options list stays null.
            it.options = question.options?.map { option -> option.copy() }
        }
    }
}
