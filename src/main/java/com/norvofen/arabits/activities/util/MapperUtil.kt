/*
 * Converts pronunciation results between the wire format and per-phoneme UI models. A map whose
 * "phoneme_mapping" holds space-separated "actual" and "predicted" strings is split and paired
 * position by position into PhonemeUIModel entries, each classed as matched, missed, extra or
 * mismatched. getPronunciationPayload goes the other way, joining the models' phonemes back into
 * space-separated strings alongside the score.
 */
package com.norvofen.arabits.activities.util

import android.text.TextUtils
import com.norvofen.arabits.activities.model.pronounce.PhonemeMatch
import com.norvofen.arabits.activities.model.pronounce.PhonemeUIModel
import com.norvofen.arabits.activities.model.pronounce.PronunciationResult
import com.norvofen.arabits.activities.network.userprogress.PhonemeMapping
import com.norvofen.arabits.activities.network.userprogress.PronunciationPayload

fun mapPhonemeAlignmentToUIPhonemeModel(
    actualPhonemes: List<String>,
    predictedPhonemes: List<String>,
): List<PhonemeUIModel> {

    // Pairing is purely by position, so lists of unequal length cannot be aligned and give an
    // empty list instead of an error.
    return if (actualPhonemes.size == predictedPhonemes.size) {
        actualPhonemes.mapIndexed { i, actualPhoneme ->
            createUIPhonemeModel(
                actualPhoneme,
                predictedPhonemes[i],
            )
        }
    } else {
        arrayListOf()
    }
}

// "_" marks a gap on one side of the phoneme alignment
private fun createUIPhonemeModel(
    actualPhoneme: String,
    predictedPhoneme: String,
): PhonemeUIModel {
    // Order of checks matters: if both sides are "_", the result is Extra because the actual side
    // is tested first; actual "b" against predicted "p" gives MissMatch.
    val match = if (TextUtils.equals(actualPhoneme, "_")) {
        PhonemeMatch.Extra
    } else if (TextUtils.equals(predictedPhoneme, "_")) {
        PhonemeMatch.Missed
    } else if (!TextUtils.equals(predictedPhoneme, actualPhoneme)) {
        PhonemeMatch.MissMatch
    } else {
        PhonemeMatch.Matched
    }

    return PhonemeUIModel(actualPhoneme, predictedPhoneme, match)
}

fun getPronunciationPayload(pronunciationResult: PronunciationResult): PronunciationPayload {
    val predicted = pronunciationResult.phonemes.joinToString(separator = " ") { it.predictedPhoneme }
    val actual = pronunciationResult.phonemes.joinToString(separator = " ") { it.actualPhoneme }
    return PronunciationPayload(
        phonemeMapping = PhonemeMapping(
            predicted = predicted,
            actual = actual,
        ),
        score = pronunciationResult.score,
    )
}

fun Map<*, *>.convertToPronunciationResult(): PronunciationResult? {
    return try {
        // A missing or non-map "phoneme_mapping" throws here and ends in the catch below, so the
        // caller gets null.
        val phonemeMapping = this["phoneme_mapping"] as Map<*, *>
        // A missing key does not throw; null becomes the text "null", which splits into a single
        // phoneme.
        val actual = phonemeMapping["actual"].toString()
        val predicted = phonemeMapping["predicted"].toString()
        val phonemeUIModels =
            mapPhonemeAlignmentToUIPhonemeModel(actual.split(" "), predicted.split(" "))
        // A score such as "87.5" parses to 87.5f; a missing or non-numeric score throws
        // NumberFormatException and yields null.
        val score = this["score"].toString().toFloat()
        PronunciationResult(
            score = score,
            phonemes = phonemeUIModels,
            wavFile = "",
        )
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
