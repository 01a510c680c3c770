/*
 * Converts a pronunciation service response into the app's result model, keeping the score and
 * aligning the actual and predicted phonemes.
 */
package com.norvofen.arabits.activities.network.pronounce

import com.norvofen.arabits.activities.model.pronounce.PronunciationResponse
import com.norvofen.arabits.activities.model.pronounce.PronunciationResult
import com.norvofen.arabits.activities.util.mapPhonemeAlignmentToUIPhonemeModel

object PronunciationResponseMapper {

    fun map(from: PronunciationResponse): PronunciationResult {
        return PronunciationResult(
            from.score,
            mapPhonemeAlignmentToUIPhonemeModel(from.alignment.actual.split(" "),
                from.alignment.predicted.split(" ")
            ),
            ""
        )
    }
}
